/*
 * Holds the intent key, the camera folder path and the resource tables for the magazine cover
 * shapes. Each group of three tables (list icon, full shape drawable, title string) is
 * index-aligned. One group of eleven shapes serves the standard app and one of twenty serves the
 * pro app.
 */
package com.pelvara.android.instakropcircle.constant;

import android.os.Environment;

import com.pelvara.android.magcover.R;

public class MagCoverConstant {
	
	public static String EXTRA_STR_EDITPHOTO_PATH = "extra-str-editphoto-path";
	/**
	 * Built once, when the class first loads, from the external storage root; the trailing slash
	 * lets a file name be appended directly.
	 */
	public static String CAMERA_SAVE_PATH = Environment.getExternalStorageDirectory()+"/DCIM/Camera/";
	
	/**
	 * The standard tables skip numbers 7, 9, 10 and 11, so an index here is not the shape number:
	 * index 6 is mag_8. Entry i of this table, shapeArr and textArr must describe the same shape.
	 */
	public static int[] shapeIconArr = {
		R.drawable.mag_1_icon,
		R.drawable.mag_2_icon,
		R.drawable.mag_3_icon,
		R.drawable.mag_4_icon,
		R.drawable.mag_5_icon,
		R.drawable.mag_6_icon,
		R.drawable.mag_8_icon,
		R.drawable.mag_12_icon,
		R.drawable.mag_13_icon,
		R.drawable.mag_14_icon,
        R.drawable.mag_15_icon
	};
	
	public static int[] shapeArr = {
		R.drawable.mag_1,
		R.drawable.mag_2,
		R.drawable.mag_3,
		R.drawable.mag_4,
		R.drawable.mag_5,
		R.drawable.mag_6,
		R.drawable.mag_8,
		R.drawable.mag_12,
		R.drawable.mag_13,
		R.drawable.mag_14,
        R.drawable.mag_15
	};
	
	public static int[] textArr = {
		R.string.mag_1,
		R.string.mag_2,
		R.string.mag_3,
		R.string.mag_4,
		R.string.mag_5,
		R.string.mag_6,
		R.string.mag_8,
		R.string.mag_12,
		R.string.mag_13,
		R.string.mag_14,
        R.string.mag_15
	};
	
	/**
	 * The pro tables hold all twenty shapes in order, so the same index names a different shape
	 * than in the standard tables (index 6 is mag_7 here); an index only has meaning together with
	 * the table set it was chosen from.
	 */
	public static int[] shapeProIconArr = {
		R.drawable.mag_1_icon,
		R.drawable.mag_2_icon,
		R.drawable.mag_3_icon,
		R.drawable.mag_4_icon,
		R.drawable.mag_5_icon,
		R.drawable.mag_6_icon,
		R.drawable.mag_7_icon,
		R.drawable.mag_8_icon,
		R.drawable.mag_9_icon,
		R.drawable.mag_10_icon,
		R.drawable.mag_11_icon,
		R.drawable.mag_12_icon,
		R.drawable.mag_13_icon,
		R.drawable.mag_14_icon,
        R.drawable.mag_15_icon,
        R.drawable.mag_16_icon,
        R.drawable.mag_17_icon,
        R.drawable.mag_18_icon,
        R.drawable.mag_19_icon,
        R.drawable.mag_20_icon
	};
	
	public static int[] shapeProArr = {
		R.drawable.mag_1,
        R.drawable.mag_2,
        R.drawable.mag_3,
        R.drawable.mag_4,
        R.drawable.mag_5,
        R.drawable.mag_6,
        R.drawable.mag_7,
        R.drawable.mag_8,
        R.drawable.mag_9,
        R.drawable.mag_10,
        R.drawable.mag_11,
        R.drawable.mag_12,
        R.drawable.mag_13,
        R.drawable.mag_14,
        R.drawable.mag_15,
        R.drawable.mag_16,
        R.drawable.mag_17,
        R.drawable.mag_18,
        R.drawable.mag_19,
        R.drawable.mag_20
	};
	
	public static int[] textProArr = {
		R.string.mag_1,
        R.string.mag_2,
        R.string.mag_3,
        R.string.mag_4,
        R.string.mag_5,
        R.string.mag_6,
        R.string.mag_7,
        R.string.mag_8,
        R.string.mag_9,
        R.string.mag_10,
        R.string.mag_11,
        R.string.mag_12,
        R.string.mag_13,
        R.string.mag_14,
        R.string.mag_15,
        R.string.mag_16,
        R.string.mag_17,
        R.string.mag_18,
        R.string.mag_19,
        R.string.mag_20
	};
}

// Stand-in for the commonandroid library's Constance (the app maker's library, not to be had):
// the name of the preferences file and the keys stored in it.
package com.muxixi.android.commonandroid.constance;

public class Constance {
    public static final String SHARED_PRENFERENCE_LOCAL_ADDRESS = "commonandroid_local";
    public static final String APP_EDIT_TIMES = "app_edit_times";
    public static final String APP_STARIT_TIMES = "app_start_times";
    public static final String APP_IS_FIRST_START = "app_is_first_start";
    public static final String LAST_RECOMMAND_LIST_GETTIME = "last_recommand_list_gettime";
    public static final String LOCAL_AD_INFO_KEY = "local_ad_info";
    public static final String LOCAL_RECOMMAND_APP_INFO_KEY = "local_recommand_app_info";
}

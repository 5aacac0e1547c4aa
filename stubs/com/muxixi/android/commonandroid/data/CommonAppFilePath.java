// Stand-in for the commonandroid library's CommonAppFilePath (the app maker's library, not to be
// had): the app's folders on external storage.
package com.muxixi.android.commonandroid.data;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class CommonAppFilePath {

    /** The folder saved pictures go to: one named after the app's package on external storage. */
    public static String APP_PATH(Context context) {
        return new File(Environment.getExternalStorageDirectory(), context.getPackageName()).getPath();
    }

    /** The one temporary JPEG that sharing writes and hands to other apps. */
    public static String EXPORT_IMAGE_TMP_PATH(Context context) {
        return APP_PATH(context) + "/tmp/export_tmp.jpg";
    }
}

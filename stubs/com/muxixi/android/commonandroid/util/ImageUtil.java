// Stand-in for the commonandroid library's ImageUtil (the app maker's library, not to be had).
package com.muxixi.android.commonandroid.util;

import android.graphics.Bitmap;

public class ImageUtil {

    /** A new bitmap, the given one scaled by ratio. */
    public static Bitmap scale(Bitmap bitmap, float ratio) {
        int width = Math.max(1, Math.round(bitmap.getWidth() * ratio));
        int height = Math.max(1, Math.round(bitmap.getHeight() * ratio));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}

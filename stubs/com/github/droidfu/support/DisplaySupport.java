// Stand-in for droid-fu's DisplaySupport (droid-fu is not served by any registry).
package com.github.droidfu.support;

import android.content.Context;

public class DisplaySupport {

    /** Density-independent pixels to pixels by the display's density, rounded. */
    public static int dipToPx(Context context, int dip) {
        return Math.round(dip * context.getResources().getDisplayMetrics().density);
    }
}

// Plain stand-in for Google Mobile Ads' InterstitialAd (an ad service, not rebuilt): loadAd loads
// nothing, so its listener is never told an ad loaded, and show() shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
    }

    public void loadAd(AdRequest request) {
    }

    public void show() {
    }
}

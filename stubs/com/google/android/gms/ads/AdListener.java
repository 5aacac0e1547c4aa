// Plain stand-in for Google Mobile Ads' AdListener (an ad service, not rebuilt): the stand-in
// never loads an ad, so onAdLoaded is never called.
package com.google.android.gms.ads;

public class AdListener {
    public void onAdLoaded() {
    }
}

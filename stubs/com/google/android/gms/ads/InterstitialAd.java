// Stand-in for the Google Mobile Ads service (no ads are loaded or shown).
package com.google.android.gms.ads;

import android.content.Context;

/**
 * Never has an ad: isLoaded() is false and show() does nothing, so callers open their screen
 * directly.
 */
public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
    }

    public void setAdListener(AdListener listener) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}

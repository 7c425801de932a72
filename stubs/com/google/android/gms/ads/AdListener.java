// Stand-in for the Google Mobile Ads service (no ads are loaded or shown).
package com.google.android.gms.ads;

/**
 * No ad ever loads, so none of these is ever called.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}

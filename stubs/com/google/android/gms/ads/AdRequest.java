// Stand-in for the Google Mobile Ads service (no ads are loaded or shown).
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

package com.google.android.gms.ads;

/**
 * Stand-in for Google's Mobile Ads SDK, an ad service that is not served here. A request carries
 * nothing here.
 */
public class AdRequest {

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}

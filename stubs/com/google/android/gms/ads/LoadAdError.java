package com.google.android.gms.ads;

/**
 * Stand-in for Google's Mobile Ads SDK, an ad service that is not served here: why a load failed.
 */
public class LoadAdError extends AdError {

    public LoadAdError(String message) {
        super(message);
    }
}

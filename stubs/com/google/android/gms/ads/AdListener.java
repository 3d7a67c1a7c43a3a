package com.google.android.gms.ads;

/**
 * Stand-in for Google's Mobile Ads SDK, an ad service that is not served here: what a banner's
 * load reports.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}

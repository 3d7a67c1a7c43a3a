package com.google.android.gms.ads;

/**
 * Stand-in for Google's Mobile Ads SDK, an ad service that is not served here: what a full-screen
 * ad reports while it is shown.
 */
public abstract class FullScreenContentCallback {

    public void onAdShowedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdDismissedFullScreenContent() {
    }
}

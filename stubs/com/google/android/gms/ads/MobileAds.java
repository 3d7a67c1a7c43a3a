package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/**
 * Stand-in for Google's Mobile Ads SDK, an ad service that is not served here. Initialisation
 * completes on the main looper, after the call returns.
 */
public class MobileAds {

    private static float s_appVolume = 1f;

    public static void initialize(Context context, final OnInitializationCompleteListener listener) {
        // Completes on the next looper turn without any real SDK start-up.
        FullScreenAd.post(() -> listener.onInitializationComplete(new InitializationStatus() {
        }));
    }

    public static void setAppVolume(float volume) {
        s_appVolume = volume;
    }

    public static float getAppVolume() {
        return s_appVolume;
    }
}

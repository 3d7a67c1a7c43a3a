package com.google.android.gms.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.function.Consumer;

/**
 * Stand-in for Google's Mobile Ads SDK, an ad service that is not served here: what its
 * interstitial and rewarded ads share. Every report is posted to the main looper, after the call
 * returns. A load fills when the ad unit ID is not empty. A shown ad stays on screen for
 * ON_SCREEN_MS before it is dismissed. A show fails on a finishing activity, and for an ad that
 * was shown before.
 */
public abstract class FullScreenAd {

    static final long ON_SCREEN_MS = 500;

    private FullScreenContentCallback m_callback;
    private boolean m_wasShown;

    static void post(Runnable report) {
        new Handler(Looper.getMainLooper()).post(report);
    }

    protected static void load(String adUnitId, final Runnable loaded, final Consumer<LoadAdError> failed) {
        // Fill rests only on a non-empty ID; no request is made.
        final boolean fills = !TextUtils.isEmpty(adUnitId);
        post(() -> {
            if (fills) {
                loaded.run();
            } else {
                failed.accept(new LoadAdError("No ad unit ID"));
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        m_callback = callback;
    }

    protected void present(Activity activity, final Runnable earnReward) {
        final boolean fails = m_wasShown || activity == null || activity.isFinishing();
        m_wasShown = true;
        post(() -> {
            if (fails) {
                m_callback.onAdFailedToShowFullScreenContent(new AdError("The ad can't be shown"));
                return;
            }
            m_callback.onAdShowedFullScreenContent();
            earnReward.run();
            // Dismissal comes by itself after ON_SCREEN_MS; in the SDK, the user closes the ad.
            new Handler(Looper.getMainLooper())
                    .postDelayed(m_callback::onAdDismissedFullScreenContent, ON_SCREEN_MS);
        });
    }
}

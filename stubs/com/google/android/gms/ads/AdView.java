package com.google.android.gms.ads;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

/**
 * Stand-in for Google's Mobile Ads SDK, an ad service that is not served here. A load fills when
 * the ad unit ID is not empty; a destroyed view reports nothing more.
 */
public class AdView extends View {

    private String m_adUnitId;
    private AdListener m_adListener;
    private boolean m_isLoading;
    private boolean m_isPaused;
    private boolean m_isDestroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        m_adUnitId = adUnitId;
    }

    /**
     * Ignored here; the SDK keeps the size and needs it before loadAd.
     */
    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener listener) {
        m_adListener = listener;
    }

    public void loadAd(AdRequest request) {
        // Fill rests only on a non-empty ID; no network request is made.
        final boolean fills = !TextUtils.isEmpty(m_adUnitId);
        m_isLoading = true;
        FullScreenAd.post(() -> {
            m_isLoading = false;
            if (m_isDestroyed || m_adListener == null) {
                return;
            }
            if (fills) {
                m_adListener.onAdLoaded();
            } else {
                m_adListener.onAdFailedToLoad(new LoadAdError("No ad unit ID"));
            }
        });
    }

    public boolean isLoading() {
        return m_isLoading;
    }

    public boolean isPaused() {
        return m_isPaused;
    }

    public void pause() {
        m_isPaused = true;
    }

    public void resume() {
        m_isPaused = false;
    }

    public void destroy() {
        m_isDestroyed = true;
    }
}

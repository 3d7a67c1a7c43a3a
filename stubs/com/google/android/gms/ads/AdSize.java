package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for Google's Mobile Ads SDK, an ad service that is not served here. Sizes are in dp,
 * and only the height is used: the adaptive banner is 50 dp high at any width.
 */
public class AdSize {

    public static final AdSize BANNER = new AdSize(320, 50);

    private final int m_height;

    public AdSize(int width, int height) {
        m_height = height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        // Fixed at 50 dp here; the SDK derives the height from the width.
        return new AdSize(width, 50);
    }

    public int getHeightInPixels(Context context) {
        return Math.round(m_height * context.getResources().getDisplayMetrics().density);
    }
}

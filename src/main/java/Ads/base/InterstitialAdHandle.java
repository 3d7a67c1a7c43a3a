/*
 * Declares what an interstitial source offers the manager: a listener to report to, load and show
 * calls that take a mute flag, and readiness, staleness and type queries.
 */
package Ads.base;

/**
 * One interstitial source as the InterstitialManager drives it. Load and show return false when
 * nothing was started, so the manager can move on to the next handle.
 */
public interface InterstitialAdHandle
{
    void setInterstitialListener(InterstitialListener l);

    boolean loadInterstitial(boolean muted);

    boolean showInterstitial(boolean muted);

    boolean isInterstitialReady();

    boolean isInterstitialRequestStale();

    int getInterstitialAdType();
}

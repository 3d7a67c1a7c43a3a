/*
 * Declares what a rewarded source offers, in the same shape as InterstitialAdHandle: listener
 * registration, mute-flagged load and show, and readiness, staleness and type queries.
 */
package Ads.base;

/**
 * One rewarded source as the RewardedManager drives it. Load and show return false when nothing
 * was started, so the manager can move on to the next handle.
 */
public interface RewardedAdHandle
{
    void setRewardedListener(RewardedListener l);

    boolean loadRewarded(boolean muted);

    boolean showRewarded(boolean muted);

    boolean isRewardedReady();

    boolean isRewardedRequestStale();

    int getRewardedAdType();
}

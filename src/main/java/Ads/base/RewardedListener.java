/*
 * Declares six callbacks a rewarded handle fires, each passing the handle itself; beyond the
 * interstitial set it adds a show failure and a completion.
 */
package Ads.base;

/**
 * What a rewarded handle reports back to the manager that registered it. onCompleted follows a
 * show whose reward and dismissal were both seen.
 */
public abstract class RewardedListener
{
    public abstract void onCached(RewardedAdHandle ad);

    public abstract void onCacheFailed(RewardedAdHandle ad);

    public abstract void onShown(RewardedAdHandle ad);

    public abstract void onShowFailed(RewardedAdHandle ad);

    public abstract void onCompleted(RewardedAdHandle ad);

    public abstract void onDismissed(RewardedAdHandle ad);
}

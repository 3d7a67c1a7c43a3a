/*
 * Declares the four callbacks a handle fires, each passing the handle itself, so a listener shared
 * by several handles can tell which one reported.
 */
package Ads.base;

/**
 * What an interstitial handle reports back to the manager that registered it.
 */
public abstract class InterstitialListener
{
    public abstract void onCached(InterstitialAdHandle ad);

    public abstract void onCacheFailed(InterstitialAdHandle ad);

    public abstract void onShown(InterstitialAdHandle ad);

    public abstract void onDismissed(InterstitialAdHandle ad);
}

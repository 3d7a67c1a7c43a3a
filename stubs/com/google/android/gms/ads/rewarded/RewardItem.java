package com.google.android.gms.ads.rewarded;

/**
 * Stand-in for Google's Mobile Ads SDK, an ad service that is not served here: the reward a
 * watched video earns.
 */
public interface RewardItem {
}

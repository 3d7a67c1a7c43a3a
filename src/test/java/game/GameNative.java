/*
 * Records each callback the ads module makes to the game as a string such as
 * jniAdBannerWillDisplay(), in call order, by replacing the module's natives with Robolectric
 * shadow methods. reset clears the record and the module's static state by reflection, so each
 * test or example starts as a fresh process would. It must run before the activity is built.
 */
package game;

import Ads.AdBanner;
import Ads.AdManager;
import Ads.provider.AdMobAds;
import Ads.provider.GdprConsent;

import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stands in for the game's C++ side: Robolectric shadows for the jni* natives of AdManager and
 * AdBanner (registered in robolectric.properties). Each call back to the game is recorded in order
 * with its argument, and printed.
 */
public class GameNative {

    /**
     * Shared by all tests and mutable; tests read and clear it directly, so it must be reset
     * between runs.
     */
    public static final List<String> calls = new ArrayList<>();

    private static void record(String call) {
        calls.add(call);
        // Printing as well lets GameExample interleave these lines with its own.
        System.out.println("game <- " + call);
    }

    /**
     * A fresh process for the next game: no calls heard yet and the ads module's singletons unset.
     */
    public static void reset() {
        calls.clear();
        // Each name must match a static field in the ads module; ReflectionHelpers throws if one
        // is renamed.
        ReflectionHelpers.setStaticField(AdManager.class, "__sharedAdManagerInstance", null);
        ReflectionHelpers.setStaticField(AdBanner.class, "__sharedAdBannerInstance", null);
        // Both SDK flags are cleared so the next init starts the SDK afresh.
        ReflectionHelpers.setStaticField(AdMobAds.class, "sdkInitialized", false);
        ReflectionHelpers.setStaticField(AdMobAds.class, "sdkInitializing", false);
        // Cleared so that consent is sent, and logged, again.
        ReflectionHelpers.setStaticField(GdprConsent.class, "gdprSent", false);
        // The stub keeps the volume in a static field across tests, so it is set back to its
        // starting value of 1.
        MobileAds.setAppVolume(1f);
    }

    @Implements(AdManager.class)
    public static class AdManagerNatives {

        @Implementation
        protected static void jniAdInterstitialDidShow(int adID) {
            record("jniAdInterstitialDidShow(" + adID + ")");
        }

        @Implementation
        protected static void jniAdInterstitialDidDismiss(int adID) {
            record("jniAdInterstitialDidDismiss(" + adID + ")");
        }

        @Implementation
        protected static void jniAdInterstitialDidCache(int adID) {
            record("jniAdInterstitialDidCache(" + adID + ")");
        }

        @Implementation
        protected static void jniAdVideoCompleted(int adID) {
            record("jniAdVideoCompleted(" + adID + ")");
        }

        @Implementation
        protected static void jniAdVideoDidCacheFailed() {
            record("jniAdVideoDidCacheFailed()");
        }

        @Implementation
        protected static void jniAdVideoDidShowFailed(int adID) {
            record("jniAdVideoDidShowFailed(" + adID + ")");
        }

        @Implementation
        protected static void jniAdVideoDidShow(int adID) {
            record("jniAdVideoDidShow(" + adID + ")");
        }

        @Implementation
        protected static void jniAdVideoDidDismiss(int adID) {
            record("jniAdVideoDidDismiss(" + adID + ")");
        }

        @Implementation
        protected static void jniAdVideoDidCache(int adID) {
            record("jniAdVideoDidCache(" + adID + ")");
        }
    }

    @Implements(AdBanner.class)
    public static class AdBannerNatives {

        @Implementation
        protected static void jniAdBannerWillDisplay() {
            record("jniAdBannerWillDisplay()");
        }

        @Implementation
        protected static void jniAdBannerWillDismiss() {
            record("jniAdBannerWillDismiss()");
        }

        @Implementation
        protected static void jniAdBannerDidGetHeight(float height) {
            // A float prints with its fraction, so a height of 50 is recorded as 50.0.
            record("jniAdBannerDidGetHeight(" + height + ")");
        }
    }
}

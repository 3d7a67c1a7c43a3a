/*
 * Coordinates interstitial and rewarded video ads for native code, which calls the static entry
 * points that post work onto the UI thread. init builds two groups of each kind, and each AdMobAds
 * instance is shared by one interstitial group and one video group. Prepare calls start group 1 at
 * once and group 2 100 ms later. While the AdMob SDK is still initializing, prepare requests are
 * queued instead and replayed from onMediationInitCompleted, with interstitials first and videos
 * 300 ms after. Show calls try group 1 and fall back to group 2. Lifecycle hooks forward to the
 * registered networks and then to AdBanner.
 */
package Ads;

import Ads.network.AdNetwork;
import Ads.provider.AdMobAds;
import Ads.provider.GdprConsent;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;

import java.util.ArrayList;

import org.cocos2dx.cpp.AppActivity;

public class AdManager {

    //region -- StaticFunction --

    private static AdManager __sharedAdManagerInstance;
    /**
     * Guards creation of the singleton, the lifecycle hooks and the check in
     * onMediationInitCompleted.
     */
    private static final Object __shareAdManagerLock = new Object();

    public static AdManager sharedInstance() {
        synchronized (__shareAdManagerLock) {
            if (__sharedAdManagerInstance == null) {
                __sharedAdManagerInstance = new AdManager();
            }
            return __sharedAdManagerInstance;
        }
    }

    /**
     * Reads the field without the lock and returns 0 until an instance exists; AdBanner shows only
     * when this is 1.
     */
    public static int getAdMediation() {
        if (__sharedAdManagerInstance == null) {
            return 0;
        }
        return __sharedAdManagerInstance.m_mediation;
    }

    /**
     * Returns true only on API level 27 when the device name contains one of the three listed
     * strings; any exception yields false, so ads stay enabled.
     */
    public static boolean isAdDisable() {
        try {
            if (Build.VERSION.SDK_INT == 27) {
                if (Build.DEVICE != null) {
                    return Build.DEVICE.contains("HWDRA-MG") || Build.DEVICE.contains("U683CL") || Build.DEVICE.contains("HWCAG-L6737M");
                }
            }
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Does nothing if no instance exists, since requests can only be queued on an instance.
     * Otherwise the queued requests are replayed 500 ms later on the UI thread, because the
     * Handler is created there.
     */
    public static void onMediationInitCompleted() {
        final Activity activity = AppActivity.sharedInstance();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                synchronized (__shareAdManagerLock) {
                    if (__sharedAdManagerInstance == null) {
                        return;
                    }

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The instance is read again when the delay expires, outside the lock.
                            __sharedAdManagerInstance.initCompleted();
                        }
                    }, 500);
                }
            }
        });
    }

    public static void staticInit(final int mediation) {
        final Activity activity = AppActivity.sharedInstance();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sharedInstance().init(mediation);
            }
        });
    }

    public static void staticPrepareInterstitial(final boolean mute) {
        final Activity activity = AppActivity.sharedInstance();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sharedInstance().prepareInterstitial(mute);
            }
        });
    }

    /**
     * Readiness is sampled on the caller's thread before the show is posted, so the return value
     * reflects the state at call time, not whether the later show succeeded.
     */
    public static boolean staticShowInterstitial(final boolean mute) {
        boolean isInterstitialReady = sharedInstance().isInterstitialReady();

        final Activity activity = AppActivity.sharedInstance();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sharedInstance().showInterstitial(mute);
            }
        });

        return isInterstitialReady;
    }

    /**
     * Runs directly on the caller's thread rather than being posted to the UI thread.
     */
    public static boolean staticIsAdVideoCached() {
        return sharedInstance().isAdVideoCached();
    }

    public static void staticPrepareAdVideo(final boolean mute) {
        final Activity activity = AppActivity.sharedInstance();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sharedInstance().prepareAdVideo(mute);
            }
        });
    }

    public static boolean staticShowAdVideo(final boolean mute) {
        boolean isAdVideoCached = sharedInstance().isAdVideoCached();

        final Activity activity = AppActivity.sharedInstance();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sharedInstance().showAdVideo(mute);
            }
        });

        return isAdVideoCached;
    }

    /**
     * Returns early when no AdManager exists, which also skips the banner's destroy; the same
     * holds for resume and pause.
     */
    public static void onDestroy(Context context) {
        synchronized (__shareAdManagerLock) {
            if (__sharedAdManagerInstance == null) {
                return;
            }
            __sharedAdManagerInstance.destroy(context);
        }

        AdBanner.onDestroy(context);
    }

    public static void onResume(Activity activity) {
        synchronized (__shareAdManagerLock) {
            if (__sharedAdManagerInstance == null) {
                return;
            }
            __sharedAdManagerInstance.resume(activity);
        }

        AdBanner.onResume(activity);
    }

    public static void onPause(Activity activity) {
        synchronized (__shareAdManagerLock) {
            if (__sharedAdManagerInstance == null) {
                return;
            }
            __sharedAdManagerInstance.pause(activity);
        }

        AdBanner.onPause(activity);
    }

    //endregion -- StaticFunction --

    //region -- Private --

    private boolean m_isInit;
    /**
     * 0 until init resolves it; once it is nonzero, later init calls cannot change it.
     */
    private int m_mediation;
    private InterstitialManager m_interstitialGroup1;
    private InterstitialManager m_interstitialGroup2;
    private RewardedManager m_videoGroup1;
    private RewardedManager m_videoGroup2;
    /**
     * Mute choice from the latest queued interstitial request; the delayed starts read it when
     * they run, not when they were scheduled.
     */
    private boolean m_interstitialPrepareIsMute;
    /**
     * Holds the groups whose loading waits for SDK initialization; each new queued request
     * replaces its contents.
     */
    private ArrayList<InterstitialManager> m_interstitialPrepareQueue;
    private boolean m_videoPrepareIsMute;
    private ArrayList<RewardedManager> m_videoPrepareQueue;
    private ArrayList<AdNetwork> m_allSupportAds;

    /**
     * Returns true if at least one group was started, so initCompleted can delay the videos; the
     * queue is cleared after scheduling, so each request is replayed once.
     */
    private boolean checkInterstitialPrepareQueue() {
        boolean hasStartedGroup = false;
        try {
            if (m_interstitialPrepareQueue.size() > 0) {
                long timeDelay = 0;
                // Queued groups are started 100 ms apart.
                for (final InterstitialManager group : m_interstitialPrepareQueue) {
                    if (timeDelay > 0) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                group.advanceLoadQueue(m_interstitialPrepareIsMute);
                            }
                        }, timeDelay);
                    } else {
                        group.advanceLoadQueue(m_interstitialPrepareIsMute);
                    }
                    timeDelay += 100;
                    hasStartedGroup = true;
                }
                m_interstitialPrepareQueue.clear();
            }
        } catch (Exception ex) {
        }
        return hasStartedGroup;
    }

    /**
     * Same staggering as the interstitial queue, using the video mute flag read when each start
     * runs.
     */
    private void checkVideoPrepareQueue() {
        try {
            if (m_videoPrepareQueue.size() > 0) {
                long timeDelay = 0;
                for (final RewardedManager group : m_videoPrepareQueue) {
                    if (timeDelay > 0) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                group.advanceLoadQueue(m_videoPrepareIsMute);
                            }
                        }, timeDelay);
                    } else {
                        group.advanceLoadQueue(m_videoPrepareIsMute);
                    }
                    timeDelay += 100;
                }
                m_videoPrepareQueue.clear();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Spreads the load start-up: with both queues filled, interstitial group 1 starts at 0 ms,
     * group 2 at 100 ms, video group 1 at 300 ms and video group 2 at 400 ms.
     */
    private void initCompleted() {
        if (checkInterstitialPrepareQueue()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkVideoPrepareQueue();
                }
            }, 300);
        } else {
            checkVideoPrepareQueue();
        }
    }

    public AdManager() {
        m_isInit = false;
        m_mediation = 0;
        m_interstitialGroup1 = null;
        m_interstitialGroup2 = null;
        m_videoGroup1 = null;
        m_videoGroup2 = null;
        m_allSupportAds = null;
        m_interstitialPrepareIsMute = false;
        m_interstitialPrepareQueue = new ArrayList<InterstitialManager>();
        m_videoPrepareIsMute = false;
        m_videoPrepareQueue = new ArrayList<RewardedManager>();
    }

    //endregion -- Private --

    //region -- Public --

    public void init(int mediation) {
        // Only the first call has any effect, even if it then stops early because ads are
        // disabled.
        if (m_isInit) return;
        m_isInit = true;
        // A mediation already set is kept; otherwise the argument is used, and 0 falls back to 1.
        if (m_mediation == 0) {
            m_mediation = mediation;
        }
        if (m_mediation == 0) {
            m_mediation = 1;
        }
        // On disabled devices the groups stay null, so every prepare, show and readiness call
        // later does nothing or reports not ready.
        if (isAdDisable()) return;
        // Consent is sent before the SDK is initialized, so the first requests carry it.
        GdprConsent.sendConsent();
        AdMobAds.initSdk();
        //init manager
        {
            m_interstitialGroup1 = new InterstitialManager();
            m_videoGroup1 = new RewardedManager();
            m_interstitialGroup2 = new InterstitialManager();
            m_videoGroup2 = new RewardedManager();
            // The same AdMobAds object backs interstitial group 1 and video group 1, and a2 does
            // the same for group 2, so each provider serves both ad kinds.
            AdMobAds a1 = new AdMobAds();
            m_interstitialGroup1.addAd(a1);
            m_videoGroup1.addAd(a1);
            AdMobAds a2 = new AdMobAds();
            m_interstitialGroup2.addAd(a2);
            m_videoGroup2.addAd(a2);
        }
    }

    public void destroy(Context context) {
        // Each lifecycle method does nothing while m_allSupportAds is null or empty; it starts
        // null in the constructor.
        if (m_allSupportAds != null && m_allSupportAds.size() > 0) {
            for (AdNetwork a : m_allSupportAds) {
                a.destroy(context);
            }
        }
    }

    public void pause(Activity activity) {
        if (m_allSupportAds != null && m_allSupportAds.size() > 0) {
            for (AdNetwork a : m_allSupportAds) {
                a.pause(activity);
            }
        }
    }

    public void resume(Activity activity) {
        if (m_allSupportAds != null && m_allSupportAds.size() > 0) {
            for (AdNetwork a : m_allSupportAds) {
                a.resume(activity);
            }
        }
    }

    public void prepareInterstitial(boolean mute) {
        if (isAdDisable()) return;

        // While the SDK is initializing, loading is deferred: the queue is refilled with both
        // groups and the mute flag is recorded for initCompleted.
        if (m_mediation == 1 && AdMobAds.isSdkInitializing()) {
            try {
                if (m_interstitialPrepareQueue != null && m_interstitialPrepareQueue.size() > 0) {
                    m_interstitialPrepareQueue.clear();
                }
                if (m_interstitialGroup1 != null && m_interstitialPrepareQueue != null) {
                    m_interstitialPrepareQueue.add(m_interstitialGroup1);
                }
                if (m_interstitialGroup2 != null && m_interstitialPrepareQueue != null) {
                    m_interstitialPrepareQueue.add(m_interstitialGroup2);
                }
                m_interstitialPrepareIsMute = mute;
            } catch (Exception ex) {
            }
            return;
        }

        // Group 2 starts 100 ms after group 1, or at once if group 1 is null; before init both are
        // null and nothing happens.
        long timeDelay = 0;
        if (m_interstitialGroup1 != null) {
            m_interstitialGroup1.advanceLoadQueue(mute);
            timeDelay = 100;
        }
        if (m_interstitialGroup2 != null) {
            if (timeDelay > 0) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        m_interstitialGroup2.advanceLoadQueue(mute);
                    }
                }, timeDelay);
            } else {
                m_interstitialGroup2.advanceLoadQueue(mute);
            }
        }
    }

    /**
     * tryShowAd returning true means group 1 had an ad to show, so group 2 is left untouched;
     * otherwise group 2 tries, and nothing reports whether it succeeded.
     */
    public void showInterstitial(boolean mute) {
        if (m_interstitialGroup1 != null) {
            boolean g1IsReady = m_interstitialGroup1.tryShowAd(mute);
            if (g1IsReady) return;
        }
        if (m_interstitialGroup2 != null) {
            m_interstitialGroup2.tryShowAd(mute);
        }
    }

    /**
     * True if either group holds a ready ad; group 2 is asked only when group 1 is null or not
     * ready.
     */
    public boolean isInterstitialReady() {
        boolean isReady = false;
        if (m_interstitialGroup1 != null) {
            isReady = m_interstitialGroup1.hasReadyAd();
        }
        if (!isReady && m_interstitialGroup2 != null) {
            isReady = m_interstitialGroup2.hasReadyAd();
        }
        return isReady;
    }

    public void prepareAdVideo(boolean mute) {
        if (isAdDisable()) return;

        // Same deferral as prepareInterstitial; here the else branch replaces the early return.
        if (m_mediation == 1 && AdMobAds.isSdkInitializing()) {
            try {
                if (m_videoPrepareQueue != null && m_videoPrepareQueue.size() > 0) {
                    m_videoPrepareQueue.clear();
                }
                if (m_videoGroup1 != null && m_videoPrepareQueue != null) {
                    m_videoPrepareQueue.add(m_videoGroup1);
                }
                if (m_videoGroup2 != null && m_videoPrepareQueue != null) {
                    m_videoPrepareQueue.add(m_videoGroup2);
                }
                m_videoPrepareIsMute = mute;
            } catch (Exception ex) {
            }
        } else {
            long timeDelay = 0;
            if (m_videoGroup1 != null) {
                m_videoGroup1.advanceLoadQueue(mute);
                timeDelay = 100;
            }
            if (m_videoGroup2 != null) {
                if (timeDelay > 0) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            m_videoGroup2.advanceLoadQueue(mute);
                        }
                    }, timeDelay);
                } else {
                    m_videoGroup2.advanceLoadQueue(mute);
                }
            }
        }
    }

    /**
     * Same fallback order as showInterstitial: group 1 first, group 2 only if group 1 did not
     * show.
     */
    public void showAdVideo(boolean mute) {
        if (m_videoGroup1 != null) {
            boolean g1IsReady = m_videoGroup1.tryShowAd(mute);
            if (g1IsReady) return;
        }
        if (m_videoGroup2 != null) {
            m_videoGroup2.tryShowAd(mute);
        }
    }

    /**
     * Mirrors isInterstitialReady for the video groups; staticShowAdVideo returns this value taken
     * before the show runs.
     */
    public boolean isAdVideoCached() {
        boolean isReady = false;
        if (m_videoGroup1 != null) {
            isReady = m_videoGroup1.hasReadyAd();
        }
        if (!isReady && m_videoGroup2 != null) {
            isReady = m_videoGroup2.hasReadyAd();
        }
        return isReady;
    }

    //endregion -- Public --

    //region -- JNI --

    public static native void jniAdInterstitialDidShow(int adID);

    /**
     * Implemented in native code; apart from jniAdVideoDidCacheFailed, each callback passes an
     * integer ad id.
     */
    public static native void jniAdInterstitialDidDismiss(int adID);

    public static native void jniAdInterstitialDidCache(int adID);

    public static native void jniAdVideoCompleted(int adID);

    public static native void jniAdVideoDidCacheFailed();

    public static native void jniAdVideoDidShowFailed(int adID);

    public static native void jniAdVideoDidShow(int adID);

    public static native void jniAdVideoDidDismiss(int adID);

    public static native void jniAdVideoDidCache(int adID);

    //endregion -- JNI --
}

/*
 * Keeps one AdMob banner anchored to the bottom of the cocos2d-x activity and reports its display,
 * dismissal and height to native code. Static entry points post show and dismiss onto the UI
 * thread, and lifecycle hooks forward pause, resume and destroy to the singleton under its lock.
 * Four flags link the steps: showBanner and dismissBanner set whether the banner is wanted, and
 * the ad listener records whether an ad has filled. When a filled ad meets a pending show, the
 * native side is told on the GL thread, from either showBanner or onAdLoaded, whichever happens
 * second.
 */
package Ads;

import Ads.provider.AdMobAds;

import Global.GlobalConfig;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import org.cocos2dx.cpp.AppActivity;

public class AdBanner extends AdListener {

//region -- StaticFunction --

    private static final int __AdViewLayoutTag = 1000;
    /**
     * Created lazily by sharedInstance under __shareAdBannerLock; the lifecycle hooks take the
     * same lock and do nothing while it is null.
     */
    private static AdBanner __sharedAdBannerInstance;
    private static final Object __shareAdBannerLock = new Object();
    /**
     * Guards only m_adBannerDidDisplay, because that flag is read from threads other than the UI
     * thread through staticIsBannerDisplaying.
     */
    private static final Object __adBannerDidDisplayLock = new Object();

    public static AdBanner sharedInstance() {
        synchronized (__shareAdBannerLock) {
            if (__sharedAdBannerInstance == null) {
                __sharedAdBannerInstance = new AdBanner();
            }
            return __sharedAdBannerInstance;
        }
    }

    /**
     * Fetches the instance before taking the display lock, because onDestroy holds the instance
     * lock while it takes the display lock.
     */
    public static boolean staticIsBannerDisplaying() {
        AdBanner banner = AdBanner.sharedInstance();
        synchronized (__adBannerDidDisplayLock) {
            return banner.m_adBannerDidDisplay;
        }
    }

    /**
     * Safe to call from any thread, because the work runs later on the UI thread where the AdView
     * must be touched.
     */
    public static void staticShowBanner() {
        final Activity activity = AppActivity.sharedInstance();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdBanner.sharedInstance().showBanner();
            }
        });
    }

    public static void staticDismissBanner() {
        final Activity activity = AppActivity.sharedInstance();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdBanner.sharedInstance().dismissBanner();
            }
        });
    }

    public static void onDestroy(Context context) {
        synchronized (__shareAdBannerLock) {
            if (__sharedAdBannerInstance != null) {
                __sharedAdBannerInstance.destroy(context);
            }
        }
    }

    public static void onResume(Context context) {
        synchronized (__shareAdBannerLock) {
            if (__sharedAdBannerInstance != null) {
                __sharedAdBannerInstance.resume(context);
            }
        }
    }

    public static void onPause(Context context) {
        synchronized (__shareAdBannerLock) {
            if (__sharedAdBannerInstance != null) {
                __sharedAdBannerInstance.pause(context);
            }
        }
    }

//endregion -- StaticFunction --

//region -- Private --

    private AdSize m_adSize;
    private AdView m_bannerView;
    private Point m_adBannerPosition;
    /**
     * True once the native side has been told the banner is displaying; cleared by dismiss and
     * destroy so the next fill or show reports again.
     */
    private boolean m_adBannerDidDisplay;
    /**
     * Set by onAdLoaded and kept until destroy, so a show after a dismiss can report display at
     * once without waiting for a reload.
     */
    private boolean m_adBannerDidFill;
    /**
     * Starts true, and is set again by dismiss, destroy and a failed load; while it is true, the
     * next show issues a fresh ad request.
     */
    private boolean m_adBannerShouldRequest;
    /**
     * True while the banner is not wanted on screen; onAdLoaded reports display only when this is
     * false.
     */
    private boolean m_adBannerDidDismiss;

    private String m_bannerID;

    private boolean isBannerEnable() {
        return (android.os.Build.VERSION.SDK_INT != 19) || (!TextUtils.equals(android.os.Build.VERSION.RELEASE, "4.4.2"));
    }

    /**
     * Reads the ad unit id from GlobalConfig on first use and caches it for later views.
     */
    private String bannerID() {
        if (m_bannerID == null) {
            m_bannerID = GlobalConfig.getAdmobBannerID();
        }
        return m_bannerID;
    }

    public AdBanner() {
        m_bannerID = null;
        m_adBannerShouldRequest = true;
        m_adBannerDidDisplay = false;
        m_adBannerDidDismiss = true;
        m_adBannerDidFill = false;
        m_adBannerPosition = new Point(0, 0);
        m_bannerView = null;
        m_adSize = AdSize.BANNER;
    }

    private void destroy(Context context) {
        if (m_bannerView != null) {
            // The listener is detached before destroy so no callback can change the flags after
            // they are reset below.
            m_bannerView.setAdListener(null);
            m_bannerView.destroy();
            m_bannerView = null;
            synchronized (__adBannerDidDisplayLock) {
                m_adBannerDidDisplay = false;
            }
            m_adBannerDidFill = false;
            // Resets every flag to its constructor value, so the next showBanner builds a new view
            // and requests an ad.
            m_adBannerShouldRequest = true;
            m_adBannerDidDismiss = true;
        }
    }

    private void pause(Context context) {
        if (m_bannerView != null) {
            m_bannerView.pause();
        }
    }

    private void resume(Context context) {
        if (m_bannerView != null) {
            m_bannerView.resume();
        }
    }

    /**
     * On API 17 and above getRealMetrics measures the whole screen, system bars included; older
     * levels, or a failure, fall back to getMetrics, and 0 is returned if both throw.
     */
    private int getScreenHeightInPixel() {
        Activity activity = AppActivity.sharedInstance();
        DisplayMetrics sizeMetrics = new DisplayMetrics();
        int screenHeight = 0;
        try {
            if (Build.VERSION.SDK_INT >= 17) {
                activity.getWindowManager().getDefaultDisplay().getRealMetrics(sizeMetrics);
            } else {
                activity.getWindowManager().getDefaultDisplay().getMetrics(sizeMetrics);
            }
            screenHeight = sizeMetrics.heightPixels;
        } catch (Exception ex) {
            try {
                activity.getWindowManager().getDefaultDisplay().getMetrics(sizeMetrics);
                screenHeight = sizeMetrics.heightPixels;
            } catch (Exception ex2) {
            }
        }
        return screenHeight;
    }

    private AdSize getAdSize() {
        AdSize adSize = null;
        try {
            Activity activity = AppActivity.sharedInstance();
            Display display = activity.getWindowManager().getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            // Converts pixels to density-independent width, for example 1080 px at density 2.75
            // gives 392.7, which is cut to 392 dp for the adaptive size.
            float densityWidth = outMetrics.widthPixels / outMetrics.density;

            adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, (int) densityWidth);
        } catch (Exception ex) {
            adSize = AdSize.BANNER;
        }
        return adSize;
    }

    /**
     * Runs on the UI thread; it returns before any work unless AdManager exists with mediation 1,
     * since getAdMediation yields 0 before AdManager is created.
     */
    private void showBanner() {
        if (AdManager.isAdDisable()) return;
        if (AdManager.getAdMediation() != 1) return;

        try {
            Activity activity = AppActivity.sharedInstance();
            if (m_bannerView == null) {
                AdMobAds.initSdk();

                int screenH = getScreenHeightInPixel();
                m_adSize = getAdSize();

                int adHeight = m_adSize.getHeightInPixels(activity);
                m_adBannerPosition.x = 0;
                // Top edge of the banner when it sits flush with the bottom, for example 2400 px
                // screen minus a 150 px banner gives y = 2250.
                m_adBannerPosition.y = screenH - adHeight;

                RelativeLayout rootLayout = new RelativeLayout(activity);
                // The container gets a fixed id, 1000, and is added as an extra content view
                // aligned to the bottom, so it overlays the game surface.
                rootLayout.setId(__AdViewLayoutTag);
                RelativeLayout.LayoutParams rootLayoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                rootLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                activity.addContentView(rootLayout, rootLayoutParams);

                m_bannerView = new AdView(activity);
                m_bannerView.setAdUnitId(bannerID());
                m_bannerView.setAdSize(m_adSize);
                m_bannerView.setAdListener(this);
                m_bannerView.setBackgroundColor(Color.TRANSPARENT);

                RelativeLayout.LayoutParams layParam = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                layParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                rootLayout.addView(m_bannerView, layParam);
            }

            m_bannerView.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
        }

        // Marks the banner as wanted; if an ad has already filled and was not yet reported,
        // display is reported now, otherwise onAdLoaded reports it later.
        m_adBannerDidDismiss = false;
        if (m_adBannerDidFill && !m_adBannerDidDisplay) {
            synchronized (__adBannerDidDisplayLock) {
                m_adBannerDidDisplay = true;
            }
            adBannerWillDisplayCallback();
        }

        try {
            // A request is sent when nothing has filled yet, or when a dismiss, destroy or failure
            // asked for a new one; repeated shows of a filled banner do not reload it.
            if (!m_adBannerDidFill || m_adBannerShouldRequest) {
                m_adBannerShouldRequest = false;
                AdRequest adRequest = new AdRequest.Builder().build();
                m_bannerView.loadAd(adRequest);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Hides the view with INVISIBLE rather than removing it, and always notifies native code even
     * if the banner was never shown.
     */
    private void dismissBanner() {
        synchronized (__adBannerDidDisplayLock) {
            m_adBannerDidDisplay = false;
        }
        m_adBannerDidDismiss = true;
        m_adBannerShouldRequest = true;
        if (m_bannerView != null) {
            m_bannerView.setVisibility(View.INVISIBLE);
        }

        adBannerWillDismissCallback();
    }

//endregion -- Private --

//region -- AdListener --

    //Has been success load.
    @Override
    public void onAdLoaded() {
        m_adBannerDidFill = true;
        try {
            // Reports display only when the banner is wanted and not already reported, so a
            // refresh while it is visible sends no second callback.
            if (!m_adBannerDidDisplay && !m_adBannerDidDismiss) {
                synchronized (__adBannerDidDisplayLock) {
                    m_adBannerDidDisplay = true;
                }
                adBannerWillDisplayCallback();
            }
        } catch (Exception ex) {
        }
    }

    //Has been fail load.
    @Override
    public void onAdFailedToLoad(LoadAdError error) {
        // There is no retry here; the next showBanner sees this flag and requests again.
        m_adBannerShouldRequest = true;
    }

//endregion -- AdListener --

//region -- JNI CallBack --

    private void adBannerWillDisplayCallback() {
        //Display banner on screen.
        final float height = m_adSize.getHeightInPixels(AppActivity.sharedInstance());
        // Height is read on the calling thread and sent before the display call, so native code
        // knows the banner size before it lays out around it.
        AppActivity.sharedInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                jniAdBannerDidGetHeight(height);
                jniAdBannerWillDisplay();
            }
        });
    }

    private void adBannerWillDismissCallback() {
        //Dismiss banner.
        AppActivity.sharedInstance().runOnGLThread(new Runnable() {
            @Override
            public void run() {
                jniAdBannerWillDismiss();
            }
        });
    }

    /**
     * Implemented in native code and invoked only on the GL thread through the callbacks above.
     */
    public static native void jniAdBannerWillDisplay();

    public static native void jniAdBannerWillDismiss();

    public static native void jniAdBannerDidGetHeight(float height);

//endregion -- JNI CallBack --
}

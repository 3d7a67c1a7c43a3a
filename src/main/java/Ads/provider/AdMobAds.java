/*
 * Wraps the Google Mobile Ads SDK as a single handle that serves both interstitial and rewarded
 * ads to the managers that register it. Each format keeps its own ad object, loaded flag, ready
 * time and request time. The load methods start an SDK request and record when it began. The SDK
 * load callbacks fill or clear that state and notify the listener. The show methods hand the ad to
 * the SDK with full-screen callbacks that feed back into the on* methods. Loaded ads count as
 * expired after 50 minutes and pending requests as stale after 2 minutes, and initSdk starts the
 * SDK and reports completion to AdManager.
 */
package Ads.provider;

import Ads.AdManager;
import Ads.base.InterstitialAdHandle;
import Ads.base.InterstitialListener;
import Ads.base.RewardedAdHandle;
import Ads.base.RewardedListener;

import Global.GlobalConfig;

import android.webkit.WebView;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import org.cocos2dx.cpp.AppActivity;

public class AdMobAds implements InterstitialAdHandle, RewardedAdHandle
{
    private static final Object initLock = new Object();
    private static boolean sdkInitialized = false;
    private static boolean sdkInitializing = false;

    // Interstitial state
    protected String interstitialId = null;
    private final Object interstitialLock = new Object();
    /**
     * Cleared as soon as a show begins, while interstitialAd stays set until dismissal, so during
     * display holding an ad is not the same as being ready.
     */
    private boolean interstitialLoaded = false;
    /**
     * True from a show call until a new ad loads or loadInterstitial drops the shown ad. While it
     * is set, the current ad cannot be shown again.
     */
    private boolean interstitialShowing = false;
    /**
     * Milliseconds when the current load began, or 0 when none is pending. loadInterstitial treats
     * a nonzero value that is not stale as a request in flight.
     */
    private long interstitialRequestTime = 0;
    /**
     * Milliseconds when the ad finished loading. Expiry is measured from here.
     */
    private long interstitialReadyTime = 0;
    private InterstitialAd interstitialAd = null;
    private InterstitialListener interstitialListener = null;

    // Rewarded state
    protected String rewardedId = null;
    private final Object rewardedLock = new Object();
    private boolean rewardedLoaded = false;
    private long rewardedRequestTime = 0;
    private long rewardedReadyTime = 0;
    /**
     * The reward and the dismissal can arrive in either order. onCompleted fires once both flags
     * are set, and then both are reset.
     */
    private boolean rewardEarned = false;
    private boolean rewardedDismissed = false;
    private RewardedAd loadedRewardedAd = null;
    /**
     * Holds the ad while it is on screen, because loadedRewardedAd is cleared when the show
     * starts. It is released once the reward completes.
     */
    private RewardedAd showingRewardedAd = null;
    private RewardedListener rewardedListener = null;

    // ------------------------------------------------------------------
    // Static SDK init
    // ------------------------------------------------------------------

    public static void initSdk()
    {
        // Returns early while an earlier init is pending or finished, so a call made after the
        // first has set its flag does nothing.
        if (sdkInitialized || sdkInitializing)
        {
            return;
        }
        try
        {
            // Create a WebView once before the SDK is initialized
            new WebView(AppActivity.sharedInstance());
        }
        catch (Exception e)
        {
            // ignore
        }

        synchronized (initLock)
        {
            sdkInitializing = true;
        }
        MobileAds.initialize(AppActivity.sharedInstance(), new OnInitializationCompleteListener()
        {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus)
            {
                // Set from the SDK's completion callback. AdManager is told only after both flags
                // change, so isSdkInitializing already reads false when it runs.
                sdkInitialized = true;
                sdkInitializing = false;
                AdManager.onMediationInitCompleted();
            }
        });
    }

    public static boolean isSdkInitializing()
    {
        return sdkInitializing;
    }

    // ------------------------------------------------------------------
    // Rewarded callbacks and helpers
    // ------------------------------------------------------------------

    public boolean isRewardedExpired()
    {
        try
        {
            // Only a loaded ad can expire. With no ad, the age check is skipped and the method
            // returns false.
            if (loadedRewardedAd != null && rewardedLoaded)
            {
                long age = System.currentTimeMillis() - rewardedReadyTime;
                // 50 * 60 * 1000 is 3,000,000 ms. An ad that has been ready for 3,000,001 ms is
                // expired, while one at exactly 3,000,000 ms is not.
                if (age > 50 * 60 * 1000)
                {
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            // ignore
        }
        return false;
    }

    public void onRewardedDismissed()
    {
        rewardedDismissed = true;
        // If the reward arrived first and set rewardEarned, this dismissal finds both flags and
        // sends onCompleted before onDismissed. If the dismissal comes first, only onDismissed
        // goes out here, and onRewardEarned sends onCompleted later.
        if (rewardEarned && rewardedDismissed)
        {
            rewardEarned = false;
            rewardedDismissed = false;
            if (rewardedListener != null)
            {
                rewardedListener.onCompleted(this);
            }
            // showingRewardedAd is released only on completion. A dismissal with no reward keeps
            // it and leaves rewardedDismissed set until the next showRewarded resets both flags.
            showingRewardedAd = null;
        }
        if (rewardedListener != null)
        {
            rewardedListener.onDismissed(this);
        }
    }

    public void onRewardedShown()
    {
        if (rewardedListener != null)
        {
            rewardedListener.onShown(this);
        }
    }

    public void onRewardEarned(RewardItem item)
    {
        rewardEarned = true;
        if (rewardEarned && rewardedDismissed)
        {
            rewardEarned = false;
            rewardedDismissed = false;
            if (rewardedListener != null)
            {
                rewardedListener.onCompleted(this);
            }
            showingRewardedAd = null;
        }
    }

    public void onRewardedLoadFailed(LoadAdError error)
    {
        loadedRewardedAd = null;
        // Clearing the request time lets the next loadRewarded start a new request at once instead
        // of waiting out the 2-minute stale window.
        rewardedRequestTime = 0;
        synchronized (rewardedLock)
        {
            rewardedLoaded = false;
            rewardedReadyTime = 0;
        }
        if (rewardedListener != null)
        {
            rewardedListener.onCacheFailed(this);
        }
    }

    public void onRewardedShowFailed(AdError error)
    {
        // Nothing is reset here because showRewarded already cleared the loaded state and emptied
        // loadedRewardedAd, so the next loadRewarded requests a new ad.
        if (rewardedListener != null)
        {
            rewardedListener.onShowFailed(this);
        }
    }

    public void onRewardedLoaded(RewardedAd loadedAd)
    {
        loadedRewardedAd = loadedAd;
        rewardedRequestTime = 0;
        synchronized (rewardedLock)
        {
            rewardedLoaded = true;
            // Starts the 50-minute expiry clock that isRewardedExpired and isRewardedReady check.
            rewardedReadyTime = System.currentTimeMillis();
        }
        if (rewardedListener != null)
        {
            rewardedListener.onCached(this);
        }
    }

    public String getRewardedId()
    {
        if (rewardedId == null)
        {
            // Read from GlobalConfig on first use. A non-null value already in the protected field
            // is kept.
            rewardedId = GlobalConfig.getAdmobVideoID();
        }
        return rewardedId;
    }

    @Override
    public void setRewardedListener(RewardedListener l)
    {
        rewardedListener = l;
    }

    @Override
    public boolean showInterstitial(boolean muted)
    {
        try
        {
            if (interstitialAd == null)
            {
                return false;
            }
            
            // An ad still marked as showing was already handed to the SDK, so it is dropped
            // together with an expired one, and false lets the manager try another handle.
            if (isInterstitialExpired() || interstitialShowing)
            {
                interstitialAd = null;
                synchronized (interstitialLock)
                {
                    interstitialLoaded = false;
                    interstitialReadyTime = 0;
                }
                return false;
            }
            
            // Readiness is cleared before the show so isInterstitialReady, and the manager's ready
            // scan, skip this ad while it is on screen. interstitialAd itself stays set until
            // dismissal.
            synchronized (interstitialLock)
            {
                interstitialLoaded = false;
                interstitialReadyTime = 0;
            }
            
            // Applies the caller's mute choice as the SDK app volume: 0 when muted, 1 otherwise.
            MobileAds.setAppVolume(muted ? 0f : 1f);
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback()
            {
                @Override
                public void onAdDismissedFullScreenContent()
                {
                    onInterstitialDismissed();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError)
                {
                    // This path only clears readiness. The showing flag stays set, so the next
                    // loadInterstitial drops this ad and requests another.
                    onInterstitialShowFailed();
                }

                @Override
                public void onAdShowedFullScreenContent()
                {
                    onInterstitialShown();
                }
            });
            interstitialShowing = true;
            interstitialAd.show(AppActivity.sharedInstance());
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    @Override
    public boolean isRewardedRequestStale()
    {
        try
        {
            if (rewardedRequestTime > 0)
            {
                long elapsed = System.currentTimeMillis() - rewardedRequestTime;
                // 2 * 60 * 1000.0 is 120,000 ms as a double, so a request begun 120,001 ms ago is
                // stale. Reporting stale also zeroes the request time, so a second check returns
                // false until a new request is recorded.
                if (elapsed > 2 * 60 * 1000.0)
                {
                    rewardedRequestTime = 0;
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            // ignore
        }
        return false;
    }

    @Override
    public boolean isInterstitialRequestStale()
    {
        try
        {
            if (interstitialRequestTime > 0)
            {
                long elapsed = System.currentTimeMillis() - interstitialRequestTime;
                // Uses the same 120,000 ms limit, and the same reset of the request time, as
                // isRewardedRequestStale.
                if (elapsed > 2 * 60 * 1000.0)
                {
                    interstitialRequestTime = 0;
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            // ignore
        }
        return false;
    }

    @Override
    public boolean showRewarded(boolean muted)
    {
        try
        {
            if (loadedRewardedAd == null)
            {
                return false;
            }
            if (isRewardedExpired())
            {
                // An expired ad is discarded and false is returned, so the manager tries another
                // candidate and the next loadRewarded starts a fresh request.
                loadedRewardedAd = null;
                synchronized (rewardedLock)
                {
                    rewardedLoaded = false;
                    rewardedReadyTime = 0;
                }
                return false;
            }
            synchronized (rewardedLock)
            {
                rewardedLoaded = false;
                rewardedReadyTime = 0;
            }
            // Both reward flags are reset on each show, so leftovers from an earlier show, such as
            // a dismissal without a reward, cannot complete this one.
            rewardEarned = false;
            rewardedDismissed = false;
            MobileAds.setAppVolume(muted ? 0f : 1f);
            loadedRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback()
            {
                @Override
                public void onAdDismissedFullScreenContent()
                {
                    onRewardedDismissed();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError)
                {
                    onRewardedShowFailed(adError);
                }

                @Override
                public void onAdShowedFullScreenContent()
                {
                    onRewardedShown();
                }
            });
            // The ad moves to showingRewardedAd, which keeps a reference during display while
            // leaving loadedRewardedAd free for the next load.
            showingRewardedAd = loadedRewardedAd;
            loadedRewardedAd = null;
            showingRewardedAd.show(AppActivity.sharedInstance(), new OnUserEarnedRewardListener()
            {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem)
                {
                    onRewardEarned(rewardItem);
                }
            });
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    @Override
    public boolean loadRewarded(boolean muted)
    {
        try
        {
            // An expired ad is dropped first, so it falls through to a new request below.
            if (loadedRewardedAd != null && isRewardedExpired())
            {
                loadedRewardedAd = null;
                synchronized (rewardedLock)
                {
                    rewardedLoaded = false;
                    rewardedReadyTime = 0;
                }
            }
            if (loadedRewardedAd == null)
            {
                // For example, a request begun 30 s ago returns true without loading again, while
                // one begun 3 min ago is reported stale, its time is zeroed, and a new request
                // starts.
                if (rewardedRequestTime > 0 && !isRewardedRequestStale())
                {
                    // Request already in flight and not stale -- leave it running
                    return true;
                }
                // Record the request time and start a new load
                rewardedRequestTime = System.currentTimeMillis();
                synchronized (rewardedLock)
                {
                    rewardedLoaded = false;
                    rewardedReadyTime = 0;
                }
                MobileAds.setAppVolume(muted ? 0f : 1f);
                AdRequest request = new AdRequest.Builder().build();
                RewardedAd.load(AppActivity.sharedInstance(), getRewardedId(), request, new RewardedAdLoadCallback()
                {
                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd)
                    {
                        onRewardedLoaded(rewardedAd);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError)
                    {
                        onRewardedLoadFailed(loadAdError);
                    }
                });
                // true means a callback will follow, either onRewardedLoaded or
                // onRewardedLoadFailed.
                return true;
            }
            else
            {
                // An ad is already held, so it is marked loaded and onCached is reported
                // synchronously. false tells the manager that no new request was started.
                synchronized (rewardedLock)
                {
                    rewardedLoaded = true;
                }
                rewardedRequestTime = 0;
                if (rewardedListener != null)
                {
                    rewardedListener.onCached(this);
                }
                return false;
            }
        }
        catch (Exception e)
        {
            // Any exception clears the request time so the next call can retry at once, and false
            // lets the manager move on.
            rewardedRequestTime = 0;
            return false;
        }
    }

    @Override
    public void setInterstitialListener(InterstitialListener l)
    {
        interstitialListener = l;
    }

    @Override
    public boolean loadInterstitial(boolean muted)
    {
        try
        {
            // A shown ad cannot be shown again, so an ad still flagged as showing is dropped
            // together with an expired one, and a new request follows.
            if (interstitialAd != null && (isInterstitialExpired() || interstitialShowing))
            {
                interstitialAd = null;
                synchronized (interstitialLock)
                {
                    interstitialLoaded = false;
                    interstitialReadyTime = 0;
                }
                interstitialRequestTime = 0;
                interstitialShowing = false;
            }
            if (interstitialAd == null)
            {
                if (interstitialRequestTime > 0 && !isInterstitialRequestStale())
                {
                    // Request already in flight and not stale -- leave it running
                    return true;
                }
                // Record the request time and start a new load
                interstitialRequestTime = System.currentTimeMillis();
                synchronized (interstitialLock)
                {
                    interstitialLoaded = false;
                    interstitialReadyTime = 0;
                }
                MobileAds.setAppVolume(muted ? 0f : 1f);
                AdRequest request = new AdRequest.Builder().build();
                InterstitialAd.load(AppActivity.sharedInstance(), getInterstitialId(), request, new InterstitialAdLoadCallback()
                {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAdInstance)
                    {
                        onInterstitialLoaded(interstitialAdInstance);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError)
                    {
                        onInterstitialLoadFailed(loadAdError);
                    }
                });
                return true;
            }
            else
            {
                synchronized (interstitialLock)
                {
                    // An unexpired ad that is not being shown is kept: it is marked loaded,
                    // reported through onCached synchronously, and false is returned since no
                    // request started.
                    interstitialLoaded = true;
                }
                interstitialRequestTime = 0;
                if (interstitialListener != null)
                {
                    interstitialListener.onCached(this);
                }
                return false;
            }
        }
        catch (Exception e)
        {
            interstitialRequestTime = 0;
            return false;
        }
    }

    @Override
    public boolean isRewardedReady()
    {
        synchronized (rewardedLock)
        {
            // Readiness needs all three: an ad object, the loaded flag that a show clears, and an
            // age under 50 minutes.
            return loadedRewardedAd != null && rewardedLoaded && !isRewardedExpired();
        }
    }

    @Override
    public boolean isInterstitialReady()
    {
        synchronized (interstitialLock)
        {
            // Also false while the ad is on screen, through interstitialShowing.
            return interstitialAd != null && !interstitialShowing && interstitialLoaded && !isInterstitialExpired();
        }
    }

    @Override
    public int getRewardedAdType()
    {
        // Both formats report the same type value, which the managers forward to AdManager with
        // each event.
        return 10;
    }

    @Override
    public int getInterstitialAdType()
    {
        return 10;
    }

    public String getInterstitialId()
    {
        if (interstitialId == null)
        {
            interstitialId = GlobalConfig.getAdmobInterstitialID();
        }
        return interstitialId;
    }

    public boolean isInterstitialExpired()
    {
        try
        {
            if (interstitialAd != null && interstitialLoaded)
            {
                long age = System.currentTimeMillis() - interstitialReadyTime;
                // Uses the same 3,000,000 ms limit as rewarded ads, measured from
                // interstitialReadyTime.
                if (age > 50 * 60 * 1000)
                {
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            // ignore
        }
        return false;
    }

    public void onInterstitialDismissed()
    {
        // Dropping the ad lets the listener's next advance start a fresh load for this handle. An
        // ad that loaded while the dismissed one was on screen has cleared the showing flag, and
        // it stays.
        if (interstitialShowing)
        {
            interstitialAd = null;
            synchronized (interstitialLock)
            {
                interstitialReadyTime = 0;
                interstitialLoaded = false;
            }
        }
        if (interstitialListener != null)
        {
            interstitialListener.onDismissed(this);
        }
    }

    public void onInterstitialLoadFailed(LoadAdError adError)
    {
        // Resets the request time as well, so the next loadInterstitial starts a new request
        // instead of treating this one as in flight.
        interstitialAd = null;
        synchronized (interstitialLock)
        {
            interstitialReadyTime = 0;
            interstitialLoaded = false;
            interstitialRequestTime = 0;
        }
        if (interstitialListener != null)
        {
            interstitialListener.onCacheFailed(this);
        }
    }

    public void onInterstitialShowFailed()
    {
        // No listener call is made, so a failed interstitial show does not advance the manager's
        // queue.
        synchronized (interstitialLock)
        {
            interstitialReadyTime = 0;
            interstitialLoaded = false;
        }
    }

    public void onInterstitialLoaded(InterstitialAd ad)
    {
        interstitialAd = ad;
        // Clears the showing flag carried over from a previous ad so this one can be shown.
        interstitialShowing = false;
        synchronized (interstitialLock)
        {
            interstitialRequestTime = 0;
            interstitialLoaded = true;
            interstitialReadyTime = System.currentTimeMillis();
        }
        if (interstitialListener != null)
        {
            interstitialListener.onCached(this);
        }
    }

    public void onInterstitialShown()
    {
        if (interstitialListener != null)
        {
            interstitialListener.onShown(this);
        }
    }
}

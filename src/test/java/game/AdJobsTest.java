/*
 * Drives the ads module through its static entry points on a freshly built AppActivity and checks
 * the exact order of the callbacks GameNative records. Tasks posted to the main looper run only
 * when a test calls runFor, run or idle. This lets a test stop between a show and its dismissal.
 * Private fields are read or emptied by reflection to make a group's loads fail.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Ads.AdBanner;
import Ads.AdManager;
import Ads.provider.AdMobAds;

import android.os.Build;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

/**
 * The jobs of shared/JOBS.md as the game does them, then the rules they rest on. Android starts
 * AppActivity, the test plays the game's thread, and GameNative hears the calls back.
 */
@RunWith(RobolectricTestRunner.class)
public class AdJobsTest {

    /**
     * These strings must match GameNative's record format, a call name with its argument in
     * parentheses, or every assertion using them fails.
     */
    private static final String INTERSTITIAL_CACHED = "jniAdInterstitialDidCache(10)";
    private static final String VIDEO_CACHED = "jniAdVideoDidCache(10)";
    private static final List<String> BANNER_DISPLAYED = calls("jniAdBannerDidGetHeight(50.0)", "jniAdBannerWillDisplay()");

    private ActivityController<AppActivity> m_android;

    @Before
    public void startGame() {
        // Reset comes before the activity is built, so its onCreate and onResume reach a module
        // with no singletons left by an earlier test.
        GameNative.reset();
        // setup runs create, start, post-create, resume and visible, so AdManager.onResume has
        // already been called when a test starts.
        m_android = Robolectric.buildActivity(AppActivity.class).setup();
    }

    private static void runFor(Duration duration) {
        // Moves the main looper's clock ahead by duration and runs each task that falls due,
        // delayed ones included.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static void run() {
        // One second covers the stub's 500 ms on-screen time and the fresh load that follows a
        // dismissal.
        runFor(Duration.ofSeconds(1));
    }

    private static void initAds() {
        // Mediation 1, then a run so the stub's posted SDK initialisation has completed before the
        // test goes on.
        AdManager.staticInit(1);
        run();
    }

    private static List<String> calls(String... calls) {
        return Arrays.asList(calls);
    }

    private static List<String> heard() {
        return GameNative.calls;
    }

    private static int heard(String call) {
        return Collections.frequency(GameNative.calls, call);
    }

    private static AdMobAds adOf(String group) {
        // Reads the named group field of the AdManager singleton, then that group's ads list, and
        // casts its first entry to AdMobAds; the tests empty that entry's ID.
        List<?> ads = ReflectionHelpers.getField(ReflectionHelpers.getField(AdManager.sharedInstance(), group), "ads");
        return (AdMobAds) ads.get(0);
    }

    private AdView bannerView() {
        ViewGroup layout = m_android.get().findViewById(1000);
        return (AdView) layout.getChildAt(0);
    }

    // ---- one test a job -------------------------------------------------------------------

    @Test
    public void setUpAdsSendsConsentOnceAndBuildsTwoGroupsOfEach() {
        // Init runs twice; the test expects consent to be logged once under the UnityAds tag and
        // the mediation to read 1.
        AdManager.staticInit(0);
        AdManager.staticInit(0);
        run();
        assertEquals(1, AdManager.getAdMediation());
        assertEquals(1, ShadowLog.getLogsForTag("UnityAds").size());
        assertTrue(ShadowLog.getLogsForTag("UnityAds").get(0).msg.contains("gdpr.consent=true"));

        AdManager.staticPrepareInterstitial(false);
        AdManager.staticPrepareAdVideo(false);
        run();
        assertEquals(2, heard(INTERSTITIAL_CACHED));
        assertEquals(2, heard(VIDEO_CACHED));
    }

    @Test
    public void interstitialsPreparedDuringSdkInitLoadAfterIt() {
        AdManager.staticInit(1);
        // Prepare comes before the stub's posted initialisation has run, yet both groups are
        // expected to load once it completes.
        AdManager.staticPrepareInterstitial(false);
        run();
        assertEquals(calls(INTERSTITIAL_CACHED, INTERSTITIAL_CACHED), heard());
    }

    @Test
    public void showingAnInterstitialReportsShowAndDismissThenLoadsTheNext() {
        initAds();
        AdManager.staticPrepareInterstitial(false);
        run();
        heard().clear();

        assertTrue(AdManager.staticShowInterstitial(false));
        run();
        // The dismissal arrives 500 ms after the show, and the fresh load it triggers reports
        // within the same second.
        assertEquals(calls("jniAdInterstitialDidShow(10)", "jniAdInterstitialDidDismiss(10)", INTERSTITIAL_CACHED), heard());
    }

    @Test
    public void anInterstitialCachedWhileAnotherIsOnScreenOutlivesItsDismissal() {
        initAds();
        // With group 2's ID empty, only group 1 can fill, so both cache reports below come from
        // one source.
        ReflectionHelpers.setField(adOf("m_interstitialGroup2"), "interstitialId", "");
        AdManager.staticPrepareInterstitial(false);
        run();
        AdManager.staticShowInterstitial(false);
        // idle runs the show report without moving the clock, so the dismissal, due 500 ms later,
        // is still queued.
        shadowOf(Looper.getMainLooper()).idle();
        AdManager.staticPrepareInterstitial(false);
        runFor(Duration.ofMillis(200));
        assertEquals(2, heard(INTERSTITIAL_CACHED));

        // runOneTask moves the clock to the next queued task and runs it; the test expects that
        // task to be the dismissal.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(1, heard("jniAdInterstitialDidDismiss(10)"));
        assertTrue(AdManager.staticShowInterstitial(false));
    }

    @Test
    public void rewardedVideosLoadAndAreCached() {
        initAds();
        assertFalse(AdManager.staticIsAdVideoCached());
        AdManager.staticPrepareAdVideo(false);
        run();
        assertTrue(AdManager.staticIsAdVideoCached());
        assertEquals(calls(VIDEO_CACHED, VIDEO_CACHED), heard());
    }

    @Test
    public void showingARewardedVideoReportsShowCompletionAndDismiss() {
        initAds();
        AdManager.staticPrepareAdVideo(false);
        run();
        heard().clear();

        assertTrue(AdManager.staticShowAdVideo(false));
        run();
        // The game is expected to hear completion between show and dismissal, then the report of a
        // fresh video.
        assertEquals(calls("jniAdVideoDidShow(10)", "jniAdVideoCompleted(10)", "jniAdVideoDidDismiss(10)", VIDEO_CACHED),
                heard());
    }

    @Test
    public void bannerReportsItsHeightThenDisplaysOnceFilled() {
        initAds();
        AdBanner.staticShowBanner();
        // The stub posts its fill to the main looper, so right after the call the banner is not
        // yet displaying.
        assertFalse(AdBanner.staticIsBannerDisplaying());
        run();
        assertTrue(AdBanner.staticIsBannerDisplaying());
        assertEquals(BANNER_DISPLAYED, heard());
    }

    @Test
    public void dismissedBannerReportsItAndTheNextShowLoadsAFreshAd() {
        initAds();
        AdBanner.staticShowBanner();
        run();
        heard().clear();

        AdBanner.staticDismissBanner();
        assertFalse(AdBanner.staticIsBannerDisplaying());
        assertEquals(calls("jniAdBannerWillDismiss()"), heard());
        AdBanner.staticShowBanner();
        // isLoading holds from loadAd until the stub's posted result runs, so true here means this
        // show started a new load.
        assertTrue(bannerView().isLoading());
    }

    @Test
    public void activityLifeCyclePausesResumesAndDestroysTheBanner() {
        initAds();
        AdBanner.staticShowBanner();
        run();
        AdView banner = bannerView();

        m_android.pause();
        assertTrue(banner.isPaused());
        m_android.resume();
        assertFalse(banner.isPaused());
        m_android.pause().stop().destroy();
        assertFalse(AdBanner.staticIsBannerDisplaying());

        heard().clear();
        AdBanner.staticShowBanner();
        run();
        assertEquals(BANNER_DISPLAYED, heard());
    }

    @Test
    public void askingForTheBannerHoldsNoLockThatDestroyingTheActivityWaitsOn() throws InterruptedException {
        initAds();
        AdBanner.staticShowBanner();
        run();
        // Destroying the activity holds the instance lock, then takes the display lock. A game
        // thread that asks meanwhile must wait holding neither, or the two threads deadlock.
        Object instanceLock = ReflectionHelpers.getStaticField(AdBanner.class, "__shareAdBannerLock");
        Thread game = new Thread(AdBanner::staticIsBannerDisplaying);
        ThreadInfo waiting;
        // The test holds the instance lock itself, as destroy would while reaching for the display
        // lock.
        synchronized (instanceLock) {
            game.start();
            do {
                // Polls until the thread is blocked on exactly this monitor, matched by identity
                // hash code; lockedMonitors is requested so that getLockedMonitors below is
                // filled.
                waiting = ManagementFactory.getThreadMXBean().getThreadInfo(new long[] {game.getId()}, true, false)[0];
            } while (waiting.getLockInfo() == null
                    || waiting.getLockInfo().getIdentityHashCode() != System.identityHashCode(instanceLock));
        }
        game.join();
        // Holding no monitors while waiting means the call took no lock, the display lock
        // included, before the instance lock.
        assertEquals(0, waiting.getLockedMonitors().length);
    }

    // ---- the rules the jobs rest on --------------------------------------------------------

    @Test
    public void underMediation1TheLatestPrepareWaitsUntil500msAfterSdkInit() {
        AdManager.staticInit(1);
        AdManager.staticPrepareInterstitial(false);
        AdManager.staticPrepareInterstitial(true);
        AdManager.staticPrepareAdVideo(false);
        // idle runs the stub's posted initialisation without moving the clock, so the 500 ms count
        // starts here.
        shadowOf(Looper.getMainLooper()).idle();
        runFor(Duration.ofMillis(499));
        assertEquals(calls(), heard());
        runFor(Duration.ofMillis(200));
        assertEquals(calls(INTERSTITIAL_CACHED, INTERSTITIAL_CACHED), heard());
        // Volume 0 shows that the later, muted prepare is the one that ran.
        assertEquals(0f, MobileAds.getAppVolume(), 0f);
        run();
        assertEquals(calls(INTERSTITIAL_CACHED, INTERSTITIAL_CACHED, VIDEO_CACHED, VIDEO_CACHED), heard());
    }

    @Test
    public void otherMediationsLoadAtOnceAndShowNoBanner() {
        AdBanner.staticShowBanner();
        AdManager.staticInit(2);
        AdManager.staticPrepareInterstitial(false);
        AdManager.staticPrepareAdVideo(false);
        AdBanner.staticShowBanner();
        shadowOf(Looper.getMainLooper()).idle();
        // Each kind reports one cache as soon as idle runs, with no clock advance, so no 500 ms
        // wait applies under mediation 2.
        assertEquals(calls(INTERSTITIAL_CACHED, VIDEO_CACHED), heard());
        run();
        assertFalse(AdBanner.staticIsBannerDisplaying());
        // The run brings two more calls; the test counts them without naming them.
        assertEquals(4, heard().size());
    }

    @Test
    public void showingFallsBackToGroup2AndStartsALoadWhenNoneIsReady() {
        initAds();
        ReflectionHelpers.setField(adOf("m_interstitialGroup1"), "interstitialId", "");
        // Nothing is cached yet, so show returns false but is expected to start a load; only group
        // 2 can complete it, giving one report.
        assertFalse(AdManager.staticShowInterstitial(false));
        run();
        assertEquals(calls(INTERSTITIAL_CACHED), heard());
        heard().clear();

        assertTrue(AdManager.staticShowInterstitial(false));
        run();
        assertEquals(1, heard("jniAdInterstitialDidShow(10)"));
    }

    @Test
    public void pendingRequestIsLeftAloneFor120sThenReplaced() {
        initAds();
        // A new request sets the app volume from its mute flag; a pending one that is left alone
        // sets nothing.
        AdManager.staticPrepareInterstitial(false);
        // At 119 s the first request still counts as pending, so the muted prepare is left alone
        // and the volume stays 1.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(119));
        AdManager.staticPrepareInterstitial(true);
        assertEquals(1f, MobileAds.getAppVolume(), 0f);
        // At 121 s the request is past 120 s, so the next prepare replaces it and applies its
        // mute.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        AdManager.staticPrepareInterstitial(true);
        assertEquals(0f, MobileAds.getAppVolume(), 0f);
    }

    @Test
    public void loadedAdsExpireAfter50Minutes() {
        initAds();
        AdManager.staticPrepareInterstitial(false);
        AdManager.staticPrepareAdVideo(false);
        run();
        // 49 minutes after loading, the video still counts as cached; one more minute reaches 50,
        // and both kinds are gone.
        runFor(Duration.ofMinutes(49));
        assertTrue(AdManager.staticIsAdVideoCached());
        runFor(Duration.ofMinutes(1));
        assertFalse(AdManager.staticIsAdVideoCached());
        assertFalse(AdManager.staticShowInterstitial(false));
    }

    @Test
    public void videoCacheFailsOnceNoQueuedAdCouldLoad() {
        initAds();
        ReflectionHelpers.setField(adOf("m_videoGroup1"), "rewardedId", "");
        ReflectionHelpers.setField(adOf("m_videoGroup2"), "rewardedId", "");
        AdManager.staticPrepareAdVideo(false);
        run();
        // One failure report per group, each without an argument.
        assertEquals(calls("jniAdVideoDidCacheFailed()", "jniAdVideoDidCacheFailed()"), heard());
        assertFalse(AdManager.staticIsAdVideoCached());
    }

    @Test
    public void videoShowFailureIsReported() {
        initAds();
        AdManager.staticPrepareAdVideo(false);
        run();
        heard().clear();

        // A finishing activity makes the stub fail the show; the call still returns true because
        // the failure is posted for later.
        m_android.get().finish();
        assertTrue(AdManager.staticShowAdVideo(false));
        run();
        assertEquals(calls("jniAdVideoDidShowFailed(10)"), heard());
    }

    @Test
    public void muteSetsTheAppVolume() {
        initAds();
        AdManager.staticPrepareAdVideo(true);
        assertEquals(0f, MobileAds.getAppVolume(), 0f);
        run();
        AdManager.staticShowAdVideo(false);
        assertEquals(1f, MobileAds.getAppVolume(), 0f);
    }

    @Test
    public void listedApi27DevicesBuildNothing() {
        // API 27 together with this device name puts the device on the module's list, so nothing
        // is built.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 27);
        ShadowBuild.setDevice("HWDRA-MG");
        initAds();
        AdManager.staticPrepareInterstitial(false);
        AdManager.staticPrepareAdVideo(false);
        AdBanner.staticShowBanner();
        run();
        assertFalse(AdManager.staticShowInterstitial(false));
        assertFalse(AdManager.staticShowAdVideo(false));
        run();
        assertEquals(calls(), heard());
        assertTrue(ShadowLog.getLogsForTag("UnityAds").isEmpty());
    }
}

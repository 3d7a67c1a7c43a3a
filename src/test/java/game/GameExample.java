/*
 * Walks the game's usual order once: init, prepare both full-screen kinds, show each, show and
 * dismiss the banner, then the activity's pause, resume and destroy. It runs the looper after each
 * step so posted reports print before the next call. It asserts nothing; the printed lines are its
 * output.
 */
package game;

import static org.robolectric.Shadows.shadowOf;

import Ads.AdBanner;
import Ads.AdManager;

import android.os.Looper;

import java.time.Duration;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the game's part once: Android starts AppActivity, and the game calls the ads module's
 * entry points. Prints what each call returns and every call back to the game. Run it with
 * mvn -B -q test -Dtest=GameExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {

    private static void runMainLooper() {
        // One second of looper time covers the stub's 500 ms on-screen time, so each show is
        // dismissed before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void print(String call, Object returned) {
        // Passing null means the entry point returns nothing, and only the call is printed.
        System.out.println("game -> " + call + (returned == null ? "" : " returned " + returned));
    }

    @Test
    public void play() {
        GameNative.reset();
        ActivityController<AppActivity> android = Robolectric.buildActivity(AppActivity.class).setup();

        print("AdManager.staticInit(1)", null);
        AdManager.staticInit(1);
        runMainLooper();
        print("AdManager.getAdMediation()", AdManager.getAdMediation());

        print("AdManager.staticPrepareInterstitial(false)", null);
        AdManager.staticPrepareInterstitial(false);
        print("AdManager.staticPrepareAdVideo(false)", null);
        AdManager.staticPrepareAdVideo(false);
        runMainLooper();
        print("AdManager.staticIsAdVideoCached()", AdManager.staticIsAdVideoCached());

        // The return value prints before the looper runs, so the reports this show causes print
        // after it.
        print("AdManager.staticShowInterstitial(false)", AdManager.staticShowInterstitial(false));
        runMainLooper();
        print("AdManager.staticShowAdVideo(false)", AdManager.staticShowAdVideo(false));
        runMainLooper();

        print("AdBanner.staticShowBanner()", null);
        AdBanner.staticShowBanner();
        runMainLooper();
        print("AdBanner.staticIsBannerDisplaying()", AdBanner.staticIsBannerDisplaying());
        print("AdBanner.staticDismissBanner()", null);
        AdBanner.staticDismissBanner();
        runMainLooper();

        print("Android pauses AppActivity", null);
        android.pause();
        print("Android resumes AppActivity", null);
        android.resume();
        print("Android destroys AppActivity", null);
        // pause and stop come before destroy, as Android orders them.
        android.pause().stop().destroy();
    }
}

/*
 * Keeps a static reference to itself from onCreate on, which GameThread reads, and passes resume,
 * pause and destroy to AdManager's static hooks.
 */
package org.cocos2dx.cpp;

import Ads.AdManager;

import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity, the one Android starts. It hands its life cycle on to the ads module.
 */
public class AppActivity extends Cocos2dxActivity {

    private static AppActivity __sharedAppActivityInstance;

    public static AppActivity sharedInstance() {
        return __sharedAppActivityInstance;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set only after super.onCreate and never cleared, so sharedInstance is null before the
        // first create and afterwards keeps the latest activity.
        __sharedAppActivityInstance = this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdManager.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AdManager.onPause(this);
    }

    @Override
    protected void onDestroy() {
        AdManager.onDestroy(this);
        super.onDestroy();
    }
}

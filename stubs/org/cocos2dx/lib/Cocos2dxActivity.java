package org.cocos2dx.lib;

import android.app.Activity;

/**
 * Stand-in for the cocos2d-x engine's activity, which is not served here. There is no GL thread
 * without the engine, so work for it runs on the UI thread.
 */
public class Cocos2dxActivity extends Activity {

    /**
     * Runs at once when already on the UI thread, whereas cocos2d-x always queues it.
     */
    public void runOnGLThread(Runnable runnable) {
        runOnUiThread(runnable);
    }
}

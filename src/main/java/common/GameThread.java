/*
 * Hands the runnable to AppActivity's runOnGLThread, so it needs AppActivity.onCreate to have set
 * the shared instance first.
 */
package common;

import org.cocos2dx.cpp.AppActivity;

/**
 * Runs calls back into the game on the game's (GL) thread.
 */
public class GameThread {

    public static void post(Runnable runnable) {
        AppActivity.sharedInstance().runOnGLThread(runnable);
    }
}

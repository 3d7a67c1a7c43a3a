/*
 * Declares the life-cycle hooks a network gets: destroy with a context, pause and resume with the
 * activity.
 */
package Ads.network;

import android.app.Activity;
import android.content.Context;

/**
 * An ad network that follows the activity's life through AdManager.
 */
public interface AdNetwork {

    void destroy(Context context);

    void pause(Activity activity);

    void resume(Activity activity);
}

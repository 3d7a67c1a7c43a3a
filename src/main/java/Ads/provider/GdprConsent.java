/*
 * Commits a granted GDPR consent value to Unity Ads metadata at most once. The static flag makes
 * each later call return immediately.
 */
package Ads.provider;

import com.unity3d.ads.metadata.MetaData;

import org.cocos2dx.cpp.AppActivity;

public class GdprConsent
{
    private static boolean gdprSent = false;

    public static void sendConsent()
    {
        if (gdprSent)
        {
            return;
        }
        gdprSent = true;
        MetaData meta = new MetaData(AppActivity.sharedInstance());
        meta.set("gdpr.consent", true);
        meta.commit();
    }
}

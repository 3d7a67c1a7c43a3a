/*
 * Each getter returns a fixed string literal, one unit per ad format (banner, interstitial and
 * rewarded video), so changing a unit means editing its literal.
 */
package Global;

/**
 * The game's ad unit IDs. These are AdMob's published sample units, which always serve test ads.
 */
public class GlobalConfig {

    public static String getAdmobBannerID() {
        return "ca-app-pub-3940256099942544/6300978111";
    }

    public static String getAdmobInterstitialID() {
        return "ca-app-pub-3940256099942544/1033173712";
    }

    public static String getAdmobVideoID() {
        return "ca-app-pub-3940256099942544/5224354917";
    }
}

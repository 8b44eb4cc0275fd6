// Stand-in for the StartApp ads SDK, which is not rebuilt here: no ads are fetched or shown.
package com.startapp.android.publish.adsCommon;

/**
 * Empty here; in StartApp's SDK these turn off its splash and automatic interstitial ads.
 */
public class StartAppAd {

    public static void disableSplash() {
    }

    public static void disableAutoInterstitial() {
    }
}

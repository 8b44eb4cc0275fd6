// Stand-in for the StartApp ads SDK, which is not rebuilt here: no ads are fetched or shown.
package com.startapp.android.publish.adsCommon;

import android.content.Context;

public class StartAppSDK {

    /**
     * Does nothing here; StartApp's init starts its SDK for the given app.
     */
    public static void init(Context context, String devId, String appId, boolean returnAds) {
    }
}

// Stand-in for the StartApp ad SDK (an ad service, not rebuilt here): no ad is ever shown.
package com.startapp.sdk.adsbase;

public class StartAppAd {
    public static void disableSplash() {
    }
}

// Stand-in for the ad SDK's entry point (com.google.android.gms.ads, not served here): sets up
// nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String appId) {
    }
}

/*
 * Builds ad requests and interstitial objects for the Mobile Ads SDK. Every load call builds a
 * fresh request that registers the same test devices. The two interstitial factories differ only
 * in the ad unit id they pass to buildInterstitial.
 */
package com.selriro.util;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class AdManager {
    /**
     * Banner and interstitial loads share this one builder, so the test-device list is kept in a
     * single place.
     */
    private static AdRequest buildAdRequest() {
        return new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID_1")

                .addTestDevice("YOUR_TEST_DEVICE_ID_2")
                .addTestDevice("YOUR_TEST_DEVICE_ID_3")
                .build();
    }

    public static InterstitialAd createDisconnectInterstitial(Context context) {
        return buildInterstitial(context, "YOUR_INTERSTITIAL_AD_UNIT_ID_1");
    }

    public static InterstitialAd createScanInterstitial(Context context) {
        return buildInterstitial(context, "YOUR_INTERSTITIAL_AD_UNIT_ID_2");
    }

    /**
     * The interstitial is only configured here. It must go through loadInterstitial before there
     * is an ad to show.
     */
    private static InterstitialAd buildInterstitial(Context context, String adUnitId) {
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adUnitId);
        return interstitialAd;
    }

    public static void loadBanner(AdView adView) {
        adView.loadAd(buildAdRequest());
    }

    public static void loadInterstitial(InterstitialAd interstitialAd) {
        interstitialAd.loadAd(buildAdRequest());
    }

    public static void initAds(Context ctx) {
        MobileAds.initialize(ctx, "YOUR_ADMOB_APP_ID");
    }


}

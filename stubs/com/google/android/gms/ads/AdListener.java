// Stand-in for the ad SDK's listener (com.google.android.gms.ads, not served here): as no ad is
// shown, it is never called.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }
}

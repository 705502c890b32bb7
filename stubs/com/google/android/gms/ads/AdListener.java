// Stand-in for Google Mobile Ads (not served by any registry here): no network, no ad service.
package com.google.android.gms.ads;

public class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}

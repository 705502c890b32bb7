// Stand-in for Google Mobile Ads (not served by any registry here): no network, no ad service.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void initialize(Context context, String applicationCode) {
    }
}

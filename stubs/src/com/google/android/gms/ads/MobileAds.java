package com.google.android.gms.ads;

import android.content.Context;

/** Stand-in for the AdMob SDK's MobileAds: there is no ad network here, so nothing is set up. */
public class MobileAds {
    public static void initialize(Context context, String applicationId) {
    }
}

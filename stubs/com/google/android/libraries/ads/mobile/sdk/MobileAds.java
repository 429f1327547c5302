/*
 * Stand-in for the ads SDK, which no registry here serves: only the members that NativeAdsPlugin
 * calls. An ad loads for any request, and its show reports showed, the reward, then dismissed.
 */
package com.google.android.libraries.ads.mobile.sdk;

import android.content.Context;

import com.google.android.libraries.ads.mobile.sdk.initialization.InitializationConfig;

public final class MobileAds {
    private static volatile boolean initialized;

    private MobileAds() {}

    public static void initialize(Context context, InitializationConfig config) {
        // Only sets a flag and ignores its arguments, unlike the SDK, which starts up.
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static String getVersion() {
        return "0.0.0-stand-in";
    }
}

/*
 * Stand-in for the ads SDK, which no registry here serves: only the members that NativeAdsPlugin
 * calls. An ad loads for any request, and its show reports showed, the reward, then dismissed.
 */
package com.google.android.libraries.ads.mobile.sdk.common;

public interface AdLoadCallback<T> {
    void onAdLoaded(T ad);

    void onAdFailedToLoad(LoadAdError error);
}

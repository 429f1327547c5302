/*
 * Stand-in for the ads SDK, which no registry here serves: only the members that NativeAdsPlugin
 * calls. An ad loads for any request, and its show reports showed, the reward, then dismissed.
 */
package com.google.android.libraries.ads.mobile.sdk.rewarded;

import com.google.android.libraries.ads.mobile.sdk.common.FullScreenContentError;

public interface RewardedAdEventCallback {
    void onAdShowedFullScreenContent();

    void onAdDismissedFullScreenContent();

    void onAdFailedToShowFullScreenContent(FullScreenContentError error);
}

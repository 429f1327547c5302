/*
 * Stand-in for the ads SDK, which no registry here serves: only the members that NativeAdsPlugin
 * calls. An ad loads for any request, and its show reports showed, the reward, then dismissed,
 * or throws on a finishing activity.
 */
package com.google.android.libraries.ads.mobile.sdk.rewarded;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.libraries.ads.mobile.sdk.common.AdLoadCallback;
import com.google.android.libraries.ads.mobile.sdk.common.AdRequest;

public final class RewardedAd {
    private RewardedAdEventCallback callback;

    private RewardedAd() {}

    public interface OnUserEarnedRewardListener {
        void onUserEarnedReward(RewardItem reward);
    }

    public static final class RewardItem {
        private RewardItem() {}
    }

    public static void load(AdRequest request, AdLoadCallback<RewardedAd> callback) {
        // Every load succeeds on the next main-looper task; the request is ignored, unlike the
        // SDK.
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(new RewardedAd()));
    }

    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {}

    public void setAdEventCallback(RewardedAdEventCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        if (activity.isFinishing()) throw new IllegalStateException("The activity is finishing.");
        // Showed, reward and dismissed all come in one task, without a viewer.
        new Handler(Looper.getMainLooper()).post(() -> {
            callback.onAdShowedFullScreenContent();
            listener.onUserEarnedReward(new RewardItem());
            callback.onAdDismissedFullScreenContent();
        });
    }

    public void destroy() {}
}

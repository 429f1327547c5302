/*
 * Stand-in for the consent SDK, which no registry here serves: only the members that
 * NativeAdsPlugin calls. It answers as for a user whom consent applies to: a refresh makes the
 * form required, the form grants consent, and privacy options are then required. Callbacks come
 * on the main thread; the state is kept in the app's preferences.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class UserMessagingPlatform {
    private UserMessagingPlatform() {}

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return new ConsentInformation(context);
    }

    /** The form shows only while consent is required, and the user grants it. */
    public static void loadAndShowConsentFormIfRequired(
        Activity activity, OnConsentFormDismissedListener listener
    ) {
        ConsentInformation consent = getConsentInformation(activity);
        // No form is shown: a REQUIRED status turns straight to OBTAINED, whereas the UMP SDK
        // waits for the user's choice.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (consent.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                consent.setConsentStatus(ConsentInformation.ConsentStatus.OBTAINED);
            }
            listener.onConsentFormDismissed(null);
        });
    }

    /** The form opens only once privacy options are required; before, it reports an error. */
    public static void showPrivacyOptionsForm(
        Activity activity, OnConsentFormDismissedListener listener
    ) {
        boolean required = getConsentInformation(activity).getPrivacyOptionsRequirementStatus()
            == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
        // Nothing is displayed; the listener fires on a later main-loop turn.
        new Handler(Looper.getMainLooper()).post(
            () -> listener.onConsentFormDismissed(required ? null : new FormError()));
    }
}

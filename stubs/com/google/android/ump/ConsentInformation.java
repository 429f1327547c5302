/*
 * Stand-in for the consent SDK, which no registry here serves: only the members that
 * NativeAdsPlugin calls. It answers as for a user whom consent applies to: a refresh makes the
 * form required, the form grants consent, and privacy options are then required. Callbacks come
 * on the main thread; the state is kept in the app's preferences.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public final class ConsentInformation {
    private final SharedPreferences preferences;

    ConsentInformation(Context context) {
        preferences = context.getSharedPreferences("ump-stand-in", Context.MODE_PRIVATE);
    }

    public enum PrivacyOptionsRequirementStatus { UNKNOWN, NOT_REQUIRED, REQUIRED }

    public static final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;

        private ConsentStatus() {}
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError error);
    }

    public int getConsentStatus() {
        return preferences.getInt("status", ConsentStatus.UNKNOWN);
    }

    void setConsentStatus(int status) {
        preferences.edit().putInt("status", status).apply();
    }

    public boolean canRequestAds() {
        int status = getConsentStatus();
        return status == ConsentStatus.OBTAINED || status == ConsentStatus.NOT_REQUIRED;
    }

    /**
     * The status is derived here from the stored consent status alone, whereas the UMP SDK takes
     * it from the update response.
     */
    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
        int status = getConsentStatus();
        if (status == ConsentStatus.UNKNOWN) return PrivacyOptionsRequirementStatus.UNKNOWN;
        return status == ConsentStatus.OBTAINED
            ? PrivacyOptionsRequirementStatus.REQUIRED
            : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
    }

    /**
     * The parameters are ignored, the failure listener is never called, and an unknown status
     * turns to REQUIRED without the server request the UMP SDK makes.
     */
    public void requestConsentInfoUpdate(
        Activity activity,
        ConsentRequestParameters parameters,
        OnConsentInfoUpdateSuccessListener success,
        OnConsentInfoUpdateFailureListener failure
    ) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (getConsentStatus() == ConsentStatus.UNKNOWN) setConsentStatus(ConsentStatus.REQUIRED);
            success.onConsentInfoUpdateSuccess();
        });
    }
}

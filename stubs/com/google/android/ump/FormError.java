/*
 * Stand-in for the consent SDK, which no registry here serves: only the members that
 * NativeAdsPlugin calls. It answers as for a user whom consent applies to: a refresh makes the
 * form required, the form grants consent, and privacy options are then required. Callbacks come
 * on the main thread; the state is kept in the app's preferences.
 */
package com.google.android.ump;

public final class FormError {
    /**
     * It carries no error code or message, unlike the UMP class.
     */
    FormError() {}
}

/*
 * Stand-in for the ads SDK, which no registry here serves: only the members that NativeAdsPlugin
 * calls. An ad loads for any request, and its show reports showed, the reward, then dismissed.
 */
package com.google.android.libraries.ads.mobile.sdk.initialization;

public final class InitializationConfig {
    private InitializationConfig() {}

    public static final class Builder {
        public Builder(String applicationId) {}

        /**
         * Each setting is ignored, and build() returns an empty config.
         */
        public Builder disableMediationAdapterInitialization() {
            return this;
        }

        public Builder disableSdkCrashReporting() {
            return this;
        }

        public InitializationConfig build() {
            return new InitializationConfig();
        }
    }
}

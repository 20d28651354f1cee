package com.google.android.libraries.cast.companionlibrary.cast;

/**
 * Stand-in for the Cast Companion Library's CastConfiguration: the settings only matter to the
 * real library's UI and are accepted and dropped.
 */
public class CastConfiguration {

    public static class Builder {

        /**
         * The application id is dropped too, so the built configuration ties the manager to no
         * receiver application.
         */
        public Builder(String applicationId) {
        }

        public Builder enableAutoReconnect() {
            return this;
        }

        public Builder setCastControllerImmersive(boolean immersive) {
            return this;
        }

        public Builder enableLockScreen() {
            return this;
        }

        public Builder enableNotification() {
            return this;
        }

        public Builder enableWifiReconnection() {
            return this;
        }

        public Builder setTargetActivity(Class<?> targetActivity) {
            return this;
        }

        public Builder setNextPrevVisibilityPolicy(int policy) {
            return this;
        }

        public Builder addNotificationAction(int actionType, boolean showInCompact) {
            return this;
        }

        public CastConfiguration build() {
            return new CastConfiguration();
        }
    }
}

package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

import com.google.android.gms.cast.ApplicationMetadata;

/** Stand-in for the Cast Companion Library's VideoCastConsumerImpl: empty callbacks to override. */
public class VideoCastConsumerImpl {
    public void onFailed(int resourceId, int statusCode) {
    }

    public void onConnectionSuspended(int cause) {
    }

    public void onDisconnected() {
    }

    public void onApplicationConnected(ApplicationMetadata appMetadata, String sessionId, boolean wasLaunched) {
    }

    public void onApplicationDisconnected(int errorCode) {
    }

    public void onRemoteMediaPlayerStatusUpdated() {
    }
}

/*
 * Broadcast receiver that, on each broadcast it gets, checks the active network once and calls
 * every added listener's networkAvailable or networkUnavailable to match. Listeners are kept in a
 * set, so adding the same one twice still calls it only once, and this class offers no way to
 * remove a listener.
 */
package com.mimenia.hayesperanza.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashSet;
import java.util.Set;

/**
 * Receiver for ConnectivityManager.CONNECTIVITY_ACTION that tells its listeners whether the
 * network is available at the moment of each change.
 */
public class NetworkHelper extends BroadcastReceiver {

    private final Set<NetworkStateReceiverListener> mListeners = new HashSet<>();

    public interface NetworkStateReceiverListener {
        void networkAvailable();
        void networkUnavailable();
    }

    public void addListener(NetworkStateReceiverListener listener) {
        mListeners.add(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The check is made once, before the loop, so every listener gets the same answer for this
        // broadcast.
        boolean online = isOnline(context);
        for (NetworkStateReceiverListener listener : mListeners) {
            if (online)
                listener.networkAvailable();
            else
                listener.networkUnavailable();
        }
    }

    /**
     * Whether the active network is connected.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null, and that counts as offline, the same as a network that
        // exists but is not connected.
        return info != null && info.isConnected();
    }
}

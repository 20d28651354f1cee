package com.google.android.libraries.cast.companionlibrary.cast;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.CastException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.NoConnectionException;
import com.google.android.libraries.cast.companionlibrary.cast.exceptions.TransientNetworkDisconnectionException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the Cast Companion Library's VideoCastManager, with one receiver device and no
 * Cast service: the media-route menu item connects and disconnects it, and the receiver keeps the
 * loaded media and whether it plays. Callbacks are posted to the main looper, as a real
 * receiver's arrive.
 */
public class VideoCastManager {
    private static VideoCastManager sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Set<VideoCastConsumerImpl> mConsumers = new LinkedHashSet<>();
    private boolean mConnecting;
    private boolean mConnected;
    private MediaInfo mRemoteMedia;
    private boolean mRemotePlaying;

    public static VideoCastManager initialize(Context context, CastConfiguration configuration) {
        if (sInstance == null)
            sInstance = new VideoCastManager();
        return sInstance;
    }

    public static VideoCastManager getInstance() {
        return sInstance;
    }

    /** Google Play services are taken to be there. */
    public static boolean checkGooglePlayServices(Activity activity) {
        return true;
    }

    /**
     * Ignores the duration. The UI counter calls below are empty as well, so unlike the library's
     * counter they start or stop no device discovery.
     */
    public void setLiveStreamDuration(long duration) {
    }

    /** No session outlives the process here, so there is none to reconnect. */
    public void reconnectSessionIfPossible() {
    }

    public void addVideoCastConsumer(VideoCastConsumerImpl consumer) {
        mConsumers.add(consumer);
    }

    public void removeVideoCastConsumer(VideoCastConsumerImpl consumer) {
        mConsumers.remove(consumer);
    }

    public void incrementUiCounter() {
    }

    public void decrementUiCounter() {
    }

    /** Makes the menu item the Cast button: a tap connects, a tap while connected disconnects. */
    public MenuItem addMediaRouterButton(Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (mConnected || mConnecting)
                    disconnect();
                else
                    connect();
                return true;
            }
        });
        return item;
    }

    /** The library's notification service isn't here. */
    public Class<?> getNotificationServiceClass() {
        return null;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    /**
     * The position is ignored, and autoPlay alone decides whether the receiver counts as playing.
     * No media is sent to any device; it is only kept in mRemoteMedia.
     */
    public void loadMedia(MediaInfo media, boolean autoPlay, int position)
            throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        mRemoteMedia = media;
        mRemotePlaying = autoPlay;
        notifyStatusUpdated();
    }

    /** The media the receiver holds, or null. */
    public MediaInfo getRemoteMediaInformation() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return mRemoteMedia;
    }

    public boolean isRemoteMediaPlaying() throws TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        return mRemotePlaying;
    }

    public void togglePlayback() throws CastException, TransientNetworkDisconnectionException, NoConnectionException {
        checkConnectivity();
        mRemotePlaying = !mRemotePlaying;
        notifyStatusUpdated();
    }

    public void disconnect() {
        if (!mConnected && !mConnecting)
            return;
        mConnected = false;
        mConnecting = false;
        mRemoteMedia = null;
        mRemotePlaying = false;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (VideoCastConsumerImpl consumer : new ArrayList<>(mConsumers))
                    consumer.onDisconnected();
            }
        });
    }

    public void disconnectDevice(boolean stopAppOnExit, boolean clearPersistedConnectionData, boolean setDefaultRoute) {
        disconnect();
    }

    /**
     * The connection completes on a later main-looper turn with onApplicationConnected, and the
     * library's other connection callbacks are not called. A disconnect before that turn clears
     * mConnecting, so the posted step then does nothing.
     */
    private void connect() {
        mConnecting = true;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mConnecting)
                    return;
                mConnecting = false;
                mConnected = true;
                for (VideoCastConsumerImpl consumer : new ArrayList<>(mConsumers))
                    consumer.onApplicationConnected(new ApplicationMetadata(), "session", true);
            }
        });
    }

    private void notifyStatusUpdated() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (VideoCastConsumerImpl consumer : new ArrayList<>(mConsumers))
                    consumer.onRemoteMediaPlayerStatusUpdated();
            }
        });
    }

    /**
     * Only NoConnectionException is thrown, even while connecting, unlike the library, which
     * throws TransientNetworkDisconnectionException during a suspended connection.
     */
    private void checkConnectivity() throws NoConnectionException {
        if (!mConnected)
            throw new NoConnectionException();
    }
}

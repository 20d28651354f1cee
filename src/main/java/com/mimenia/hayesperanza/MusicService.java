package com.mimenia.hayesperanza;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.widget.Toast;

import com.mimenia.hayesperanza.model.MusicProvider;
import com.mimenia.hayesperanza.utils.NetworkHelper;
import com.mimenia.hayesperanza.utils.UpdateMetaInfoService;

import java.io.IOException;

/**
 * Foreground service that streams one radio URL through a single MediaPlayer. It tracks its own
 * State, audio focus and pause reason, and tells the UI what to show through local broadcasts of
 * "MainActivity.MODIFY_UI".
 */
public class MusicService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, AudioManager.OnAudioFocusChangeListener,
        UpdateMetaInfoService.MetadataUpdatedListener {

    private static final String TAG = "SRApp.MusicService";

    public static final String ACTION_STOP = "MusicService.ACTION_STOP";
    public static final String ACTION_PLAY = "MusicService.ACTION_PLAY";
    public static final String ACTION_PAUSE = "MusicService.ACTION_PAUSE";
    public static final String ACTION_TOGGLE_PLAYBACK = "MusicService.ACTION_TOGGLE_PLAYBACK";

    public static final String RADIO_IS_PLAYING = "MusicService.RADIO_IS_PLAYING";
    public static final String RADIO_IS_PAUSED = "MusicService.RADIO_IS_PAUSED";

    // Delay before the idle service stops itself, in milliseconds
    private int mInterval = 30 * 1000; // 30 seconds
    private Handler mHandler;
    // Indicates whether on destroy method is called
    private Boolean wasOnDestroyCalled = false;

    /**
     * Indicates whether the mMediaPlayer is prepared, so it's not in an invalid state.
     */
    private boolean mMediaPlayerIsPrepared = false;
    private MediaPlayer mPlayer = null;

    private static LocalBroadcastManager sLocalBroadcastManager;

    State mState = State.Retrieving;

    boolean mStartPlayingAfterRetrieve = true;
    PauseReason mPauseReason = PauseReason.UserRequest;
    //Media player duck volume
    public static final float DUCK_VOLUME = 0.2f;
    public static final float VOLUME_NORMAL = 1.0f;
    //On RESUME from onAudioFocusChanged
    private boolean mPlayOnFocusGain = true;
    AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;
    AudioManager mAudioManager;
    NotificationManager mNotificationManager;
    ComponentName mMediaButtonReceiverComponent;
    WifiManager.WifiLock mWifiLock;

    // Whether running on television
    private boolean mIsRunningOnTV;
    // Media session
    private MediaSessionCompat mMediaSessionCompat;
    MusicProvider mMusicProvider;
    Bitmap mDummyAlbumArt;

    enum State {
        Retrieving, Stopped, Preparing, Playing, Paused
    }

    enum PauseReason {
        UserRequest, FocusLoss
    }

    enum AudioFocus {
        NoFocusNoDuck,
        NoFocusCanDuck,
        Focused
    }

    // Notification variables
    final int NOTIFICATION_ID = 1;
    Notification.Builder mNotificationBuilder = null;

    boolean mIsTheFirstTime = true;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {

        WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        mWifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "SRApp wifi lock");

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Create local broadcaster manager.
        sLocalBroadcastManager = LocalBroadcastManager.getInstance(getApplication());
        //Handler for the delayed service stop
        mHandler = new Handler();

        mMusicProvider = MusicProvider.getInstance();
        mMusicProvider.setStreamAddress(getResources().getString(R.string.app_shoutcast_link));

        // mState starts as Retrieving and the flag starts true, so on a fresh create the loading
        // dialog is always shown.
        if (mState != State.Playing && mStartPlayingAfterRetrieve)
            //We are not playing, so show loading dialog
            broadcastAction(MainActivity.ACTION_SHOW_LOADING_DIALOG);


        //is service running on television
        UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {

            mIsRunningOnTV = true;

            //init MediaSession
            mMediaSessionCompat = new MediaSessionCompat(this, "MusicService");
            mMediaSessionCompat.setCallback(mMediaCallback);
            mMediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            PendingIntent pi = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
            mMediaSessionCompat.setSessionActivity(pi);

            if (!mMediaSessionCompat.isActive()) {
                Log.d(TAG, "set MediaSession active");
                mMediaSessionCompat.setActive(true);
                updatePlaybackState();
            }
        }
    }

    /**
     * Makes sure the media player exists and has been reset. This will create the media player
     * if needed, or reset the existing media player if one already exists.
     */
    void createMediaPlayerIfNeeded() {
        mMediaPlayerIsPrepared = false;
        if (mPlayer == null) {
            mPlayer = new MediaPlayer();

            // Make sure the media player will acquire a wake-lock while
            // playing. If we don't do that, the CPU might go to sleep while the
            // song is playing, causing playback to stop.
            mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

            // we want the media player to notify us when it's ready preparing,
            // and when it's done playing:
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.setOnInfoListener(this);
        } else mPlayer.reset();
    }

    void configAndStartMediaPlayer() {
        if (mAudioFocus == AudioFocus.NoFocusNoDuck) {
            // If we don't have audio focus and can't duck, we have to pause
            if (mState == State.Playing) processPauseRequest();
        } else {  // we have audio focus:
            if (mPlayer != null && mAudioFocus == AudioFocus.NoFocusCanDuck) {
                mPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME); // we'll be relatively quiet
            } else {
                if (mPlayer != null) mPlayer.setVolume(VOLUME_NORMAL, VOLUME_NORMAL);
            }
            // If we were playing when we lost focus, we need to resume playing.
            if (mPlayOnFocusGain) {
                // start() is only legal once prepared. mMediaPlayerIsPrepared is set in onPrepared
                // and cleared whenever the player is created or reset.
                if (mPlayer != null && !mPlayer.isPlaying() && mMediaPlayerIsPrepared) {
                    mPlayer.start();
                    if (!mWifiLock.isHeld()) mWifiLock.acquire();
                    mState = State.Playing;
                    //fetch metadata about current playing song
                    startUpdateStreamInfo();
                    //set up notification
                    setUpAsForeground(" ");

                }
                // Cleared once the player is prepared, whether or not start ran, so a later focus
                // gain does not resume playback the user did not ask for; while it prepares,
                // onPrepared still starts it.
                if (mMediaPlayerIsPrepared) mPlayOnFocusGain = false;
            }
        }
    }

    /**
     * Needs onCreate to have run first: sLocalBroadcastManager is only set there, and before that
     * this throws a NullPointerException.
     */
    public static void broadcastAction(String action) {

        Intent intent = new Intent();
        intent.setAction(MainActivity.MODIFY_UI);
        intent.putExtra(MainActivity.MODIFY_UI_ACTION, action);
        sLocalBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a null action throws here, because a switch on a null String throws a
        // NullPointerException. Unknown actions fall through to START_NOT_STICKY.
        String action = intent.getAction();
        switch (action) {
            case ACTION_PLAY:
                // Play is ignored while the player is already playing. The inner isPlaying branch
                // below can therefore never be taken.
                if (mPlayer == null || !mPlayer.isPlaying()) {
                    //start listening for metaupdates
                    startListeningForMetaUpdates();
                    if (mPlayer != null && mPlayer.isPlaying()) {
                        processPlayRequest();
                    } else {
                        //if its the first time then initialize metadata
                        if (mIsTheFirstTime) {
                            mIsTheFirstTime = false;
                            processPlayRequest();
                        } else {
                            //play stream
                            if (mIsRunningOnTV)
                                mMediaCallback.onPlay();
                            else
                                processPlayRequest();
                        }
                    }

                    break;
                }
                break;
            case ACTION_PAUSE:
                //remove callbacks from handler
                stopListeningForMetaUpdates();
                if (mIsRunningOnTV)
                    mMediaCallback.onPause();
                else
                    processPauseRequest();

                // Set after the pause path, so the state is Paused even when processPauseRequest
                // returned early in Retrieving.
                mState = State.Paused;
                break;

            case ACTION_STOP:
                processStopRequest(true);
                mState = State.Stopped;
                break;

            case ACTION_TOGGLE_PLAYBACK:
                processTogglePlaybackRequest();
                break;
        }

        // The system will not recreate the service with a null intent after it is killed.
        return START_NOT_STICKY;
    }

    void processTogglePlaybackRequest() {
        if (mState == State.Paused || mState == State.Stopped) {
            processPlayRequest();
        } else {
            processPauseRequest();
        }
    }

    void processPlayRequest() {
        mPlayOnFocusGain = true;
        wasOnDestroyCalled = false;

        tryToGetAudioFocus();
        registerAudioNoisyReceiver();

        if (mState == State.Retrieving) {
            // If we are still retrieving media, just set the flag to start playing when we're
            // ready
            mStartPlayingAfterRetrieve = true;
        }

        // A player kept from a pause is resumed in place. Any other state rebuilds the stream from
        // scratch through playStream.
        if (mState == State.Stopped || mState == State.Paused) {
            if (mPlayer != null) {
                configAndStartMediaPlayer();
            } else
                playStream();

        } else
            playStream();
        broadcastAction(RADIO_IS_PLAYING);
    }

    void processPauseRequest() {
        broadcastAction(RADIO_IS_PAUSED);
        if (mState == State.Retrieving) {
            // If we are still retrieving media, just clear the flag so playback won't start
            // when we're ready
            mStartPlayingAfterRetrieve = false;
            return;
        }

        if (mState == State.Playing || mState == State.Preparing) {
            //Pause media mPlayer and cancel the 'foreground service' state.
            if (mPlayer != null && mPlayer.isPlaying()) mPlayer.pause();
            relaxResources(false); // while paused, we always retain the MediaPlayer
            giveUpAudioFocus();
            stopUpdateStreamInfo();
        }
        stopListeningForMetaUpdates();
        mState = State.Paused;

        unregisterAudioNoisyReceiver();

    }

    void processStopRequest(boolean force) {
        // With force false, a Stopped, Preparing or Retrieving service is left running.
        if (mState == State.Playing || mState == State.Paused || force) {
            relaxResources(true);
            giveUpAudioFocus();
            unregisterAudioNoisyReceiver();

            stopSelf();
        }
    }

    /**
     * Releases resources used by the mService for playback. This includes the "foreground service"
     * status and notification, the wake locks and possibly the MediaPlayer.
     *
     * @param releaseMediaPlayer Indicates whether the Media Player should also be released or not
     */
    void relaxResources(boolean releaseMediaPlayer) {
        // stop being a foreground service
        stopForeground(true);

        // stop and release the Media mPlayer, if it's available
        if (mPlayer != null && releaseMediaPlayer) {
            // reset() comes before release() so the player is idle when it is freed. The field is
            // then nulled so later code creates a fresh player.
            mPlayer.reset();
            mPlayer.release();
            mPlayer = null;
        }

        // we can also release the Wifi lock, if we're holding it
        if (mWifiLock.isHeld()) mWifiLock.release();
    }

    void giveUpAudioFocus() {
        // Focus is dropped locally only when the system confirms the abandon. A refused abandon
        // keeps the Focused state.
        if (mAudioFocus == AudioFocus.Focused
                && mAudioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
            mAudioFocus = AudioFocus.NoFocusNoDuck;
    }

    /**
     * Requests audio focus if we don't already have it.
     */
    void tryToGetAudioFocus() {
        if (mAudioFocus != AudioFocus.Focused) {
            int result = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);

            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
                mAudioFocus = AudioFocus.Focused;
            else
                Log.d(TAG, "Still don't have audio focused");
        }
    }

    void playStream() {
        String errorMsg = "";

        // Set Stopped before the teardown so the state never claims Playing while the player is
        // being rebuilt.
        mState = State.Stopped;

        // false keeps the MediaPlayer object. createMediaPlayerIfNeeded then resets it instead of
        // allocating a new one.
        relaxResources(false);

        try {
            createMediaPlayerIfNeeded();

            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setDataSource(mMusicProvider.getStreamAddress());

            mState = State.Preparing;
            //update notification
            setUpAsForeground(" ");
            // Preparation is asynchronous. Playback begins in onPrepared, not here.
            mPlayer.prepareAsync();

            //use wifi lock if possible
            mWifiLock.acquire();
        } catch (IOException ex) {
            // Offline is checked first, so a network loss is reported as such whatever the
            // exception text says.
            if (!NetworkHelper.isOnline(getApplication())) {
                errorMsg = "No internet access!";
            } else if (ex.getMessage().contains("Prepare failed.: status=0x1")) {
                errorMsg = "Stream offline";
            } else {
                errorMsg = ex.getMessage() + " " + ex.getCause();
            }
            ex.printStackTrace();

            Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();

            broadcastAction(MainActivity.ACTION_DISMISS_LOADING_DIALOG);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        //Invoked when end of a media source has been reached.
        //start again until user presses stop button
        processPlayRequest();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        //update notification
        updateNotification(" ");

        mMediaPlayerIsPrepared = true;

        configAndStartMediaPlayer();

        broadcastAction(MainActivity.ACTION_DISMISS_LOADING_DIALOG);
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            broadcastAction(MainActivity.ACTION_SHOW_BUFFERING_DIALOG);

        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            broadcastAction(MainActivity.ACTION_DISMISS_BUFFERING_DIALOG);
        }

        // Returning true marks every info event as handled, buffering or not.
        return true;
    }

    void updateNotification(String text) {
        // Needs setUpAsForeground to have built mNotificationBuilder, otherwise this throws a
        // NullPointerException.
        mNotificationBuilder
                .setContentTitle(getResources().getString(R.string.app_name) + text)
                .setContentText(mMusicProvider.getCurrentSongTitle());


        mNotificationManager.notify(NOTIFICATION_ID, mNotificationBuilder.build());
    }

    void setUpAsForeground(String text) {

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        PendingIntent pi =
                PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);
        mNotificationBuilder =
                new Notification.Builder(getApplicationContext())
                        .setSmallIcon(R.drawable.radio_icon_128px)
                        .setTicker(text)
                        .setWhen(0)
                        .setContentTitle(getResources().getString(R.string.app_name) + text)
                        .setContentText(mMusicProvider.getCurrentSongTitle())
                        .setContentIntent(pi)
                        .setOngoing(true);

        startForeground(NOTIFICATION_ID, mNotificationBuilder.build());

    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Toast.makeText(getApplicationContext(), "Media player error!", Toast.LENGTH_SHORT).show();
        Log.e(TAG, "Error: what=" + String.valueOf(what) + ", extra=" + String.valueOf(extra));

        // The player is released and title/UI are reset, but the service keeps running until the
        // idle timer or a stop.
        mState = State.Stopped;
        relaxResources(true);
        giveUpAudioFocus();
        mMusicProvider.setCurrentSongTitle("Stream not available");
        broadcastAction(MainActivity.ACTION_UPDATE_TITLE);
        stopListeningForMetaUpdates();
        broadcastAction(MainActivity.ACTION_HIDE_PLAY_BUTTON);
        broadcastAction(MainActivity.ACTION_DISMISS_LOADING_DIALOG);

        // true stops MediaPlayer from also calling onCompletion for this error.
        return true; // true indicates we handled the error
    }


    public void onGainedAudioFocus() {
        mAudioFocus = AudioFocus.Focused;

        // resume playback
        if (mState == State.Playing) {
            configAndStartMediaPlayer();
        }
    }

    public void onLostAudioFocus(boolean canDuck) {
        mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;

        // start/restart/pause media player with new focus settings
        if (mPlayer != null && mPlayer.isPlaying()) configAndStartMediaPlayer();

    }


    @Override
    public void onAudioFocusChange(int focusChange) {
        // Ignore focus changes when the service isn't running.
        if (!isMyServiceRunning()) return;
        Log.d(TAG, "onAudioFocusChange. focusChange= " + focusChange);

        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            // We have gained focus:
            mAudioFocus = AudioFocus.Focused;
            //if playing because of focus gain then change to pause button
            if (mPlayOnFocusGain)
                broadcastAction(MainActivity.ACTION_SHOW_PAUSE_BUTTON);

        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {

            // We have lost focus. If we can duck (low playback volume), we can keep playing.
            // Otherwise, we need to pause the playback.
            boolean canDuck = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;

            //change play button
            if ((focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
                    && (mState == State.Playing || mState == State.Retrieving)) {
                //set play button
                broadcastAction(MainActivity.ACTION_SHOW_PLAY_BUTTON);
                if (mIsRunningOnTV)
                    mMediaCallback.onPause();
            }
            // Transient and permanent losses map to the same NoFocusNoDuck, so
            // configAndStartMediaPlayer pauses for both.
            mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;
            // If we were playing when we lost focus, resume playing when focus returns.
            if (mState == State.Playing && !canDuck) {
                mPlayOnFocusGain = true;
            }
        } else {
            Log.e(TAG, "onAudioFocusChange: Ignoring unsupported focusChange: " + focusChange);
        }
        // Runs for every handled change, ignored ones included, so volume and play/pause always
        // follow the new mAudioFocus.
        configAndStartMediaPlayer();
    }

    /**
     * Receiver that handles audio becoming noisy - for example, if headphones are unplugged.
     */
    private volatile boolean mAudioNoisyReceiverRegistered;
    private final IntentFilter mAudioNoisyIntentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

    private final BroadcastReceiver mAudioNoisyReceiver =
            new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                        Log.d(TAG, "Headphones disconnected.");
                        // pause media player due noisy
                        if (mState == State.Playing) {
                            processPauseRequest();
                            broadcastAction(MainActivity.ACTION_SHOW_PLAY_BUTTON);
                        }
                    }
                }
            };

    private void registerAudioNoisyReceiver() {
        // The volatile flag guards against double register and against unregistering twice, since
        // unregisterReceiver throws IllegalArgumentException for an unknown receiver.
        if (!mAudioNoisyReceiverRegistered) {
            registerReceiver(mAudioNoisyReceiver, mAudioNoisyIntentFilter);
            mAudioNoisyReceiverRegistered = true;
        }
    }

    private void unregisterAudioNoisyReceiver() {
        if (mAudioNoisyReceiverRegistered) {
            unregisterReceiver(mAudioNoisyReceiver);
            mAudioNoisyReceiverRegistered = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        wasOnDestroyCalled = true;
        mState = State.Stopped;

        //cancel all notifications
        mNotificationManager.cancelAll();

        //release media resources
        relaxResources(true);
        //unregister noisy audio receiver
        unregisterAudioNoisyReceiver();
        giveUpAudioFocus();

        stopListeningForMetaUpdates();
        stopUpdateStreamInfo();

        //release MediaSession if running on television
        if (mIsRunningOnTV) {
            // Only the TV path creates the session, so this flag keeps mMediaSessionCompat
            // non-null here.
            mMediaSessionCompat.setActive(false);
            releaseMediaSession();
        }

    }

    private void releaseMediaSession() {
        if (mMediaSessionCompat != null) {
            mMediaSessionCompat.release();
        }
    }

    /*
  Media Session Methods
   */
    MediaSessionCompat.Callback mMediaCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            super.onPlay();
            processPlayRequest();
            updatePlaybackState();
            //set pause button
            broadcastAction(MainActivity.ACTION_SHOW_PAUSE_BUTTON);
        }

        @Override
        public void onPause() {
            super.onPause();
            //pause media mPlayer
            processPauseRequest();
            updatePlaybackState();
            //set play button
            broadcastAction(MainActivity.ACTION_SHOW_PLAY_BUTTON);
        }
    };

    private void updatePlaybackState() {
        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder().setActions(
                PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE);

        int state;
        // Before the first play, TV controls report Playing so the session opens in the playing
        // state.
        if (mIsTheFirstTime || mState == State.Playing) {
            state = PlaybackStateCompat.STATE_PLAYING;
        } else {
            state = PlaybackStateCompat.STATE_PAUSED;
        }

        // PLAYBACK_POSITION_UNKNOWN because a live stream has no seek position. Speed 1.0 means
        // normal rate.
        stateBuilder.setState(state, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f);

        mMediaSessionCompat.setPlaybackState(stateBuilder.build());
    }

    public void updateMetadata() {

        final MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();
// To provide most control over how an item is displayed set the
// display fields in the metadata
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, mMusicProvider.getCurrentSongTitle());
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, mMusicProvider.getCurrentSongTitle());
        metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ART, BitmapFactory.decodeResource(getResources(), R.drawable.background));
        metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, "android.resource://" + getPackageName() + "/" + R.drawable.radio_icon_128px);

// Finally, publish the metadata
        if (mMediaSessionCompat != null) {
            mMediaSessionCompat.setMetadata(metadataBuilder.build());
        }
    }

    /*
   Handler methods
    */
    void startUpdateStreamInfo() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mStopThisService);
            //start update metadata fetching
            startListeningForMetaUpdates();
        }
    }

    void stopUpdateStreamInfo() {
        // After onDestroy no delayed stop is scheduled, and any pending stop is removed.
        if (!wasOnDestroyCalled) {
            if (mHandler != null) {
                //stop fetching metadata
                stopListeningForMetaUpdates();
                // Stops the idle service after 30 s on a phone, or 300 s (30 000 ms × 10) on TV. A
                // new play calls startUpdateStreamInfo, which cancels this pending stop.
                mHandler.postDelayed(mStopThisService, mInterval * (mIsRunningOnTV ? 10 : 1));
            }
        } else {
            //stop service and remove handler
            if (mHandler != null)
                mHandler.removeCallbacks(mStopThisService);
        }
    }


    /**
     * Runnable used to stop the service after a specific timeout.
     */
    Runnable mStopThisService = new Runnable() {
        @Override
        public void run() {
            try {
                //check if service is running
                if (isMyServiceRunning())
                    //stop service
                    stopSelf();
            } catch (Exception e) {
                Log.d(TAG, e.getMessage());
            }
        }
    };

    /**
     * Checks whether a service is running or stopped.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            // Matches by class name built from the package name, so this only works while the
            // service class lives in the app's root package.
            if ((getPackageName() + ".MusicService").equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts listening for updates at specific interval.
     */
    public void startListeningForMetaUpdates() {
        //start update metadata fetching
        startService(new Intent(this, UpdateMetaInfoService.class));
        // The listener is only added after the metadata service has been started. Removing it
        // below does not stop that service.
        UpdateMetaInfoService.addListener(this);
    }

    /**
     * Stops listening for updates at specific interval.
     */
    public void stopListeningForMetaUpdates() {
        UpdateMetaInfoService.removeListener(this);
    }

    @Override
    public void onSongTitleUpdated() {
        //update notification
        if (mPlayer != null && mPlayer.isPlaying()) {
            // The notification is only refreshed while audio plays, because updateNotification
            // needs the builder that a play creates.
            updateNotification("");
        }
        //Update metadata info for Android TV
        if (mIsRunningOnTV) {
            updateMetadata();
        }
    }

    @Override
    public void onCoverImageUpdated() {

    }

    @Override
    public void onExtraInfoPrepared() {

    }

}

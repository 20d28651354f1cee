/*
 * Drives the whole app through AppLauncher under Robolectric, one test per user-visible job, and
 * asserts on the text that AppLauncher.screen() builds, on the shadowed MediaPlayer and on the
 * services AppLauncher has started. Each test starts from launch() and moves simulated time on
 * with step() or stepUntil(). The @After close() ends the front activity and services so nothing
 * carries into the next test. A ShadowMediaPlayer create listener captures the newest player the
 * app makes, and the Servers rule holds the song and cover values that the app's metadata lookups
 * receive.
 */
package com.mimenia.hayesperanza;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.NavigationView;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.libraries.cast.companionlibrary.cast.VideoCastManager;
import com.mimenia.hayesperanza.utils.UpdateMetaInfoService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** One test a job of shared/JOBS.md, each from the app's start, then the branches they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JobsTest {
    /**
     * Tests set its song, trackCover and artistCover fields and read searches, changing them
     * mid-test so the app meets a new song or cover.
     */
    @Rule
    public final Servers servers = new Servers();
    /**
     * Used as a plain helper object, so its own run() test does not execute as part of these
     * tests.
     */
    private final AppLauncher app = new AppLauncher();
    /**
     * Null until the app creates a player, which playing() waits for.
     */
    private MediaPlayer player;

    @Before
    public void watchPlayers() {
        // Each new player replaces the last, so after the stream is reopened the tests act on the
        // newest one.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        // nanoTime makes the song differ from test to test, so a title left from an earlier test
        // cannot satisfy a "now playing" check.
        servers.song = "Jobs - " + System.nanoTime();
    }

    @After
    public void close() {
        app.close();
    }

    @Test
    public void launchShowsTheInterstitialThenOpensMainActivity() {
        // launch() returns the launcher activity itself, and one 100 ms step is enough for it to
        // hand over to MainActivity.
        assertTrue(app.launch() instanceof StarterActivity);
        app.step(100);
        assertTrue(app.front.get() instanceof MainActivity);
    }

    @Test
    public void roundButtonPausesAndPlaysTheStation() {
        app.launch();
        app.step(100);
        // screen() is also the failure message, so a failed check prints what was shown.
        assertTrue(app.screen(), app.screen().contains("dialog: Loading ..."));
        click(R.id.toggle_playing); // paused while the stream prepares: it stays quiet
        app.step(1_000);
        // A press made while the stream prepares must leave the player silent and the Wi-Fi lock
        // released, even a second later.
        assertFalse(player.isPlaying());
        assertFalse(app.service(MusicService.class).mWifiLock.isHeld());
        // playing() launches the app a second time from the launcher activity, then waits until it
        // plays.
        MainActivity main = playing();
        assertEquals(DataSource.toDataSource(main.getString(R.string.app_shoutcast_link)), shadowOf(player).getDataSource());
        // Playing means the round button shows the stop icon, a notification titled Radio follows
        // it, and the loading dialog is gone.
        assertTrue(app.screen(), app.screen().matches(".*button: stop \\| notification: Radio.*") && !app.screen().contains("dialog"));
        click(R.id.toggle_playing);
        assertFalse(player.isPlaying());
        // click() steps 100 ms after each press, so the icon check sees the state after the app
        // has handled it.
        assertEquals("play", app.icon(button()));
        click(R.id.toggle_playing);
        assertTrue(player.isPlaying());
        assertEquals("stop", app.icon(button()));
        // Resuming must take the Wi-Fi lock again.
        assertTrue(app.service(MusicService.class).mWifiLock.isHeld());
    }

    @Test
    public void nowPlayingFollowsTheStationWithItsCover() {
        // The title arrives escaped with &amp;, and the app is expected to show it decoded as &.
        servers.song = "Tom &amp; Jerry - Cover Song";
        servers.trackCover = "http://localhost:8001/cover.png";
        playing();
        ShadowService meta = shadowOf(app.service(UpdateMetaInfoService.class));
        // The metadata service must run in the foreground, with a notification that has a small
        // icon.
        assertTrue(meta.getLastForegroundNotificationId() != 0 && meta.getLastForegroundNotification().getSmallIcon() != null);
        ImageView cover = app.front.get().findViewById(R.id.cover);
        // The downloaded cover is recognised by the colour of its centre pixel, read through
        // centre().
        stepUntil(() -> cover.getDrawable() instanceof BitmapDrawable && centre(cover) == 0xFFD81B60);
        assertTrue(app.screen(), app.screen().matches(".*now playing: Tom & Jerry - Cover Song \\| button: stop \\| notification: Radio +/ Tom & Jerry - Cover Song"));
        servers.song = "Tom &amp; Jerry - Next Song";
        servers.trackCover = null;
        // 20 s of simulated time pass before the test waits for the app to pick up the next song.
        app.step(20_000);
        // With no track cover, the newest search must be the artist query for the decoded name.
        stepUntil(() -> app.screen().contains("now playing: Tom & Jerry - Next Song")
                && servers.searches.get(servers.searches.size() - 1).startsWith("query=artist:Tom+&+Jerry&type=artist"));
        assertTrue(app.screen(), app.screen().matches(".*notification: Radio +/ Tom & Jerry - Next Song"));
        // With no cover found, the view falls back to the background drawable.
        assertTrue(cover.getDrawable().getConstantState().equals(app.app.getDrawable(R.drawable.background).getConstantState()));
        // While the activity is paused, a new song must reach the notification but not the
        // now-playing text, which keeps the previous song.
        app.front.pause();
        servers.song = "Tom &amp; Jerry - Unheard Song";
        app.step(20_000);
        stepUntil(() -> app.screen().matches(".*notification: Radio +/ Tom & Jerry - Unheard Song"));
        assertTrue(app.screen(), app.screen().contains("now playing: Tom & Jerry - Next Song"));
        // Resumed before teardown, because close() pauses the front activity itself.
        app.front.resume();
    }

    @Test
    public void startedOfflineAlertsAndPlaysNothingUntilOnline() {
        // Offline from the start: the app must show the no-internet dialog beside the play icon
        // and never start MusicService.
        setOnline(false);
        app.launch();
        app.step(1_100);
        assertTrue(app.screen(), app.screen().contains("button: play | dialog: " + app.app.getString(R.string.no_internet_message)));
        assertNull(app.service(MusicService.class));
        // Coming back online must dismiss the dialog within the 100 ms step that setOnline takes.
        setOnline(true);
        assertFalse(app.screen(), app.screen().contains("dialog"));
    }

    @Test
    public void losingTheNetworkWhilePlayingStopsTheStreamAfterFiveSeconds() {
        playing();
        setOnline(false);
        // The stream must survive 4.8 s offline and be gone by 5.1 s, which pins the stop to five
        // seconds, give or take 300 ms.
        app.step(4_800);
        assertNotNull(app.service(MusicService.class));
        app.step(300);
        assertNull(app.service(MusicService.class));
        assertTrue(app.screen(), app.screen().contains("button: play | dialog: " + app.app.getString(R.string.no_internet_message)));
    }

    @Test
    public void drawerLinksOpenAnotherAppOrAnAlertThatClosesItself() throws InterruptedException {
        NavigationView navigation = playing().findViewById(R.id.nav_view);
        // performIdentifierAction fires the menu row as a tap would.
        navigation.getMenu().performIdentifierAction(R.id.nav_facebook, 0);
        app.step(100);
        // No app here handles the view intent, so AppLauncher records it in opened instead of
        // starting anything.
        assertEquals(Intent.ACTION_VIEW, app.opened.get(0).getAction());
        assertEquals(app.app.getString(R.string.facebook_url), app.opened.get(0).getDataString());
        // From here on, startActivity fails when no activity resolves the intent, so the phone row
        // is expected to fall back to its dialog.
        shadowOf(app.app).checkActivities(true);
        navigation.getMenu().performIdentifierAction(R.id.phone, 0);
        app.step(100);
        assertTrue(app.screen(), app.screen().contains("dialog: Check if you have an application installed"));
        // The test sleeps 5.2 s of wall-clock time, not looper time, and expects the dialog to be
        // gone after the next step.
        Thread.sleep(5_200);
        app.step(100);
        assertFalse(app.screen(), app.screen().contains("dialog"));
    }

    @Test
    public void exitRowStopsTheServicesAndFinishes() {
        MainActivity main = playing();
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        app.step(1_000);
        main.findViewById(R.id.exit_app).performClick();
        app.step(100);
        // Exit must finish MainActivity, end MusicService and leave the player stopped.
        assertTrue(main.isFinishing());
        assertNull(app.service(MusicService.class));
        assertFalse(player.isPlaying());
    }

    @Test
    public void mediaKeysPressTheButtonAndBackClosesTheDrawerThenLeaves() {
        MainActivity main = playing();
        // A pause media key sent to the activity must act as the round button does.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        app.step(100);
        assertFalse(player.isPlaying());
        assertEquals("play", app.icon(button()));
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START);
        app.step(1_000);
        // The first back press only closes the open drawer; the second moves the task to the back
        // instead of finishing it.
        back(main);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(shadowOf(main).isTaskMovedToBack());
        back(main);
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }

    @Test
    public void backEndsTheAppWhenTheButtonIsHidden() {
        MainActivity main = playing();
        // A server-died error hides the round button, after which back must kill the process and
        // leave no MusicService.
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        app.step(100);
        back(main);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertNull(app.service(MusicService.class));
    }

    @Test
    public void headsetKeysAndNoisyAudioDriveTheService() {
        playing();
        // The headset hook toggles playback, noisy audio only pauses it, and the media stop key
        // ends MusicService.
        mediaButton(KeyEvent.KEYCODE_HEADSETHOOK);
        assertFalse(player.isPlaying());
        mediaButton(KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(player.isPlaying());
        app.app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        app.step(100);
        assertFalse(player.isPlaying());
        assertEquals("play", app.icon(button()));
        mediaButton(KeyEvent.KEYCODE_MEDIA_STOP);
        assertNull(app.service(MusicService.class));
    }

    @Test
    public void audioFocusLossPausesDuckingLowersTheVolumeAndGainResumes() {
        playing();
        // The listener of the last focus request is called directly, since no other app competes
        // for focus here.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) app.app.getSystemService(Context.AUDIO_SERVICE))
                .getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(player.isPlaying());
        // Ducking keeps the stream playing at DUCK_VOLUME, and the delta of 0 demands that exact
        // value.
        assertEquals(MusicService.DUCK_VOLUME, shadowOf(player).getLeftVolume(), 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        app.step(100);
        assertFalse(player.isPlaying());
        assertEquals("play", app.icon(button()));
        // Regaining focus after a full loss must resume playback at VOLUME_NORMAL and show the
        // stop icon again.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        app.step(100);
        assertTrue(player.isPlaying());
        assertEquals(MusicService.VOLUME_NORMAL, shadowOf(player).getLeftVolume(), 0);
        assertEquals("stop", app.icon(button()));
        // The stream ends and is opened again, and focus comes back while it prepares; start() then errs, as on a device.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        shadowOf(player).invokeCompletionListener();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        app.step(1_000);
        // Within a second of simulated time, the player must be playing again in spite of the
        // failed start().
        assertTrue(player.isPlaying());
    }

    @Test
    public void castPlaysTheStationOnTheReceiverAndDisconnectingPlaysLocally() throws Exception {
        Toolbar toolbar = playing().findViewById(R.id.toolbar);
        // Returns true only when the cast item exists and handles the tap; the TV test expects
        // false.
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.media_route_menu_item, 0));
        app.step(100);
        VideoCastManager cast = VideoCastManager.getInstance();
        assertTrue(cast.isRemoteMediaPlaying());
        assertEquals(app.app.getString(R.string.app_shoutcast_link), cast.getRemoteMediaInformation().getContentId());
        assertEquals("Radio", cast.getRemoteMediaInformation().getMetadata().getString(MediaMetadata.KEY_TITLE));
        assertEquals(app.app.getString(R.string.internet_background_for_cast),
                cast.getRemoteMediaInformation().getMetadata().getImages().get(0).getUrl().toString());
        // While casting, the station plays on the receiver with the title Radio and the cast
        // background image, and MusicService is not running.
        assertNull(app.service(MusicService.class));
        assertTrue(app.screen(), app.screen().contains("button: stop") && !app.screen().contains("dialog"));
        click(R.id.toggle_playing);
        assertFalse(cast.isRemoteMediaPlaying());
        assertEquals("play", app.icon(button()));
        click(R.id.toggle_playing);
        assertTrue(cast.isRemoteMediaPlaying());
        // Tapping the same route item again disconnects, after which local playback must resume.
        toolbar.getMenu().performIdentifierAction(R.id.media_route_menu_item, 0);
        app.step(100);
        assertFalse(cast.isConnected());
        stepUntil(() -> player.isPlaying());
    }

    @Test
    public void tvHasNoDrawerOrCastAndItsMediaSessionDrivesPlayback() throws Exception {
        // Television mode is set before playing() launches, so the activity starts in it.
        shadowOf((UiModeManager) app.app.getSystemService(Context.UI_MODE_SERVICE)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        servers.song = "Television - Song";
        Toolbar toolbar = playing().findViewById(R.id.toolbar);
        assertNull(toolbar.getNavigationIcon());
        assertFalse(toolbar.getMenu().performIdentifierAction(R.id.media_route_menu_item, 0));
        MusicService music = app.service(MusicService.class);
        // Robolectric has no media session service: the session's metadata is read where MediaSessionCompat keeps it,
        // and a controller's pause and play are handed to the session's callback here.
        MediaMetadataCompat metadata = (MediaMetadataCompat) field(music, "mMediaSessionCompat", "mImpl", "mMetadata");
        assertEquals("Television - Song", metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        music.mMediaCallback.onPause();
        app.step(100);
        assertFalse(player.isPlaying());
        assertEquals("play", app.icon(button()));
        music.mMediaCallback.onPlay();
        app.step(100);
        assertTrue(player.isPlaying());
        assertEquals("stop", app.icon(button()));
        music.mMediaCallback.onPause();
        // While paused on TV, the service must still exist after 31 s, unlike the 30 s stop of the
        // phone case, and must be gone within 301 s in all.
        app.step(31_000);
        assertNotNull(app.service(MusicService.class));
        app.step(270_000);
        assertNull(app.service(MusicService.class));
    }

    @Test
    public void playerErrorShowsStreamNotAvailableAndHidesTheButton() {
        app.launch();
        // The new media info sets a 60 s preparation delay, which keeps the loading dialog up
        // while the error is injected.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.app.getString(R.string.app_shoutcast_link)), new ShadowMediaPlayer.MediaInfo(-1, 60_000));
        stepUntil(() -> app.screen().contains("now playing: " + servers.song + " | button: stop | dialog: Loading ..."));
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        app.step(100);
        // The error text replaces the song, the button keeps the stop icon but is hidden, and a
        // toast reports the error.
        assertTrue(app.screen(), app.screen().contains("now playing: Stream not available | button: stop (hidden) | toast: Media player error!"));
    }

    @Test
    public void streamThatFailsToOpenToastsItsError() {
        // Registered before launch, so the very first prepare of the stream link throws.
        ShadowMediaPlayer.addException(DataSource.toDataSource(app.app.getString(R.string.app_shoutcast_link)),
                new IOException("Prepare failed.: status=0x1"));
        app.launch();
        app.step(100);
        assertEquals("Stream offline", ShadowToast.getTextOfLatestToast());
        assertFalse(app.screen(), app.screen().contains("dialog"));
    }

    @Test
    public void pausedServiceStopsItselfAfterThirtySeconds() {
        playing();
        click(R.id.toggle_playing);
        // After 29 s paused the service still runs; by 30.1 s it has stopped itself, and
        // AppLauncher destroys self-stopped services on each step.
        app.step(29_000);
        assertNotNull(app.service(MusicService.class));
        app.step(1_100);
        assertNull(app.service(MusicService.class));
    }

    @Test
    public void rotationKeepsThePlayingStateAndTheButton() {
        playing();
        click(R.id.toggle_playing);
        // recreate() rebuilds the activity as a rotation would, and the paused state and icon must
        // survive it.
        app.front.recreate();
        app.step(100);
        assertFalse(player.isPlaying());
        assertEquals("play", app.icon(button()));
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        app.step(100);
        app.front.recreate();
        app.step(100);
        // After an error, the hidden button must stay hidden through a further recreation.
        assertTrue(app.screen(), app.screen().contains("button: play (hidden)"));
    }

    /** Launches the app and steps until MainActivity plays the station and shows its song. */
    private MainActivity playing() {
        app.launch();
        // The check uses the decoded song, because the screen shows & where servers.song may hold
        // &amp;.
        stepUntil(() -> player != null && player.isPlaying() && app.screen().contains("now playing: " + servers.song.replace("&amp;", "&")));
        return (MainActivity) app.front.get();
    }

    private void stepUntil(BooleanSupplier done) {
        // At most 200 rounds of 100 ms looper time plus a 20 ms real sleep, so at most 20 s
        // simulated and at least 4 s real; the sleep gives other threads wall-clock time.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            app.step(100);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        // A condition still false after the last round fails the test, with the screen text as the
        // message.
        assertTrue(app.screen(), done.getAsBoolean());
    }

    private ImageButton button() {
        return app.front.get().findViewById(R.id.toggle_playing);
    }

    private void click(int id) {
        app.front.get().findViewById(id).performClick();
        // Each click also steps 100 ms, so callers check the state after the app has handled it.
        app.step(100);
    }

    private void back(MainActivity main) {
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // A full second follows each back press, giving the drawer or the exit time to act.
        app.step(1_000);
    }

    private void mediaButton(int keyCode) {
        // The key reaches the app as a media-button broadcast, not through an activity.
        app.app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        app.step(100);
    }

    private void setOnline(boolean online) {
        // Connected Wi-Fi info or null; NetworkHelper.isOnline treats null as offline.
        shadowOf((ConnectivityManager) app.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(online
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : null);
        // The broadcast makes registered receivers check the network again.
        app.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        app.step(100);
    }

    /** The value at the end of a chain of fields that tests can't reach otherwise. */
    private static Object field(Object owner, String... names) throws ReflectiveOperationException {
        // Each name is looked up with getDeclaredField on the current value's own class, so a
        // field declared only in a superclass throws NoSuchFieldException.
        for (String name : names) {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            owner = field.get(owner);
        }
        return owner;
    }

    private static int centre(ImageView view) {
        // The cast needs a BitmapDrawable, which the stepUntil condition checks first; a 100 by 60
        // bitmap is read at pixel (50, 30).
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }
}

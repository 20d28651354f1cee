package com.mimenia.hayesperanza;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the whole app in Robolectric as Android would, from the launcher activity, for
 * -Dseconds=N (60 unless given), printing what the screen shows as it changes, and at the end
 * writes the front window to target/screen.png. Run: mvn -B test -Dtest=AppLauncher
 * The tests drive the app through the same launch() and step().
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /** Intents that nothing in the app handles, as another app would take them. */
    final List<Intent> opened = new ArrayList<>();
    ActivityController<? extends Activity> front;
    private int startId;
    private Bitmap frame;

    @Test
    public void run() throws Exception {
        // The -Dseconds property is in seconds and the end time is in milliseconds: with no
        // property, 60 becomes 60,000 ms.
        long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds", 60);
        launch();
        String shown = screen();
        System.out.println(shown);
        while (System.currentTimeMillis() < end) {
            // A real-time sleep next to each 100 ms looper step keeps the run's wall-clock length
            // close to the time it shows.
            Thread.sleep(100);
            step(100);
            String now = screen();
            if (!now.equals(shown))
                System.out.println(shown = now);
        }
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            draw().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Draws a frame of the front window, as the screen would, which also moves its animations on. */
    private Bitmap draw() {
        View root = front == null ? null : front.get().getWindow().getDecorView();
        // A window that has not been laid out yet has width 0, and Bitmap.createBitmap rejects a
        // zero size.
        if (root == null || root.getWidth() == 0)
            return null;
        // The bitmap is reused until the window's size changes, for example after a rotation.
        if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight())
            frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(frame));
        return frame;
    }

    /** Registers the station's stream with the media player and starts the launcher activity. */
    public Activity launch() {
        // This is registered before launch so the player knows the stream when the app sets it as
        // its source. The duration of Integer.MAX_VALUE ms never ends within a run, and the stream
        // prepares 500 ms after it is asked to.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.getString(R.string.app_shoutcast_link)),
                new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 500));
        Intent home = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent's component names the launcher activity.
        toFront(home, home.getComponent().getClassName());
        return front.get();
    }

    /** Idles the main looper for ms, a frame every 100 ms, and does what Android does with what the app started or stopped. */
    public void step(long ms) {
        for (long done = 0; done < ms; done += 100) {
            // The last slice is shorter when ms is not a multiple of 100: step(250) idles 100,
            // 100, then 50 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Math.min(100, ms - done), TimeUnit.MILLISECONDS);
            draw();
            dispatch();
        }
    }

    /**
     * This drains started activities first, then started services, then stopped services, then
     * services that stopped themselves.
     */
    private void dispatch() {
        ShadowApplication shadowApp = shadowOf(app);
        Intent intent;
        while ((intent = shadowApp.getNextStartedActivity()) != null) {
            ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
            // Only the app's own activities come to the front. An intent that resolves to another
            // package, or to nothing, is recorded as opened.
            if (target != null && app.getPackageName().equals(target.activityInfo.packageName))
                toFront(intent, target.activityInfo.name);
            else
                open(intent);
        }
        while ((intent = shadowApp.getNextStartedService()) != null) {
            ComponentName name = intent.getComponent();
            // An implicit intent, or one naming another package, is recorded instead of started.
            if (name == null || !app.getPackageName().equals(name.getPackageName())) {
                open(intent);
                continue;
            }
            ServiceController<? extends Service> service = services.get(name.getClassName());
            // Each service class is created once, and every later start goes to that same instance
            // with a growing startId, as on Android.
            if (service == null) {
                service = Robolectric.buildService(load(name.getClassName(), Service.class), intent).create();
                services.put(name.getClassName(), service);
                // The running list is updated before onStartCommand, so the service already finds
                // itself listed there.
                listRunning();
            }
            service.get().onStartCommand(intent, 0, ++startId);
        }
        while ((intent = shadowApp.getNextStoppedService()) != null)
            destroy(intent.getComponent().getClassName());
        // The keys are copied because destroy() removes entries from the map during the loop.
        for (String name : new ArrayList<>(services.keySet()))
            if (shadowOf(services.get(name).get()).isStoppedBySelf())
                destroy(name);
    }

    /** Ends what is running, so that nothing of one test reaches the next. */
    public void close() {
        // A front activity that is already destroyed is skipped; any other goes through pause,
        // stop and destroy in that order.
        if (front != null && !front.get().isDestroyed())
            front.pause().stop().destroy();
        for (String name : new ArrayList<>(services.keySet()))
            destroy(name);
    }

    /**
     * The map is keyed by class name, so this gives null when no service of that type is running.
     */
    @SuppressWarnings("unchecked")
    <T> T service(Class<T> type) {
        ServiceController<? extends Service> service = services.get(type.getName());
        return service == null ? null : (T) service.get();
    }

    /** What the screen shows: the front activity, the now-playing text, the round button, dialog, toast and notification. */
    public String screen() {
        // This needs launch() to have run first, so that front is set.
        Activity activity = front.get();
        StringBuilder shown = new StringBuilder(activity.getClass().getSimpleName());
        TextView nowPlaying = activity.findViewById(R.id.now_playing_text);
        if (nowPlaying != null)
            shown.append(" | now playing: ").append(nowPlaying.getText());
        ImageButton button = activity.findViewById(R.id.toggle_playing);
        if (button != null)
            shown.append(" | button: ").append(icon(button)).append(button.getVisibility() == View.VISIBLE ? "" : " (hidden)");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is read, and only while it shows.
        if (dialog != null && dialog.isShowing())
            shown.append(" | dialog: ").append(message(dialog.getWindow().getDecorView()));
        // The shadow keeps the latest toast's text, so a toast stays in the text after it would
        // have left a real screen.
        if (ShadowToast.getTextOfLatestToast() != null)
            shown.append(" | toast: ").append(ShadowToast.getTextOfLatestToast());
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
            if (notification.extras.getCharSequence(Notification.EXTRA_TITLE) != null)
                shown.append(" | notification: ").append(notification.extras.getCharSequence(Notification.EXTRA_TITLE))
                        .append(" / ").append(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        return shown.toString();
    }

    /** "play" or "stop": the round button's icon. */
    public String icon(ImageButton button) {
        // The drawables are compared by constant state, because getDrawable gives a new object on
        // each call. Anything other than the stop icon reads as "play".
        return button.getDrawable().getConstantState().equals(app.getDrawable(R.drawable.stop).getConstantState()) ? "stop" : "play";
    }

    /** The text of the dialog's message view that shows (a progress dialog holds a second, hidden one). */
    private static CharSequence message(View view) {
        // A hidden message view is passed over, so the visible one is the one found.
        if (view.getId() == android.R.id.message && view.isShown())
            return ((TextView) view).getText();
        CharSequence text = null;
        // This searches depth first and stops at the first match. It returns null when no visible
        // message view exists.
        for (int i = 0; text == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            text = message(((ViewGroup) view).getChildAt(i));
        return text;
    }

    private void toFront(Intent intent, String activity) {
        // The old activity is paused and stopped but not destroyed, as it would wait on a back
        // stack.
        if (front != null && !front.get().isDestroyed())
            front.pause().stop();
        // setup() takes the new activity through create, start and resume.
        front = Robolectric.buildActivity(load(activity, Activity.class), intent).setup();
    }

    private void open(Intent intent) {
        opened.add(intent);
        System.out.println("opens: " + intent);
    }

    private void destroy(String name) {
        // A name with no running service is ignored.
        ServiceController<? extends Service> service = services.remove(name);
        if (service != null) {
            service.destroy();
            listRunning();
        }
    }

    /** Lists the created services as running, where MusicService and MainActivity look for them. */
    private void listRunning() {
        // The list follows creation order and replaces the whole earlier list each time.
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (String name : services.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app.getPackageName(), name);
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    private static <T> Class<? extends T> load(String name, Class<T> type) {
        try {
            // asSubclass throws ClassCastException when the class is not of the given type.
            return Class.forName(name).asSubclass(type);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}

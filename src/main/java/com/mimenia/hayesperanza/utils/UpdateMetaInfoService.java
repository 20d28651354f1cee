/*
 * Runs as a foreground service that polls a streaming server's status page every 20 seconds on its
 * own background thread. Each tick parses the current song from the page and stores it in the
 * shared MusicProvider. Only when the title changed does it look up a cover image through a JSON
 * search and notify the registered listeners. onCreate must derive the server's domain and port
 * from the stream link before the first tick, because each tick reads them. Listeners live in a
 * static set that other threads change. Removing the last listener raises a stop flag, and the
 * next tick then stops the service.
 */
package com.mimenia.hayesperanza.utils;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;

import com.mimenia.hayesperanza.R;
import com.mimenia.hayesperanza.model.MusicProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateMetaInfoService extends Service {

    private static final String TAG = "SRApp.UpdateMusic";
    /**
     * Delay in milliseconds between ticks. It is counted from the end of each tick, because the
     * tick reschedules itself only after its network work.
     */
    private static final int mInterval = 20000; //20 seconds
    private Handler mHandler;
    private Runnable mRunnable;
    /**
     * Static so screens can register without binding. The copy-on-write set lets the poll thread
     * iterate a snapshot while the UI thread adds or removes listeners.
     */
    private static volatile Set<MetadataUpdatedListener> mListeners;
    /**
     * Read by each tick. When true, the tick calls stopSelf instead of rescheduling itself.
     */
    private static volatile boolean mStopUpdatingMeta;
    private HandlerThread mHandlerThread;
    private MusicProvider mMusicProvider;
    private static final int NOTIF_ID = 2;

    public UpdateMetaInfoService(){
        super();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // A notification showing only the app icon is enough to run in the foreground.
        Notification notification = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.radio_icon_128px).build();
        startForeground(NOTIF_ID, notification);

        // Cleared so that a service started after an earlier stop polls again.
        mStopUpdatingMeta = false;
        mMusicProvider = MusicProvider.getInstance();
        // Must run before tryToUpdateInfo, because the first tick's getTitle reads the domain and
        // port set here.
        initSHOUTcastServerInfo();
        tryToUpdateInfo();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Polling begins in onCreate, so repeated start commands add nothing. If the system kills
        // the service, it is not recreated.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The polling thread ends with this service; a new start polls on a new one.
        mHandlerThread.quit();

        // The rest of the teardown is skipped while any listener is still registered.
        if(mListeners != null && !mListeners.isEmpty()){
            return; //there are listeners, don't destroy yet
        }

        super.onDestroy();
        mStopUpdatingMeta = true;
        mListeners = null;
        // Drops the pending tick. Nulling the handler also makes a tick that is already running
        // skip its reschedule.
        mHandler.removeCallbacks(mRunnable);
        mHandler = null;
        mHandlerThread = null;

        stopForeground(true);
    }

    private void tryToUpdateInfo(){
        // The handler is bound to this thread's looper, so every socket and HTTP call runs off the
        // main thread.
        mHandlerThread = new HandlerThread("HandlerThread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        mRunnable = new Runnable() {
            @Override
            public void run() {
                if (!mStopUpdatingMeta) {
                    // The cover search uses the artist and title split from a new title, so it
                    // runs only after a title change.
                    if(getTitle()){
                        notifyTitleUpdateToAll();
                        if(getAlbumCover()){
                            notifyImageUpdateToAll();
                        }
                    }
                    // The handler becomes null after onDestroy; the tick then ends without
                    // scheduling another.
                    if(mHandler != null)
                        mHandler.postDelayed(this, mInterval);
                }
                else{
                    // The flag was raised when the last listener left, so no one is waiting for
                    // updates.
                    stopSelf();
                    Log.d(TAG, "UpdateMetaService stopped");
                }
            }
        };
        mHandler.post(mRunnable);
    }

    private static void notifyTitleUpdateToAll(){
        if (mListeners == null || mListeners.size() == 0)
            return;
        for (MetadataUpdatedListener listener : mListeners){
            listener.onSongTitleUpdated();
        }
    }

    private static void notifyImageUpdateToAll(){
        if (mListeners == null || mListeners.size() == 0)
            return;
        for (MetadataUpdatedListener listener : mListeners){
            listener.onCoverImageUpdated();
        }
    }

    public interface MetadataUpdatedListener {
        void onSongTitleUpdated();
        void onCoverImageUpdated();
        void onExtraInfoPrepared();
    }

    /**
     * The first call creates the set and clears the stop flag. Each call then pushes title and
     * cover callbacks at once, so a new listener can show what MusicProvider already holds. These
     * callbacks run on the caller's thread; those from polling run on the poll thread.
     */
    public static void addListener(MetadataUpdatedListener listener)
    {
        if(mListeners == null){
            mListeners = new CopyOnWriteArraySet<>();
            mListeners.add(listener);
            mStopUpdatingMeta = false;
        }
        mListeners.add(listener);
        notifyTitleUpdateToAll();
        notifyImageUpdateToAll();
    }

    /**
     * Removing the last listener raises the stop flag. The service stops at its next tick, up to
     * 20 seconds later.
     */
    public static void removeListener(MetadataUpdatedListener listener)
    {
        if(mListeners == null || mListeners.size() == 0){
            return;
        }
        mListeners.remove(listener);
        if(mListeners.isEmpty()){
            mStopUpdatingMeta = true;
        }
    }

    /**
     * Sends a raw HTTP/1.0 GET for /status.xsl. The server closes the connection after replying,
     * which ends the readLine loop. readLine drops line breaks, so the whole page becomes one line
     * and the regexes in parseResponse can span what were separate lines.
     */
    public boolean getTitle() {

        String response = "";
        Socket socket = null;

        Log.d("Avem domain:", mMusicProvider.getSHOUTcastDomain());

        Log.d("Avem port:", mMusicProvider.getSHOUTcastPort());

        try {
            InetAddress addr = InetAddress.getByName(mMusicProvider.getSHOUTcastDomain());

            // A port string that is not a number throws here, and the catch turns that into false.
            socket = new Socket(addr, Integer.parseInt(mMusicProvider.getSHOUTcastPort()));
            PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);

            out.println("GET /status.xsl HTTP/1.0\r\nUser-Agent: Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/534.24 (KHTML, like Gecko) Chrome/11.0.696.68 Safari/534.24\r\n\r\n");
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String responseLine;
            while((responseLine = in.readLine()) != null){
                response += responseLine;
            }

            out.close();
            in.close();

            // True only if the stored title changed.
            return parseResponse(response);
        }catch(Exception ex){
            Log.d(TAG, ex.getMessage());
            return false;
        }finally{
            if(socket != null){
                try{ socket.close(); }catch(IOException ignored){}
            }
        }
    }

    /**
     * Finds the "Current Song:" row, then the streamdata cell inside it. Returns false when the
     * row or the cell is absent.
     */
    private boolean parseResponse(String response)
    {
        // Group 1 is the rest of the row after the label cell, up to the first closing row tag.
        Pattern pattern = Pattern.compile("<td>Current Song:</td>(.*?)</tr>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(response);

        if(matcher.find()){
            pattern = Pattern.compile("<td class=\"streamdata\">(.*?)</td>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
            // The cell search runs only inside that row, so streamdata cells in other rows are
            // never picked.
            matcher = pattern.matcher(matcher.group(1));

            if(!matcher.find())
                return false;

            Log.d("Am gasit titlul: ",matcher.group(1));

            String defaultHostTitle = null;

            // This exact offline marker is replaced by the app's default title resource.
            if(matcher.group(1).equals("Airtime - offline")){
                defaultHostTitle = getString(R.string.default_song_title);
            }

            if(defaultHostTitle == null)
                return updateTitleWithNew(matcher.group(1));
            else
                return updateTitleWithNew(defaultHostTitle);
        }
        else{
            return false;
        }
    }

    /**
     * Html.fromHtml decodes entities, e.g. "&amp;" becomes "&". Titles of 0 or 1 character fall
     * back to the default title. Returns true only when the stored title changes.
     */
    private boolean updateTitleWithNew(String newSongTitle){
        String currentTitle;
        // Example: "&amp;" decodes to "&". That is one character, so the default title is used.
        currentTitle = Html.fromHtml(newSongTitle).toString();
        if(currentTitle != null && currentTitle.length() > 1) {
            if(currentTitle.equals(mMusicProvider.getCurrentSongTitle())){
                return false;
            }
            else{
                // Storing the title also splits it into artist and song title, which getAlbumCover
                // reads next.
                mMusicProvider.setCurrentSongTitle(currentTitle);
                return true;
            }
        } else{
            //for default behavior while no title found
            if(mMusicProvider.getCurrentSongTitle().equals(getString(R.string.default_song_title))){
                return false;
            }
            else{
                mMusicProvider.setCurrentSongTitle(getString(R.string.default_song_title));
                return true;
            }
        }
    }

    /**
     * Searches the Spotify-style cover search at R.string.cover_search_url for the track, with
     * bitrate tags such as "128kbps" stripped from the title. If that yields nothing, it uses the
     * artist's first image. Returns true whenever the URL differs from the stored one, including a
     * change to empty.
     */
    public boolean getAlbumCover() {
        String imageURL = "";
        JSONObject json;

        try {
            // If the artist or title was never split out, encoding fails. A null JSON result or a
            // missing key throws during extraction. In each case the catch leaves imageURL as "".
            json = readJsonFromUrl(String.format("%s?query=artist:%s+track:%s&type=track&limit=1", getString(R.string.cover_search_url), URLEncoder.encode(mMusicProvider.getSongArtist(), "UTF-8"), URLEncoder.encode(mMusicProvider.getSongTitle().replaceAll("128kbps", "").replaceAll("256kbps", "").replaceAll("384kbps","").trim(), "UTF-8")));
            imageURL = extractExtraLargeImageLinkFromSpotifyJSON(json, true);
        } catch (Exception ignored) {}

        // Falls back to the artist's image when the track search found nothing or failed.
        if(imageURL == null || imageURL.isEmpty()){
            //can't make match for the full track name, search only for the artist
            try{
                json = readJsonFromUrl(String.format("%s?query=artist:%s&type=artist&limit=1", getString(R.string.cover_search_url), URLEncoder.encode(mMusicProvider.getSongArtist(), "UTF-8")));
                imageURL = extractExtraLargeImageLinkFromSpotifyJSON(json, false);
            }catch(Exception ignored){}
        }

        // A change to a real URL or back to "" counts as an update. The same URL as before returns
        // false.
        if(!imageURL.equals(mMusicProvider.getAlbumCoverImageURL())) {
            mMusicProvider.setAlbumCoverImageURL(imageURL);
            return true;
        }
        else{
            return false;
        }
    }

    /**
     * Reads one char at a time until read returns -1 at the end of the stream.
     */
    private String readAll(Reader rd) throws IOException {
        StringBuilder sb = new StringBuilder();
        int cp;
        while ((cp = rd.read()) != -1) {
            sb.append((char) cp);
        }
        return sb.toString();
    }

    /**
     * Returns null on any IOException, which includes HTTP error statuses thrown by
     * getInputStream. A body that is not valid JSON throws JSONException to the caller instead.
     * The connection and stream are released on every path.
     */
    private JSONObject readJsonFromUrl(String url) throws IOException, JSONException {
        InputStream is = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("connection", "close");
            connection.setDoOutput(false);
            connection.connect();
            is = connection.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(is));
            String jsonText = readAll(rd);
            return new JSONObject(jsonText);
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null){
                connection.disconnect();
            }
            if (is != null) {
                is.close();
            }
        }
    }

    private String extractExtraLargeImageLinkFromLastFMJSON(JSONObject json) throws JSONException {
        return json.getJSONObject("track").getJSONObject("album").getJSONArray("image").getJSONObject(3).getString("#text").replace("300x300", "500x500");
    }

    /**
     * When track is true, reads tracks.items[0].album.images[0].url; otherwise reads
     * artists.items[0].images[0].url. An empty items array throws JSONException, which the caller
     * catches.
     */
    private String extractExtraLargeImageLinkFromSpotifyJSON(JSONObject json, boolean track) throws JSONException {

        if(track) {
            return json.getJSONObject("tracks").getJSONArray("items").getJSONObject(0).getJSONObject("album").getJSONArray("images").getJSONObject(0).getString("url");
        } else{
            return json.getJSONObject("artists").getJSONArray("items").getJSONObject(0).getJSONArray("images").getJSONObject(0).getString("url");
        }

    }

    /**
     * The stream address is set only once. Domain and port are parsed only while the domain is
     * still unset, so later service starts reuse them.
     */
    private void initSHOUTcastServerInfo(){
        mMusicProvider.setStreamAddress(getString(R.string.app_shoutcast_link));
        if(mMusicProvider.getStreamAddress() != null){
            if(mMusicProvider.getSHOUTcastDomain() == null){
                Pattern pattern = Pattern.compile("http://(.*?):(.*?)/", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
                Matcher matcher = pattern.matcher(mMusicProvider.getStreamAddress());

                if(matcher.find()){
                    mMusicProvider.setSHOUTcastDomain(matcher.group(1));
                    mMusicProvider.setSHOUTcastPort(matcher.group(2));
                    return;
                }
                else{
                    Log.d(TAG, "Can't extract domain and port from stream address");
                    return;
                }
            }
        }
        else{
            Log.d(TAG, "You should set a streaming address first");
            return;
        }
    }

}

/*
 * Holds the radio state the app shares in one lazily created instance: the stream address, the
 * status server's domain, port and link, the server version, the cover image URL and the current
 * title. Values arrive only through the setters. Setting the current title also splits it into
 * artist and song title, which readers then fetch separately.
 */
package com.mimenia.hayesperanza.model;

import android.util.Log;

public class MusicProvider {

    private static final String TAG = "SRApp.MusicProvider";

    /**
     * Created on the first getInstance call; every later call returns the same object.
     */
    private static MusicProvider sMusicProvider = null;

    /**
     * Static, unlike the other fields, and written at most once: setStreamAddress ignores any
     * value once this is non-null.
     */
    private static String mStreamAddress;
    private String mSHOUTcastDomain;
    private String mSHOUTcastPort;
    private String mSHOUTcastLink;
    /**
     * Starts empty rather than null, so a newly found URL can be compared with it directly; a
     * first lookup that finds nothing counts as no change.
     */
    private String mAlbumCoverImageURL = "";
    /**
     * Stays 0, meaning no version set, until setSHOUTcastVersion receives 1 or 2.
     */
    private int mSHOUTcastVersion = 0;
    /**
     * Starts as three spaces, not null, so title comparisons work before any title has been read.
     */
    private String mCurrentSongTitle ="   ";
    private String mSongArtist;

    private String mSongTitle;


    private MusicProvider() {
    }

    public static MusicProvider getInstance(){
        if(sMusicProvider == null){
            sMusicProvider = new MusicProvider();
        }
        return sMusicProvider;
    }

    public String getStreamAddress() {
        return mStreamAddress;
    }

    public void setStreamAddress(String streamAddress) {
        if(mStreamAddress != null){
            return;
        }
        mStreamAddress = streamAddress;
    }

    public String getSHOUTcastLink() {
        return mSHOUTcastLink;
    }

    public void setSHOUTcastLink(String SHOUTcastLink) {
        mSHOUTcastLink = SHOUTcastLink;
    }

    public String getSHOUTcastDomain() {
        return mSHOUTcastDomain;
    }

    public void setSHOUTcastDomain(String SHOUTcastDomain) {
        mSHOUTcastDomain = SHOUTcastDomain;
    }

    public String getSHOUTcastPort() {
        return mSHOUTcastPort;
    }

    public void setSHOUTcastPort(String SHOUTcastPort) {
        mSHOUTcastPort = SHOUTcastPort;
    }

    public String getAlbumCoverImageURL() {
        return mAlbumCoverImageURL;
    }

    public void setAlbumCoverImageURL(String albumCoverImageURL) {
        mAlbumCoverImageURL = albumCoverImageURL;
    }

    public int getSHOUTcastVersion() {
        return mSHOUTcastVersion;
    }

    public void setSHOUTcastVersion(int SHOUTcastVersion) {
        // only versions 1 and 2 are accepted
        if(SHOUTcastVersion < 1 || SHOUTcastVersion > 2){
            Log.d(TAG, "Invalid SHOUTcast server version to be set!");
            return;
        }
        mSHOUTcastVersion = SHOUTcastVersion;
    }

    public String getCurrentSongTitle() {
        return mCurrentSongTitle;
    }

    public void setCurrentSongTitle(String currentSongTitle) {
        mCurrentSongTitle = currentSongTitle;
        // Tries " - " first so hyphens inside names survive, e.g. "Jean-Luc - Song" gives
        // ["Jean-Luc", "Song"]. The bare "-" split then catches "Artist-Song". Any other count of
        // parts, as in "A - B - C", leaves artist and title unchanged and only logs.
        String[] compiledSongTitle = mCurrentSongTitle.split(" - ");
        if(compiledSongTitle.length == 2) {
            // The regex strips leading and trailing whitespace from each part.
            setSongArtist(compiledSongTitle[0].replaceAll("^\\s+|\\s+$", ""));
            setSongTitle(compiledSongTitle[1].replaceAll("^\\s+|\\s+$", ""));
        }
        else{
            compiledSongTitle = mCurrentSongTitle.split("-");
            if(compiledSongTitle.length == 2) {
                setSongArtist(compiledSongTitle[0].replaceAll("^\\s+|\\s+$", ""));
                setSongTitle(compiledSongTitle[1].replaceAll("^\\s+|\\s+$", ""));
            }
            else{
                Log.d(TAG, "Couldn't extract artist and song title from currently playing media");
            }
        }
    }

    private void setSongArtist(String songArtist){
        mSongArtist = songArtist;
    }

    private void setSongTitle(String songTitle){
        mSongTitle = songTitle;
    }

    public String getSongArtist(){
        return mSongArtist;
    }

    public String getSongTitle(){
        return mSongTitle;
    }
}

/*
 * Checks the rules MusicProvider and UpdateMetaInfoService keep by calling their methods directly,
 * rather than through the app's screens. The metadata tests register a listener, create the
 * service and idle every background looper, then call getTitle() or getAlbumCover() by hand. Those
 * calls return whether the stored value changed, and the tests compare that with values set on the
 * Servers rule. The @After removes the listener and destroys any service it created.
 */
package com.mimenia.hayesperanza;

import android.os.Looper;

import com.mimenia.hayesperanza.model.MusicProvider;
import com.mimenia.hayesperanza.utils.UpdateMetaInfoService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules that the jobs rest on: MusicProvider's, and UpdateMetaInfoService's parse and cover lookup. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RulesTest {
    @Rule
    public final Servers servers = new Servers();
    private final MusicProvider provider = MusicProvider.getInstance();
    /**
     * A listener that does nothing; it exists only so the service has one, as it does in the app.
     */
    private final UpdateMetaInfoService.MetadataUpdatedListener listener = new UpdateMetaInfoService.MetadataUpdatedListener() {
        public void onSongTitleUpdated() {
        }

        public void onCoverImageUpdated() {
        }

        public void onExtraInfoPrepared() {
        }
    };
    /**
     * Stays null in tests that never start the service, which stopListening allows for.
     */
    private ServiceController<UpdateMetaInfoService> metaService;

    @After
    public void stopListening() {
        UpdateMetaInfoService.removeListener(listener);
        if (metaService != null)
            metaService.destroy();
    }

    @Test
    public void songTitleSplitsIntoArtistAndTitle() {
        provider.setCurrentSongTitle("A-ha - Take On Me");
        assertEquals("A-ha", provider.getSongArtist());
        assertEquals("Take On Me", provider.getSongTitle());
        // Surrounding spaces and a hyphen without spaces still split into artist and title.
        provider.setCurrentSongTitle(" Artist-Title ");
        assertEquals("Artist", provider.getSongArtist());
        assertEquals("Title", provider.getSongTitle());
        // With two separators, the whole title is stored, but artist and title keep their previous
        // values, Artist and Title.
        provider.setCurrentSongTitle("One - Two - Three");
        assertEquals("One - Two - Three", provider.getCurrentSongTitle());
        assertEquals("Artist", provider.getSongArtist());
        assertEquals("Title", provider.getSongTitle());
    }

    @Test
    public void streamAddressIsWrittenOnceAndVersionIsOneOrTwo() {
        String link = RuntimeEnvironment.getApplication().getString(R.string.app_shoutcast_link);
        provider.setStreamAddress(link);
        // A second address is ignored, so the one already set stays.
        provider.setStreamAddress("http://elsewhere:9000/");
        assertEquals(link, provider.getStreamAddress());
        provider.setSHOUTcastVersion(2);
        // Both 3 and 0 are refused, so the version stays 2 until 1 is set.
        provider.setSHOUTcastVersion(3);
        provider.setSHOUTcastVersion(0);
        assertEquals(2, provider.getSHOUTcastVersion());
        provider.setSHOUTcastVersion(1);
        assertEquals(1, provider.getSHOUTcastVersion());
    }

    @Test
    public void statusPageGivesTheCurrentSongOnlyWhenItChanges() {
        UpdateMetaInfoService service = startMetaService();
        // The domain and port are expected to come from the stream link.
        assertEquals("localhost", provider.getSHOUTcastDomain());
        assertEquals("8000", provider.getSHOUTcastPort());
        servers.song = "Rock &amp; Roll - Night";
        // Returns true when the song changes and false when the same song comes again.
        assertTrue(service.getTitle());
        assertEquals("Rock & Roll - Night", provider.getCurrentSongTitle());
        assertFalse(service.getTitle());
        // With no song, the call returns false and the stored title is kept.
        servers.song = null;
        assertFalse(service.getTitle());
        assertEquals("Rock & Roll - Night", provider.getCurrentSongTitle());
        String defaultTitle = service.getString(R.string.default_song_title);
        // This title is replaced by the default song title, which counts as a change; "X"
        // afterwards returns false and the default stays.
        servers.song = "Airtime - offline";
        assertTrue(service.getTitle());
        assertEquals(defaultTitle, provider.getCurrentSongTitle());
        servers.song = "X";
        assertFalse(service.getTitle());
        assertEquals(defaultTitle, provider.getCurrentSongTitle());
    }

    @Test
    public void coverLookupFallsBackToTheArtistSearch() {
        UpdateMetaInfoService service = startMetaService();
        // The bitrate suffix is dropped from the query, as the recorded search shows.
        provider.setCurrentSongTitle("Cover Artist - Some Song 128kbps");
        servers.trackCover = "http://localhost:8001/track.png";
        servers.artistCover = "http://localhost:8001/artist.png";
        assertTrue(service.getAlbumCover());
        assertEquals(servers.trackCover, provider.getAlbumCoverImageURL());
        assertEquals("query=artist:Cover+Artist+track:Some+Song&type=track&limit=1", servers.searches.get(servers.searches.size() - 1));
        servers.trackCover = null;
        // Without a track cover the artist cover is used, and asking again with nothing changed
        // returns false.
        assertTrue(service.getAlbumCover());
        assertEquals(servers.artistCover, provider.getAlbumCoverImageURL());
        assertFalse(service.getAlbumCover());
        servers.artistCover = null;
        // With neither cover, the call still counts as a change and stores an empty URL.
        assertTrue(service.getAlbumCover());
        assertEquals("", provider.getAlbumCoverImageURL());
    }

    @Test
    public void metadataServiceEndsWithNoListener() {
        // The first teardown leaves no listener set, as a service that no listener ever joined finds it.
        for (int i = 0; i < 2; i++)
            Robolectric.buildService(UpdateMetaInfoService.class).create().destroy();
    }

    /** Creates the metadata service, with a listener as the app has, and waits for its first poll to end. */
    private UpdateMetaInfoService startMetaService() {
        // The listener is added before create(), so the service starts with one already present.
        UpdateMetaInfoService.addListener(listener);
        metaService = Robolectric.buildService(UpdateMetaInfoService.class).create();
        // Only background loopers are idled; the main looper is left as it is.
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looper != Looper.getMainLooper())
                shadowOf(looper).idle();
        return metaService.get();
    }
}

/*
 * Exercises Playlist without a screen. PlaylistExpander turns asset and podcast entries into
 * tracks, with a local HTTP server serving the feed. The tests step through the play order under
 * each repeat and shuffle mode, check identity and lookup methods, and round-trip PlaylistStore
 * through an app file. Two helpers build a list straight from arrays and read back its whole play
 * order by stepping from before the first track.
 */
package com.obmemex.djrasasayangemp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static Playlist build(String id, String[] files, String[] types) {
        // The file names double as titles and descriptions. The second argument is the list name,
        // and the part before its slash, Audio612462, becomes the folder.
        return new Playlist.PlaylistExpander(id, "Audio612462/list").setTracks(files, files, files, types).build();
    }

    private static List<Integer> playOrder(Playlist playlist) {
        List<Integer> order = new ArrayList<Integer>();
        // Index -1 puts the list before its first track, so the first next lands on the first
        // track of the play order.
        playlist.setCurrentIndex(-1);
        // Stops only when next returns false, as it does after the last track in the default and
        // OFF repeat modes. Under ALL_TRACKS next wraps around and this loop would never end.
        while (playlist.next(Playlist.AdvanceReason.MANUAL)) {
            order.add(playlist.getCurrentIndex());
        }
        return order;
    }

    @Test
    public void podcastFeedsExpandToTheirEnclosuresAndUnreadableFeedsFail() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed", exchange -> {
            // The feed has three items and the middle one has no enclosure, so it should add two
            // tracks.
            byte[] body = ("<rss><channel><title>Show</title>"
                    + "<item><title>One</title><description>First</description><enclosure url=\"http://127.0.0.1/1.mp3\"/></item>"
                    + "<item><title>Notes</title></item>"
                    + "<item><title>Two</title><enclosure url=\"http://127.0.0.1/2.mp3\"/></item>"
                    + "</channel></rss>").getBytes("UTF-8");
            String path = exchange.getRequestURI().getPath();
            // /feedcut declares and sends only the first 40 bytes, cutting the XML short. /feedx
            // answers 404 with the full body. Both paths fall under the /feed context.
            int length = path.equals("/feedcut") ? 40 : body.length;
            exchange.sendResponseHeaders(path.equals("/feedx") ? 404 : 200, length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, length);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Audio612462/list");
            expander.options = "kept";
            assertTrue(expander.isPending());
            // The asset entry stays one track and the feed entry expands to its two enclosures: 1
            // + 2 = 3 items, with the enclosure-less item dropped.
            Playlist playlist = expander.setTracks(new String[] {"track1.ogg", base + "/feed"}, new String[] {"Intro", "Feed"},
                    new String[] {"Bundled", ""}, new String[] {"asset", "podcast"}).build();
            assertFalse(expander.isPending() || expander.isExpanding());
            assertEquals(3, playlist.size());
            assertEquals("id", playlist.id);
            assertEquals("kept", playlist.options);
            assertEquals("Audio612462", playlist.folder);
            assertEquals(TrackType.ASSET, playlist.getItem(0).type);
            AudioItem first = playlist.getItem(1);
            assertEquals("One", first.title);
            assertEquals("First", first.description);
            assertEquals("http://127.0.0.1/1.mp3", first.uri);
            assertEquals(TrackType.FILE, first.type);
            assertEquals("http://127.0.0.1/2.mp3", playlist.getUri(2));

            // A feed that answers 404 or ends mid-document makes build return null rather than a
            // partial list.
            assertNull(build("id", new String[] {base + "/feedx"}, new String[] {"podcast"}));
            assertNull(build("id", new String[] {base + "/feedcut"}, new String[] {"podcast"}));
            Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("id", "x")
                    .setTracks(new String[] {base + "/feed"}, null, null, new String[] {"podcast"});
            // An expander cancelled before build returns null and reports itself cancelled.
            cancelled.cancel();
            assertNull(cancelled.build());
            assertTrue(cancelled.isCancelled());
        } finally {
            server.stop(0);
        }
        // This runs after the server stops, and the screen's bundled arrays are expected to report
        // nothing to expand.
        assertFalse(Playlist.isExpandable(app, R.array.Audio612462_track_types, R.array.Audio612462_track_files));
    }

    @Test
    public void movesThroughThePlayOrderByRepeatModeAndShuffle() {
        Playlist playlist = Fixtures.fixed62(app);
        // fixed62 holds three tracks, so -1 and 3 lie just outside it and give null.
        assertNull(playlist.getItem(-1));
        assertNull(playlist.getItem(3));
        assertEquals(-1, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // From the last track with repeat OFF, a manual next has nowhere to go.
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the current track only on an automatic advance. A manual next still
        // moves and still stops at the end.
        assertTrue(playlist.next(Playlist.AdvanceReason.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: next from 2 gives 0, and previous from 0 gives 2.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());

        // Twenty tracks make a shuffle equal to 0..19 practically impossible, a chance of 1 in
        // 20!.
        String[] files = new String[20];
        String[] types = new String[20];
        List<Integer> sequential = new ArrayList<Integer>();
        for (int i = 0; i < 20; i++) {
            files[i] = "t" + i;
            types[i] = "file";
            sequential.add(i);
        }
        Playlist big = build("big", files, types);
        assertEquals(sequential, playOrder(big));
        big.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The shuffled order is a permutation that stays fixed across passes until shuffle is
        // called.
        List<Integer> shuffled = playOrder(big);
        assertNotEquals(sequential, shuffled);
        assertEquals(20, new HashSet<Integer>(shuffled).size());
        assertEquals(shuffled, playOrder(big));
        big.shuffle();
        assertNotEquals(shuffled, playOrder(big));
        // Indexes address list positions, not play order, so position 7 is still t7 after
        // shuffling.
        assertEquals("t7", big.getUri(7));

        Playlist copy = build("big", files, types);
        // Two lists built from the same id and files count as the same playlist, though not the
        // same instance, and each has its own shuffle order.
        assertTrue(big.isSameAs(copy) && !big.isSameInstance(copy) && big.sharesShuffleOrder(big));
        assertFalse(big.sharesShuffleOrder(copy) || big.isSameAs(null) || big.isSameAs(playlist));
        assertTrue(playlist.isSameAs(Fixtures.fixed62(app)));
        AudioItem retitled = new AudioItem("Other", "", "t5", TrackType.FILE);
        // indexOf needs the whole item to match, so a new title gives -1, while indexOfUri finds
        // t5 at 5.
        assertEquals(-1, big.indexOf(retitled));
        assertEquals(5, big.indexOfUri(retitled.uri));
        assertEquals(5, big.indexOf(big.getItem(5)));
    }

    @Test
    public void storeRoundTripsAPlaylistAndReportsMissingOrUnusableFiles() throws Exception {
        Playlist playlist = Fixtures.fixed62(app);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.sourceDirectory = "dir";
        playlist.getItem(1).artist = "Artist";
        long before = System.currentTimeMillis();
        // save stamps the time, which must fall between before and the moment after load.
        new Playlist.PlaylistStore(playlist).save(app, "list.json");
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.load(app, "list.json");
        Playlist loaded = store.toPlaylist(app);
        assertTrue(store.timestamp >= before && store.timestamp <= System.currentTimeMillis());
        assertTrue(loaded.isSameAs(playlist));
        assertEquals(playlist.name, loaded.name);
        assertEquals("Audio612462", loaded.folder);
        assertEquals("dir", loaded.sourceDirectory);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(3, loaded.size());
        assertTrue(AudioItem.areSame(playlist.getItem(2), loaded.getItem(2)));
        assertEquals("Bundled tone 2 of 3", loaded.getItem(1).description);
        assertEquals("Artist", loaded.getItem(1).artist);

        try {
            // load throws FileNotFoundException when the file is missing.
            new Playlist.PlaylistStore().load(app, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
        // Mode 0 is MODE_PRIVATE, which replaces any earlier file of that name.
        try (OutputStream out = app.openFileOutput("bad.json", 0)) {
            // This is valid JSON, but items is a number rather than a list. load does not throw;
            // it marks the store invalid.
            out.write("{\"items\": 3}".getBytes("UTF-8"));
        }
        store = new Playlist.PlaylistStore();
        store.load(app, "bad.json");
        assertTrue(store.isInvalid());
    }
}

/*
 * Checks the three metadata tasks end to end under Robolectric. The stream task runs against a
 * local HTTP server that serves a status page. The asset and URL tasks run against tags planted in
 * the shadow MediaMetadataRetriever. Every case goes through run, which executes a task, waits for
 * its background result, drains the main looper and expects exactly one listener call. A failing
 * task hands its listener null, and a task cancelled before delivery hands it nothing.
 */
package com.obmemex.djrasasayangemp3;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MetadataTaskTest {

    /**
     * Every listener here adds to this list, and run clears it first, so each run sees only its
     * own task's delivery.
     */
    private final List<Object> results = new ArrayList<>();
    private String page;

    /** Runs a task as the screens do and returns what its listener got on the main thread. */
    private <P, R> R run(Function<TaskListener<R>, MetadataTask<P, R>> make,
            P... params) throws Exception {
        results.clear();
        MetadataTask<P, R> task = make.apply(results::add);
        // get waits only for the background work. The listener is called from the main looper,
        // which idle drains next, so without the idle the list would still be empty.
        task.execute(params).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        // A null result still counts as the one delivery, which is how the failure cases reach
        // assertNull.
        assertEquals(1, results.size());
        @SuppressWarnings("unchecked") R result = (R) results.get(0);
        return result;
    }

    @Test
    public void liveStreamStatusIsReadFromTheServerOrGivesNull() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // This is the server's only context, so the parsed values can only come from this page,
        // reached from a stream URL ending in /stream. The task must also send a User-Agent
        // starting with Mozilla, or it would get the audio reply instead.
        server.createContext("/7.html", exchange -> {
            // Like a SHOUTcast v1 server: a client that is no browser gets audio.
            String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            String text = agent.startsWith("Mozilla") ? page : "\u00ff\u00fb audio";
            byte[] body = text.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String stream = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
        try {
            // Six numbers come first: current listeners, status, peak, max, unique and bitrate.
            // The title keeps its own commas, so only the first six commas split fields.
            page = "<html><body>12,1,40,500,9,128,Band, The - Song, Live</body></html>";
            TrackData data = run(StreamMetadataTask::new, stream);
            assertEquals("Band, The - Song, Live", data.getSongTitle());
            assertEquals(12, data.currentListeners);
            assertEquals(1, data.status);
            assertEquals(40, data.peakListeners);
            assertEquals(500, data.maxListeners);
            assertEquals(9, data.uniqueListeners);
            assertEquals(128, data.bitrate);

            // A trailing comma with nothing after it gives an empty title, not null.
            page = "<html><body>12,1,40,500,9,128,</body></html>";
            assertEquals("", run(StreamMetadataTask::new, stream).getSongTitle());
            // A page with only six fields, and one with a non-numeric status, each make the whole
            // result null.
            page = "<html><body>12,1,40,500,9,Song</body></html>";
            assertNull(run(StreamMetadataTask::new, stream));
            page = "<html><body>12,x,40,500,9,128,Song</body></html>";
            assertNull(run(StreamMetadataTask::new, stream));
        } finally {
            server.stop(0);
        }
        // With the server stopped the connection fails, and that failure also arrives as null.
        assertNull(run(StreamMetadataTask::new, stream));
    }

    @Test
    public void tagsOfBundledAndRemoteTracksComeBackAsTextData() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio612462/track1.ogg");
        DataSource asset = DataSource.toDataSource(afd.getFileDescriptor(),
                afd.getStartOffset(), afd.getLength());
        // The shadow keys tags by fd, offset and length, so these match only when the task opens
        // the asset with the same three values.
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_TITLE, "Dj Rasa");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Sayang");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ALBUM, "Remix");
        ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_YEAR, "2019");
        TextData tags = run(AssetMetadataTask::new, afd);
        assertEquals("Dj Rasa|Sayang|Remix|2019|", tags.getTitle() + "|" + tags.getArtist()
                + "|" + tags.getAlbum() + "|" + tags.getYear() + "|" + tags.getDescription());

        String url = "http://127.0.0.1/a.mp3";
        ShadowMediaMetadataRetriever.addMetadata(
                DataSource.toDataSource(url, new HashMap<>()), METADATA_KEY_ARTIST, "Far");
        tags = run(UrlMetadataTask::new, url);
        // Tags that were never planted come back as empty strings. A null would print as the text
        // null and break the match.
        assertEquals("|Far||", tags.getTitle() + "|" + tags.getArtist() + "|" + tags.getAlbum()
                + "|" + tags.getYear());
    }

    @Test
    public void untaggedFileGivesEmptyFieldsAndFailureGivesNull() throws Exception {
        TextData tags = run(UrlMetadataTask::new, "http://127.0.0.1/none.mp3");
        assertEquals("", tags.getTitle() + tags.getArtist() + tags.getAlbum() + tags.getYear());

        String bad = "http://127.0.0.1/bad.mp3";
        // A planted exception stands for a source the retriever cannot read, and both tasks must
        // turn it into a null result.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(bad, null),
                new IllegalArgumentException());
        assertNull(run(UrlMetadataTask::new, bad));
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio612462/track2.ogg");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(afd.getFileDescriptor(),
                afd.getStartOffset(), afd.getLength()), new RuntimeException());
        assertNull(run(AssetMetadataTask::new, afd));
    }

    @Test
    public void cancelledTaskCallsNoListener() throws Exception {
        UrlMetadataTask task = new UrlMetadataTask(results::add);
        // The result is already on its way to the main thread when the dialog is cancelled.
        task.execute("http://127.0.0.1/a.mp3").get(10, TimeUnit.SECONDS);
        // The result already waits on the main looper. Cancelling now makes AsyncTask call
        // onCancelled instead of onPostExecute when the looper runs, so the listener never fires.
        task.cancel(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.isEmpty());
    }
}

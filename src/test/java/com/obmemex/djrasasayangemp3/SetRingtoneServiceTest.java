/*
 * Runs the ringtone service end to end against a fake media store registered under the "media"
 * authority. A local broadcast receiver records each reply by its action name without the prefix.
 * set() starts the service and pumps the main looper until a reply arrives. checkDefault() then
 * follows the system default for the type to its media-store row and compares the path, MIME type,
 * flags and file bytes. Cases cover bundled assets with and without a folder, an HTTP download
 * from a local server, and failures.
 */
package com.obmemex.djrasasayangemp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * This prefix is shared by the extras and the reply actions; "…SetRingtoneService.ERROR" is
     * recorded as "ERROR".
     */
    private static final String P = "com.obmemex.djrasasayangemp3.SetRingtoneService.";
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The receiver appends here and set() takes the first entry, so each call consumes exactly one
     * reply.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        // The fake provider must be in place before any service runs, so that its inserts and
        // updates land there.
        Robolectric.setupContentProvider(Fixtures.MediaStore.class, "media");
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // Every category an intent carries must also be in the filter, so this lets replies sent
        // with the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) {
                results.add(i.getAction().substring(P.length()));
            }
        }, filter);
    }

    /** Starts the service as the screens do; returns the broadcast that comes back. */
    private String set(AudioItem item, String folder, int type) throws Exception {
        Intent intent = new Intent(context, SetRingtoneService.class)
                .putExtra(P + "AUDIO_ITEM", item).putExtra(P + "AUDIO_FOLDER", folder)
                .putExtra(P + "RINGTONE_TYPE", type);
        // The reply may come after startCommand returns, so the loop sleeps 10 ms and runs pending
        // main-looper work, up to 1000 rounds (about 10 s).
        Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        for (int i = 0; i < 1000 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // If no reply arrived, remove(0) throws, which fails the test.
        return results.remove(0);
    }

    /** Checks the default for type: its media-store row, flags and file. Returns the row id. */
    private long checkDefault(int type, String dir, String name, byte[] content) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, type);
        // The last path segment of the default URI is the row id, used as the _id argument.
        Cursor c = context.getContentResolver().query(uri, null, "_id=?",
                new String[] {uri.getLastPathSegment()}, null);
        c.moveToFirst();
        // The expected file is the public directory for the type plus the name, for example
        // Ringtones/track1.ogg.
        File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
        assertEquals(file.getAbsolutePath(), c.getString(c.getColumnIndex("_data")));
        assertEquals("audio/ogg", c.getString(c.getColumnIndex("mime_type")));
        // The flags are weighted 1, 2 and 4 like the TYPE constants, so a row marked only as alarm
        // sums to 4, and any extra flag changes the sum.
        assertEquals(type, c.getInt(c.getColumnIndex("is_ringtone"))
                + 2 * c.getInt(c.getColumnIndex("is_notification"))
                + 4 * c.getInt(c.getColumnIndex("is_alarm")));
        assertArrayEquals(content, read(new FileInputStream(file)));
        c.close();
        // The id is returned so callers can check that setting the same track again reuses the
        // row.
        return Long.parseLong(uri.getLastPathSegment());
    }

    private byte[] asset(String path) throws Exception {
        return read(context.getAssets().open(path));
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // The loop copies up to 4096 bytes at a time until read returns -1 at end of stream.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void setsBundledTrackAsRingtoneNotificationAndAlarm() throws Exception {
        AudioItem track = new AudioItem("One", "", "track1.ogg", TrackType.ASSET);
        assertEquals("RINGTONE_SET", set(track, "Audio612462", RingtoneManager.TYPE_RINGTONE));
        // With a folder, the asset read is folder + "/" + uri, here Audio612462/track1.ogg.
        long id = checkDefault(1, Environment.DIRECTORY_RINGTONES, "track1.ogg", asset("Audio612462/track1.ogg"));
        // Set again: the same media-store row is updated, not entered twice.
        assertEquals("RINGTONE_SET", set(track, "Audio612462", RingtoneManager.TYPE_RINGTONE));
        assertEquals(id, checkDefault(1, Environment.DIRECTORY_RINGTONES, "track1.ogg", asset("Audio612462/track1.ogg")));

        // Without a folder the uri is the asset path.
        AudioItem other = new AudioItem("Two", "", "Audio612464/track2.ogg", TrackType.ASSET);
        // With an empty folder the whole uri is the asset path, and the saved name is its last
        // segment, track2.ogg.
        assertEquals("RINGTONE_SET", set(other, "", RingtoneManager.TYPE_NOTIFICATION));
        checkDefault(2, Environment.DIRECTORY_NOTIFICATIONS, "track2.ogg", asset("Audio612464/track2.ogg"));

        // The same uri under another folder reads Audio612468/track1.ogg, and the file is saved
        // under Alarms.
        assertEquals("RINGTONE_SET", set(track, "Audio612468", RingtoneManager.TYPE_ALARM));
        checkDefault(4, Environment.DIRECTORY_ALARMS, "track1.ogg", asset("Audio612468/track1.ogg"));
    }

    @Test
    public void downloadsRemoteTrack() throws Exception {
        final byte[] song = asset("Audio612464/track3.ogg");
        // Port 0 lets the system choose a free port, which is read back when building the base
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/music/song.ogg", exchange -> {
            exchange.sendResponseHeaders(200, song.length);
            exchange.getResponseBody().write(song);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/music/";
            AudioItem track = new AudioItem("Song", "", base + "song.ogg", TrackType.FILE);
            assertEquals("RINGTONE_SET", set(track, "Audio612464", RingtoneManager.TYPE_ALARM));
            checkDefault(4, Environment.DIRECTORY_ALARMS, "song.ogg", song);
            AudioItem gone = new AudioItem("Gone", "", base + "gone.ogg", TrackType.FILE);
            // /music/gone.ogg does not fall under the /music/song.ogg context, so the server
            // answers 404 and the service must report ERROR.
            assertEquals("ERROR", set(gone, "", RingtoneManager.TYPE_NOTIFICATION));
        } finally {
            // Stopping the server in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void missingAssetEndsInError() throws Exception {
        AudioItem track = new AudioItem("None", "", "none.ogg", TrackType.ASSET);
        assertEquals("ERROR", set(track, "Audio612462", RingtoneManager.TYPE_RINGTONE));
        // A failed set must leave no default ringtone behind.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}

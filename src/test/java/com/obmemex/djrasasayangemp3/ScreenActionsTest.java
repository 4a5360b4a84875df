/*
 * Runs the same four tests for each of three screens, chosen by a parameter that names the
 * screen's resources, manager class and cache file. Before each test, a local HTTP server starts
 * that answers any path with the same 50,000-byte body as audio/mpeg, so downloads can be compared
 * byte for byte. After each test the host, the server and the static cache map registrations are
 * torn down. Helpers reach the screen's manager by reflection, hand context menu items straight to
 * the activity, and wait through the host.
 */
package com.obmemex.djrasasayangemp3;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Each screen's jobs through its own code, with the real services behind it: sounds from a
 * track's context menu, AutoPlayTrack and Go to current track, refresh and a loaded playlist, and
 * the cache actions of context menu groups 11 to 19 on tracks served from 127.0.0.1.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenActionsTest {

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each array is one run, and its only value names the screen and becomes the test name.
        return Arrays.asList(new Object[][] {{"Audio612462"}, {"Audio612464"}, {"Audio612468"}});
    }

    private static final byte[] TRACK = new byte[50000];

    static {
        for (int i = 0; i < TRACK.length; i++) {
            // Each byte is its index cast to a byte, a pattern that repeats every 256 bytes, so a
            // truncated or misordered download fails the comparison.
            TRACK[i] = (byte) i;
        }
    }

    private final String screen;
    private final Fixtures.Host host = new Fixtures.Host();
    private HttpServer server;
    private AndromoActivity activity;

    public ScreenActionsTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context catches every path, so /a.mp3 and /b.mp3 get the same body.
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, TRACK.length);
            exchange.getResponseBody().write(TRACK);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        host.stop();
        server.stop(0);
        // registerMap is static, so both cache file names, the shared one and this screen's, are
        // set back to null.
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap(screen + "_cache.dat", null);
    }

    @Test
    public void soundItemsAskForStorageThenSetTheDefault() throws Exception {
        // Robolectric starts with the storage removed; a device has it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers the MediaStore fixture as the provider for the media authority, which
        // assertDefault later queries.
        Robolectric.setupContentProvider(Fixtures.MediaStore.class, "media");
        activity = host.launch(screen);
        // Without the permission, the ringtone item only asks for WRITE_EXTERNAL_STORAGE. The
        // sound is set once the grant comes back through onRequestPermissionsResult.
        contextItem(0, R.string.audio_context_menu_ringtone);
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        host.pump();
        assertDefault(RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, 0);

        // Granted, the other two items set their sounds at once.
        contextItem(1, R.string.audio_context_menu_notification_sound);
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, 1);
        contextItem(2, R.string.audio_context_menu_alarm_sound);
        assertDefault(RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, 2);

        // With storage unmounted, the item fails with a toast naming the sound type, here the
        // alarm sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        contextItem(0, R.string.audio_context_menu_alarm_sound);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoPlayTrackPlaysOnConnectionAndGoToCurrentShowsItsToast() throws Exception {
        Fixtures.registerBundledTracks(host.app, screen, 60000);
        Bundle extras = new Bundle();
        // AutoPlayTrack 2 asks the screen to play its third track once it reaches the service.
        extras.putInt("AutoPlayTrack", 2);
        activity = host.launch(screen, extras);
        AudioService service = host.service(AudioService.class);
        host.await(service::isPlaying);
        assertEquals(array("track_titles")[2], service.getNowPlayingText());
        // The service plays the playlist's own item object, not a copy.
        assertSame(service.getPlaylist().getItem(2), service.getCurrentItem());

        // The item says so even while this list's track plays.
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.performIdentifierAction(R.id.goto_current_track, 0));
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        // Once used, the index does not start its track again when the screen is recreated.
        ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
        // After row 0 is clicked, playback switches. The recreated activity still carries
        // AutoPlayTrack 2, yet the current item must stay track 0, so the extra takes effect only
        // once.
        host.await(() -> service.getCurrentItem() == service.getPlaylist().getItem(0));
        activity.recreate();
        host.pump();
        assertSame(service.getPlaylist().getItem(0), service.getCurrentItem());
    }

    @Test
    public void refreshExpandsThePlaylistAndALoadedOneReplacesIt() throws Exception {
        activity = host.launch(screen);
        AudioItem first = adapter().getItem(0);
        // The fixed playlists leave the item out of the menu; its handler is still there.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh)));
        // The adapter's first item becoming a different instance marks the refresh's expansion as
        // applied.
        host.await(() -> adapter().getItem(0) != first);
        Playlist expanded = managerPlaylist();
        for (int i = 0; i < 3; i++) {
            // The adapter shows the manager's expanded items themselves, not copies.
            assertSame(expanded.getItem(i), adapter().getItem(i));
        }

        loadWebList();
        // The loaded web list replaces the three expanded tracks, and each row's text is the track
        // title.
        assertEquals(2, adapter().getItemCount());
        assertEquals("Web A", row(0));
        assertEquals("Web B", row(1));
    }

    @Test
    public void cacheActionsDownloadPlayAndDeleteLoadedTracks() throws Exception {
        activity = host.launch(screen);
        loadWebList();
        AudioCacheService cache = host.service(AudioCacheService.class);
        AudioService service = host.service(AudioService.class);
        String a = url("/a.mp3");
        String b = url("/b.mp3");

        // Group 12 on row 0 downloads track A into the cache directory without playing it. The
        // file must match TRACK byte for byte.
        act(12, 0);
        host.await(() -> cache.getItem(a).status == CacheItem.Status.DOWNLOADED);
        File file = new File(cache.getFilePath(a));
        assertEquals(cache.cacheMap.getCacheDir(), file.getParent());
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        assertTrue(cache.getItem(a).cached);
        assertTrue(service.isStopped());

        // Group 11 on row 1 downloads track B and then plays it.
        act(11, 1);
        host.await(service::isPlaying);
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(b).status);
        assertEquals("Web B", service.getNowPlayingText());

        // Groups 14, 16 and 17 play, pause and stop track A, and group 19 deletes its cached file.
        act(14, 0);
        host.await(() -> service.isPlaying() && "Web A".equals(service.getNowPlayingText()));
        act(16, 0);
        assertTrue(service.isPaused());
        act(17, 0);
        assertTrue(service.isStopped());

        act(19, 0);
        host.await(() -> !cache.getItem(a).cached);
        assertFalse(file.exists());
    }

    /** Saves two web files as this screen's playlist and has its manager load them. */
    private void loadWebList() throws Exception {
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(host.app);
        pe.name = screen + "/web";
        String[] urls = {url("/a.mp3"), url("/b.mp3")};
        Playlist web = pe.setTracks(urls, new String[] {"Web A", "Web B"}, new String[] {"", ""},
                new String[] {"file", "file"}).build();
        for (String url : urls) {
            // The shadow player needs media info for each data source. MediaInfo gives a 60000 ms
            // duration and no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        String file = screen + "_web.json"; // not the file that the refresh saves to
        new Playlist.PlaylistStore(web).save(host.app, file);
        // The manager class differs by screen, so its static createLoadIntent is found by
        // reflection and its intent is started as a screen would.
        host.app.startService((Intent) manager().getDeclaredMethod("createLoadIntent", Context.class, String.class)
                .invoke(null, host.app, file));
        host.await(() -> adapter().getItemCount() == 2);
    }

    private Class<?> manager() throws Exception {
        // The class name is built from the screen, e.g.
        // com.obmemex.djrasasayangemp3.Audio612462_PlaylistManager in the first run.
        return Class.forName(getClass().getPackage().getName() + "." + screen + "_PlaylistManager");
    }

    private Playlist managerPlaylist() throws Exception {
        return (Playlist) manager().getDeclaredMethod("getPlaylist").invoke(null);
    }

    private void contextItem(int row, int title) throws Exception {
        Fixtures.contextItem(activity, row, title);
        host.pump();
    }

    /** Hands the screen a context menu item of group for row, as no screen's menu offers these. */
    private void act(int group, int row) throws Exception {
        // The item id carries the row and the group id selects the action. onContextItemSelected
        // must report the item handled.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        assertTrue(activity.onContextItemSelected(item));
        host.pump();
    }

    /** Waits for the default sound of type, then checks its media-store row and file against the track. */
    private void assertDefault(int type, String dir, int row) throws Exception {
        // Polls until the screen has stored a default for this type, then reads it back.
        host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, type) != null);
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        // Selects the media-store row by the _id found in the URI's last path segment.
        try (Cursor c = host.app.getContentResolver().query(uri, null, "_id=?",
                new String[] {uri.getLastPathSegment()}, null)) {
            assertTrue(c.moveToFirst());
            String name = array("track_files")[row];
            File file = new File(Environment.getExternalStoragePublicDirectory(dir), name);
            assertEquals(file.getAbsolutePath(), c.getString(c.getColumnIndex("_data")));
            assertEquals(array("track_titles")[row], c.getString(c.getColumnIndex("title")));
            // RingtoneManager types are 1, 2 and 4. With 0/1 flags, this weighted sum equals type
            // only when just the matching flag is set: an alarm gives 0 + 0 + 4 = 4.
            assertEquals(type, c.getInt(c.getColumnIndex("is_ringtone")) + 2 * c.getInt(c.getColumnIndex(
                    "is_notification")) + 4 * c.getInt(c.getColumnIndex("is_alarm")));
            // A length equal to the bundled asset's shows the whole file was copied.
            assertEquals(host.app.getAssets().openFd(screen + "/" + name).getLength(), file.length());
        }
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private AudioListAdapter adapter() {
        return (AudioListAdapter) list().getAdapter();
    }

    private String row(int position) {
        // Each row's item view is a TextView showing the track title.
        return ((TextView) list().findViewHolderForAdapterPosition(position).itemView).getText().toString();
    }

    private String[] array(String name) {
        return activity.getResources().getStringArray(activity.getResources().getIdentifier(
                screen + "_" + name, "array", activity.getPackageName()));
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}

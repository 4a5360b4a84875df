/*
 * Runs each screen's playlist manager service through the same cycle of request intents. It checks
 * the local broadcast that answers each request, the STATUS extra of failed loads, and the status
 * the manager reports afterwards. The three tests differ only in the manager class, the domain and
 * screen that build its prefixes, and method references for reading status and getting or setting
 * its playlist. One ServiceController serves a whole cycle, so the CANCEL near the end still
 * affects the LOAD after it.
 */
package com.obmemex.djrasasayangemp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** Each manager driven by the intents its screen sends, with the mended names and prefixes. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The receiver adds while the wait in send reads. A copy-on-write list lets reply iterate
     * meanwhile without a ConcurrentModificationException.
     */
    private final List<Intent> received = new CopyOnWriteArrayList<Intent>();
    private ServiceController<? extends IntentService> controller;
    private String prefix;
    private String extra;
    /**
     * This is raised before every startCommand, so each command gets a new id.
     */
    private int startId;

    @Test
    public void manager62() throws Exception {
        cycle(Audio612462_PlaylistManager.class, "com.obmemex", "Audio612462",
                Audio612462_PlaylistManager::getStatus, Audio612462_PlaylistManager::setPlaylist,
                Audio612462_PlaylistManager::getPlaylist);
    }

    @Test
    public void manager64() throws Exception {
        cycle(Audio612464_PlaylistManager.class, "com.obmemex", "Audio612464",
                Audio612464_PlaylistManager::readStatus, Audio612464_PlaylistManager::setPlaylist,
                Audio612464_PlaylistManager::getPlaylist);
    }

    @Test
    public void manager68() throws Exception {
        cycle(Audio612468_PlaylistManager.class, "com.example", "Audio612468",
                Audio612468_PlaylistManager::getStatus, Audio612468_PlaylistManager::setPlaylist,
                Audio612468_PlaylistManager::getPlaylist);
    }

    /** EXPAND with save, LOAD fresh, LOAD stale, LOAD invalid, SAVE, LOAD of a missing file, then CANCEL. */
    private void cycle(Class<? extends IntentService> manager, String domain, String screen,
            Function<ContextWrapper, PlaylistStatus> status, Consumer<Playlist> setPlaylist,
            Supplier<Playlist> getPlaylist) throws Exception {
        // The screen appears in action and broadcast prefixes but not in extras. For manager62 a
        // load action is com.obmemex.djrasasayangemp3.Audio612462.PlaylistManager.action.LOAD and
        // the file extra is com.obmemex.djrasasayangemp3.PlaylistManager.extra.FILENAME.
        prefix = domain + ".djrasasayangemp3." + screen + ".PlaylistManager.";
        extra = domain + ".djrasasayangemp3.PlaylistManager.extra.";
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // An intent matches only if each of its categories is in the filter, so this admits
        // replies with or without the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        String file = screen + "_playlist.json";
        controller = Robolectric.buildService(manager).create();

        // An unexpanded shell named screen/playlist is set as the manager's playlist and also
        // handed to a player, so expansion can be checked in both places.
        Playlist.PlaylistExpander skeleton = new Playlist.PlaylistExpander(app);
        skeleton.name = screen + "/playlist";
        Playlist shell = skeleton.build();
        setPlaylist.accept(shell);
        int[] res = new int[4];
        String[] arrays = {"files", "titles", "descriptions", "types"};
        for (int i = 0; i < 4; i++) {
            // Looks up the screen's four track arrays by name at run time, such as
            // Audio612462_track_titles.
            res[i] = app.getResources().getIdentifier(screen + "_track_" + arrays[i], "array", app.getPackageName());
        }
        Intent expand = request("EXPAND", file).putExtra(extra + "FILES_RES_ID", res[0])
                .putExtra(extra + "TITLES_RES_ID", res[1]).putExtra(extra + "DESCRIPTIONS_RES_ID", res[2])
                .putExtra(extra + "TRACK_TYPES_RES_ID", res[3]).putExtra(extra + "SAVE_AFTER_EXPANDING", true);
        ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
        player.get().setPlaylist(shell);
        // received was cleared before this one command. So the PLAYLIST_EXPANDED reply read next
        // must have come from the same request that saved.
        send(expand, "PLAYLIST_SAVED");
        assertEquals(shell.id, reply("PLAYLIST_EXPANDED").getStringExtra(extra + "PLAYLIST_ID"));
        Playlist expanded = getPlaylist.get();
        // The expanded list counts as the same playlist as the shell and holds the three tracks
        // from the arrays.
        assertTrue(expanded.isSameAs(shell) && expanded.size() == 3);
        assertEquals(app.getResources().getStringArray(res[1])[2], expanded.getItem(2).title);
        File saved = new File(app.getFilesDir(), file);
        assertTrue(saved.exists());
        assertEquals(PlaylistStatus.SAVED, status.apply(app));
        assertSame(expanded, player.get().getPlaylist()); // the player takes the expanded list
        player.destroy();

        Intent loaded = send(request("LOAD", file), "PLAYLIST_LOADED");
        assertEquals(shell.id, loaded.getStringExtra(extra + "PLAYLIST_ID"));
        // LOAD replaces the manager's playlist with a new instance read from the file.
        assertNotSame(expanded, getPlaylist.get());
        assertEquals(3, getPlaylist.get().size());
        assertEquals(PlaylistStatus.FRESH, status.apply(app));

        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        // Backdating the saved timestamp by 25 hours makes the next LOAD refuse the file as STALE.
        Files.write(saved.toPath(), json.put("timestamp", System.currentTimeMillis() - 25 * 3600000L).toString().getBytes("UTF-8"));
        assertEquals("STALE", send(request("LOAD", file), "PLAYLIST_NOT_LOADED").getStringExtra(extra + "STATUS"));
        assertEquals(PlaylistStatus.STALE, status.apply(app));
        // A lone brace is unparsable JSON and gives ERROR_LOADING. SAVE then writes the manager's
        // playlist over it, so the following LOAD succeeds again.
        Files.write(saved.toPath(), "{".getBytes("UTF-8"));
        assertEquals("ERROR_LOADING", send(request("LOAD", file), "PLAYLIST_NOT_LOADED").getStringExtra(extra + "STATUS"));
        send(request("SAVE", file), "PLAYLIST_SAVED");
        send(request("LOAD", file), "PLAYLIST_LOADED");

        assertTrue(saved.delete());
        assertEquals("NOT_FOUND", send(request("LOAD", file), "PLAYLIST_NOT_LOADED").getStringExtra(extra + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, status.apply(app));

        // CANCEL is sent without waiting for a reply. The same service then answers the next LOAD
        // with an ERROR broadcast carrying CANCELLED_LOADING.
        controller.withIntent(request("CANCEL", null)).startCommand(0, ++startId);
        assertEquals("CANCELLED_LOADING", send(request("LOAD", file), "ERROR").getStringExtra(extra + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status.apply(app));
    }

    private Intent request(String action, String file) {
        return new Intent(prefix + "action." + action).putExtra(extra + "FILENAME", file);
    }

    private Intent send(Intent request, String reply) throws InterruptedException {
        // Clearing first stops a reply to an earlier command from satisfying this wait.
        received.clear();
        controller.withIntent(request).startCommand(0, ++startId);
        Fixtures.await(() -> reply(reply) != null);
        return reply(reply);
    }

    private Intent reply(String name) {
        for (Intent intent : received) {
            if (intent.getAction().equals(prefix + "broadcast." + name)) {
                return intent;
            }
        }
        // Returns the first matching reply in arrival order, or null while none has arrived.
        return null;
    }
}

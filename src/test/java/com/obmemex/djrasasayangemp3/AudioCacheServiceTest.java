/*
 * Drives AudioCacheService, and the FileDownloader, AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater services it starts, through intents and direct calls, then checks broadcasts,
 * cache items and files. setUp starts a local HTTP server whose path prefix chooses the answer,
 * records every cache broadcast in heard, and starts the service. pump() hands each started intent
 * to a controller kept in running and creates each cache service once, with start ids from one
 * shared counter. await() keeps pumping, so work on background threads gets to report. tearDown
 * frees held requests, destroys the services and clears both registered maps.
 */
package com.obmemex.djrasasayangemp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * AudioCacheService driven by the intents and calls of the screens. Services started through the
 * app are run by pump(), as the system would run them; a server on 127.0.0.1 serves the tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Package prefix for the action names of the PLAY intent and of the cache broadcasts.
     */
    private static final String P = "com.obmemex.djrasasayangemp3.";
    private static final String SHARED = "audio_cache.dat";
    private static final String SCREEN = "Audio612464_cache.dat";
    /**
     * Filled in setUp with (byte) i, so the byte comparison in the tests checks content as well as
     * length.
     */
    private static final byte[] TRACK = new byte[100000];
    /**
     * Only these classes are built and run by pump(); intents for any other service go into
     * others.
     */
    private static final Class<?>[] CACHE = {AudioCacheService.class, FileDownloader.class,
            AudioCacheLoader.class, AudioCacheSaver.class, AudioCacheUpdater.class};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, so a service is created once and later intents reuse the same instance.
     */
    private final Map<String, ServiceController<?>> running = new HashMap<>();
    private final List<Intent> others = new ArrayList<>();
    private final List<Intent> heard = new ArrayList<>();
    /**
     * A single countDown frees every /held and /slow request at once.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // A /held request waits up to 20 s for the latch before it answers.
            if (path.startsWith("/held"))
                hold(20000);
            boolean slow = path.startsWith("/slow");
            // The /page answer is HTML. The tests expect the downloader to report it as an ERROR
            // whose message names text/html and to keep no file.
            ex.getResponseHeaders().set("Content-Type", path.startsWith("/page") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of 0 sends the body chunked, so /slow can stream without declaring its
            // size.
            ex.sendResponseHeaders(path.startsWith("/gone") ? 404 : 200, slow ? 0 : TRACK.length);
            OutputStream out = ex.getResponseBody();
            // Sends 1000-byte chunks every 20 ms until the latch opens or 1000 chunks have gone
            // out; the full track follows either way.
            for (int k = 0; slow && k < 1000 && !hold(20); k++) {
                out.write(TRACK, 0, 1000);
                out.flush();
            }
            out.write(TRACK);
            ex.close();
        });
        // A cached pool keeps a held request from blocking the requests behind it.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        for (int i = 0; i < TRACK.length; i++)
            TRACK[i] = (byte) i;
        IntentFilter filter = new IntentFilter();
        for (String a : new String[]{"DOWNLOADING", "DOWNLOADED", "DELETED", "LOADED", "ALREADY_IN_CACHE",
                "CANCELLED", "ERROR", "SAVED", "STATUS_CHANGE"})
            filter.addAction(P + "AudioCache.broadcast." + a);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        // Starting the service here means acs() finds a controller in every test.
        start(cacheIntent(AudioCacheService.ACTION_START));
    }

    @After
    public void tearDown() {
        // Opens the latch so handler threads still waiting on it can finish.
        release.countDown();
        server.stop(0);
        for (ServiceController<?> c : running.values())
            c.destroy();
        // The maps are reached through static methods and outlive the service, so they are cleared
        // to keep tests apart.
        AudioCacheService.registerMap(SHARED, null);
        AudioCacheService.registerMap(SCREEN, null);
    }

    @Test
    public void downloadLandsInTheCacheAndAutoplaysOnce() throws Exception {
        String url = url("/a.mp3");
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        PendingIntent pi = PendingIntent.getService(app, RequestCodes.next(), play, 0);
        // The PLAY intent goes to AudioService, which is not in CACHE, so pump() files it in
        // others instead of running it.
        start(download(url).putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, pi));
        await(() -> count("DOWNLOADED") == 1);
        CacheItem item = acs().getItem(url);
        assertTrue(item.cached);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        File file = new File(acs().getFilePath(url));
        assertEquals(acs().cacheMap.getCacheDir(), file.getParent());
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        assertEquals(1, count("DOWNLOADING"));
        // A single PLAY in others shows the autoplay intent was sent exactly once.
        assertEquals(1, others.size());
        assertEquals(P + "audio.action.PLAY", others.get(0).getAction());
        // The screens resolve the stored file, or a bare name in the cache folder, to the same path.
        assertEquals(file.getPath(), acs().getFilePath(item.fileName));
        assertEquals(file.getPath(), acs().getFilePath(file.getName()));

        // A second request for a URL that is already cached broadcasts ALREADY_IN_CACHE and leaves
        // the service out of the foreground.
        start(download(url));
        assertEquals(1, count("ALREADY_IN_CACHE"));
        assertTrue(shadowOf(acs()).isForegroundStopped()); // nothing is left downloading

        // The name ends in .mp3, but the server answers with HTML.
        String page = url("/page.mp3");
        start(download(page));
        await(() -> count("ERROR") == 1);
        assertTrue(last("ERROR").getStringExtra(AudioCacheService.EXTRA_FILE).contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, acs().getItem(page).status);
        assertFalse(new File(acs().getFilePath(page)).exists());
    }

    @Test
    public void cancelDownloadEndsARunningDownload() throws Exception {
        String url = url("/slow.mp3");
        // /slow keeps the download running because the latch opens only in tearDown.
        start(download(url));
        await(() -> acs().getItem(url).status == CacheItem.Status.DOWNLOADING);
        acs().cancelDownload(url);
        // Delivers any intents the cancel started before polling for the CANCELLED status.
        pump();
        await(() -> acs().getItem(url).status == CacheItem.Status.CANCELLED);
        String path = acs().getFilePath(url);
        assertFalse(new File(path).exists());
        // No partial .part file is left either.
        assertFalse(new File(path + ".part").exists());
        assertEquals(0, count("DOWNLOADED") + count("ERROR"));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = url("/a.mp3");
        start(download(url));
        await(() -> count("DOWNLOADED") == 1);
        File file = new File(acs().getFilePath(url));
        start(cacheIntent(AudioCacheService.ACTION_DELETE).putExtra(AudioCacheService.EXTRA_FROM_URI, url));
        await(() -> count("DELETED") == 1);
        // The DELETED broadcast carries the removed path in EXTRA_TO_PATH.
        assertEquals(file.getPath(), last("DELETED").getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(file.exists());
        assertFalse(acs().getItem(url).cached);
        assertEquals(CacheItem.Status.READY, acs().getItem(url).status);
    }

    @Test
    public void savedCacheLoadsBackAndScreenFileMerges() throws Exception {
        String a = url("/a.mp3");
        String b = url("/b.mp3");
        acs().setCurrentFile(SCREEN);
        // SCREEN has no file on disk yet, so switching to it reports one ERROR.
        await(() -> count("ERROR") == 1); // the missing file is reported
        acs().markPinned(b, true);
        acs().setStatus(b, CacheItem.Status.STOPPED);
        pump();
        int told = count("STATUS_CHANGE");
        acs().setStatus(b, CacheItem.Status.STOPPED); // the same status is told again
        pump();
        assertEquals(told + 1, count("STATUS_CHANGE"));
        // Leaving SCREEN saves its file, which gives the first SAVED; SHARED is missing too, which
        // gives the second ERROR.
        acs().setCurrentFile(SHARED); // saves the screen's file
        await(() -> count("SAVED") == 1 && count("ERROR") == 2);
        acs().setProgress(a, 4200);
        // Called directly with a fresh start id so the save runs while the status change below
        // lands during it.
        acs().onStartCommand(cacheIntent(AudioCacheService.ACTION_SAVE_CACHE), 0, ++startId);
        Thread.sleep(5);
        acs().setStatus(a, CacheItem.Status.PAUSED); // after the save began, so still unsaved
        await(() -> count("SAVED") == 2);
        // With EXTRA_ONLY_IF_CHANGED the save still runs, because PAUSED was set after the
        // previous save began; this is how PAUSED reaches the file.
        start(cacheIntent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
        await(() -> count("SAVED") == 3);

        // A new process: the service and the registered maps are gone.
        running.remove(AudioCacheService.class.getName()).destroy();
        AudioCacheService.registerMap(SHARED, null);
        AudioCacheService.registerMap(SCREEN, null);
        start(cacheIntent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, SHARED));
        await(() -> AudioCacheService.findMap(SHARED) != null);
        acs().setCurrentFile(SHARED);
        assertEquals(4200, acs().getItem(a).progress);
        assertEquals(CacheItem.Status.PAUSED, acs().getItem(a).status);
        // b was only ever in SCREEN's file, so the reloaded SHARED map lacks it.
        assertFalse(acs().hasEntry(b));

        File screenFile = app.getFileStreamPath(SCREEN);
        assertTrue(screenFile.exists());
        // The merge adds b from SCREEN's file, keeps a's progress of 4200, and deletes that file.
        acs().mergeAndDelete(SCREEN);
        // The load above is told as LOADED too.
        await(() -> last("LOADED") != null && !screenFile.exists()
                && SCREEN.equals(last("LOADED").getStringExtra(AudioCacheService.EXTRA_FILENAME)));
        assertTrue(acs().getItem(b).cached);
        assertEquals(CacheItem.Status.STOPPED, acs().getItem(b).status);
        assertEquals(4200, acs().getItem(a).progress);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        String url = url("/held.mp3");
        acs().setCurrentFile(SCREEN);
        await(() -> count("ERROR") == 1);
        // /held keeps the server silent until the latch opens, so the current file changes while
        // the download is still open.
        start(download(url));
        acs().setCurrentFile(SHARED); // before the server answers
        release.countDown();
        await(() -> count("DOWNLOADED") == 1);
        // The finished download is recorded in SCREEN, the file that was current when it started,
        // and not in SHARED.
        assertFalse(acs().hasEntry(url));
        // Unregistering SCREEN makes setCurrentFile read it back from disk, which broadcasts
        // LOADED.
        AudioCacheService.registerMap(SCREEN, null);
        acs().setCurrentFile(SCREEN);
        await(() -> count("LOADED") == 1);
        assertTrue(acs().getItem(url).cached);
        assertEquals(CacheItem.Status.DOWNLOADED, acs().getItem(url).status);
        assertTrue(new File(acs().getFilePath(url)).exists());
    }

    @Test
    public void updaterRecordsInAnUnregisteredFile() throws Exception {
        start(new Intent(P + "AudioCacheUpdater.action.SET_DOWNLOADED", null, app, AudioCacheUpdater.class)
                .putExtra(FileDownloader.EXTRA_AUDIO_CACHE_FILENAME, SCREEN)
                .putExtra(AudioCacheUpdater.EXTRA_KEY, "http://h/x.mp3")
                .putExtra(AudioCacheUpdater.EXTRA_PATH, "/c/x.mp3"));
        await(() -> count("DOWNLOADED") == 1);
        acs().setCurrentFile(SCREEN);
        await(() -> count("LOADED") == 1);
        assertTrue(acs().getItem("http://h/x.mp3").cached);
        // The updater stores the path exactly as it was given.
        assertEquals("/c/x.mp3", acs().getFilePath("http://h/x.mp3"));
    }

    @Test
    public void failedAnswersAndNoNetworkGetNoFile() throws Exception {
        String url = url("/gone.mp3");
        start(download(url));
        await(() -> count("ERROR") == 1);
        assertTrue(last("ERROR").getStringExtra(AudioCacheService.EXTRA_FILE).contains("404"));
        assertFalse(new File(acs().getFilePath(url)).exists());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo info = cm.getActiveNetworkInfo();
        // With no active network, download() returns false before any request is made.
        shadowOf(cm).setActiveNetworkInfo(null);
        try {
            assertFalse(acs().download(url("/a.mp3")));
            assertTrue(shadowOf(acs()).isForegroundStopped());
            assertFalse(NetworkChecker.canDownload());
        } finally {
            // Restores the network, so what follows in this test sees the earlier state.
            shadowOf(cm).setActiveNetworkInfo(info);
        }
    }

    /** Waits up to ms for the test to release the server; true once released. */
    private boolean hold(long ms) {
        try {
            return release.await(ms, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            return true;
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private Intent cacheIntent(String action) {
        return new Intent(action, null, app, AudioCacheService.class);
    }

    private Intent download(String url) {
        return cacheIntent(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, url);
    }

    private AudioCacheService acs() {
        return (AudioCacheService) running.get(AudioCacheService.class.getName()).get();
    }

    /**
     * Matches on "." plus the name, so "LOADED" does not count the DOWNLOADED broadcasts.
     */
    private int count(String what) {
        int n = 0;
        for (Intent i : heard)
            n += i.getAction().endsWith("." + what) ? 1 : 0;
        return n;
    }

    private Intent last(String what) {
        // Keeps overwriting, so it returns the latest match, or null when none was heard.
        Intent found = null;
        for (Intent i : heard)
            found = i.getAction().endsWith("." + what) ? i : found;
        return found;
    }

    private void start(Intent intent) {
        app.startService(intent);
        pump();
    }

    /** Runs the main looper and hands every started cache service its intent, as the system would. */
    @SuppressWarnings("unchecked")
    private void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            ServiceController<?> c = running.get(name);
            for (Class<?> cls : CACHE) {
                // A cache service is built with its first intent and created only once.
                if (c == null && cls.getName().equals(name))
                    running.put(name, c = Robolectric.buildService((Class<Service>) cls, i).create());
            }
            if (c == null)
                others.add(i);
            else
                c.withIntent(i).startCommand(0, ++startId);
            // Idling after each command runs what it posted, including broadcasts and new starts
            // that this loop then picks up.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about ten seconds, before the final assert fails.
        for (int n = 0; n < 1000 && !condition.getAsBoolean(); n++) {
            Thread.sleep(10);
            pump();
        }
        assertTrue(condition.getAsBoolean());
    }
}

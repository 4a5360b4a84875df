/*
 * Drives AudioService directly, with ShadowMediaPlayer standing in for playback, and checks the
 * broadcasts and state after each command. setUp lets the bundled tracks open as 10 s media and
 * turns each broadcast into a short string in events: the state name, the now-playing text, "pos
 * N", "error message", or "track". send() calls onStartCommand and then idles the main looper, and
 * take() returns and clears the events heard so far. finishTrack() moves the looper's clock to the
 * end of the current track, so its completion runs.
 */
package com.obmemex.djrasasayangemp3;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.obmemex.djrasasayangemp3.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<String>();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() throws IOException {
        // 10000 ms is the duration the tests expect from getDuration() and finishTrack().
        Fixtures.registerBundledTracks(app, "Audio612462", 10000);
        IntentFilter filter = new IntentFilter();
        for (String name : asList("STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR")) {
            filter.addAction(P + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Each action maps to its own extra, so one list can hold the whole order of
                // events.
                String extra = action.endsWith("STATE_CHANGED") ? intent.getStringExtra(P + "extra.STATE")
                        : action.endsWith("TEXT_CHANGED") ? intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT")
                        : action.endsWith("POSITION_CHANGED") ? "pos " + intent.getIntExtra(P + "extra.SEEK_POSITION", -1)
                        : action.endsWith("ERROR") ? "error " + intent.getStringExtra(P + "extra.ERROR_MESSAGE")
                        : "track";
                events.add(extra);
            }
        }, filter);
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        playlist = Fixtures.fixed62(app);
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    private void send(String action, int index) {
        // Commands that take no index are passed -1.
        service.onStartCommand(new Intent(P + "audio.action." + action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> take() {
        List<String> taken = new ArrayList<String>(events);
        events.clear();
        return taken;
    }

    private void finishTrack() {
        // Remaining time is duration minus position; for a fresh track, 10000 - 0 = 10000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(service.getDuration() - service.getCurrentPosition()));
    }

    @Test
    public void playsPausesResumesSeeksSkipsAndStops() {
        ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(new Intent(P + "audio.action.START"));
        assertSame(service, binder.serviceReference.get());
        send("PLAY", 0);
        // Order for every PLAY that loads a track: track changed, Preparing, the title, then
        // Playing.
        assertEquals(asList("track", "Preparing", "Rasa Sayange Intro", "Playing"), take());
        assertTrue(service.isPlaying() && service.hasTrack() && !service.isStreaming());
        assertEquals(10000, service.getDuration());
        assertEquals("Rasa Sayange Intro", service.getNowPlayingText());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(AudioService.State.Playing, playlist.playerState);

        // After 2 s of play, the pause and resume keep the position at 2000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        send("PAUSE", -1);
        assertEquals(asList("Paused"), take());
        assertTrue(service.isPaused());
        send("PLAY", 0);
        assertEquals(asList("Playing"), take());
        assertEquals(2000, service.getCurrentPosition());
        service.seekTo(5000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList("pos 5000"), take());

        send("NEXT", -1);
        assertEquals(asList("track", "Preparing", "Rasa Sayange Remix", "Playing"), take());
        assertEquals(1, playlist.getCurrentIndex());
        send("PREVIOUS", -1);
        assertSame(playlist.getItem(0), service.getCurrentItem());
        // Discards the events of the PREVIOUS command.
        take();
        send("STOP", -1);
        assertEquals(asList("Stopped"), take());
        assertTrue(service.isStopped() && !service.hasTrack());
        // After STOP the position is -1 and the text is "No track".
        assertEquals(-1, service.getCurrentPosition());
        assertEquals("No track", service.getNowPlayingText());
    }

    @Test
    public void endOfTrackFollowsRepeatModeAndShuffleOrder() {
        send("PLAY", 1);
        // The end of track 1 moves on to index 2 and keeps playing; the end of the last track then
        // stops and leaves the index at 2.
        finishTrack();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        finishTrack();
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send("PLAY", 2);
        take();
        finishTrack();
        // ONE_TRACK reloads the same track, so the same four events come back for the Outro.
        assertEquals(asList("track", "Preparing", "Rasa Sayange Outro", "Playing"), take());
        assertEquals(2, playlist.getCurrentIndex());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // ALL_TRACKS wraps around from the last index, 2, to 0.
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.shuffle();
        // Index -1 makes PLAY start the shuffled order from its beginning.
        playlist.setCurrentIndex(-1);
        send("STOP", -1);
        send("PLAY", -1);
        List<Integer> played = new ArrayList<Integer>();
        while (service.isPlaying()) {
            played.add(playlist.getCurrentIndex());
            finishTrack();
        }
        List<Integer> order = new ArrayList<Integer>();
        playlist.setCurrentIndex(-1);
        // Walking next() from -1 gives the shuffle order, which must equal the order the tracks
        // played in, with each of the three played once.
        while (playlist.next(Playlist.AdvanceReason.MANUAL)) {
            order.add(playlist.getCurrentIndex());
        }
        assertEquals(order, played);
        assertEquals(3, new HashSet<Integer>(played).size());
    }

    @Test
    public void playsRemoteTracksByUrlAndReportsOnesThatCannotPlay() {
        // Port 9 is never contacted; ShadowMediaPlayer answers from the info registered for each
        // URL.
        String file = "http://127.0.0.1:9/episode.mp3";
        String stream = "http://127.0.0.1:9/live";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Opening the stream URL throws, which the service reports by stopping and sending an
        // error that names the track.
        ShadowMediaPlayer.addException(DataSource.toDataSource(stream), new IOException("no codec"));
        Playlist remote = new Playlist.PlaylistExpander("remote", "Remote").setTracks(new String[] {file, stream},
                new String[] {"Episode", "Radio"}, new String[] {"", ""}, new String[] {"file", "stream"}).build();
        service.setPlaylist(remote);
        send("PLAY", 0);
        // A URL track counts as streaming, with the 5000 ms registered for it.
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(5000, service.getDuration());
        take();
        send("PLAY", 1);
        assertEquals(asList("track", "Preparing", "Radio", "Stopped", "error Cannot play Radio"), take());
        assertTrue(service.isStopped() && !service.hasTrack());
    }

    @Test
    public void playRequestForAMissingPlaylistReloadsItThenPlays() throws Exception {
        service.setPlaylist(null);
        Playlist saved = Fixtures.fixed62(app);
        new Playlist.PlaylistStore(saved).save(app, "Audio612462_playlist.json");
        Intent load = Audio612462_PlaylistManager.createLoadIntent(app, "Audio612462_playlist.json");
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 2)
                .putExtra(P + "extra.PLAYLIST_ID", saved.id)
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0));
        // With no playlist, the service only fires the load PendingIntent and stays without one.
        service.onStartCommand(play, 0, 1);
        assertNull(service.getPlaylist());
        Intent fired = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), fired.getAction());
        // Runs the manager with the fired intent; the service then plays the reloaded playlist at
        // index 2.
        Robolectric.buildService(Audio612462_PlaylistManager.class, fired).create().startCommand(0, 1);
        Fixtures.await(() -> service.isPlaying());
        assertTrue(saved.isSameAs(service.getPlaylist()));
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals("Rasa Sayange Outro", service.getNowPlayingText());
    }
}

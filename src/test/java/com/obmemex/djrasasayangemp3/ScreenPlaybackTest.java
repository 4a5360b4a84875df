package com.obmemex.djrasasayangemp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Each screen plays through the real AudioService: track taps, transport buttons, the seek bar. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenPlaybackTest {

    private static final List<String> SCREENS = Arrays.asList("Audio612462", "Audio612464", "Audio612468");
    private static final int LENGTH = 90_000;

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (String screen : SCREENS) {
            screens.add(new Object[] {screen});
        }
        return screens;
    }

    private final String screen;
    private final Fixtures.Host host = new Fixtures.Host();
    private AndromoActivity activity;
    private RecyclerView list;
    private AudioService service;
    private String[] titles;

    public ScreenPlaybackTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void launch() throws Exception {
        Fixtures.registerBundledTracks(host.app, screen, LENGTH);
        activity = host.launch(screen);
        list = (RecyclerView) activity.findViewById(R.id.recycler);
        service = host.service(AudioService.class);
        titles = array(screen, "track_titles");
    }

    @After
    public void stopServices() {
        host.stop();
    }

    @Test
    public void tapPlaysTrackThroughService() throws Exception {
        tap(1);
        host.await(service::isPlaying);
        assertEquals(titles[1], service.getNowPlayingText());
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertTrue(seekBar().isEnabled());
        assertEquals(LENGTH, seekBar().getMax());
        assertEquals("1:30", text(R.id.time_total));
        assertMarked(1);
    }

    @Test
    public void transportButtonsAndStopDriveServiceOrSelection() throws Exception {
        click(R.id.play);
        host.await(service::isPlaying);
        assertEquals(titles[0], text(R.id.track_title));
        assertMarked(0);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(R.id.play);
        host.await(service::isPlaying);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_current).getVisibility());
        click(R.id.next);
        host.await(service::isPlaying);
        assertEquals(titles[1], text(R.id.track_title));
        assertMarked(1);
        click(R.id.prev);
        host.await(service::isPlaying);
        assertEquals(titles[0], text(R.id.track_title));
        assertMarked(0);
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.pump();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        // Another screen's playlist in the service: prev and next only move this list's selection.
        String other = SCREENS.get((SCREENS.indexOf(screen) + 1) % SCREENS.size());
        Fixtures.registerBundledTracks(host.app, other, LENGTH);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(host.app);
        pe.name = other + "/list";
        Playlist playing = pe.setTracks(array(other, "track_files"), array(other, "track_titles"),
                array(other, "track_descriptions"), array(other, "track_types")).build();
        service.setPlaylist(playing);
        host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class));
        host.await(service::isPlaying);
        click(R.id.next);
        assertMarked(1);
        click(R.id.prev);
        assertMarked(0);
        assertSame(playing.getItem(0), service.getCurrentItem());
        assertTrue(service.isPlaying());
    }

    @Test
    public void draggingSeekBarSeeksAndShowsTime() throws Exception {
        tap(0);
        host.await(service::isPlaying);
        List<Integer> announced = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced.add(intent.getIntExtra("com.obmemex.djrasasayangemp3.extra.SEEK_POSITION", -1));
            }
        };
        IntentFilter filter = new IntentFilter("com.obmemex.djrasasayangemp3.broadcast.POSITION_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, filter);
        SeekBar bar = seekBar();
        float y = bar.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getWidth() / 4f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
        host.pump();
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        int position = bar.getProgress();
        assertTrue(position > LENGTH / 4);
        assertEquals(position, (int) announced.get(announced.size() - 1));
        assertEquals(position, service.getCurrentPosition(), 100);
        assertEquals(TimeFormatter.format(position), text(R.id.time_current));
    }

    @Test
    public void timeFollowsPlaybackThenNextTrackThenStop() throws Exception {
        tap(1);
        host.await(service::isPlaying);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        assertEquals("0:03", text(R.id.time_current));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH));
        host.await(service::isPlaying);
        assertEquals(titles[2], text(R.id.track_title));
        assertMarked(2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LENGTH));
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void trackThatCannotPlayShowsError() throws Exception {
        AssetFileDescriptor afd = host.app.getAssets().openFd(screen + "/" + array(screen, "track_files")[2]);
        ShadowMediaPlayer.addException(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                afd.getLength()), new IOException("no codec"));
        afd.close();
        tap(2);
        assertTrue(service.isStopped());
        assertEquals("Cannot play " + titles[2], text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    private String[] array(String folder, String name) {
        return activity.getResources().getStringArray(activity.getResources().getIdentifier(
                folder + "_" + name, "array", activity.getPackageName()));
    }

    private void tap(int row) throws Exception {
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        host.pump();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.pump();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private SeekBar seekBar() {
        return (SeekBar) activity.findViewById(R.id.seekbar);
    }

    /** The row is bold, the others are not. */
    private void assertMarked(int row) {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < titles.length; i++) {
            Typeface face = ((TextView) list.findViewHolderForAdapterPosition(i).itemView).getTypeface();
            if (i == row) {
                assertSame(Typeface.DEFAULT_BOLD, face);
            } else {
                assertNotEquals(Typeface.DEFAULT_BOLD, face);
            }
        }
    }
}

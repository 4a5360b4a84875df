package com.obmemex.djrasasayangemp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Each screen's shuffle and repeat modes and its share actions, with the real services behind it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenModesTest {

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{"Audio612462"}, {"Audio612464"}, {"Audio612468"}});
    }

    private final String screen;
    private final Fixtures.Host host = new Fixtures.Host();
    private AndromoActivity activity;
    private AudioService service;

    public ScreenModesTest(String screen) {
        this.screen = screen;
    }

    @After
    public void stopServices() {
        host.stop();
    }

    private void start() throws Exception {
        Fixtures.registerBundledTracks(host.app, screen, 60000);
        activity = host.launch(screen);
        service = host.service(AudioService.class);
    }

    private SharedPreferences prefs() {
        return host.app.getSharedPreferences("com.obmemex.djrasasayangemp3.AudioActivity", 0);
    }

    /** The toolbar's options menu, prepared afresh as when the user opens it. */
    private Menu menu() {
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void choose(int itemId) throws Exception {
        // The shuffle items report false: the screens pass them on to super as well.
        menu().performIdentifierAction(itemId, 0);
        host.pump();
    }

    private void tap(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.pump();
    }

    private ImageView view(int id) {
        return (ImageView) activity.findViewById(id);
    }

    private int drawableOf(int id) {
        return shadowOf(view(id).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void shuffleAndRepeatFromButtonsAndMenu() throws Exception {
        start();
        Object active = view(R.id.play).getColorFilter();
        assertNotEquals(active, view(R.id.indicator_shuffle).getColorFilter());

        tap(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(active, view(R.id.indicator_shuffle).getColorFilter());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        tap(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertNotEquals(active, view(R.id.indicator_shuffle).getColorFilter());
        assertTrue(menu().findItem(R.id.shuffle_mode_off).isChecked());

        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp,
                R.drawable.ic_repeat_black_24dp};
        int[] checks = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        for (int i = 0; i < modes.length; i++) {
            tap(R.id.indicator_repeat);
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
            assertEquals(modes[i].name(), prefs().getString("REPEAT_MODE", null));
            assertEquals(icons[i], drawableOf(R.id.indicator_repeat));
            assertEquals(i < 2, active.equals(view(R.id.indicator_repeat).getColorFilter()));
            assertTrue(menu().findItem(checks[i]).isChecked());
        }

        // The menu sets the same modes without a toast.
        int shown = ShadowToast.shownToastCount();
        choose(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(active, view(R.id.indicator_shuffle).getColorFilter());
        choose(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, drawableOf(R.id.indicator_repeat));
        choose(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        assertEquals("OFF", prefs().getString("REPEAT_MODE", null));
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(shown, ShadowToast.shownToastCount());
    }

    @Test
    public void shareFromMenuAndTrackContextMenu() throws Exception {
        start();
        String appName = activity.getString(R.string.app_name);
        assertEquals(activity.getString(R.string.listening_to, appName), shareFromMenu());

        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.await(() -> service.isPlaying());
        AudioItem track = service.getCurrentItem();
        assertEquals(activity.getString(R.string.listening_to, track.title), shareFromMenu());

        // Stopped, the current track is shared with the tags it has.
        track.artist = "Siti";
        track.album = "Pantun";
        track.year = "1999";
        choose(R.id.stop);
        assertEquals(activity.getString(R.string.listening_to, track.title + " (Siti, Pantun, 1999)"),
                shareFromMenu());

        // A long press opens the track's context menu; its Share item shares that track.
        AudioItem other = service.getPlaylist().getItem(2);
        other.year = "2001";
        assertEquals(activity.getString(R.string.listening_to, other.title + " (2001)"), shareFromContextMenu(2));
    }

    @Test
    public void savedModesComeBackWhenScreenStarts() throws Exception {
        prefs().edit().putString("REPEAT_MODE", "ALL_TRACKS").putString("PLAYLIST_MODE", "SHUFFLE").commit();
        start();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        Object active = view(R.id.play).getColorFilter();
        assertEquals(active, view(R.id.indicator_shuffle).getColorFilter());
        assertEquals(active, view(R.id.indicator_repeat).getColorFilter());
        assertEquals(R.drawable.ic_repeat_black_24dp, drawableOf(R.id.indicator_repeat));
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu().findItem(R.id.repeat_mode_all).isChecked());
    }

    /** A web file's link follows the now-playing text or the track's text; missing tags are skipped. */
    @Test
    public void shareTextSkipsMissingTagsAndAddsLinks() throws Exception {
        start();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        host.await(() -> service.isPlaying());
        AudioItem item = service.getCurrentItem();
        String title = item.title;
        item.type = TrackType.FILE;
        item.uri = "http://127.0.0.1/remix.mp3";
        assertEquals(activity.getString(R.string.listening_to, title) + " " + item.uri, shareFromMenu());
        item.artist = "Siti";
        item.year = "1999";
        assertEquals(activity.getString(R.string.listening_to, title + " (Siti, 1999) " + item.uri),
                shareFromContextMenu(0));
        item.artist = null;
        item.album = "Pantun";
        assertEquals(activity.getString(R.string.listening_to, title + " (Pantun, 1999) " + item.uri),
                shareFromContextMenu(0));

        // An untitled track is named by its link alone.
        item.title = "";
        assertEquals(activity.getString(R.string.listening_to, item.uri), shareFromContextMenu(0));
    }

    /** Long-presses a track row and picks Share in the context menu that opens. */
    private String shareFromContextMenu(int position) throws Exception {
        Fixtures.contextItem(activity, position, R.string.audio_context_menu_share);
        host.pump();
        return sharedText();
    }

    private String shareFromMenu() throws Exception {
        choose(R.id.share);
        return sharedText();
    }

    private String sharedText() {
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }
}

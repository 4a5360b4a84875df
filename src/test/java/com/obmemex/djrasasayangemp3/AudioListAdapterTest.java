/*
 * Lays out the screen's three-track playlist in a RecyclerView with AudioListAdapter, then checks
 * the rows, the bold title of the current track, the lookup by position, and that a tap and a long
 * press reach the two listeners with their positions.
 */
package com.obmemex.djrasasayangemp3;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioListAdapterTest {

    @Test
    public void listsThePlaylistMarksTheCurrentTrackAndPassesTapsAndLongPresses() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        activity.setTheme(R.style.AppTheme);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        activity.setContentView(list);
        List<String> calls = new ArrayList<String>();
        AudioListAdapter adapter = new AudioListAdapter(activity, position -> calls.add("tap " + position),
                (menu, position) -> calls.add("menu " + position), null, R.layout.audio_list_row_audio612462);
        list.setAdapter(adapter);
        Playlist playlist = Fixtures.fixed62(activity);
        // Index 1 is the track the row at position 1 must show in bold.
        playlist.setCurrentIndex(1);
        adapter.setPlaylist(playlist);
        // Plain ints as specs carry no mode bits, so both are UNSPECIFIED with sizes 1000 and
        // 2000.
        list.measure(1000, 2000);
        list.layout(0, 0, 1000, 2000);

        // One child per track, since all three rows fit.
        assertEquals(3, list.getChildCount());
        TextView current = (TextView) list.getChildAt(1).findViewById(R.id.row_title);
        assertEquals("Rasa Sayange Remix", current.getText().toString());
        assertSame(Typeface.DEFAULT_BOLD, current.getTypeface());
        assertSame(Typeface.DEFAULT, ((TextView) list.getChildAt(0)).getTypeface());
        assertSame(playlist.getItem(2), adapter.getItem(2));
        // A position past the end gives null.
        assertNull(adapter.getItem(3));

        list.getChildAt(2).performClick();
        list.getChildAt(0).performLongClick();
        // The tap listener is given position 2 and the menu listener position 0, in that order.
        assertEquals(asList("tap 2", "menu 0"), calls);
    }
}

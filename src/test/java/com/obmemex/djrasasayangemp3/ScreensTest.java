/*
 * Checks that each audio screen opens in an idle state: the right title, a three-track list and a
 * player showing no track at zero time. Each screen name is also the prefix for resources looked
 * up by name at runtime, such as the title string and the track-title array. The shared host
 * launches the screen and is stopped after every test.
 */
package com.obmemex.djrasasayangemp3;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.util.Arrays;
import java.util.List;

/** Each screen, started from its launcher intent with the real services behind it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each row becomes its own test run, named by the screen string through "{0}".
        return Arrays.asList(new Object[][] {{"Audio612462"}, {"Audio612464"}, {"Audio612468"}});
    }

    private final String screen;
    /**
     * JUnit builds a new instance for each test, so each run gets its own host.
     */
    private final Fixtures.Host host = new Fixtures.Host();

    public ScreensTest(String screen) {
        this.screen = screen;
    }

    @After
    public void stopServices() {
        // Stopping the host after each run keeps one screen's services from carrying into the
        // next.
        host.stop();
    }

    @Test
    public void startsWithTitleTracksAndIdleControls() throws Exception {
        AndromoActivity activity = host.launch(screen);
        // The title resource is found by name, so screen "Audio612462" needs a string
        // "Audio612462_activity_title".
        assertEquals(activity.getString(activity.getResources().getIdentifier(
                screen + "_activity_title", "string", activity.getPackageName())),
                activity.getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        String[] titles = activity.getResources().getStringArray(activity.getResources().getIdentifier(
                screen + "_track_titles", "array", activity.getPackageName()));
        // Position 1 is the second track; the holder is null if that row was never laid out, which
        // would fail here.
        assertEquals(titles[1], ((TextView) list.findViewHolderForAdapterPosition(1).itemView).getText().toString());
        assertEquals(activity.getString(R.string.no_track),
                ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        // Idle controls show "0:00" for both the elapsed and the total time.
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
    }
}

/*
 * Launches the track screen through AppHost with nothing playing and checks its first state. The
 * rows list the bundled tracks in order, the toolbar shows the app title, and the now-playing
 * labels read No track and 0:00. Every playback control is visible except pause, which is hidden
 * until a track plays.
 */
package com.dranelix.LaguRhomaIramaOffline;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.dranelix.LaguRhomaIramaOffline.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioScreenTest {
    private final AppHost host = AppHost.start();

    @Test
    public void launcherOpensTheTrackListWithItsControls() {
        Activity screen = host.launch().get();

        List<String> rowTitles = new ArrayList<>();
        for (View row : host.rows(screen)) {
            // Each row's title view holds the track title from the bundled playlist.
            rowTitles.add(((android.widget.TextView) row.findViewById(R.id.track_row_title)).getText().toString());
        }
        assertEquals(java.util.Arrays.asList("Opening Tone", "Evening Melody", "Closing Chime"), rowTitles);
        assertEquals("Songs", ((android.support.v7.widget.Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("No track", AppHost.text(screen, R.id.track_title));
        assertEquals("0:00", AppHost.text(screen, R.id.time_total));
        for (int control : new int[] {R.id.play, R.id.stop, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar}) {
            assertEquals(View.VISIBLE, screen.findViewById(control).getVisibility());
        }
        // Pause stays hidden because nothing is playing yet.
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }
}

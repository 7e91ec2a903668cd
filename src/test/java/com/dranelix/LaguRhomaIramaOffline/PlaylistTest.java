/*
 * Tests how Playlist moves between tracks: next under each repeat mode and advance reason,
 * previous at the start, shuffle orders and indexes outside the list. Each test builds its own
 * list through the playlist helper and then changes the public repeatMode, shuffleMode and
 * shuffleOrder fields directly, so no state is shared between tests.
 */
package com.dranelix.LaguRhomaIramaOffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The rules playback rests on: advancing, going back, shuffling and repeating.
 */
public class PlaylistTest {

    /**
     * Builds a list of size tracks named track0.wav, track1.wav and so on, all under the same id,
     * so any two lists from this helper share that id.
     */
    private static Playlist playlist(int size, Playlist.RepeatMode repeatMode) {
        Playlist.Builder builder = new Playlist.Builder(null);
        builder.id = "Audio500395/playlist_0";
        builder.repeatMode = repeatMode;
        String[] files = new String[size];
        for (int index = 0; index < size; index++) {
            files[index] = "track" + index + ".wav";
        }
        // The three type names line up with the first three tracks, which is why the third track
        // of a three-track list is a live stream.
        builder.addTracks(files, files, null, new String[] {"asset", "web", "live_stream"});
        return builder.build();
    }

    @Test
    public void nextStopsAtTheEndUnlessAllTracksRepeat() {
        Playlist list = playlist(3, Playlist.RepeatMode.OFF);
        // A fresh list returns 0 here, not 1, so it starts with no current track.
        assertEquals(0, list.next(Playlist.AdvanceReason.MANUAL));
        list.setCurrentIndex(2);
        // With repeat off, moving past the last track returns -1 and leaves the current index on
        // that track.
        assertEquals(-1, list.next(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, list.getCurrentIndex());

        // Switching to ALL_TRACKS makes the same step wrap from index 2 back to 0.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(0, list.next(Playlist.AdvanceReason.TRACK_COMPLETED));
    }

    @Test
    public void aFinishedTrackRepeatsUnderOneTrackButASkipMovesOn() {
        Playlist list = playlist(3, Playlist.RepeatMode.ONE_TRACK);
        list.setCurrentIndex(1);
        // Under ONE_TRACK a finished track gives its own index again, while a manual skip still
        // moves from 1 to 2.
        assertEquals(1, list.next(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, list.next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void previousAtTheStartStaysOnTheFirstTrackOrWrapsUnderAllTracks() {
        Playlist list = playlist(3, Playlist.RepeatMode.OFF);
        list.setCurrentIndex(1);
        assertEquals(0, list.previous());
        // At the first track with repeat off, previous stays on 0 instead of returning -1.
        assertEquals(0, list.previous());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertEquals(2, list.previous());
    }

    @Test
    public void shufflingPlaysEveryTrackOnceStartingFromTheCurrentOne() {
        Playlist list = playlist(8, Playlist.RepeatMode.OFF);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.setCurrentIndex(5);
        // Shuffling puts the current track, 5, first, so the walk below starts from it.
        list.shuffle();
        assertEquals(Integer.valueOf(5), list.shuffleOrder.get(0));

        List<Integer> played = new ArrayList<>(Arrays.asList(5));
        // The current track is already counted, so each next call adds the following shuffled
        // entry until -1 ends the pass.
        for (int index; (index = list.next(Playlist.AdvanceReason.MANUAL)) != -1; ) {
            played.add(index);
        }
        assertEquals(list.shuffleOrder, played);
        assertEquals(8, new HashSet<>(played).size());
        // After the walk the current track is the eighth shuffled entry, so previous steps back to
        // the seventh, at position 6.
        assertEquals(list.shuffleOrder.get(6), Integer.valueOf(list.previous()));
    }

    @Test
    public void aShuffleOrderThatNoLongerFitsTheListIsMadeAgain() {
        Playlist list = playlist(4, Playlist.RepeatMode.OFF);
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // This order covers only two of the four tracks, so next has to rebuild it before use.
        list.shuffleOrder = new ArrayList<>(Arrays.asList(1, 0));
        list.next(Playlist.AdvanceReason.MANUAL);
        assertEquals(4, new HashSet<>(list.shuffleOrder).size());
    }

    @Test
    public void indexesOutsideTheListAreRefused() {
        Playlist list = playlist(3, Playlist.RepeatMode.OFF);
        // An index past the end clears the current index to -1 instead of clamping it.
        list.setCurrentIndex(7);
        assertEquals(-1, list.getCurrentIndex());
        assertFalse(list.isCurrentIndex(-1));
        assertEquals(null, list.getItem(3));
        assertTrue(list.getItem(2).type.isLiveStream());
        // An empty list still counts as the same playlist, so the track count plays no part in the
        // comparison.
        assertTrue(list.isSamePlaylist(playlist(0, Playlist.RepeatMode.OFF)));
    }
}

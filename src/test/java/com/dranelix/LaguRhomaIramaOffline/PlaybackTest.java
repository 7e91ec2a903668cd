/*
 * Exercises playback from the track screen against the real AudioService, with AppHost's clock and
 * settle standing in for time passing. Each test gets a freshly launched screen from the field
 * initializers, and player() fetches the running service. Taps, menu choices and seek bar events
 * drive the service, and the tests read back the service state, the screen's labels and
 * visibility, toasts, started activities and the modes saved in the screen's preferences. The
 * tests cover play, pause, stop, next, previous, seeking, shuffle and repeat, sharing, reopening,
 * end-of-track behaviour, error skipping and playing a track from a playlist that is not loaded.
 */
package com.dranelix.LaguRhomaIramaOffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.dranelix.LaguRhomaIramaOffline.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The screen's playback jobs through the real activity and AudioService, and the service's rules.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private final AppHost host = AppHost.start();
    /**
     * The screen is launched per test in the field initializer, so every test starts on a fresh
     * screen.
     */
    private final ActivityController<? extends Activity> controller = host.launch();
    private final Activity screen = controller.get();

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private void tap(int id) {
        host.tap(screen.findViewById(id));
    }

    private boolean shows(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String prefs(String key) {
        // This reads the screen's own preferences file and returns null for a mode that has never
        // been saved.
        return screen.getSharedPreferences("com.dranelix.LaguRhomaIramaOffline.AudioActivity", Context.MODE_PRIVATE).getString(key, null);
    }

    @Test
    public void tappingARowPlaysItsTrack() {
        host.tap(host.row(screen, 1));

        assertTrue(player().isPlaying());
        assertEquals("Evening Melody", AppHost.text(screen, R.id.track_title));
        // The total time reads 0:04 once the track's length is known from playing it.
        assertEquals("0:04", AppHost.text(screen, R.id.time_total));
        assertTrue(shows(R.id.pause));
        assertFalse(shows(R.id.play));
        assertTrue(host.row(screen, 1).isActivated());
    }

    @Test
    public void playPauseAndStopButtons() {
        // Play with no track chosen starts the first one, and the clock advance moves the elapsed
        // label to 0:01.
        tap(R.id.play);
        assertEquals("Opening Tone", player().getNowPlayingText());
        host.advance(1000);
        assertEquals("0:01", AppHost.text(screen, R.id.time_current));

        tap(R.id.pause);
        assertEquals(AudioService.State.Paused, player().getState());
        assertTrue(shows(R.id.play));
        // While paused, the elapsed time blinks: it is hidden after 500 ms and shown again after
        // another 500 ms.
        host.advance(500);
        assertFalse(shows(R.id.time_current));
        host.advance(500);
        assertTrue(shows(R.id.time_current));

        tap(R.id.play);
        assertTrue(player().isPlaying());
        // Resuming continues from where the track paused instead of restarting it.
        assertTrue(player().getPosition() >= 1000);

        tap(R.id.stop);
        assertEquals(AudioService.State.Stopped, player().getState());
        // Stop clears the title label to an empty string, unlike No track at launch.
        assertEquals("", AppHost.text(screen, R.id.track_title));
        assertTrue(shows(R.id.play));
    }

    @Test
    public void previousAndNextPlayThroughTheServiceOrOnlyMoveTheList() {
        // Two taps on next end on the second track.
        tap(R.id.next);
        tap(R.id.next);
        assertEquals("Evening Melody", player().getNowPlayingText());
        tap(R.id.prev);
        assertEquals("Opening Tone", AppHost.text(screen, R.id.track_title));
        assertTrue(player().isPlaying());

        // Once the player holds a playlist with another id, next only moves the screen's list
        // selection and leaves the player on its track.
        Playlist.Builder other = new Playlist.Builder(screen);
        other.id = "Other/playlist_0";
        player().setPlaylist(other.build());
        tap(R.id.next);
        tap(R.id.next);
        assertTrue(host.row(screen, 2).isActivated());
        assertEquals("Opening Tone", player().getNowPlayingText());
    }

    @Test
    public void draggingTheSeekBarSeeksThePlayingTrack() {
        host.tap(host.row(screen, 0));
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // The seek bar listener is called as a user drag, which is the case that seeks the player.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.settle();

        assertEquals(2000, player().getPosition());
        assertEquals("0:02", AppHost.text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatButtonsSwitchModesAndSaveThem() {
        tap(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        tap(R.id.indicator_shuffle);
        assertEquals("SEQUENTIAL", prefs("PLAYLIST_MODE"));

        // Each tap on repeat moves to the next mode: one track, then all tracks, then off. The
        // toast, the icon and the saved name follow each step.
        tap(R.id.indicator_repeat);
        assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageButton) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        tap(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", prefs("REPEAT_MODE"));
        tap(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", prefs("REPEAT_MODE"));
    }

    @Test
    public void optionsMenuSetsTheModesStopsAndFindsTheCurrentTrack() {
        host.chooseOption(screen, R.id.repeat_mode_single);
        host.chooseOption(screen, R.id.shuffle_mode_on);
        assertEquals("ONE_TRACK", prefs("REPEAT_MODE"));
        assertEquals("SHUFFLE", prefs("PLAYLIST_MODE"));
        android.view.Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        // onPrepareOptionsMenu copies the modes chosen above into the menu's checked items.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());

        host.tap(host.row(screen, 0));
        host.chooseOption(screen, R.id.stop);
        assertTrue(player().isStopped());
        host.chooseOption(screen, R.id.goto_current_track);
        // After stop there is no current track to scroll to, and a toast says so.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheTrackThatIsPlaying() {
        host.chooseOption(screen, R.id.share);
        // With nothing playing, the share text uses the app title instead of a track title.
        assertEquals("Listening to Songs", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        host.tap(host.row(screen, 2));
        host.chooseOption(screen, R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Closing Chime", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aReopenedScreenShowsWhatTheServiceIsPlaying() {
        host.tap(host.row(screen, 1));
        // The screen is destroyed while the service keeps playing row 1.
        controller.pause().stop().destroy();
        host.settle();

        // The new screen takes its title, row highlight and pause button from the running service.
        Activity reopened = host.launch().get();
        assertEquals("Evening Melody", AppHost.text(reopened, R.id.track_title));
        assertTrue(host.row(reopened, 1).isActivated());
        assertTrue(reopened.findViewById(R.id.pause).getVisibility() == View.VISIBLE);
    }

    @Test
    public void atTheEndOfATrackTheServiceFollowsTheRepeatMode() {
        // Row 2 is the last track. With the default repeat mode, 2500 ms of playing ends it and
        // the player stops.
        host.tap(host.row(screen, 2));
        host.advance(2500);
        assertTrue(player().isStopped());

        // With repeat one track, the same track starts again after it ends.
        host.chooseOption(screen, R.id.repeat_mode_single);
        host.tap(host.row(screen, 2));
        host.advance(2500);
        assertTrue(player().isPlaying());
        assertEquals("Closing Chime", player().getNowPlayingText());

        // With repeat all, the end of the last track moves on to the first.
        host.chooseOption(screen, R.id.repeat_mode_all);
        host.advance(2500);
        assertEquals("Opening Tone", AppHost.text(screen, R.id.track_title));
    }

    @Test
    public void playerErrorsAreCountedReportedAndSkippedWhilePlayingThrough() throws Exception {
        java.util.List<Intent> errors = host.recordBroadcasts("com.dranelix.LaguRhomaIramaOffline.broadcast.ERROR");
        // The evening melody asset is made to fail before it is played.
        host.failAsset("Audio500395/evening_melody.wav", 500);
        host.tap(host.row(screen, 1));
        host.advance(600);
        assertEquals(1, player().errorCount);
        assertEquals("Unable to play Evening Melody", AppHost.text(screen, R.id.track_title));
        // Played on its own, the failing track stops the player, adds one to errorCount and puts
        // the error text in the title label.
        assertTrue(player().isStopped());

        // Playing from row 0 reaches the failing track, which is skipped, and playback goes on to
        // Closing Chime. That makes two error broadcasts in all.
        host.tap(host.row(screen, 0));
        host.advance(3100);
        host.advance(600);
        assertEquals(2, errors.size());
        assertEquals("Closing Chime", player().getNowPlayingText());
        assertTrue(player().isPlaying());
    }

    @Test
    public void aPlayRequestForAnotherPlaylistLoadsItFirst() throws Exception {
        controller.pause().stop().destroy();
        // After killing the process, the service holds no playlist, so the play request has to
        // load one first.
        host.killProcess();
        host.writeSavedPlaylist();
        Context context = host.app();
        Intent load = Audio500395_PlaylistManager.createLoadIntent(context, "Audio500395_playlist.json");
        Intent play = new Intent("com.dranelix.LaguRhomaIramaOffline.audio.action.PLAY", null, context, AudioService.class)
                .putExtra("com.dranelix.LaguRhomaIramaOffline.extra.TRACK_INDEX", 2)
                .putExtra("com.dranelix.LaguRhomaIramaOffline.extra.PLAYLIST_ID", "Audio500395/playlist_0")
                .putExtra("com.dranelix.LaguRhomaIramaOffline.extra.TITLE", "Closing Chime")
                .putExtra("com.dranelix.LaguRhomaIramaOffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, load, 0));
        context.startService(play);
        host.settle();

        assertTrue(player().isPlaying());
        assertEquals(2, player().getPlaylist().getCurrentIndex());
        assertEquals("Closing Chime", player().getNowPlayingText());
    }
}

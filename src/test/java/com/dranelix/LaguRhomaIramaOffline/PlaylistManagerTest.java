/*
 * Tests Audio500395_PlaylistManager's LOAD, EXPAND, SAVE and CANCEL actions by starting it with
 * intents, then reading the broadcasts it sends, the status it stores in preferences and the
 * static current playlist. template gives an empty playlist with a known id, and expand passes the
 * bundled track resource arrays. writeSavedFile saves a real expanded playlist and then rewrites
 * its timestamp, so load sees a file of a chosen age. Some tests also start AudioService to check
 * that a loaded or expanded playlist is handed to a player holding the same id. The last test
 * drives the same steps through the screen's lifecycle and refresh menu.
 */
package com.dranelix.LaguRhomaIramaOffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.dranelix.LaguRhomaIramaOffline.host.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * The playlist manager's actions, through its own onHandleIntent and the broadcasts it sends,
 * and the screen's use of them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The action and broadcast prefixes include Audio500395, while the extra prefix does not.
     */
    private static final String ACTION = "com.dranelix.LaguRhomaIramaOffline.Audio500395.PlaylistManager.action.";
    private static final String BROADCAST = "com.dranelix.LaguRhomaIramaOffline.Audio500395.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.dranelix.LaguRhomaIramaOffline.PlaylistManager.extra.";
    private static final String FILE = "Audio500395_playlist.json";

    private final AppHost host = AppHost.start();
    private final Context context = host.app();
    private final List<Intent> broadcasts = host.recordBroadcasts(BROADCAST + "PLAYLIST_LOADED", BROADCAST + "PLAYLIST_NOT_LOADED",
            BROADCAST + "PLAYLIST_EXPANDED", BROADCAST + "PLAYLIST_SAVED", BROADCAST + "ERROR");

    /**
     * This is an empty playlist with a fixed id and no current track, the shape EXPAND fills in.
     */
    private Playlist template() {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.id = "Audio500395/playlist_0";
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.currentIndex = -1;
        return builder.build();
    }

    private void send(String action, String... extras) {
        // Extras come in name and value pairs, so the array must have an even length.
        Intent intent = new Intent(ACTION + action, null, context, Audio500395_PlaylistManager.class);
        for (int index = 0; index < extras.length; index += 2) {
            intent.putExtra(EXTRA + extras[index], extras[index + 1]);
        }
        context.startService(intent);
        host.settle();
    }

    /**
     * The four resource arrays hold the track files, titles, descriptions and types. save decides
     * whether a SAVE follows the expansion.
     */
    private void expand(boolean save) {
        Intent intent = new Intent(ACTION + "EXPAND", null, context, Audio500395_PlaylistManager.class)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio500395_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio500395_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio500395_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio500395_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
        context.startService(intent);
        host.settle();
    }

    private Intent last() {
        return broadcasts.get(broadcasts.size() - 1);
    }

    private String lastStatus() {
        return last().getStringExtra(EXTRA + "STATUS");
    }

    private void writeSavedFile(long timestamp) throws Exception {
        Audio500395_PlaylistManager.setCurrentPlaylist(template());
        expand(true);
        File file = new File(context.getFilesDir(), FILE);
        // Only the timestamp is replaced, so the rest of the saved file stays exactly as the
        // manager wrote it.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8")).put("timestamp", timestamp);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
        // Clearing the current playlist and the broadcasts means a later load starts from nothing.
        Audio500395_PlaylistManager.setCurrentPlaylist(null);
        broadcasts.clear();
    }

    @Test
    public void loadOfAFreshFileBroadcastsThePlaylistAndHandsItToThePlayer() throws Exception {
        // A file saved one second ago counts as FRESH and loads.
        writeSavedFile(System.currentTimeMillis() - 1000);
        context.startService(new Intent("com.dranelix.LaguRhomaIramaOffline.audio.action.START", null, context, AudioService.class));
        host.settle();
        AudioService player = host.service(AudioService.class);
        Playlist held = template();
        held.items.add(new AudioItem("opening_tone.wav", "Opening Tone", "", AudioItem.Type.ASSET));
        // The player holds a playlist with the same id, so the loaded playlist replaces it in the
        // player as the same object.
        player.setPlaylist(held);

        send("LOAD", "FILENAME", FILE);

        assertEquals("PLAYLIST_LOADED", AppHost.names(broadcasts).get(0));
        assertEquals(FILE, last().getStringExtra(EXTRA + "FILENAME"));
        assertEquals("Audio500395/playlist_0", last().getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Audio500395_PlaylistManager.readStatus(host.app()));
        Playlist loaded = Audio500395_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, loaded.size());
        assertSame(loaded, player.getPlaylist());
    }

    @Test
    public void loadReportsWhyNothingWasLoaded() throws Exception {
        send("LOAD", "FILENAME", FILE);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED"), AppHost.names(broadcasts));
        assertEquals("NOT_FOUND", lastStatus());

        // A file two days old counts as STALE and is not loaded.
        writeSavedFile(System.currentTimeMillis() - 2 * 86_400_000L);
        send("LOAD", "FILENAME", FILE);
        assertEquals("PLAYLIST_NOT_LOADED", AppHost.names(broadcasts).get(0));
        assertEquals("STALE", lastStatus());

        // The JSON is cut off mid-array, so reading it fails with ERROR_LOADING.
        Files.write(new File(context.getFilesDir(), FILE).toPath(), "{\"timestamp\": 1, \"items\": [".getBytes("UTF-8"));
        send("LOAD", "FILENAME", FILE);
        assertEquals("ERROR_LOADING", lastStatus());

        // An empty file name gives an ERROR broadcast with the same ERROR_LOADING status, and no
        // playlist is set.
        send("LOAD", "FILENAME", "");
        assertEquals("ERROR", AppHost.names(broadcasts).get(broadcasts.size() - 1));
        assertEquals("ERROR_LOADING", lastStatus());
        assertEquals(null, Audio500395_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void cancelMarksTheLoadAndLaterExpansionsCancelled() throws Exception {
        writeSavedFile(System.currentTimeMillis());
        Audio500395_PlaylistManager manager = Robolectric.buildService(Audio500395_PlaylistManager.class).create().get();
        // The cancel goes through onStartCommand, and onHandleIntent is then called directly, so
        // the cancel is recorded before the load runs.
        manager.onStartCommand(new Intent(ACTION + "CANCEL"), 0, 1);

        manager.onHandleIntent(new Intent(ACTION + "LOAD").putExtra(EXTRA + "FILENAME", FILE));
        host.settle();
        assertEquals("ERROR", AppHost.names(broadcasts).get(0));
        // The cancelled load sends ERROR with CANCELLED_LOADING and sets no playlist.
        assertEquals("CANCELLED_LOADING", lastStatus());
        assertEquals(null, Audio500395_PlaylistManager.getCurrentPlaylist());

        Playlist original = template();
        Audio500395_PlaylistManager.setCurrentPlaylist(original);
        // The cancel also covers a later EXPAND, which leaves the current playlist as the same
        // object.
        manager.onHandleIntent(new Intent(ACTION + "EXPAND"));
        host.settle();
        assertEquals("CANCELLED_EXPANDING", lastStatus());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio500395_PlaylistManager.readStatus(host.app()));
        assertSame(original, Audio500395_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandBuildsTheTracksOnTheCurrentPlaylistAndSavesIt() throws Exception {
        Playlist pending = template();
        // The current index and settings are set so the test can check that expansion carries them
        // over.
        pending.currentIndex = 1;
        pending.settings = "s";
        Audio500395_PlaylistManager.setCurrentPlaylist(pending);
        context.startService(new Intent("com.dranelix.LaguRhomaIramaOffline.audio.action.START", null, context, AudioService.class));
        host.settle();
        AudioService player = host.service(AudioService.class);
        player.setPlaylist(pending);

        expand(true);

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), AppHost.names(broadcasts));
        Playlist expanded = Audio500395_PlaylistManager.getCurrentPlaylist();
        // Expansion builds a new Playlist that keeps the id, current index and settings, fills in
        // the tracks and the folder, and saves the result.
        assertNotSame(pending, expanded);
        assertEquals("Audio500395/playlist_0", expanded.id);
        assertEquals(1, expanded.currentIndex);
        assertEquals("s", expanded.settings);
        assertEquals("Evening Melody", expanded.getItem(1).title);
        assertTrue(expanded.getItem(0).isAsset());
        assertEquals("Audio500395", expanded.folder);
        assertEquals(PlaylistStatus.SAVED, Audio500395_PlaylistManager.readStatus(host.app()));
        assertTrue(new File(context.getFilesDir(), FILE).exists());
        assertSame(expanded, player.getPlaylist());
    }

    @Test
    public void expandWithoutAPlaylistAndSaveWithNothingToSaveAreErrors() {
        // Expanding with no current playlist fails, and so does saving with nothing to save. No
        // file is written.
        expand(false);
        assertEquals("ERROR_EXPANDING", lastStatus());
        send("SAVE", "FILENAME", FILE);
        assertEquals("ERROR_SAVING", lastStatus());
        assertEquals(PlaylistStatus.ERROR_SAVING, Audio500395_PlaylistManager.readStatus(host.app()));
        assertFalse(new File(context.getFilesDir(), FILE).exists());
    }

    @Test
    public void aSavedPlaylistLoadsBackEqual() throws Exception {
        Audio500395_PlaylistManager.setCurrentPlaylist(template());
        expand(false);
        Playlist saved = Audio500395_PlaylistManager.getCurrentPlaylist();
        // Shuffle order, modes, current index and an edited artist are set so that the save and
        // load round trip has to keep each of them.
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.setCurrentIndex(2);
        saved.shuffle();
        saved.items.get(0).artist = "Studio Ensemble";

        send("SAVE", "FILENAME", FILE);
        assertEquals("PLAYLIST_SAVED", AppHost.names(broadcasts).get(broadcasts.size() - 1));
        // The current playlist is cleared so that the comparison below sees only what was loaded
        // from the file.
        Audio500395_PlaylistManager.setCurrentPlaylist(null);
        send("LOAD", "FILENAME", FILE);

        Playlist loaded = Audio500395_PlaylistManager.getCurrentPlaylist();
        assertEquals(saved.id, loaded.id);
        assertEquals(saved.items, loaded.items);
        assertEquals("Studio Ensemble", loaded.items.get(0).artist);
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(2, loaded.getCurrentIndex());
    }

    @Test
    public void statusHelpersReadTheStoredStep() {
        // This is the same application context, and it writes the status the helpers read.
        Context other = host.app();
        assertEquals(PlaylistStatus.UNKNOWN, Audio500395_PlaylistManager.readStatus(host.app()));
        other.getSharedPreferences("com.dranelix.LaguRhomaIramaOffline.Audio500395.PlaylistManager", 0).edit().putString("STATUS", "EXPANDING").commit();
        // EXPANDING satisfies all three helpers.
        assertTrue(Audio500395_PlaylistManager.isExpanding(host.app()));
        assertTrue(Audio500395_PlaylistManager.isLoadingOrExpanding(host.app()));
        assertTrue(Audio500395_PlaylistManager.isSavingOrExpanding(host.app()));
        other.getSharedPreferences("com.dranelix.LaguRhomaIramaOffline.Audio500395.PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        // LOADING counts as loading but not as saving.
        assertFalse(Audio500395_PlaylistManager.isSavingOrExpanding(host.app()));
        assertTrue(Audio500395_PlaylistManager.isLoadingOrExpanding(host.app()));
    }

    @Test
    public void theScreenExpandsOnFirstLaunchLoadsOnTheNextAndRefreshReExpands() {
        ActivityController<? extends Activity> first = host.launch();
        // On first launch there is no file, so the screen expands the bundled tracks and saves
        // them.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), AppHost.names(broadcasts));
        assertTrue(new File(context.getFilesDir(), FILE).exists());
        assertEquals(3, host.rows(first.get()).size());
        first.pause().stop().destroy();
        host.settle();
        broadcasts.clear();

        // On the second launch the saved file is there and is loaded.
        ActivityController<? extends Activity> second = host.launch();
        assertEquals("PLAYLIST_LOADED", AppHost.names(broadcasts).get(0));
        assertEquals(3, host.rows(second.get()).size());

        broadcasts.clear();
        MenuItem refresh = ((Toolbar) second.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        ((Toolbar) second.get().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.refresh, 0);
        // The refresh item's action view stays expanded while the re-expansion runs and collapses
        // when it is done.
        assertTrue(refresh.isActionViewExpanded());
        host.settle();
        assertEquals("PLAYLIST_EXPANDED", AppHost.names(broadcasts).get(0));
        assertFalse(refresh.isActionViewExpanded());

        broadcasts.clear();
        second.pause().stop();
        host.settle();
        // Stopping the screen saves the playlist, and restarting it loads the playlist again.
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), AppHost.names(broadcasts));
        second.restart().start().resume();
        host.settle();
        assertEquals("PLAYLIST_LOADED", AppHost.names(broadcasts).get(1));
    }
}

package com.dranelix.LaguRhomaIramaOffline.host;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.dranelix.LaguRhomaIramaOffline.AudioCacheService;
import com.dranelix.LaguRhomaIramaOffline.AudioService;
import com.dranelix.LaguRhomaIramaOffline.CacheItem;
import com.dranelix.LaguRhomaIramaOffline.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: opens the app from its launcher entry, with Robolectric and AppHost as its
 * Android, prints what the screen shows and writes a screenshot
 * (mvn -q test -Dtest=AppStart#open). The other methods are tries of the app's jobs, done as a
 * user would, printing what the user sees (mvn -q test -Dtest=AppStart runs them all).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private static final String MANAGER = "com.dranelix.LaguRhomaIramaOffline.Audio500395.PlaylistManager.broadcast.";

    private final AppHost host = AppHost.start();

    private static void say(String line) {
        System.out.println(line);
    }

    @Test
    public void open() throws Exception {
        Activity screen = host.launch().get();
        System.out.print(host.describe(screen));
        File png = new File(System.getProperty("screenshot.file", "target/screen.png"));
        host.screenshot(screen, png);
        say("Screenshot: " + png.getAbsolutePath());
    }

    @Test
    public void tryPlaylist() {
        say("== Playlist: first launch, second launch, refresh");
        List<Intent> seen = host.recordBroadcasts(MANAGER + "PLAYLIST_LOADED", MANAGER + "PLAYLIST_NOT_LOADED",
                MANAGER + "PLAYLIST_EXPANDED", MANAGER + "PLAYLIST_SAVED", MANAGER + "ERROR");
        ActivityController<? extends Activity> first = host.launch();
        say("first launch broadcasts: " + AppHost.names(seen));
        say("saved file: " + new File(host.filesDir(), "Audio500395_playlist.json").exists());
        System.out.print(host.describe(first.get()));
        first.pause().stop().destroy();
        host.settle();
        seen.clear();
        ActivityController<? extends Activity> second = host.launch();
        say("second launch broadcasts: " + AppHost.names(seen));
        System.out.print(host.describe(second.get()));
        seen.clear();
        host.chooseOption(second.get(), R.id.refresh);
        say("refresh broadcasts: " + AppHost.names(seen));
    }

    @Test
    public void tryPlayback() throws Exception {
        say("== Playback");
        Activity screen = host.launch().get();
        host.tap(host.row(screen, 0));
        say("tap 'Opening Tone':");
        System.out.print(host.describe(screen));
        host.advance(1500);
        say("1.5 s later:");
        System.out.print(host.describe(screen));
        host.tap(screen.findViewById(R.id.pause));
        say("pause, then the time blinks: visible " + blinks(screen));
        host.tap(screen.findViewById(R.id.next));
        say("next:");
        System.out.print(host.describe(screen));
        host.tap(screen.findViewById(R.id.prev));
        say("previous:");
        System.out.print(host.describe(screen));
        host.advance(3500);
        say("the track ends, repeat off, next track plays:");
        System.out.print(host.describe(screen));
        host.tap(screen.findViewById(R.id.stop));
        say("stop:");
        System.out.print(host.describe(screen));
        host.tap(screen.findViewById(R.id.indicator_shuffle));
        say("shuffle button: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        host.tap(screen.findViewById(R.id.indicator_repeat));
        say("repeat button: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        host.tap(screen.findViewById(R.id.indicator_repeat));
        say("repeat button: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        host.tap(host.row(screen, 2));
        host.chooseOption(screen, R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        say("share: " + share.getStringExtra(Intent.EXTRA_TEXT));
        host.screenshot(screen, new File("target/playing.png"));
    }

    @Test
    public void tryTrackMenu() throws Exception {
        say("== Track context menu");
        int port = Integer.parseInt(System.getProperty("shoutcast.port", "18000"));
        try (shoutcast.ShoutcastServer radio = new shoutcast.ShoutcastServer(port, 100, 128, "Evening News")) {
            String webTrack = host.serveTone("/tracks/night_song.wav", 5, "Night Song", false);
            host.writeSavedPlaylist(new String[] {webTrack, "Night Song", "A web track", "web"},
                    new String[] {radio.streamUrl(), "Loopback Radio", "A live stream", "live_stream"});
            host.denyWriteSettings();
            Activity screen = host.launch().get();
            System.out.print(host.describe(screen));
                for (int row : new int[] {0, 3, 4}) {
                host.chooseFromContextMenu(host.row(screen, row), "Track info");
                say("track info of row " + row + ":\n" + dialogText());
                host.answerDialog(android.content.DialogInterface.BUTTON_POSITIVE);
            }
            say("menu of 'Opening Tone': " + host.openContextMenu(host.row(screen, 0)));
            org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
            host.chooseFromContextMenu(host.row(screen, 0), "Set as ringtone");
            say("dialog: " + dialogText());
            host.answerDialog(android.content.DialogInterface.BUTTON_POSITIVE);
            host.answerWriteSettings(screen, true);
            host.answerPermissionRequest(screen, true);
            say("default ringtone: " + android.media.RingtoneManager.getActualDefaultRingtoneUri(screen, android.media.RingtoneManager.TYPE_RINGTONE));
            host.chooseFromContextMenu(host.row(screen, 1), "Set as notification sound");
            say("default notification sound: " + android.media.RingtoneManager.getActualDefaultRingtoneUri(screen, android.media.RingtoneManager.TYPE_NOTIFICATION));
            host.chooseFromContextMenu(host.row(screen, 2), "Set as alarm sound");
            say("default alarm sound: " + android.media.RingtoneManager.getActualDefaultRingtoneUri(screen, android.media.RingtoneManager.TYPE_ALARM));
            host.chooseFromContextMenu(host.row(screen, 4), "Set as alarm sound");
            say("live stream as alarm: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            host.chooseFromContextMenu(host.row(screen, 3), "Share");
            say("share: " + shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void tryDownloads() throws Exception {
        say("== Downloads");
        String nightSong = host.serveTone("/tracks/night_song.wav", 5, "Night Song", false);
        String dawnSong = host.serveTone("/tracks/dawn_song.wav", 4, "Dawn Song", false);
        String longSong = host.serveTone("/tracks/long_song.wav", 60, "Long Song", true);
        host.writeSavedPlaylist(new String[] {nightSong, "Night Song", "A web track", "web"},
                new String[] {dawnSong, "Dawn Song", "Another web track", "web"},
                new String[] {longSong, "Long Song", "A web track on a slow server", "web"});
        ActivityController<? extends Activity> launch = host.launch();
        Activity screen = launch.get();
        AudioCacheService cache = host.service(AudioCacheService.class);
        say("menu of 'Night Song': " + host.openContextMenu(host.row(screen, 3)));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();

        host.chooseFromContextMenu(host.row(screen, 3), "Download");
        host.settleUntil(() -> cache.isItemCached(nightSong));
        say("'Night Song' cached: " + cache.isItemCached(nightSong) + ", file " + cache.getItemPath(nightSong)
                + " on disk: " + new File(cache.getItemPath(nightSong)).exists());

        host.chooseFromContextMenu(host.row(screen, 4), "Download and play");
        AudioService player = host.service(AudioService.class);
        host.settleUntil(() -> player.isPlaying());
        say("'Dawn Song' downloaded and playing: " + player.getState() + ", from the cached file: " + !player.isStreaming());
        System.out.print(host.describe(screen));

        host.setWorkerPatience(300);
        host.chooseFromContextMenu(host.row(screen, 5), "Download");
        host.settleUntil(() -> cache.getCacheItem(longSong).status == CacheItem.Status.DOWNLOADING);
        say("'Long Song': " + cache.getCacheItem(longSong).status + ", menu " + host.openContextMenu(host.row(screen, 5)));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().dismiss();
        host.chooseFromContextMenu(host.row(screen, 5), "Cancel download");
        host.settleUntil(() -> cache.getCacheItem(longSong).status == CacheItem.Status.CANCELLED);
        say("'Long Song' after cancel: " + cache.getCacheItem(longSong).status);
        host.setWorkerPatience(30_000);

        String nightPath = cache.getItemPath(nightSong);
        host.chooseFromContextMenu(host.row(screen, 3), "Delete download");
        say("'Night Song' after delete: cached " + cache.isItemCached(nightSong) + ", file on disk: " + new File(nightPath).exists());

        launch.pause().stop().destroy();
        host.settle();
        say("cache file saved: " + new File(host.filesDir(), "audio_cache.dat").exists());
        host.killProcess();
        List<Intent> loaded = host.recordBroadcasts("com.dranelix.LaguRhomaIramaOffline.AudioCache.broadcast.LOADED");
        host.launch();
        AudioCacheService nextCache = host.service(AudioCacheService.class);
        say("next launch: " + AppHost.names(loaded) + ", 'Dawn Song' cached: " + nextCache.isItemCached(dawnSong)
                + ", 'Night Song' cached: " + nextCache.isItemCached(nightSong));
    }

    private static String dialogText() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return AppHost.texts(dialog.getWindow().getDecorView());
    }

    private String blinks(Activity screen) {
        StringBuilder states = new StringBuilder();
        for (int tick = 0; tick < 4; tick++) {
            host.advance(500);
            states.append(screen.findViewById(R.id.time_current).getVisibility() == View.VISIBLE ? " on" : " off");
        }
        return states.toString();
    }
}

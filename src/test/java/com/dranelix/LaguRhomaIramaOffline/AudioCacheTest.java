/*
 * Drives AudioCacheService through start intents and direct calls in a Robolectric run hosted by
 * AppHost, with audio served from AppHost's loopback web server. Each test checks item statuses,
 * files on disk, saved cache files and the broadcasts that were recorded. startCache gives every
 * test a cache bound to a chosen file, with the broadcast list emptied. names() drops
 * STATUS_CHANGE so that order checks see only the job broadcasts. host.settle runs pending service
 * work, so every assertion after it sees finished jobs.
 */
package com.dranelix.LaguRhomaIramaOffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dranelix.LaguRhomaIramaOffline.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * AudioCacheService's jobs through the real service and its helper services, and the screen's
 * download actions.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of every cache broadcast action recorded below. The suffixes are the names that
     * names() returns.
     */
    private static final String CACHE = "com.dranelix.LaguRhomaIramaOffline.AudioCache.broadcast.";
    /**
     * Prefix of the extra keys that send and the assertions use.
     */
    private static final String EXTRA = "com.dranelix.LaguRhomaIramaOffline.extra.";

    private final AppHost host = AppHost.start();
    private final Context context = host.app();
    /**
     * Recording starts in the field initializer, before any service runs, so no broadcast from a
     * test is missed.
     */
    private final List<Intent> broadcasts = host.recordBroadcasts(CACHE + "DOWNLOADING", CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE",
            CACHE + "DELETED", CACHE + "ERROR", CACHE + "LOADED", CACHE + "SAVED", CACHE + "STATUS_CHANGE");

    /**
     * The START intent creates the service before host.service can return it. selectCache then
     * binds the named file, and the list is cleared so the broadcasts from starting and selecting
     * stay out of the assertions.
     */
    private AudioCacheService startCache(String fileName) {
        context.startService(new Intent("com.dranelix.LaguRhomaIramaOffline.AudioCache.action.START", null, context, AudioCacheService.class));
        host.settle();
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.selectCache(fileName, false);
        host.settle();
        broadcasts.clear();
        return cache;
    }

    private List<String> names() {
        List<String> names = AppHost.names(broadcasts);
        // Status changes are broadcast on every status update and would make each order check
        // depend on how many updates a job made.
        names.removeIf("STATUS_CHANGE"::equals);
        return names;
    }

    private void send(String action, String... extras) {
        Intent intent = new Intent("com.dranelix.LaguRhomaIramaOffline.AudioCache.action." + action, null, context, AudioCacheService.class);
        // Extras come in name and value pairs, so the array must have an even length.
        for (int index = 0; index < extras.length; index += 2) {
            intent.putExtra(EXTRA + extras[index], extras[index + 1]);
        }
        context.startService(intent);
        host.settle();
    }

    @Test
    public void downloadCachesTheFileSendsTheAutoplayIntentAndSavesTheCache() throws Exception {
        AudioCacheService cache = startCache("audio_cache.dat");
        // The returned string is the full loopback URL, and the test uses it as the cache key
        // throughout.
        String url = host.serveTone("/tracks/night_song.wav", 2, "Night Song", false);
        PendingIntent autoplay = PendingIntent.getBroadcast(context, 1, new Intent("test.AUTOPLAY"), 0);

        // download returns true and puts the service in the foreground at once, before the job has
        // run. After settling, the foreground state is stopped again.
        assertTrue(cache.download(url, false, true, autoplay));
        assertNotNull(shadowOf(cache).getLastForegroundNotification());
        host.settle();

        assertTrue(cache.isItemCached(url));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getCacheItem(url).status);
        assertTrue(new File(cache.getItemPath(url)).length() > 16000);
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED"), names());
        assertTrue(shadowOf(cache).isForegroundStopped());
        // The autoplay PendingIntent is the first broadcast the app sent, which shows it fired
        // when the download finished.
        assertEquals("test.AUTOPLAY", shadowOf(host.app()).getBroadcastIntents().get(0).getAction());
        assertTrue(AudioCacheMap.load(context, "audio_cache.dat").isCached(url));

        broadcasts.clear();
        // A second request for a cached URL reports ALREADY_IN_CACHE first and still leaves the
        // foreground stopped.
        send("DOWNLOAD", "FROM_URI", url);
        assertEquals("ALREADY_IN_CACHE", names().get(0));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsARunningAndAQueuedDownload() throws Exception {
        AudioCacheService cache = startCache("audio_cache.dat");
        String slow = host.serveTone("/tracks/long_song.wav", 60, "Long Song", true);
        String queued = host.serveTone("/tracks/next_song.wav", 1, "Next Song", false);
        host.setWorkerPatience(200);
        // Both downloads are queued, so the second one waits while the slow one runs.
        cache.downloadAudio(slow);
        cache.downloadAudio(queued);
        // Waiting for DOWNLOADING makes the cancels hit one running download and one still queued,
        // which are the two cases under test.
        host.settleUntil(() -> cache.getCacheItem(slow).status == CacheItem.Status.DOWNLOADING);

        // The queued download is cancelled before the running one, and each cancel names the cache
        // file it belongs to.
        for (String url : new String[] {queued, slow}) {
            context.startService(new Intent("com.dranelix.LaguRhomaIramaOffline.FileDownloader.action.CANCEL", null, context, FileDownloader.class)
                    .putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "audio_cache.dat"));
        }
        host.setWorkerPatience(30_000);
        host.settle();

        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(slow).status);
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(queued).status);
        assertFalse(cache.isItemCached(slow));
        assertFalse(new File(cache.getItemPath(slow)).exists());
        // Cancelling removes both the finished file name and its .part partial file.
        assertFalse(new File(cache.getItemPath(slow) + ".part").exists());
    }

    @Test
    public void aServerErrorOrARefusedTypeEndsInError() throws Exception {
        AudioCacheService cache = startCache("audio_cache.dat");
        String broken = host.webServer().put("/tracks/broken.wav", 500, "text/plain", "oops".getBytes(), false);
        String page = host.webServer().put("/tracks/page.wav", 200, "text/html; charset=utf-8", "<html></html>".getBytes(), false);

        // broken is queued before page, so their ERROR broadcasts arrive in that order, as indexes
        // 0 and 1 below.
        cache.downloadAudio(broken);
        cache.downloadAudio(page);
        host.settle();

        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(broken).status);
        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(page).status);
        // Only ERROR broadcasts are kept, so indexes 0 and 1 below are the two failures.
        broadcasts.removeIf(intent -> !intent.getAction().endsWith("ERROR"));
        assertEquals("HTTP 500 Internal Server Error", broadcasts.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertEquals(broken, broadcasts.get(0).getStringExtra(EXTRA + "FILE"));
        // The reported type has the charset parameter removed from the served text/html;
        // charset=utf-8.
        assertEquals("Refused content type text/html", broadcasts.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertFalse(cache.isItemCached(page));
    }

    @Test
    public void deleteRemovesTheFileAndReportsWhenItCannot() throws Exception {
        AudioCacheService cache = startCache("audio_cache.dat");
        String url = host.serveTone("/tracks/night_song.wav", 1, "Night Song", false);
        cache.downloadAudio(url);
        host.settle();
        File file = new File(cache.getItemPath(url));
        broadcasts.clear();

        // A DELETE intent removes both the file and the cached mark, and it sends exactly one
        // DELETED broadcast.
        send("DELETE", "FROM_URI", url);
        assertEquals(Arrays.asList("DELETED"), names());
        assertFalse(cache.isItemCached(url));
        assertFalse(file.exists());

        broadcasts.clear();
        // The item is marked cached again with no file on disk. deleteCached still returns true
        // and broadcasts nothing.
        cache.setItemFlag(url, true);
        assertTrue(cache.deleteCached(url));
        host.settle();
        assertFalse(cache.isItemCached(url));
        assertEquals(Arrays.asList(), names());

        // A non-empty directory now sits at the item's path, so the delete fails. The error names
        // that path and the item stays cached.
        assertTrue(new File(file, "inside").mkdirs());
        cache.setItemFlag(url, true);
        cache.deleteCached(url);
        host.settle();
        assertEquals("Unable to delete " + file.getPath(), broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(cache.isItemCached(url));
    }

    @Test
    public void aSavedCacheLoadsBackEqualAndBadFilesAreReported() throws Exception {
        AudioCacheService cache = startCache("songs.dat");
        // One flagged item, one paused item with progress, and a path set for a.wav make up the
        // state to round-trip.
        cache.setItemFlag("http://localhost/a.wav", true);
        cache.setItemProgressAndStatus("http://localhost/b.wav", 1500, CacheItem.Status.PAUSED);
        cache.cacheMap.setPath("http://localhost/a.wav", cache.cacheMap.createTempPath("http://localhost/a.wav"));
        List<Intent> saver = host.recordBroadcasts("com.dranelix.LaguRhomaIramaOffline.AudioCacheSaver.broadcast.SAVED");
        send("SAVE_CACHE", "FILENAME", "songs.dat");
        assertEquals("songs.dat", saver.get(0).getStringExtra(EXTRA + "FILENAME"));

        // Killing the process drops the in-memory maps, so the next startCache has to read
        // songs.dat from disk.
        host.killProcess();
        List<Intent> loader = host.recordBroadcasts("com.dranelix.LaguRhomaIramaOffline.AudioCacheLoader.broadcast.LOADED",
                "com.dranelix.LaguRhomaIramaOffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND",
                "com.dranelix.LaguRhomaIramaOffline.AudioCacheLoader.broadcast.ERROR");
        AudioCacheService loaded = startCache("songs.dat");
        assertEquals(Arrays.asList("LOADED"), AppHost.names(loader));
        // The loaded map finds the item by its file name alone as well as by URL.
        assertTrue(loaded.isItemCached("a.wav"));
        assertEquals(1500, loaded.getCacheItem("http://localhost/b.wav").progress);
        assertEquals(CacheItem.Status.PAUSED, loaded.getCacheItem("http://localhost/b.wav").status);

        loader.clear();
        // The uri holds a number rather than a string, which the loader reports as ERROR. A
        // missing file is reported as FILE_NOT_FOUND.
        Files.write(new File(context.getFilesDir(), "bad.dat").toPath(), "{\"items\": [{\"uri\": 3}]}".getBytes());
        send("LOAD_CACHE", "FILENAME", "missing.dat");
        send("LOAD_CACHE", "FILENAME", "bad.dat");
        assertEquals(Arrays.asList("FILE_NOT_FOUND", "ERROR"), AppHost.names(loader));
    }

    @Test
    public void aMergeFileIsMergedOnceAndDeleted() throws Exception {
        // A separate map is saved under the merge file name before the service starts, so the
        // merge has something to bring in.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        old.setFlag("http://localhost/old.wav", true);
        old.save(context, "Audio500395_cache.dat");
        AudioCacheService cache = startCache("audio_cache.dat");
        cache.setItemStatus("http://localhost/new.wav", CacheItem.Status.READY);

        // MERGE_AND_DELETE asks the loader to fold the file into the current map and then delete
        // it.
        Intent merge = new Intent(context, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "Audio500395_cache.dat")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true);
        context.startService(merge);
        host.settle();
        assertTrue(cache.isItemCached("http://localhost/old.wav"));
        assertTrue(cache.hasItem("http://localhost/new.wav"));
        assertFalse(new File(context.getFilesDir(), "Audio500395_cache.dat").exists());
        // After the merge the file counts as not found, which is what the second merge below
        // depends on.
        assertTrue(AudioCacheService.isNotFound(context, "Audio500395_cache.dat"));
        assertEquals(Arrays.asList("LOADED"), names());

        AudioCacheMap current = cache.cacheMap;
        // The repeat finds no file, so the current map stays the same object and no second LOADED
        // broadcast is sent.
        context.startService(merge);
        host.settle();
        assertTrue(current == cache.cacheMap);
        assertEquals(Arrays.asList("LOADED"), names());
    }

    @Test
    public void aDownloadForACacheThatIsNoLongerCurrentIsRecordedInItsFile() throws Exception {
        AudioCacheService cache = startCache("first.dat");
        String url = host.serveTone("/tracks/night_song.wav", 1, "Night Song", false);
        List<Intent> updater = host.recordBroadcasts("com.dranelix.LaguRhomaIramaOffline.AudioCacheUpdater.broadcast.SAVED");
        // The download is started for first.dat, and the cache is switched to second.dat before
        // the job runs.
        cache.download(url, false, true, null);
        cache.selectCache("second.dat", false);
        host.settle();

        assertFalse(cache.isItemCached(url));
        // The result goes into first.dat through AudioCacheUpdater, which broadcasts the URL as
        // KEY and the autoplay flag passed to download.
        assertTrue(AudioCacheMap.load(context, "first.dat").isCached(url));
        assertEquals(url, updater.get(0).getStringExtra(EXTRA + "KEY"));
        assertTrue(updater.get(0).getBooleanExtra(EXTRA + "AUTOPLAY", false));
        assertTrue(names().contains("DOWNLOADED"));
    }

    @Test
    public void theApiAnswersFromTheCurrentMapAndBroadcastsStatusChanges() {
        AudioCacheService cache = startCache("audio_cache.dat");
        // This QUEUED change is the first broadcast after startCache cleared the list, and it is
        // read back at index 0 below.
        cache.setItemStatus("http://localhost/dir/song.mp3?x=1", CacheItem.Status.QUEUED);
        cache.cacheMap.setPath("http://localhost/dir/song.mp3?x=1", cache.cacheMap.createTempPath("http://localhost/dir/song.mp3?x=1"));
        cache.setItemProgress("http://localhost/dir/song.mp3?x=1", 700);
        host.settle();

        assertTrue(cache.hasItem("song.mp3"));
        // The file name is the last path segment of the URL, without its query string.
        assertEquals("song.mp3", cache.getItemFileName("http://localhost/dir/song.mp3?x=1"));
        assertEquals(cache.getCacheDirectory() + "/song.mp3", cache.getItemPath("song.mp3"));
        // A second URL with the same file name gets a -2 suffix, so it does not clash with
        // song.mp3.
        assertEquals(cache.getCacheDirectory() + "/song-2.mp3", cache.cacheMap.createTempPath("http://localhost/other/song.mp3"));
        assertEquals(700, cache.getCacheItem("song.mp3").progress);
        assertFalse(cache.isItemCached("song.mp3"));
        // An unknown URL yields an item with status NONE rather than null.
        assertEquals(CacheItem.Status.NONE, cache.getCacheItem("http://localhost/unknown.mp3").status);
        Intent change = broadcasts.get(0);
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals("http://localhost/dir/song.mp3?x=1", change.getStringExtra(EXTRA + "FILE"));
    }

    @Test
    public void theScreenWritesOutTheCacheTheServiceHadBeforeSwitchingToTheSharedOne() throws Exception {
        AudioCacheService cache = startCache("other.dat");
        cache.setItemFlag("http://localhost/kept.wav", true);
        // Launching the screen switches the service to audio_cache.dat. Before it switches,
        // other.dat is written to disk and removed from the in-memory maps.
        host.launch();

        assertEquals("audio_cache.dat", cache.currentFileName);
        assertFalse(cache.hasItem("http://localhost/kept.wav"));
        assertNull(AudioCacheService.getCacheMap("other.dat"));
        assertTrue(AudioCacheMap.load(context, "other.dat").isCached("http://localhost/kept.wav"));
    }

    @Test
    public void theScreenBindsTheCacheOffersDownloadsAndReconcilesTheCacheWithTheDisk() throws Exception {
        String url = host.serveTone("/tracks/night_song.wav", 2, "Night Song", false);
        // The saved playlist gets one web track after the bundled asset tracks, and that track is
        // row 3.
        host.writeSavedPlaylist(new String[] {url, "Night Song", "", "web"});
        ActivityController<? extends Activity> controller = host.launch();
        Activity screen = controller.get();
        AudioCacheService cache = host.service(AudioCacheService.class);
        assertEquals("audio_cache.dat", cache.currentFileName);
        assertTrue(AudioCacheService.isNotFound(context, "Audio500395_cache.dat"));
        // Row 0 is an asset track, so its menu offers no download.
        assertFalse(host.openContextMenu(host.row(screen, 0)).contains("Download"));
        ShadowDialog.getLatestDialog().dismiss();

        host.chooseFromContextMenu(host.row(screen, 3), "Download and play");
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        // After Download and play, the track plays from the downloaded file instead of being
        // streamed.
        assertFalse(player.isStreaming());
        List<String> menu = host.openContextMenu(host.row(screen, 3));
        assertTrue(menu.containsAll(Arrays.asList("Pause", "Stop", "Delete download")));
        assertFalse(menu.contains("Download"));
        ShadowDialog.getLatestDialog().dismiss();

        File download = new File(cache.getItemPath(url));
        // Stopping the screen ends the cache service after its map has been saved to
        // audio_cache.dat.
        controller.pause().stop();
        host.settle();
        assertNull(host.service(AudioCacheService.class));
        assertTrue(AudioCacheMap.load(context, "audio_cache.dat").isCached(url));
        // Deleting the file while the service is down makes the map and the disk disagree. On
        // restart the item is no longer reported as cached.
        assertTrue(download.delete());
        controller.restart().start().resume();
        host.settle();
        assertFalse(host.service(AudioCacheService.class).isItemCached(url));
    }
}

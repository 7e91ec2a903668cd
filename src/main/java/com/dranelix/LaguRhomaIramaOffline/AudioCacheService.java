/*
 * Owns the audio cache map currently in use and coordinates helper services that download files,
 * load and save cache files, and record downloads in other cache files. Each helper is started by
 * intent and answers with local broadcasts, which the four inner receivers handle. Maps sit in a
 * static registry keyed by cache file name, and that registry outlives a service instance. Each
 * download call not already pending raises an active-download counter and holds the foreground
 * state; finishDownload lowers it, and at zero the map is saved if dirty. Status changes mark the
 * map dirty and are rebroadcast to clients.
 */
package com.dranelix.LaguRhomaIramaOffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients reach the current map through the AudioCacheApi methods below. Those methods delegate to
 * cacheMap and fall back to an empty result when it is null, as it is after onDestroy. Downloads
 * and deletions can also be requested by start-command actions handled in onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Passed as the first constructor argument of every AudioCacheMap this class creates, whether
     * at field initialisation or when selectCache or onCreate builds a fresh map.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Static registry of maps by cache file name, shared by every instance and left in place by
     * onDestroy, so a map saved during shutdown or selected again later is still found here. It
     * stays null until the first putCacheMap with a non-empty name, so readers check for null
     * first. A null map is turned into a removal because ConcurrentHashMap does not accept null
     * values.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps = null;

    /**
     * Reads the flag that markNotFound stores in the private preferences file, under a key made of
     * the prefix and the cache file name; for example, songs.cache is looked up as
     * notfound_songs.cache. An empty name, or a name never marked, gives false.
     */
    static boolean isNotFound(Context context, String fileName) {
        if (fileName.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (pref != null) {
                return pref.getBoolean("notfound_" + fileName, false);
            }
        }
        return false;
    }

    /**
     * Registers or replaces the map under the name, or removes the entry when map is null; null or
     * empty names are ignored. The registry is created on first use here, so it exists once any
     * map has been registered.
     */
    public static void putCacheMap(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (AudioCacheService.audioCacheMaps == null) {
                AudioCacheService.audioCacheMaps = new ConcurrentHashMap<>();
            }
            if (AudioCacheService.audioCacheMaps != null) {
                if (map != null) {
                    AudioCacheService.audioCacheMaps.put(fileName, map);
                } else {
                    AudioCacheService.audioCacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is registered under the name; selectCache treats null as not loaded yet.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        AudioCacheMap result = null;
        if (fileName != null && fileName.length() > 0 && AudioCacheService.audioCacheMaps != null) {
            result = AudioCacheService.audioCacheMaps.get(fileName);
        }
        return result;
    }

    /**
     * Stores the flag read by isNotFound. apply writes to disk in the background, but the
     * in-memory preferences change at once, so an isNotFound call right after already sees true.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns the part after the last separator. For example, a/b/song.mp3 gives song.mp3, a
     * backslash path such as music then backslash then x.mp3 gives x.mp3, a name with no separator
     * comes back unchanged, and null gives an empty string.
     */
    static String fileNameOf(String urlString) {
        String fileName = urlString;
        if (fileName == null) {
            fileName = "";
        }
        int index = fileName.lastIndexOf('/');
        // A backslash is only looked for when there is no slash at all. So a/b followed by a
        // backslash and c gives b, backslash, c, while a, backslash, b/c gives just c.
        if (index < 0) {
            index = fileName.lastIndexOf('\\');
        }
        if (index >= 0) {
            fileName = fileName.substring(index + 1);
        }
        return fileName;
    }

    private StatusListener statusListener;
    /**
     * Attached to every map that becomes current. Each status change does three things: it updates
     * lastUpdateTime, which keeps isCacheDirty true until the next save is confirmed; it sends a
     * STATUS_CHANGE broadcast; and it is passed on to statusListener when one is set.
     */
    private StatusListener broadcastStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String uriString, CacheItem.Status status) {
            lastUpdateTime = System.currentTimeMillis();
            broadcastStatusChange(uriString, status);
            if (statusListener != null) {
                statusListener.onStatusChanged(uriString, status);
            }
        }
    };

    /**
     * URIs of downloads this service counts as its own. Null stands for an empty set:
     * removePendingDownload drops the set when its last entry goes, and isPending checks for null.
     */
    private Set<String> pendingDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Handed to every map this service makes current. It turns the map's delete results into a
     * DELETED broadcast, or into an ERROR broadcast carrying the unable_to_delete_file message
     * with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleteResult(String fileName, String path, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(fileName, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(fileName, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Created together with the instance, before onCreate attaches broadcastStatusListener to it;
     * onCreate only replaces it when it is null or AudioCacheMap.EMPTY.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
    LocalBroadcastManager broadcastManager;

    /**
     * Name of the cache file the current map belongs to. Each download request is stamped with it,
     * and the download receiver compares that stamp with it to decide whether an event belongs to
     * the current cache. It stays empty until selectCache runs.
     */
    String currentFileName = "";
    /**
     * Name of the one save this service is waiting on. The saver receiver only handles results for
     * this name, and startSaver refuses a second save of the same name while it is set. onCreate
     * sets it to an empty string when the saver receiver is registered.
     */
    private String savingFileName;
    /**
     * Name of the load started last. loadCache ignores a repeated request for it, and the loader
     * receiver only reports cancel, not-found and error results that match it.
     */
    private String loadingFileName;
    /**
     * A map unloaded while its save was running; it leaves the registry once the saver reports.
     */
    private String unloadingFileName = "";
    /**
     * A load waiting for the current save to end. Whichever saver result matches savingFileName
     * starts loadCache with it and clears it; loadCache or a completed load of the same name also
     * clears it.
     */
    private String queuedFileName = "";
    /**
     * Incremented on every download call whose URI is not already pending. Decremented by
     * finishDownload, at once for calls that end up cached or fail, else from the receivers.
     */
    private int activeDownloadCount;
    /**
     * Set when the saver reports SAVED for savingFileName; isCacheDirty compares it with
     * lastUpdateTime.
     */
    private long lastSaveTime;
    /**
     * Set by each status change and after a load or merge completes.
     */
    private long lastUpdateTime;

    /**
     * Both times start at zero, so a fresh instance is clean. A status change at 5000 ms after a
     * save confirmed at 4000 ms makes it dirty until another SAVED arrives.
     */
    private boolean isCacheDirty() {
        // true if the cache has changed since it was last saved
        return this.lastUpdateTime > this.lastSaveTime;
    }

    /**
     * Built once and reused for every notification, so values set on it stay until overwritten.
     * download resets the content text to empty, while the progress set by the last PROGRESS event
     * remains. The channel id must match the channel that onCreate creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    private void showForegroundNotification(Notification notification) {
        // count the started download and keep the service in the foreground while downloads run
        this.activeDownloadCount += 1;
        // Uses the same notification id that PROGRESS events update, so progress replaces the
        // foreground notification in place instead of adding a second one.
        startForeground(R.id.audio_download_notification, notification);
    }

    private void removePendingDownload(String uriString) {
        if (this.pendingDownloads != null) {
            this.pendingDownloads.remove(uriString);
            if (this.pendingDownloads.isEmpty()) {
                this.pendingDownloads = null;
            }
        }
    }

    /**
     * Balances one count raised by showForegroundNotification. Trace: with two downloads running,
     * the count goes from 2 to 1 and nothing else happens. The next call takes it to 0, which
     * saves the current map if it is dirty and ends the foreground state.
     */
    private void finishDownload() {
        this.activeDownloadCount -= 1;
        // Values below zero are reset to zero, so an extra call cannot leave the counter negative
        // and delay the next cleanup.
        if (this.activeDownloadCount <= 0) {
            this.activeDownloadCount = 0;

            // do some cleanup if there are no other downloads active
            saveCurrentCache();
            // Passing true also removes the notification.
            stopForeground(true);
        }
    }

    /**
     * Asks AudioCacheUpdater, started as a foreground service, to mark the URI as downloaded at
     * the path in the cache file it was requested for. Nothing is sent unless the file name, URI
     * and path are all non-empty.
     */
    private void sendSetDownloaded(String cacheFileName, String uriString, String path, Intent sourceIntent) {
        if (cacheFileName != null && !cacheFileName.isEmpty()) {
            if (uriString != null && !uriString.isEmpty()) {
                if (path != null && !path.isEmpty()) {
                    Intent intent = new Intent("com.dranelix.LaguRhomaIramaOffline.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    // The source extras are copied first and the three puts below override them.
                    // Keys such as AUTOPLAY and AUTOPLAY_INTENT travel along, while the file name,
                    // key and path always come from the arguments.
                    if (sourceIntent != null) {
                        // copy all extras of the source intent
                        intent.putExtras(sourceIntent.getExtras());
                    }
                    intent.putExtra("com.dranelix.LaguRhomaIramaOffline.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                    intent.putExtra("com.dranelix.LaguRhomaIramaOffline.extra.KEY", uriString);
                    intent.putExtra("com.dranelix.LaguRhomaIramaOffline.extra.PATH", path);
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    private boolean mergeAndDelete(String sourceFileName) {
        // merges a loaded cache file into the current cache and deletes the file
        boolean success = false;
        // Only a registered map for a different, non-empty file name is merged. Using the current
        // file's name here would make the removal at the end drop the merged map from the
        // registry.
        if (sourceFileName != null && sourceFileName.length() > 0 && !sourceFileName.equals(this.currentFileName)) {
            AudioCacheMap newCache = AudioCacheService.getCacheMap(sourceFileName);
            if (newCache != null) {
                // The loaded map takes over this service's listeners, so its later status changes
                // and deletions are broadcast like those of any current map.
                newCache.deleteListener = this.deleteListener;
                newCache.statusListener = this.broadcastStatusListener;
                // Items of the current map are merged into the loaded one, which then becomes
                // current.
                if (newCache != this.cacheMap && this.cacheMap != null) {
                    // merge the track list of the current cache to the one loaded from the file
                    newCache.mergeFrom(this.cacheMap);
                }
                this.cacheMap = newCache;
                // store the merged map under the current cache file name
                AudioCacheService.putCacheMap(this.currentFileName, this.cacheMap);
                // remove the file
                File file = getFileStreamPath(sourceFileName);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    // The deletion runs as a FileDeleteTask and its result is ignored. The source
                    // is marked not found and unregistered whether or not the file could be
                    // deleted.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean result) {
                            // do nothing
                        }
                    });
                    task.execute(path);
                }
                AudioCacheService.markNotFound(this, sourceFileName);
                // Removed only after the merged map was registered under the current name; the
                // check above guarantees the source name differs from it.
                AudioCacheService.putCacheMap(sourceFileName, null); // remove the map
                success = true;
            }
        }
        return success;
    }

    /**
     * Saves the current map under any name. startSaver registers cacheMap under that name too, so
     * after saving under a second name both registry entries point to the same map.
     */
    final void saveCache(String cacheFileName) {
        startSaver(cacheFileName, this.cacheMap);
    }

    /**
     * Drops the map registered under the name. The saver looks maps up by name, so a map whose
     * save is still running stays registered until the saver reports on it.
     */
    final void unloadCache(String cacheFileName) {
        // Only one deferred name is kept. The saver receiver removes the entry on any SAVED,
        // CANCELLED or ERROR result for that name.
        if (cacheFileName.equals(this.savingFileName)) {
            this.unloadingFileName = cacheFileName;
        } else {
            AudioCacheService.putCacheMap(cacheFileName, null);
        }
    }

    /**
     * Runs when the last download finishes and on destroy. It skips the save when no status
     * change, load or merge has happened since the last confirmed save.
     */
    private void saveCurrentCache() {
        if (isCacheDirty()) {
            startSaver(this.currentFileName, this.cacheMap);
        }
    }

    /**
     * Does nothing for a null or empty name or a null map.
     */
    private void startSaver(String cacheFileName, AudioCacheMap cacheMap) {
        if (cacheFileName != null && cacheFileName.length() > 0) {
            if (cacheMap != null) {
                // A save of the same name that is still running is not restarted. A save of a
                // different name is started and replaces savingFileName, so a later result for the
                // earlier name no longer matches in the saver receiver.
                if (!cacheFileName.equals(this.savingFileName)) {
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    // Registered before the saver starts, because the saver finds the map by this
                    // name.
                    AudioCacheService.putCacheMap(cacheFileName, cacheMap);
                    intent.putExtra("com.dranelix.LaguRhomaIramaOffline.extra.FILENAME", cacheFileName);
                    this.savingFileName = cacheFileName;
                    ContextCompat.startForegroundService(this, intent);
                }
            }
        }
    }

    /**
     * All broadcasts go through LocalBroadcastManager, so only receivers registered with it inside
     * this app process get them. The FROM_URI and TO_PATH extras carry the item key and the file
     * path.
     */
    private void broadcastAlreadyInCache(String uriString, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguRhomaIramaOffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguRhomaIramaOffline.extra.FROM_URI", uriString);
        intent.putExtra("com.dranelix.LaguRhomaIramaOffline.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String uriString, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguRhomaIramaOffline.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguRhomaIramaOffline.extra.FROM_URI", uriString);
        intent.putExtra("com.dranelix.LaguRhomaIramaOffline.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String uriString, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguRhomaIramaOffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguRhomaIramaOffline.extra.FROM_URI", uriString);
        intent.putExtra("com.dranelix.LaguRhomaIramaOffline.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String uriString, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguRhomaIramaOffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguRhomaIramaOffline.extra.FROM_URI", uriString);
        intent.putExtra("com.dranelix.LaguRhomaIramaOffline.extra.TO_PATH", path);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String cacheFileName) {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguRhomaIramaOffline.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguRhomaIramaOffline.extra.FILENAME", cacheFileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both loader and saver cancellations; the FILENAME extra alone does not tell which
     * one it was.
     */
    final void broadcastCancelled(String cacheFileName) {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguRhomaIramaOffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguRhomaIramaOffline.extra.FILENAME", cacheFileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastErrorMessage. Listeners can tell this form by its
     * empty FILE extra and missing ERROR_MESSAGE. It is sent for load and save failures as well as
     * for download errors without a message.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguRhomaIramaOffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguRhomaIramaOffline.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(String uriString, String message) {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguRhomaIramaOffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguRhomaIramaOffline.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dranelix.LaguRhomaIramaOffline.extra.FILE", uriString);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String cacheFileName) {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguRhomaIramaOffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguRhomaIramaOffline.extra.FILENAME", cacheFileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as its enum name, so a receiver can turn it back with
     * CacheItem.Status.valueOf.
     */
    private void broadcastStatusChange(String uriString, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.dranelix.LaguRhomaIramaOffline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguRhomaIramaOffline.extra.STATUS", status.name());
        intent.putExtra("com.dranelix.LaguRhomaIramaOffline.extra.FILE", uriString);
        this.broadcastManager.sendBroadcast(intent);
    }

    final void selectCache(String cacheFileName, boolean forceMerge) {
        // makes the map of the given cache file the current one, optionally merging the previous
        // current map into it
        AudioCacheMap newCacheMap = AudioCacheService.getCacheMap(cacheFileName);
        // When nothing is registered yet, an empty placeholder becomes current at once and a load
        // is started. When the LOADED broadcast comes back for the still-current name, the loader
        // receiver calls selectCache again with forceMerge. If the registry then holds a different
        // map, the placeholder's items are merged into it.
        if (newCacheMap == null) {
            // no cache map found, so create an empty one and load the file
            this.cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
            this.cacheMap.statusListener = this.broadcastStatusListener;
            AudioCacheService.putCacheMap(cacheFileName, this.cacheMap);
            loadCache(cacheFileName);
        } else {
            newCacheMap.deleteListener = this.deleteListener;
            newCacheMap.statusListener = this.broadcastStatusListener;
            // Without forceMerge the previous map's items are simply left out of the new current
            // map; the old map stays in the registry under its own name if it was registered.
            if (forceMerge) {
                if (this.cacheMap != null && newCacheMap != this.cacheMap) {
                    newCacheMap.mergeFrom(this.cacheMap);
                }
            }
            this.cacheMap = newCacheMap;
        }
        this.currentFileName = cacheFileName;
    }

    /**
     * Starts AudioCacheLoader for the name with a plain startService. Only the name started last
     * is remembered in loadingFileName. Asking again for that name before its result arrives is
     * ignored, while a different name replaces it.
     */
    final void loadCache(String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0) {
            if (!cacheFileName.equals(this.loadingFileName)) {
                // we're not already loading the requested file, so we can load it now
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.dranelix.LaguRhomaIramaOffline.extra.FILENAME", cacheFileName);
                this.loadingFileName = cacheFileName;
                startService(intent);
                if (cacheFileName.equals(this.queuedFileName)) {
                    // if we requested this file while busy, it is no longer queued
                    this.queuedFileName = "";
                }
            } // else we are already loading the requested file: ignore this request
        }
    }

    /**
     * False for a null URI as well as for a missing set.
     */
    final boolean isPending(String uriString) {
        return this.pendingDownloads != null && uriString != null && this.pendingDownloads.contains(uriString);
    }

    /**
     * ArraySet ignores a URI already present, so repeated DOWNLOADING events keep a single entry.
     */
    private void trackDownload(String uriString) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(uriString);
    }

    /**
     * Returns true when the file is already cached, when a download was started, or when the URI
     * is already pending. Returns false for a null or empty URI, no current map, or unavailable
     * storage.
     */
    @Override
    public boolean download(String uriString, boolean overwrite, boolean playOnReady, PendingIntent playOnReadyIntent) {
        boolean result = true;
        // A pending URI is neither counted nor restarted.
        if (!isPending(uriString)) {
            boolean isCached = false;

            // The count is raised before any check, so every path below must either leave the
            // download to a receiver or call finishDownload itself.
            showForegroundNotification(getNotificationBuilder().setContentText("").build());

            if (this.cacheMap != null && uriString != null && uriString.length() > 0) {
                // The cached flag alone is not enough: the file must still exist at its recorded
                // path, or the item is downloaded again. With overwrite this check is skipped.
                if (!overwrite && this.cacheMap.isCached(uriString)) {
                    String path = this.cacheMap.getPath(uriString);
                    if (new File(path).exists()) {
                        this.cacheMap.setStatus(uriString, CacheItem.Status.READY);
                        broadcastAlreadyInCache(uriString, path);
                        isCached = true;
                    }
                }
                if (!isCached) {
                    // When shared storage is not available, nothing is queued and false is
                    // returned; the count raised above is then lowered again below.
                    if (StorageUtils.isAvailable()) {
                        this.cacheMap.setStatus(uriString, CacheItem.Status.QUEUED);
                        // The cache directory is created first so the downloader can write the
                        // temporary file; mkdirs just returns false when the directory already
                        // exists.
                        new File(this.cacheMap.getDirectory()).mkdirs();
                        // The item's path now points at a new temporary path, and TO_PATH below
                        // reads it back from the map.
                        String path = this.cacheMap.createTempPath(uriString);
                        this.cacheMap.setPath(uriString, path);
                        Intent intent = new Intent(this, FileDownloader.class);
                        intent.putExtra("com.dranelix.LaguRhomaIramaOffline.extra.FROM_URI", uriString);
                        intent.putExtra("com.dranelix.LaguRhomaIramaOffline.extra.TO_PATH", this.cacheMap.getPath(uriString));
                        intent.putExtra("com.dranelix.LaguRhomaIramaOffline.extra.ACCEPT_HEADER", "audio/*");
                        // The download receiver reads AUTOPLAY and AUTOPLAY_INTENT back from the
                        // DOWNLOADED broadcast and sends the PendingIntent at that point.
                        intent.putExtra("com.dranelix.LaguRhomaIramaOffline.extra.AUTOPLAY", playOnReady);
                        intent.putExtra("com.dranelix.LaguRhomaIramaOffline.extra.AUDIO_CACHE_FILENAME", this.currentFileName); // identifies the cache file the download was requested for
                        intent.putExtra("com.dranelix.LaguRhomaIramaOffline.extra.TIMESTAMP", System.currentTimeMillis());
                        if (playOnReadyIntent != null) {
                            intent.putExtra("com.dranelix.LaguRhomaIramaOffline.extra.AUTOPLAY_INTENT", playOnReadyIntent);
                        }
                        // The downloader always gets OVERWRITE false; the overwrite argument here
                        // only decides whether the cached check above is skipped.
                        intent.putExtra("com.dranelix.LaguRhomaIramaOffline.extra.OVERWRITE", false);
                        ArrayList<String> mimeTypes = new ArrayList<>();
                        mimeTypes.add("text/html"); // reject html responses
                        intent.putStringArrayListExtra("com.dranelix.LaguRhomaIramaOffline.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                        startService(intent);

                        // Marked pending so that a repeated call is ignored and the receivers
                        // count the finish; the count itself was already raised above.
                        trackDownload(uriString);
                    } else {
                        result = false;
                    }
                }
            } else {
                result = false;
            }
            // Trace for a cached file with no other download: the count goes from 0 to 1 above and
            // back to 0 here. That saves the map if it is dirty and ends the foreground state at
            // once.
            if (isCached || !result) {
                finishDownload();
            }
        }
        return result;
    }

    @Override
    public boolean downloadAudio(String audioRef) {
        return download(audioRef, false, false, null);
    }

    @Override
    public boolean deleteCached(final String uriString) {
        // Returns false, and does nothing, for an empty URI, no current map, unavailable storage,
        // or an entry not flagged as cached.
        boolean result = false;
        if (this.cacheMap != null && uriString != null && uriString.length() > 0) {
            if (StorageUtils.isAvailable()) {
                // first lookup in map: if it is not cached, no point in trying to delete anything
                if (this.cacheMap.isCached(uriString)) {
                    final String path = this.cacheMap.getPath(uriString);
                    if (path != null && path.length() > 0) {
                        if (new File(path).exists()) {
                            // The callback runs after the task ends and reads cacheMap at that
                            // time, so it updates whichever map is current then.
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                @Override
                                public void onResult(boolean result) {
                                    if (result) {
                                        AudioCacheService.this.cacheMap.setFlag(uriString, false);
                                        AudioCacheService.this.cacheMap.setStatus(uriString, CacheItem.Status.READY);
                                        AudioCacheService.this.broadcastDeleted(uriString, path);
                                    } else {
                                        AudioCacheService.this.broadcastErrorMessage(uriString, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                        } else {
                            // file does not exist so just set the cache flag to false
                            this.cacheMap.setFlag(uriString, false);
                            this.cacheMap.setStatus(uriString, CacheItem.Status.READY);
                        }
                    }
                    result = true; // we found the cache entry: this does not mean that the file was actually deleted, but rather that an operation has been initiated
                }
            }
        }
        return result;
    }

    @Override
    public CacheItem getCacheItem(String uriString) {
        CacheItem cacheItem;
        if (this.cacheMap != null) {
            cacheItem = this.cacheMap.getItem(uriString);
        } else {
            cacheItem = CacheItem.empty();
        }
        return cacheItem;
    }

    /**
     * The accessors below answer false or an empty string, and the setters do nothing, while
     * cacheMap is null, as after onDestroy.
     */
    @Override
    public boolean hasItem(String uriOrFileName) {
        boolean result = false;
        if (this.cacheMap != null) {
            result = this.cacheMap.hasItem(uriOrFileName);
        }
        return result;
    }

    @Override
    public boolean isItemCached(String uriOrFileName) {
        boolean result = false;
        if (this.cacheMap != null) {
            result = this.cacheMap.isCached(uriOrFileName);
        }
        return result;
    }

    @Override
    public String getItemPath(String uriOrFileName) {
        String result = "";
        if (this.cacheMap != null) {
            result = this.cacheMap.getPath(uriOrFileName);
        }
        return result;
    }

    @Override
    public String getItemFileName(String uriOrFileName) {
        String result = "";
        if (this.cacheMap != null) {
            result = this.cacheMap.getFileName(uriOrFileName);
        }
        return result;
    }

    @Override
    public void setItemFlag(String uriString, boolean cached) {
        if (this.cacheMap != null) {
            this.cacheMap.setFlag(uriString, cached);
        }
    }

    @Override
    public void setItemProgress(String uriString, int progress) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(uriString, progress);
        }
    }

    @Override
    public void setItemStatus(String uriString, CacheItem.Status status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(uriString, status);
        }
    }

    @Override
    public void setItemProgressAndStatus(String uriString, int progress, CacheItem.Status status) {
        if (this.cacheMap != null) {
            // set both at once so only one notification is sent
            this.cacheMap.setProgressAndStatus(uriString, progress, status);
        }
    }

    @Override
    public String getCacheDirectory() {
        String result = "";
        if (this.cacheMap != null) {
            result = this.cacheMap.getDirectory();
        }
        return result;
    }

    /**
     * Handles the downloader's five events. Each event is applied only if its request was stamped
     * with the current cache file name or the current map already has the URI. Downloads requested
     * for other cache files therefore still update the current map when it holds the same item.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        // broadcast receiver for file downloads

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The name that download stamped from currentFileName when the request was made; null
            // or a different name means another cache file was current then.
            String cacheFileName = intent.getStringExtra("com.dranelix.LaguRhomaIramaOffline.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentCache = false;
            if (cacheFileName != null && cacheFileName.equals(AudioCacheService.this.currentFileName)) {
                isCurrentCache = true;
            }
            // a download is handled here if it was requested for the current cache
            // or if the current cache has an entry for its URI

            if ("com.dranelix.LaguRhomaIramaOffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uriString = intent.getStringExtra("com.dranelix.LaguRhomaIramaOffline.extra.FROM_URI"); // string portion of the Uri to download
                if (uriString != null && uriString.length() > 0) {
                    if (isCurrentCache || AudioCacheService.this.cacheMap.hasItem(uriString)) {
                        String path = intent.getStringExtra("com.dranelix.LaguRhomaIramaOffline.extra.TO_PATH"); // full path to the downloaded file
                        cacheMap.setStatus(uriString, CacheItem.Status.DOWNLOADING);
                        // Re-adding the URI makes a download first seen here count as requested,
                        // so its end also lowers the counter.
                        trackDownload(uriString);
                        broadcastDownloading(uriString, path);
                    }
                }
            }
            if ("com.dranelix.LaguRhomaIramaOffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uriString = intent.getStringExtra("com.dranelix.LaguRhomaIramaOffline.extra.FROM_URI"); // string portion of the Uri to download
                if (uriString != null && uriString.length() > 0) {
                    if (isCurrentCache || AudioCacheService.this.cacheMap.hasItem(uriString)) {
                        String path = intent.getStringExtra("com.dranelix.LaguRhomaIramaOffline.extra.TO_PATH"); // full path to the downloaded file
                        cacheMap.setFlag(uriString, true);
                        cacheMap.setStatus(uriString, CacheItem.Status.DOWNLOADED);
                        boolean autoPlay = intent.getBooleanExtra("com.dranelix.LaguRhomaIramaOffline.extra.AUTOPLAY", false);
                        if (autoPlay) {
                            // start playback if it was requested
                            PendingIntent playOnReadyIntent = intent.getParcelableExtra("com.dranelix.LaguRhomaIramaOffline.extra.AUTOPLAY_INTENT");
                            if (playOnReadyIntent != null) {
                                try {
                                    playOnReadyIntent.send();
                                } catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }
                        // Read before removePendingDownload, which would otherwise make isPending
                        // false and skip finishDownload for a pending download stamped with
                        // another cache file name.
                        boolean requested = isCurrentCache || isPending(uriString);
                        removePendingDownload(uriString);
                        broadcastDownloaded(uriString, path);
                        if (requested) {
                            // decrement our download counter to finish this download
                            finishDownload();
                        }
                    }
                    // Runs even when the current map has no entry for the URI, so the file is
                    // still recorded in the cache file it was requested for. No request is sent
                    // when the stamped name is null or empty.
                    if (!isCurrentCache) {
                        // it wasn't requested on the current cache file, so send a command to copy it to the one it was requested on
                        String path = intent.getStringExtra("com.dranelix.LaguRhomaIramaOffline.extra.TO_PATH"); // full path to the downloaded file
                        sendSetDownloaded(cacheFileName, uriString, path, intent);
                    }
                }
            }
            if ("com.dranelix.LaguRhomaIramaOffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uriString = intent.getStringExtra("com.dranelix.LaguRhomaIramaOffline.extra.FROM_URI"); // string portion of the Uri to download
                if (uriString != null && uriString.length() > 0) {
                    if (isCurrentCache || AudioCacheService.this.cacheMap.hasItem(uriString)) {
                        // Example: 1,500,000 of 3,000,000 bytes shows a half-full bar. Both values
                        // are cast to int, so byte counts above Integer.MAX_VALUE wrap. With a
                        // total of 0 the bar's maximum is 0.
                        long progress = intent.getLongExtra("com.dranelix.LaguRhomaIramaOffline.extra.PROGRESS_BYTES", 0); // bytes downloaded so far
                        long size = intent.getLongExtra("com.dranelix.LaguRhomaIramaOffline.extra.TOTAL_BYTES", 0); // total bytes of the file (or 0 if unknown)
                        String path = intent.getStringExtra("com.dranelix.LaguRhomaIramaOffline.extra.TO_PATH");
                        // Shows only the last path segment of the target file, or nothing when
                        // TO_PATH is missing.
                        String statusText = path != null ? fileNameOf(path) : "";
                        Notification notification = getNotificationBuilder()
                                .setContentText(statusText)
                                .setProgress((int) size, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.dranelix.LaguRhomaIramaOffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uriString = intent.getStringExtra("com.dranelix.LaguRhomaIramaOffline.extra.FROM_URI"); // string portion of the Uri to download
                if (uriString != null && uriString.length() > 0) {
                    if (isCurrentCache || AudioCacheService.this.cacheMap.hasItem(uriString)) {
                        cacheMap.setStatus(uriString, CacheItem.Status.CANCELLED);
                        // Only counted downloads are finished: those stamped with the current
                        // cache name or still pending here.
                        if (isCurrentCache || isPending(uriString)) {
                            removePendingDownload(uriString);
                            finishDownload();
                        }
                    }
                }
            }
            if ("com.dranelix.LaguRhomaIramaOffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String uriString = intent.getStringExtra("com.dranelix.LaguRhomaIramaOffline.extra.FROM_URI"); // string portion of the Uri to download
                if (uriString != null && uriString.length() > 0) {
                    if (isCurrentCache || AudioCacheService.this.cacheMap.hasItem(uriString)) {
                        cacheMap.setStatus(uriString, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.dranelix.LaguRhomaIramaOffline.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // With a message, the error broadcast carries it with the URI in the
                            // FILE extra. Without one, broadcastError sends an empty FILE extra.
                            broadcastErrorMessage(uriString, errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentCache || isPending(uriString)) {
                            removePendingDownload(uriString);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's results. With MERGE_AND_DELETE the loaded file is folded into the
     * current map and removed. Otherwise a completed load is used only if its name is still
     * current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        // broadcast receiver for cache loader

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dranelix.LaguRhomaIramaOffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.dranelix.LaguRhomaIramaOffline.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.length() > 0) {
                    boolean deleteCache = intent.getBooleanExtra("com.dranelix.LaguRhomaIramaOffline.extra.MERGE_AND_DELETE", false);
                    if (deleteCache) {
                        if (AudioCacheService.this.mergeAndDelete(cacheFileName)) {
                            // Marks the map dirty so the merged items are written to the current
                            // file at the next saveCurrentCache, when the last download finishes
                            // or on destroy.
                            AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(cacheFileName);
                        }
                    } else {
                        // Only a completed load of the current file is used. selectCache with
                        // forceMerge folds the placeholder's items into the loaded map, and
                        // marking the map dirty afterwards makes it eligible for the next save.
                        if (cacheFileName.equals(currentFileName)) {
                            // on load completed, we can use the loaded cache map
                            selectCache(cacheFileName, true);
                            if (cacheFileName.equals(AudioCacheService.this.queuedFileName)) {
                                // it has now been loaded, no longer queued
                                AudioCacheService.this.queuedFileName = "";
                            }
                            AudioCacheService.this.lastUpdateTime = System.currentTimeMillis();
                            broadcastLoaded(cacheFileName);
                            loadingFileName = "";
                        } else if (cacheFileName.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                    }
                }
            }
            if ("com.dranelix.LaguRhomaIramaOffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.dranelix.LaguRhomaIramaOffline.extra.FILENAME");
                // Cancellation only matters for the load started last.
                if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                    broadcastCancelled(cacheFileName);
                    loadingFileName = "";
                }
            }
            if ("com.dranelix.LaguRhomaIramaOffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.dranelix.LaguRhomaIramaOffline.extra.FILENAME");
                boolean deleteCache = intent.getBooleanExtra("com.dranelix.LaguRhomaIramaOffline.extra.MERGE_AND_DELETE", false);
                // When merging, a missing file is only recorded through markNotFound. No error is
                // broadcast, and loadingFileName is left as it is.
                if (deleteCache) {
                    AudioCacheService.markNotFound(AudioCacheService.this, cacheFileName);
                } else {
                    if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            if ("com.dranelix.LaguRhomaIramaOffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.dranelix.LaguRhomaIramaOffline.extra.FILENAME");
                boolean deleteCache = intent.getBooleanExtra("com.dranelix.LaguRhomaIramaOffline.extra.MERGE_AND_DELETE", false);
                // Errors while loading a file for merging are not reported.
                if (!deleteCache) {
                    if (cacheFileName != null && cacheFileName.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the saver's results for savingFileName. Each matching result ends that save and
     * starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        // broadcast receiver for cache saver

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String savedFileName = intent.getStringExtra("com.dranelix.LaguRhomaIramaOffline.extra.FILENAME");
            // Checked before the action, so a deferred unload completes whether the save
            // succeeded, was cancelled or failed.
            if (savedFileName != null && savedFileName.equals(AudioCacheService.this.unloadingFileName)) {
                // the saver is done with the unloaded map
                AudioCacheService.putCacheMap(savedFileName, null);
                AudioCacheService.this.unloadingFileName = "";
            }
            if ("com.dranelix.LaguRhomaIramaOffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.dranelix.LaguRhomaIramaOffline.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    // The receipt time is what isCacheDirty compares against, so only status
                    // changes after this moment make the map dirty again.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(cacheFileName);
                    savingFileName = "";
                    // The queued load starts only now, after the save has ended.
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        loadCache(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            }
            if ("com.dranelix.LaguRhomaIramaOffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.dranelix.LaguRhomaIramaOffline.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    broadcastCancelled(cacheFileName);
                    savingFileName = "";
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        loadCache(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            }
            if ("com.dranelix.LaguRhomaIramaOffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.dranelix.LaguRhomaIramaOffline.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (AudioCacheService.this.queuedFileName != null && AudioCacheService.this.queuedFileName.length() > 0) {
                        loadCache(AudioCacheService.this.queuedFileName);
                        AudioCacheService.this.queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded into another cache file, finishing
     * them when they are pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        // broadcast receiver for AudioCacheUpdater

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dranelix.LaguRhomaIramaOffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uriString = intent.getStringExtra("com.dranelix.LaguRhomaIramaOffline.extra.KEY");
                if (uriString != null && uriString.length() > 0) {
                    String path = intent.getStringExtra("com.dranelix.LaguRhomaIramaOffline.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.dranelix.LaguRhomaIramaOffline.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        // start playback if it was requested
                        PendingIntent playOnReadyIntent = intent.getParcelableExtra("com.dranelix.LaguRhomaIramaOffline.extra.AUTOPLAY_INTENT");
                        if (playOnReadyIntent != null) {
                            try {
                                playOnReadyIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }
                    // Both branches report DOWNLOADED; only a pending URI also ends a counted
                    // download.
                    if (isPending(uriString)) {
                        removePendingDownload(uriString);
                        broadcastDownloaded(uriString, path);
                        // decrement our download counter to finish this download
                        finishDownload();
                    } else {
                        broadcastDownloaded(uriString, path);
                    }
                }
            }
            // Cancellation and errors send no broadcast here; they only end a pending download.
            if ("com.dranelix.LaguRhomaIramaOffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uriString = intent.getStringExtra("com.dranelix.LaguRhomaIramaOffline.extra.KEY");
                if (uriString != null && uriString.length() > 0) {
                    if (isPending(uriString)) {
                        removePendingDownload(uriString);
                        finishDownload();
                    }
                }
            }
            if ("com.dranelix.LaguRhomaIramaOffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uriString = intent.getStringExtra("com.dranelix.LaguRhomaIramaOffline.extra.KEY");
                if (uriString != null && uriString.length() > 0) {
                    if (isPending(uriString)) {
                        removePendingDownload(uriString);
                        finishDownload();
                    }
                }
            }
        }
    }

    /**
     * Sets things up in this order: first the broadcast manager that the receivers and broadcasts
     * need, then the notification channel, then the current map with its status listener, and last
     * the four receivers. Each receiver is registered at most once per instance.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // acquire instance to local broadcast manager
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // create status notification channel and manager if necessary
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later, notifications must belong to a channel. This is a low-importance
        // channel with no lights, vibration, badge or lock-screen content, and it is the channel
        // the builder names.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // Keeps the map created with the instance unless it is missing or the shared empty
        // placeholder; either way the status listener is attached next.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY) {
            this.cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), this.deleteListener);
        }
        this.cacheMap.statusListener = this.broadcastStatusListener;

        if (this.downloaderReceiver == null) {
            // attach a receiver so we can get notified when a file download is complete
            IntentFilter filter = new IntentFilter("com.dranelix.LaguRhomaIramaOffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dranelix.LaguRhomaIramaOffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dranelix.LaguRhomaIramaOffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dranelix.LaguRhomaIramaOffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dranelix.LaguRhomaIramaOffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            // attach a receiver so we can get notified when a cache save is complete
            IntentFilter filter = new IntentFilter("com.dranelix.LaguRhomaIramaOffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dranelix.LaguRhomaIramaOffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dranelix.LaguRhomaIramaOffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, filter);
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            // attach a receiver so we can get notified when a cache load it complete
            IntentFilter filter = new IntentFilter("com.dranelix.LaguRhomaIramaOffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dranelix.LaguRhomaIramaOffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dranelix.LaguRhomaIramaOffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dranelix.LaguRhomaIramaOffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
                this.loadingFileName = "";
            }
        }
        if (this.updaterReceiver == null) {
            // attach a receiver so we can get notified when a cache update is complete
            IntentFilter filter = new IntentFilter("com.dranelix.LaguRhomaIramaOffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dranelix.LaguRhomaIramaOffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dranelix.LaguRhomaIramaOffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Unregisters the receivers first, so no result reaches this instance while it shuts down,
     * then starts a last save if the map is dirty. savingFileName was just cleared, so that save
     * starts even if a save of the same name is still running. Its result is no longer received
     * here, and the static registry keeps the map for the saver.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        saveCurrentCache();
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        // From here on the API methods return their defaults, and the map no longer broadcasts
        // through this instance.
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // return a binder that gives access to this service
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // have onRebind called when clients bind again
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Each action is compared separately with the intent's action. START and SET_ITEM do nothing
     * beyond starting the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.dranelix.LaguRhomaIramaOffline.AudioCache.action.START")) {
            // nothing to do
        }
        if (action.equals("com.dranelix.LaguRhomaIramaOffline.AudioCache.action.SAVE_CACHE")) {
            // save the currently loaded cache to file
            String cacheFileName = intent.getStringExtra("com.dranelix.LaguRhomaIramaOffline.extra.FILENAME");
            // Without a name the current file is used; if that is empty too, the empty name
            // reaches startSaver, which ignores it.
            if (cacheFileName == null || cacheFileName.length() == 0) {
                // if no cacheFileName was specified, assume the current one is meant
                if (this.currentFileName != null && this.currentFileName.length() > 0) {
                    cacheFileName = this.currentFileName;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.dranelix.LaguRhomaIramaOffline.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save is skipped unless a change has happened since the last
            // confirmed save.
            if (!onlyIfChanged || isCacheDirty()) {
                saveCache(cacheFileName);
            }
        }
        if (action.equals("com.dranelix.LaguRhomaIramaOffline.AudioCache.action.LOAD_CACHE")) {
            // load the file specified by cacheFileName to memory
            String cacheFileName = intent.getStringExtra("com.dranelix.LaguRhomaIramaOffline.extra.FILENAME");
            if (cacheFileName == null || cacheFileName.length() == 0) {
                // if no cacheFileName was specified, assume the current one is meant
                if (this.currentFileName != null && this.currentFileName.length() > 0) {
                    cacheFileName = this.currentFileName;
                }
            }
            // Only starts the loader. The loaded map becomes current only if the name equals
            // currentFileName when LOADED arrives, and an empty name is ignored by loadCache.
            loadCache(cacheFileName);
        }
        if (action.equals("com.dranelix.LaguRhomaIramaOffline.AudioCache.action.SET_ITEM")) {
            // nothing to do
        }
        if (action.equals("com.dranelix.LaguRhomaIramaOffline.AudioCache.action.DOWNLOAD")) {
            // download file
            String uriString = intent.getStringExtra("com.dranelix.LaguRhomaIramaOffline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dranelix.LaguRhomaIramaOffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dranelix.LaguRhomaIramaOffline.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.dranelix.LaguRhomaIramaOffline.extra.AUTOPLAY_INTENT");
            // The boolean result is not passed back; callers learn the outcome from the
            // broadcasts.
            download(uriString, overwrite, autoplay, pendingIntent);
        }
        if (action.equals("com.dranelix.LaguRhomaIramaOffline.AudioCache.action.DELETE")) {
            // delete a cached file
            String cacheKey = intent.getStringExtra("com.dranelix.LaguRhomaIramaOffline.extra.FROM_URI");
            deleteCached(cacheKey);
        }

        // If the process is killed, the system does not recreate the service unless new start
        // requests are pending.
        return START_NOT_STICKY;
    }
}

package com.dranelix.LaguRhomaIramaOffline;

import android.app.PendingIntent;

/**
 * What a bound client may ask of the audio cache. Lookups take either a track's URI or the file
 * name it is cached under.
 */
public interface AudioCacheApi {
    boolean download(String uriString, boolean overwrite, boolean playOnReady, PendingIntent playOnReadyIntent);

    boolean downloadAudio(String audioRef);

    boolean deleteCached(String uriString);

    CacheItem getCacheItem(String uriString);

    boolean hasItem(String uriOrFileName);

    boolean isItemCached(String uriOrFileName);

    String getItemPath(String uriOrFileName);

    String getItemFileName(String uriOrFileName);

    void setItemFlag(String uriString, boolean cached);

    void setItemProgress(String uriString, int progress);

    void setItemStatus(String uriString, CacheItem.Status status);

    void setItemProgressAndStatus(String uriString, int progress, CacheItem.Status status);

    String getCacheDirectory();
}

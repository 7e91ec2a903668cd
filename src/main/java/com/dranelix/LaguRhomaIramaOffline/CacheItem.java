package com.dranelix.LaguRhomaIramaOffline;

/**
 * One track's record in an audio cache: whether its file is downloaded, the file's name in the
 * cache directory, what is happening to it, and its saved playback position.
 */
public class CacheItem {

    public enum Status {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean cached;
    public String fileName = "";
    public Status status = Status.NONE;
    /**
     * Playback position in milliseconds.
     */
    public int progress;

    /**
     * The record of a track the cache does not know.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}

package com.dranelix.LaguRhomaIramaOffline;

/**
 * How web tracks are played: streamed from their URL, or downloaded to the cache first.
 */
public enum PlaybackMode {
    STREAM,
    DOWNLOAD
}

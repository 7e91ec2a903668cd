package com.dranelix.LaguRhomaIramaOffline;

/**
 * Told whenever a cache record changes, with the record's status after the change.
 */
public interface StatusListener {
    void onStatusChanged(String uriString, CacheItem.Status status);
}

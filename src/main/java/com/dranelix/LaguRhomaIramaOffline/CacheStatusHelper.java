package com.dranelix.LaguRhomaIramaOffline;

/**
 * Per-screen helper that belongs to a bound AudioCacheService; the screen drops it when the
 * service disconnects.
 */
final class CacheStatusHelper {
}

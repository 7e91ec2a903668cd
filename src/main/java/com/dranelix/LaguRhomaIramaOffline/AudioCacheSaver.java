/*
 * Handles each save request by writing the map registered under the requested name, unless the
 * service has been destroyed. ERROR is the default result and stays when no map is registered or
 * writing fails. A null request gets no reply.
 */
package com.dranelix.LaguRhomaIramaOffline;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.putCacheMap) to that file in the
 * app's private files, and broadcasts SAVED, CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends AudioCacheWorker {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground();
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) {
            return;
        }
        String fileName = request.getStringExtra("com.dranelix.LaguRhomaIramaOffline.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "com.dranelix.LaguRhomaIramaOffline.AudioCacheSaver.broadcast.ERROR";
        // Cancellation is checked before the map, so nothing is written once onDestroy has run.
        if (cancelled) {
            result = "com.dranelix.LaguRhomaIramaOffline.AudioCacheSaver.broadcast.CANCELLED";
        } else if (map != null) {
            try {
                map.save(this, fileName);
                result = "com.dranelix.LaguRhomaIramaOffline.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        reply(result, request);
    }
}

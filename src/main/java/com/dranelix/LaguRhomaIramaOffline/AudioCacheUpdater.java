package com.dranelix.LaguRhomaIramaOffline;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: SET_DOWNLOADED marks
 * KEY as cached at PATH in AUDIO_CACHE_FILENAME's map (read from the file when it is not loaded)
 * and writes the file. The result broadcast carries all of the request's extras.
 */
public class AudioCacheUpdater extends AudioCacheWorker {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground();
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || !"com.dranelix.LaguRhomaIramaOffline.AudioCacheUpdater.action.SET_DOWNLOADED".equals(request.getAction())) {
            return;
        }
        String fileName = request.getStringExtra("com.dranelix.LaguRhomaIramaOffline.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.dranelix.LaguRhomaIramaOffline.extra.KEY");
        String path = request.getStringExtra("com.dranelix.LaguRhomaIramaOffline.extra.PATH");
        String result = "com.dranelix.LaguRhomaIramaOffline.AudioCacheUpdater.broadcast.SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, fileName);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            if (cancelled) {
                result = "com.dranelix.LaguRhomaIramaOffline.AudioCacheUpdater.broadcast.CANCELLED";
            } else {
                map.setPath(key, path);
                map.setFlag(key, true);
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.save(this, fileName);
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = "com.dranelix.LaguRhomaIramaOffline.AudioCacheUpdater.broadcast.ERROR";
        }
        reply(result, request);
    }
}

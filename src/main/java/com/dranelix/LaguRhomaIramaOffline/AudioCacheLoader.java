/*
 * Handles each load request by reading the named cache file into an AudioCacheMap. The map is
 * registered only if the service was not destroyed meanwhile. The reply is one of LOADED,
 * CANCELLED, FILE_NOT_FOUND or ERROR. A null request gets no reply.
 */
package com.dranelix.LaguRhomaIramaOffline;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME into a map and registers it with
 * AudioCacheService.putCacheMap. The result broadcast carries the request's FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends AudioCacheWorker {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) {
            return;
        }
        String fileName = request.getStringExtra("com.dranelix.LaguRhomaIramaOffline.extra.FILENAME");
        String result;
        try {
            // A missing or empty name is thrown as a plain IOException, so it is reported as ERROR
            // rather than FILE_NOT_FOUND.
            if (fileName == null || fileName.length() == 0) {
                throw new IOException("No cache file name");
            }
            AudioCacheMap map = AudioCacheMap.load(this, fileName);
            // Checked after the read, so a cancelled load is read but never registered.
            if (cancelled) {
                result = "com.dranelix.LaguRhomaIramaOffline.AudioCacheLoader.broadcast.CANCELLED";
            } else {
                AudioCacheService.putCacheMap(fileName, map);
                result = "com.dranelix.LaguRhomaIramaOffline.AudioCacheLoader.broadcast.LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "com.dranelix.LaguRhomaIramaOffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "com.dranelix.LaguRhomaIramaOffline.AudioCacheLoader.broadcast.ERROR";
        }
        reply(result, request);
    }
}

package com.dranelix.LaguRhomaIramaOffline;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.putCacheMap) to that file in the
 * app's private files, and broadcasts SAVED, CANCELLED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The cache service starts its helpers as foreground services, so each one goes to the
     * foreground on its quiet "audio_cache" channel as it starts.
     */
    static void startForeground(Service service) {
        service.startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) {
            return;
        }
        String fileName = request.getStringExtra("com.dranelix.LaguRhomaIramaOffline.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "com.dranelix.LaguRhomaIramaOffline.AudioCacheSaver.broadcast.ERROR";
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
        Intent intent = new Intent(result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dranelix.LaguRhomaIramaOffline.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}

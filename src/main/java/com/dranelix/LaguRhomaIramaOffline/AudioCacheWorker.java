package com.dranelix.LaguRhomaIramaOffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Base of the cache's helper services: a service destroyed while it works is cancelled, and each
 * answers its request with a local broadcast that carries the request's extras.
 */
abstract class AudioCacheWorker extends IntentService {
    protected volatile boolean cancelled;

    AudioCacheWorker(String name) {
        super(name);
    }

    /**
     * The cache service starts the savers as foreground services, so they go to the foreground
     * on its quiet "audio_cache" channel as they start.
     */
    protected void startForeground() {
        startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setContentTitle(getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
    }

    protected void reply(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }
}

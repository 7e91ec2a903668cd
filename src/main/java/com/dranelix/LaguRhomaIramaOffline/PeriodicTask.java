package com.dranelix.LaguRhomaIramaOffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every intervalMillis. The caller posts runnable once and sets
 * running; runnable then reposts itself after each run until stop() clears running.
 */
final class PeriodicTask {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long intervalMillis;
    volatile boolean running;
    final Runnable runnable;

    PeriodicTask(final Runnable task) {
        this.intervalMillis = 500L;
        this.runnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    task.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }

    void stop() {
        running = false;
        handler.removeCallbacks(runnable);
    }
}

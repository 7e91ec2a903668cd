/*
 * Runs queued download requests one at a time on the IntentService worker thread, and records
 * cancel requests on the main thread as they arrive. onStartCommand writes a cancel time into the
 * shared static map before the intent is queued. onHandleIntent reads that map before the transfer
 * and again after every read. Each request ends with exactly one of CANCELLED, DOWNLOADED or
 * ERROR, after a DOWNLOADING broadcast and optional PROGRESS broadcasts. All of them go out
 * through send, which attaches the request's extras.
 */
package com.dranelix.LaguRhomaIramaOffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one request at a time. The file is written beside the
 * target and moved into place when complete, so TO_PATH never holds a partial download. Each
 * broadcast carries the request's extras, so the receiver knows which download it is about.
 */
public class FileDownloader extends IntentService {

    /**
     * URI to the time its download was cancelled. A cancel applies to requests made before it,
     * queued or running.
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    /**
     * Set in onCreate, which runs before any intent reaches onHandleIntent, so it is ready for
     * every broadcast.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a download already running on the worker thread sees the
        // cancel at its next buffer read instead of waiting its turn in the queue. Without a
        // TIMESTAMP extra, the cancel counts from now.
        if (intent != null && "com.dranelix.LaguRhomaIramaOffline.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String uriString = intent.getStringExtra("com.dranelix.LaguRhomaIramaOffline.extra.FROM_URI");
            if (uriString != null) {
                cancelTimes.put(uriString, intent.getLongExtra("com.dranelix.LaguRhomaIramaOffline.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // CANCEL is queued too; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A cancel applies when its time is at or after the request's time. With a cancel at 1000, a
     * request made at 1000 or 900 is cancelled, but one made at 1200 is not.
     */
    private static boolean isCancelled(String uriString, long requestTime) {
        Long cancelTime = cancelTimes.get(uriString);
        return cancelTime != null && cancelTime >= requestTime;
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || "com.dranelix.LaguRhomaIramaOffline.FileDownloader.action.CANCEL".equals(request.getAction())) {
            return;
        }
        String uriString = request.getStringExtra("com.dranelix.LaguRhomaIramaOffline.extra.FROM_URI");
        String path = request.getStringExtra("com.dranelix.LaguRhomaIramaOffline.extra.TO_PATH");
        // A request without a TIMESTAMP gets 0, so any recorded cancel for its URI applies to it.
        long requestTime = request.getLongExtra("com.dranelix.LaguRhomaIramaOffline.extra.TIMESTAMP", 0L);
        if (isCancelled(uriString, requestTime)) {
            broadcast("com.dranelix.LaguRhomaIramaOffline.FileDownloader.broadcast.CANCELLED", request);
            return;
        }
        broadcast("com.dranelix.LaguRhomaIramaOffline.FileDownloader.broadcast.DOWNLOADING", request);

        File target = new File(path);
        // An existing file counts as a finished download unless OVERWRITE is set. DOWNLOADING has
        // already gone out, so receivers see DOWNLOADING followed at once by DOWNLOADED.
        if (target.exists() && !request.getBooleanExtra("com.dranelix.LaguRhomaIramaOffline.extra.OVERWRITE", false)) {
            broadcast("com.dranelix.LaguRhomaIramaOffline.FileDownloader.broadcast.DOWNLOADED", request);
            return;
        }
        File partFile = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uriString).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            String accept = request.getStringExtra("com.dranelix.LaguRhomaIramaOffline.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            List<String> refusedTypes = request.getStringArrayListExtra("com.dranelix.LaguRhomaIramaOffline.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && refusedTypes != null) {
                // Drops parameters and case before the comparison, so "Audio/MPEG; charset=x" is
                // checked as "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (refusedTypes.contains(mimeType)) {
                    throw new IOException("Refused content type " + mimeType);
                }
            }
            // getContentLength gives -1 when the server sends no length, so a total of 0 means the
            // size is unknown.
            long totalBytes = Math.max(0, connection.getContentLength());
            long progressBytes = 0;
            boolean cancelled = false;
            target.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[16384];
                long lastReport = 0;
                // The cancel check comes after each read and before the write, so a cancel stops
                // the transfer within one 16 KiB buffer and the partial file is then deleted.
                for (int count; (count = in.read(buffer)) != -1; ) {
                    if (isCancelled(uriString, requestTime)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // Sends at most one progress broadcast every 250 ms. Because lastReport starts
                    // at 0, the first chunk is always reported.
                    if (System.currentTimeMillis() - lastReport >= 250) {
                        lastReport = System.currentTimeMillis();
                        broadcastProgress(request, progressBytes, totalBytes);
                    }
                }
            }
            if (cancelled) {
                partFile.delete();
                broadcast("com.dranelix.LaguRhomaIramaOffline.FileDownloader.broadcast.CANCELLED", request);
                return;
            }
            // Sent even if the last chunk fell inside the throttle window, so receivers always see
            // the final byte count.
            broadcastProgress(request, progressBytes, totalBytes);
            if (!partFile.renameTo(target)) {
                throw new IOException("Unable to move the download to " + path);
            }
            broadcast("com.dranelix.LaguRhomaIramaOffline.FileDownloader.broadcast.DOWNLOADED", request);
        } catch (IOException | RuntimeException e) {
            partFile.delete();
            Intent intent = new Intent("com.dranelix.LaguRhomaIramaOffline.FileDownloader.broadcast.ERROR");
            intent.putExtra("com.dranelix.LaguRhomaIramaOffline.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
            send(intent, request);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcastProgress(Intent request, long progressBytes, long totalBytes) {
        Intent intent = new Intent("com.dranelix.LaguRhomaIramaOffline.FileDownloader.broadcast.PROGRESS");
        intent.putExtra("com.dranelix.LaguRhomaIramaOffline.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.dranelix.LaguRhomaIramaOffline.extra.TOTAL_BYTES", totalBytes);
        send(intent, request);
    }

    private void broadcast(String action, Intent request) {
        send(new Intent(action), request);
    }

    /**
     * Copies every extra of the request onto the outgoing broadcast. Because the default category
     * is added, only receivers whose filter includes that category match it.
     */
    private void send(Intent intent, Intent request) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        broadcastManager.sendBroadcast(intent);
    }
}

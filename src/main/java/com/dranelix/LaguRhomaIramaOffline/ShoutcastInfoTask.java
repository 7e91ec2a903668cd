package com.dranelix.LaguRhomaIramaOffline;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a stream server's status page, /7.html on the stream's host and port. Its body is one
 * comma-separated line: current listeners, server status, peak listeners, max listeners, unique
 * listeners, bitrate and the song title (which may itself hold commas). A server that does not
 * answer, answers with an error, or sends a malformed line gives null.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    public interface Listener {
        void onShoutcastInfo(ShoutcastInfo info);
    }

    private final Listener listener;

    public ShoutcastInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            Uri stream = Uri.parse(uris[0]);
            URL statusUrl = new URL(stream.getScheme(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // the server sends the stream itself, not the page, to clients that are not browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return parse(StorageUtils.readText(in));
            }
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The status line with its HTML tags removed, or null when it has fewer than seven fields or
     * a count that is not a number.
     */
    static ShoutcastInfo parse(String page) {
        String line = page.replaceAll("<[^>]*>", "").trim();
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        listener.onShoutcastInfo(info);
    }
}

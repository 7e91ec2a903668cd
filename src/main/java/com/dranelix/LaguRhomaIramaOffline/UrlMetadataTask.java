/*
 * Hands the URL, with an empty header map, to readTags on the background thread; on the main
 * thread the four tags, or four nulls after a failed read, go to the listener.
 */
package com.dranelix.LaguRhomaIramaOffline;

import java.util.HashMap;

/**
 * Reads the tags of a web track from its URL.
 */
public class UrlMetadataTask extends TrackInfoTask<String, String[]> {
    private final Listener listener;

    public UrlMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... uris) {
        return readTags(retriever -> retriever.setDataSource(uris[0], new HashMap<String, String>()));
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(listener, tags);
    }
}

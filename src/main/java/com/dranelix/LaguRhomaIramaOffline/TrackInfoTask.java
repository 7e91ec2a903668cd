package com.dranelix.LaguRhomaIramaOffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Base of the tasks that fetch a track's details for the info dialog off the main thread.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    public interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    /**
     * Title, album, artist and year as the retriever reads them from its source; a tag the source
     * lacks is null.
     */
    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
        };
    }

    /**
     * Hands the four tags to the listener; a failed read hands four nulls.
     */
    static void deliver(Listener listener, String[] tags) {
        if (tags == null) {
            tags = new String[4];
        }
        listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }
}

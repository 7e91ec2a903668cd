package com.dranelix.LaguRhomaIramaOffline;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the tasks that fetch a track's details for the info dialog off the main thread.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    public interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    interface Source {
        void setOn(MediaMetadataRetriever retriever) throws IOException;
    }

    /**
     * Title, album, artist and year as a retriever reads them from the source; a tag the source
     * lacks is null, and an unreadable source gives null.
     */
    static String[] readTags(Source source) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            source.setOn(retriever);
            return new String[] {
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
            };
        } catch (IOException | RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing left to free
            }
        }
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

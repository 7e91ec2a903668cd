/*
 * Reads an asset track's tags through readTags, giving it the descriptor's file, offset and
 * length. The tags, or null when reading failed, then go to the listener through deliver in
 * onPostExecute.
 */
package com.dranelix.LaguRhomaIramaOffline;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of an asset track from its AssetFileDescriptor, and closes the descriptor.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, String[]> {
    private final Listener listener;

    public AssetMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... descriptors) {
        // Only the first descriptor is used. An IOException, including one thrown while closing
        // it, yields null tags.
        try (AssetFileDescriptor descriptor = descriptors[0]) {
            return readTags(retriever -> retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength()));
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        deliver(listener, tags);
    }
}

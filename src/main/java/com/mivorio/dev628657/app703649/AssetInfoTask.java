/*
 * Reads an asset's tags in the background: the first descriptor given to execute feeds a
 * MediaMetadataRetriever, readTags turns it into TrackDetails, and the result, null on any
 * failure, goes to the listener once the work ends.
 */
package com.mivorio.dev628657.app703649;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a file in the app's assets.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackDetails> {

    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try (AssetFileDescriptor file = files[0]) {
            // Offset and length pick the asset out of the larger file the descriptor refers to.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        listener.onTrackInfo(details);
    }
}

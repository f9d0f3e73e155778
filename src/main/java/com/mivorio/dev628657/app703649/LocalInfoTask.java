/*
 * Reads a track's tags off the UI thread with MediaMetadataRetriever, then hands the details to
 * the listener on completion; a source that cannot be opened gives null details.
 */
package com.mivorio.dev628657.app703649;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a local file or a file on the web.
 */
public class LocalInfoTask extends TrackInfoTask<String, TrackDetails> {

    private final TrackInfoListener listener;

    public LocalInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackDetails doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only http and https uris take the overload with a header map, here an empty one;
            // anything else is opened as a local path.
            if( uris[0].startsWith("http://") || uris[0].startsWith("https://") ) {
                retriever.setDataSource(uris[0], new HashMap<String, String>());
            }
            else {
                retriever.setDataSource(uris[0]);
            }
        } catch (RuntimeException e) {
            return null;
        }
        return readTags(retriever);
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        listener.onTrackInfo(details);
    }
}

package com.mivorio.dev628657.app703649;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A track info lookup; its result reaches the listener on the main thread.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * The tags of the retriever's data source; the year falls back to the date tag.
     */
    static TrackDetails readTags(MediaMetadataRetriever retriever) {
        try {
            TrackDetails details = new TrackDetails();
            details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            if( details.year == null ) {
                details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            }
            return details;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}

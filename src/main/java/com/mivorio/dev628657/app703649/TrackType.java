package com.mivorio.dev628657.app703649;

import java.util.Locale;

/**
 * The kind of a track, as spelled (in lower case) in the screens' track type arrays.
 */
public enum TrackType {
    /** A file in the app's assets, under the playlist's folder. */
    ASSET,
    /** A file on the web or a local file. */
    FILE,
    /** A live stream. */
    STREAM,
    /** An M3U playlist on the web; expanding the playlist replaces it with its entries. */
    PLAYLIST;

    public boolean isLiveStream() {
        return this == STREAM;
    }

    static TrackType parse(String name) {
        return valueOf(name.trim().toUpperCase(Locale.US));
    }
}

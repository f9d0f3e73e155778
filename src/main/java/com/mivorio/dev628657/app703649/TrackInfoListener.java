package com.mivorio.dev628657.app703649;

/**
 * Receives the tags of a track's file, or null when they could not be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackDetails details);
}

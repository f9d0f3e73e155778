package com.mivorio.dev628657.app703649;

/**
 * One entry of the audio cache: where a web file is stored, whether its download is complete, its
 * status and the saved playback position.
 */
public class CacheItem {

    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean complete;
    public Status status = Status.NONE;
    public String path = "";
    /** The saved playback position, in ms. */
    public int progress;

    /**
     * The entry of a key the cache does not hold.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}

package com.mivorio.dev628657.app703649;

/**
 * The tags of a track's file; each may be null.
 */
public class TrackDetails {
    public String artist;
    public String album;
    public String year;
}

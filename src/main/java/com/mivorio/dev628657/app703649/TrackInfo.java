package com.mivorio.dev628657.app703649;

/**
 * A live stream's status, as its SHOUTCAST server reports it on its 7.html page.
 */
public class TrackInfo {

    private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

    /** 0 when the server is offline. */
    public final int status;
    public final int currentListeners;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    public TrackInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners,
                     int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * No information: the screens compare with this instance.
     */
    public static TrackInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads "current,status,peak,max,unique,bitrate,song title" from the page's body; the title
     * may hold commas.
     *
     * @return null when the page is not a status page
     */
    static TrackInfo parse(String page) {
        int start = page.indexOf("<body>");
        int end = page.indexOf("</body>");
        if( start < 0 || end < start ) {
            return null;
        }
        String[] fields = page.substring(start + 6, end).split(",", 7);
        if( fields.length < 7 ) {
            return null;
        }
        try {
            int[] figures = new int[6];
            for( int i = 0; i < 6; i++ ) {
                figures[i] = Integer.parseInt(fields[i].trim());
            }
            return new TrackInfo(figures[0], figures[1], figures[2], figures[3], figures[4], figures[5], fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

package com.mivorio.dev628657.app703649;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from the 7.html page of its SHOUTCAST server.
 */
public class HtmlTrackInfoTask extends TrackInfoTask<String, TrackInfo> {

    /**
     * Gets the status; after a failure, onError with the stream's uri, then onResult(null).
     */
    public interface ResultListener {
        void onResult(TrackInfo info);

        /**
         * @param code ERROR_NOT_STATUS_PAGE and ERROR_NO_PAGE will fail again for this uri,
         *             ERROR_CONNECTION may not
         */
        void onError(String uri, int code);
    }

    public static final int ERROR_NOT_STATUS_PAGE = -1;
    public static final int ERROR_CONNECTION = -2;
    public static final int ERROR_NO_PAGE = -3;

    private final ResultListener listener;
    private String uri;
    private int error;

    public HtmlTrackInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        uri = uris[0];
        try {
            // Servers answer browsers with the status page and other clients with the stream.
            HttpURLConnection connection = HttpTransfer.openConnection(new URL(new URL(uri), "/7.html").toString(),
                    null, "Mozilla/5.0", 15000, 15000);
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            try {
                if( connection.getResponseCode() != HttpURLConnection.HTTP_OK ) {
                    error = ERROR_NO_PAGE;
                    return null;
                }
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[4096];
                    int count;
                    while( !isCancelled() && (count = in.read(buffer)) > 0 ) {
                        page.write(buffer, 0, count);
                    }
                }
            } finally {
                connection.disconnect();
            }
            TrackInfo info = TrackInfo.parse(page.toString("UTF-8"));
            error = ERROR_NOT_STATUS_PAGE;
            return info;
        } catch (IOException e) {
            error = ERROR_CONNECTION;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if( info == null ) {
            listener.onError(uri, error);
        }
        listener.onResult(info);
    }
}

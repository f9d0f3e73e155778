package com.mivorio.dev628657.app703649;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP downloads.
 */
final class HttpTransfer {

    interface TransferListener {
        /**
         * @param progressBytes the bytes received so far
         * @return true to cancel the transfer
         */
        boolean onProgress(long progressBytes);

        void onBytesRead(long count);
    }

    private HttpTransfer() {
    }

    /**
     * Opens a connection that follows redirects. The accept header and user agent are sent when
     * not null.
     */
    static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent, int connectTimeoutMillis,
                                            int readTimeoutMillis) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setReadTimeout(readTimeoutMillis);
        if( acceptHeader != null ) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if( userAgent != null ) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /**
     * True when the content type, without its parameters, is one of the given types.
     */
    static boolean hasUnacceptableType(HttpURLConnection connection, Collection<String> types) {
        String type = connection.getContentType();
        if( type == null ) {
            return false;
        }
        int semicolon = type.indexOf(';');
        return types.contains((semicolon < 0 ? type : type.substring(0, semicolon)).trim().toLowerCase());
    }

    /**
     * Writes the body into the file; a cancelled transfer deletes what it wrote.
     *
     * @throws java.io.FileNotFoundException when the server has no such file
     */
    static void transfer(HttpURLConnection connection, File file, TransferListener listener) throws IOException {
        boolean cancelled = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            long received = 0;
            int count;
            while( !cancelled && (count = in.read(buffer)) > 0 ) {
                out.write(buffer, 0, count);
                received += count;
                listener.onBytesRead(count);
                cancelled = listener.onProgress(received);
            }
        } finally {
            connection.disconnect();
        }
        if( cancelled ) {
            file.delete();
        }
    }
}

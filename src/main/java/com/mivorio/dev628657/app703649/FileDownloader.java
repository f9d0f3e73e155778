/*
 * Downloads one URI per queued intent on the IntentService worker thread and reports each stage by
 * broadcast: DOWNLOADING, then PROGRESS, then DOWNLOADED, CANCELLED or ERROR. onHandleIntent reads
 * the extras and calls downloadFile. downloadFile holds a Wi-Fi lock, opens the connection through
 * HttpTransfer, rejects listed MIME types and streams into the target file with a fresh
 * ProgressReporter. Cancellation arrives on the main thread, through a CANCEL intent in
 * onStartCommand or through onDestroy. It reaches the worker only through the volatile cancelled
 * flags on the service and on the current reporter.
 */
package com.mivorio.dev628657.app703649;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Turns transfer callbacks into PROGRESS broadcasts for one source URI; a new one is made per
     * download, so its flag and byte count start fresh.
     */
    private final class ProgressReporter implements HttpTransfer.TransferListener {
        ProgressReporter(String src) {
            fromUri = src;
        }

        /**
         * Set on the main thread by onStartCommand or onDestroy and read on the worker thread
         * inside onProgress.
         */
        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;

        /**
         * Broadcasts only while not cancelled and hands the flag back to HttpTransfer, so after a
         * cancel it sends nothing more and returns true on every later call.
         */
        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes);
            }
            return cancelled;
        }

        /**
         * Running sum of every count reported; for example, reads of 4096 and 1024 bytes give
         * 5120, which the next PROGRESS broadcast carries as TOTAL_BYTES.
         */
        @Override
        public final void onBytesRead(long count) {
            totalBytes += count;
        }
    }

    /**
     * Written on the worker thread and read in onStartCommand on the main thread, so these fields
     * are volatile.
     */
    private volatile String sourceUri;
    private volatile boolean cancelled;
    /**
     * Replaced at the start of each download on the worker thread and null before the first one;
     * the main thread sets its flag to reach the transfer in progress.
     */
    volatile ProgressReporter progressListener;

    /**
     * Downloads a file.
     * @param sourceUri The URI to download from.
     * @param outputFilePath The path to download to.
     * @param acceptHeader The HTTP Accept header to send.
     * @param unacceptableMimeTypes A list of unacceptable MIME types, or null.
     * @param overwrite Overwrite an existing file if it exists.
     * @return The destination file, or null if the download failed.
     */
    @SuppressLint("InvalidWakeLockTag")
    private File downloadFile(String sourceUri, String outputFilePath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
        if (sourceUri == null || outputFilePath == null)
            return null;
        File file = new File(outputFilePath);
        // For a directory, the file name is guessed from sourceUri, and the file goes inside that
        // directory.
        if (file.isDirectory()) {
            final String filename = URLUtil.guessFileName(sourceUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            file = new File(file, filename);
        }

        // With overwrite false and the file already present, nothing is fetched and the existing
        // file is returned, so onHandleIntent still reports it as DOWNLOADED.
        if (overwrite || !file.exists()) {
            WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
            // The lock is held for the whole transfer and released in the outer finally on every
            // exit, including the return and a thrown exception.
            WifiManager.WifiLock wl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

            try {
                try {
                    if (null != wl) {
                        // Without reference counting, one release frees the lock however often it
                        // was acquired, so the isHeld check in finally is enough; a failed acquire
                        // is only logged and the download goes on.
                        wl.setReferenceCounted(false);
                        try {
                            wl.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }

                    //broadcast downloading.
                    broadcastDownloading(sourceUri, file.getAbsolutePath());

                    //download to the destination file, rejecting unacceptable content types.
                    progressListener = new ProgressReporter(sourceUri);
                    if (sourceUri == null)
                        throw new IllegalArgumentException("spec cannot be null");
                    HttpURLConnection conn = HttpTransfer.openConnection(sourceUri, acceptHeader,
                            null, 30000, 60000);
                    if (conn != null) {
                        if (unacceptableMimeTypes != null && HttpTransfer.hasUnacceptableType(conn, unacceptableMimeTypes))
                            throw new FileNotFoundException("Unacceptable content-type.");
                        HttpTransfer.transfer(conn, file, progressListener);
                    }
                    return file;
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(sourceUri, e.getMessage());
                }
            } finally {
                if (wl != null && wl.isHeld())
                    wl.release();
            }
        } else
            return file;

        return null;
    }

    @Override
    public void onDestroy() {
        // If the service is torn down mid-download, both flags are raised, so the reporter returns
        // true from its next progress call and onHandleIntent reports CANCELLED rather than
        // DOWNLOADED.
        cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onStartCommand has handled a CANCEL already; queued here, it is not a download request.
        if ("com.mivorio.dev628657.app703649.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        sourceUri = intent.getStringExtra("com.mivorio.dev628657.app703649.extra.FROM_URI");
        String outputFilePath = intent.getStringExtra("com.mivorio.dev628657.app703649.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev628657.app703649.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev628657.app703649.extra.UNACCEPTABLE_MIME_TYPES");
        // OVERWRITE defaults to true when absent, while AUTOPLAY below defaults to false and is
        // only passed through to the DOWNLOADED broadcast.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev628657.app703649.extra.OVERWRITE", true);
        if (sourceUri != null && outputFilePath != null) {
            File downloaded = downloadFile(sourceUri, outputFilePath, acceptHeader, unacceptableMimeTypes, overwrite);
            // The flag is checked before the result, because a download stopped part-way may still
            // return a file; a null result without a cancel was already reported as an ERROR
            // inside downloadFile.
            if (cancelled)
                broadcastCancelled(sourceUri);
            else if (downloaded != null) {
                boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev628657.app703649.extra.AUTOPLAY", false);
                broadcastDownloaded(sourceUri, downloaded.getAbsolutePath(), autoPlay);
            }
        } else
            broadcastError(sourceUri, getString(R.string.error_invalid_parameters));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev628657.app703649.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.mivorio.dev628657.app703649.extra.FROM_URI");
                // A CANCEL without FROM_URI stops whatever is running; otherwise the URI must
                // equal the current one, so an empty string never matches, and with "a" in
                // progress a CANCEL for "b" is ignored.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(sourceUri))) {
                    //request to cancel our download.
                    cancelled = true;
                    if (progressListener != null)
                        progressListener.cancelled = true;
                    // Carries the current sourceUri, which is null if no download has started;
                    // onHandleIntent may broadcast CANCELLED again for the same URI when
                    // downloadFile returns.
                    broadcastCancelled(sourceUri);
                    stopSelf();
                }
            }
        }
        // The CANCEL intent is still queued here, which is why onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Every broadcast here adds CATEGORY_DEFAULT, so a receiver's filter must list that category
     * to match.
     */
    private void broadcastCancelled(String fromUri) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628657.app703649.FileDownloader.broadcast.CANCELLED");
        intent.putExtra("com.mivorio.dev628657.app703649.extra.FROM_URI", fromUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628657.app703649.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628657.app703649.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev628657.app703649.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String filePath, boolean autoPlay) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628657.app703649.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628657.app703649.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev628657.app703649.extra.TO_PATH", filePath);
        intent.putExtra("com.mivorio.dev628657.app703649.extra.AUTOPLAY", autoPlay);
        sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628657.app703649.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628657.app703649.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev628657.app703649.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev628657.app703649.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev628657.app703649.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev628657.app703649.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.mivorio.dev628657.app703649.extra.TOTAL_BYTES", totalBytes);
        sendBroadcast(intent);
    }
}

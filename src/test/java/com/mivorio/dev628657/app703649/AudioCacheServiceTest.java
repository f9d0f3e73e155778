/*
 * Exercises AudioCacheService and the intent services it starts under Robolectric, with a local
 * WebServer answering the track's path. Started services do not run on their own. A test takes the
 * intent the cache queued and runs it with runStarted, which also idles the main looper so
 * broadcasts arrive before broadcasts() reads and clears them. Any AsyncTask runs synchronously on
 * the calling thread. The tests cover download and forced re-download, deletion, an HTML answer,
 * cancellation mid-transfer, refusal when offline, and a cache file saved by one instance and
 * loaded by another, including a load that waits behind a save.
 */
package com.mivorio.dev628657.app703649;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String P = "com.mivorio.dev628657.app703649.";
    private static final String FILE = "http://media.example.com/mivorio/morning-walk.mp3";
    /**
     * Zero bytes compared byte for byte after a download; the cancel test sends the first 100 of
     * them, then the remaining 19900.
     */
    private static final byte[] AUDIO = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioCacheService cache;

    @Before
    public void startCache() {
        // Runs every AsyncTask inline, so background work started by the code under test has
        // finished when the triggering call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Drops any services started during create, so getNextStartedService returns only what the
        // test itself triggers.
        shadowOf(app).clearStartedServices();
    }

    /** Runs the next service the cache started, as the system would, and delivers its broadcasts. */
    @SuppressWarnings("unchecked")
    private <T extends IntentService> T runStarted() throws Exception {
        Intent intent = shadowOf(app).getNextStartedService();
        // Takes the service class from the intent's component, so the helper runs whichever
        // downloader, saver or loader the cache chose.
        Class<T> service = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // handleIntent calls onHandleIntent synchronously on the test thread, in place of the
        // service's worker thread.
        T started = Robolectric.buildIntentService(service, intent).create().handleIntent().get();
        // Idling delivers the broadcasts and main-thread callbacks the service posted while it
        // ran.
        shadowOf(Looper.getMainLooper()).idle();
        return started;
    }

    /** The cache's own broadcasts since the last call, by name. */
    private List<String> broadcasts() {
        List<String> names = new ArrayList<>();
        for( Intent intent : shadowOf(app).getBroadcastIntents() ) {
            // Only actions under the AudioCache.broadcast prefix count, and the prefix is
            // stripped, so an action appears as, for example, DOWNLOADED.
            if( intent.getAction().startsWith(P + "AudioCache.broadcast.") ) {
                names.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
            }
        }
        // Clearing all broadcast intents makes each call report only what happened since the
        // previous one, which the later assertions rely on.
        shadowOf(app).clearBroadcastIntents();
        return names;
    }

    @Test
    public void downloadsDeletesAndKnowsWhatItHas() throws Exception {
        try (WebServer server = new WebServer().serve("/mivorio/morning-walk.mp3", "audio/mpeg", AUDIO)) {
            // download returns true and marks the item QUEUED before any byte is fetched; the
            // transfer happens only inside runStarted.
            assertTrue(cache.download(FILE, false, false));
            assertEquals(CacheItem.Status.QUEUED, cache.getStatus(FILE));
            runStarted();
        }
        // The exact order is asserted, so adding, dropping or reordering a status broadcast in the
        // cache or the downloader breaks this line.
        assertEquals(List.of("STATUS_CHANGE", "STATUS_CHANGE", "DOWNLOADING", "STATUS_CHANGE", "DOWNLOADED"), broadcasts());
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(FILE));
        File file = new File(cache.getPath(FILE));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        // A second download without force reports ALREADY_IN_CACHE at once; no service is run
        // between the call and the assertion.
        assertTrue(cache.download(FILE, false, false));
        assertEquals(List.of("STATUS_CHANGE", "ALREADY_IN_CACHE"), broadcasts());

        byte[] newer = new byte[300];
        Arrays.fill(newer, (byte) 7);
        try (WebServer server = new WebServer().serve("/mivorio/morning-walk.mp3", "audio/mpeg", newer)) {
            // true as the second argument downloads again despite the cached copy. The 300-byte
            // body replacing the 20000-byte one shows the file was overwritten, not appended to.
            assertTrue(cache.download(FILE, true, false));
            runStarted();
        }
        assertArrayEquals(newer, Files.readAllBytes(file.toPath()));
        // Drains the re-download's broadcasts so the delete assertion below sees only its own.
        broadcasts();

        assertTrue(cache.deleteFile(FILE));
        // The delete's broadcasts are delivered only once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
        // Deleting returns the item to READY instead of removing it from the cache.
        assertEquals(CacheItem.Status.READY, cache.getStatus(FILE));
        assertEquals(List.of("STATUS_CHANGE", "DELETED"), broadcasts());
    }

    @Test
    public void downloadIntoAFolderIsNamedAfterItsSource() throws Exception {
        File folder = app.getCacheDir();
        Intent request = new Intent(app, FileDownloader.class);
        request.putExtra(P + "extra.FROM_URI", FILE);
        request.putExtra(P + "extra.TO_PATH", folder.getPath());
        try (WebServer server = new WebServer().serve("/mivorio/morning-walk.mp3", "audio/mpeg", AUDIO)) {
            // Given a folder as TO_PATH, FileDownloader names the file after the last segment of
            // the source address, morning-walk.mp3.
            Robolectric.buildIntentService(FileDownloader.class, request).create().handleIntent();
        }
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(folder, "morning-walk.mp3").toPath()));
    }

    @Test
    public void htmlAnswerIsAnError() throws Exception {
        // An HTML body served in place of audio must end in ERROR with no file left at the cache
        // path.
        try (WebServer server = new WebServer().serve("/mivorio/morning-walk.mp3", "text/html; charset=utf-8", "<html/>")) {
            cache.download(FILE, false, false);
            runStarted();
        }
        assertEquals(CacheItem.Status.ERROR, cache.getStatus(FILE));
        assertFalse(new File(cache.getPath(FILE)).exists());
        assertTrue(broadcasts().contains("ERROR"));
    }

    @Test
    public void cancelStopsADownload() throws Exception {
        CountDownLatch firstPart = new CountDownLatch(1);
        CountDownLatch cancelled = new CountDownLatch(1);
        try (WebServer server = new WebServer()) {
            // The handler declares the full length, sends 100 bytes, signals firstPart, and then
            // holds the rest until the test has cancelled, so the cancel lands mid-transfer.
            server.handle("/mivorio/morning-walk.mp3", exchange -> {
                exchange.sendResponseHeaders(200, AUDIO.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(AUDIO, 0, 100);
                    out.flush();
                    firstPart.countDown();
                    cancelled.await(10, TimeUnit.SECONDS);
                    out.write(AUDIO, 100, AUDIO.length - 100);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            });
            cache.download(FILE, false, false);
            Intent request = shadowOf(app).getNextStartedService();
            FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, request).create().get();
            // onHandleIntent runs on its own thread so the test thread stays free to send the
            // cancel while the download is blocked on the server.
            Thread worker = new Thread(() -> downloader.onHandleIntent(request));
            worker.start();
            assertTrue(firstPart.await(10, TimeUnit.SECONDS));
            Intent cancel = new Intent(P + "FileDownloader.action.CANCEL");
            cancel.putExtra(P + "extra.FROM_URI", FILE);
            // CANCEL goes straight to onStartCommand while the worker is still inside
            // onHandleIntent; start id 2 follows the download's.
            downloader.onStartCommand(cancel, 0, 2);
            // The server is released only after the cancel is recorded, so the remaining bytes
            // cannot finish the file first.
            cancelled.countDown();
            // The awaits and the join are bounded, so a stuck transfer fails the following
            // assertions instead of hanging the run.
            worker.join(10000);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.Status.CANCELLED, cache.getStatus(FILE));
        assertFalse(new File(cache.getPath(FILE)).exists());
    }

    @Test
    public void offlineNothingIsQueued() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, download refuses at once: it returns false, records no item and
        // starts no service.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache.download(FILE, false, false));
        assertFalse(cache.hasItem(FILE));
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void savedCacheLoadsBackAndASecondNameWaitsForTheSave() throws Exception {
        // Path, completion and progress are set by hand, so the save needs no download.
        cache.setPath(FILE, "/data/audio/walk.mp3");
        cache.setComplete(FILE, true);
        cache.setProgressStatus(FILE, 4200, CacheItem.Status.PAUSED);
        Intent save = new Intent(P + "AudioCache.action.SAVE_CACHE");
        save.putExtra(P + "extra.FILENAME", "Audio223714_cache.dat");
        // SAVE_CACHE starts a saver service, and runStarted runs it to write the named file.
        cache.onStartCommand(save, 0, 1);
        runStarted();

        // A second instance starts empty, so everything it knows after LOAD_CACHE came from the
        // file.
        AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
        Intent load = new Intent(P + "AudioCache.action.LOAD_CACHE");
        load.putExtra(P + "extra.FILENAME", "Audio223714_cache.dat");
        other.onStartCommand(load, 0, 1);
        runStarted();
        // Both instances broadcast through the same application, so one list holds the setup's
        // STATUS_CHANGE, then SAVED and LOADED.
        assertEquals(List.of("STATUS_CHANGE", "SAVED", "LOADED"), broadcasts());
        assertTrue(other.isCached(FILE));
        assertEquals("/data/audio/walk.mp3", other.getPath(FILE));
        assertEquals(4200, other.getItem(FILE).progress);
        assertEquals(CacheItem.Status.PAUSED, other.getStatus(FILE));

        // Loading another name first starts an AudioCacheSaver, and only after that save has run
        // is the AudioCacheLoader for the new name started.
        other.requestLoad("Audio223715_cache.dat");
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        runStarted();
        Intent next = shadowOf(app).peekNextStartedService();
        assertEquals(AudioCacheLoader.class.getName(), next.getComponent().getClassName());
        assertEquals("Audio223715_cache.dat", next.getStringExtra(P + "extra.FILENAME"));
        runStarted();
        assertEquals(List.of("SAVED", "LOADED"), broadcasts());
        // After the other name is loaded, the item from the first file is no longer held.
        assertFalse(other.hasItem(FILE));
    }
}

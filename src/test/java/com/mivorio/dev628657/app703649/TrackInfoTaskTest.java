/*
 * Runs the track lookup tasks under Robolectric against a loopback server that acts as the JVM's
 * HTTP proxy, so the stream address below reaches it without a real host. Background work runs
 * inline on the test thread, but results are posted to the main looper, so each test idles that
 * looper before reading the shared results list. Separate tests cover status-page figures, error
 * codes, cancellation, and file and asset metadata.
 */
package com.mivorio.dev628657.app703649;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /**
     * This host is never resolved directly; requests reach the WebServer through the proxy
     * properties it sets.
     */
    private static final String STREAM = "http://radio.example.com:8000/morning";

    /**
     * Results and errors are collected in arrival order, with an error stored as the uri, a space
     * and the code, so a whole run can be compared as one list.
     */
    private final List<Object> results = new ArrayList<>();
    private final HtmlTrackInfoTask.ResultListener lookup = new HtmlTrackInfoTask.ResultListener() {
        @Override
        public void onResult(TrackInfo info) {
            results.add(info);
        }

        @Override
        public void onError(String uri, int code) {
            results.add(uri + " " + code);
        }
    };

    @Before
    public void runTasksInline() {
        // Makes execute() run the background step on the calling thread, while the completion
        // callback is still posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private void lookUp(WebServer server) {
        new HtmlTrackInfoTask(lookup).execute(STREAM);
        // Runs the posted callback; without this the results list would stay empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusPageGivesItsFiguresAndTitle() throws Exception {
        try (WebServer server = new WebServer().serve("/7.html", "text/html",
                "<html><body>12,1,40,500,9,128,Night Owls - Late, Later</body></html>")) {
            // The lookup has to finish inside the try, while the server is still the proxy.
            lookUp(server);
        }
        TrackInfo info = (TrackInfo) results.get(0);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(40, info.peakListeners);
        assertEquals(500, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        // The comma inside the title is expected to stay part of it, so only the first six fields
        // are read as numbers.
        assertEquals("Night Owls - Late, Later", info.getSongTitle());
    }

    @Test
    public void unusablePagesGiveErrorsWithTheUri() throws Exception {
        // A body without the comma-separated figures is expected to give code -1.
        try (WebServer server = new WebServer().serve("/7.html", "text/html", "<html><body>offline</body></html>")) {
            lookUp(server);
        }
        // No path is registered, so the server answers 404, which is expected to give code -3.
        try (WebServer server = new WebServer()) {
            lookUp(server);
        }
        // Each failed lookup is expected to report its error and then a null result, so two
        // lookups give four entries.
        List<Object> expected = new ArrayList<>();
        expected.add(STREAM + " -1");
        expected.add(null);
        expected.add(STREAM + " -3");
        expected.add(null);
        assertEquals(expected, results);
    }

    @Test
    public void cancelledLookupReportsNothing() throws Exception {
        try (WebServer server = new WebServer().serve("/7.html", "text/html", "<html><body>1,1,1,1,1,1,x</body></html>")) {
            HtmlTrackInfoTask task = new HtmlTrackInfoTask(lookup);
            // Cancelled before execute, so neither callback is expected to run.
            task.cancel(true);
            task.execute(STREAM);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(results.isEmpty());
    }

    @Test
    public void fileAndAssetTagsGiveTrackDetails() throws Exception {
        String file = "http://media.example.com/mivorio/morning-walk.mp3";
        // Registered under the URL with an empty header map, the key the file lookup is expected
        // to match.
        DataSource web = DataSource.toDataSource(file, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(web, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Night Owls");
        ShadowMediaMetadataRetriever.addMetadata(web, MediaMetadataRetriever.METADATA_KEY_DATE, "2019");
        // Every file descriptor is keyed as "asset", so the descriptor opened below matches this
        // entry whatever its offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource asset = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mornings");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2021");

        // Makes setting this path as a data source throw, which the lookup is expected to turn
        // into a null result.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/sdcard/missing.mp3"),
                new IllegalArgumentException("no such file"));

        new LocalInfoTask(results::add).execute(file);
        new AssetInfoTask(results::add).execute(
                RuntimeEnvironment.getApplication().getAssets().openFd("Audio223714/intro.wav"));
        new LocalInfoTask(results::add).execute("/sdcard/missing.mp3");
        // All three tasks ran inline, so their posted results arrive here in the order they were
        // executed.
        shadowOf(Looper.getMainLooper()).idle();

        TrackDetails webDetails = (TrackDetails) results.get(0);
        assertEquals("Night Owls", webDetails.artist);
        assertEquals("2019", webDetails.year);
        TrackDetails assetDetails = (TrackDetails) results.get(1);
        assertEquals("Mornings", assetDetails.album);
        assertEquals("2021", assetDetails.year);
        assertNull(results.get(2));
    }
}

/*
 * Stands in for the system in screen tests. The constructor makes AsyncTasks run inline, gives
 * every track a one-minute length and fixed metadata, and binds a single AudioService through the
 * shadow application. It also starts a WebServer with an m3u and a status page. open starts the
 * launcher, clicks the screen's row, builds the screen from the intent that click started, and
 * calls run. run repeatedly idles the main looper and handles each started service, until none is
 * left. The static helpers read rows, texts, menus, dialog sections, toasts and share intents;
 * close stops the server.
 */
package com.mivorio.dev628657.app703649;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Plays the system's part for screen tests: opens a screen from the launcher, runs the services
 * it starts, binds AudioService, and serves the screen's web tracks from a loopback server.
 */
final class ScreenHost implements AutoCloseable {

    /**
     * Package prefix used to build action and extra names.
     */
    static final String P = "com.mivorio.dev628657.app703649.";

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final WebServer web;
    /** What the streams' server answers for its status page. */
    volatile String statusPage = "<html><body>12,1,40,500,9,128,Night Owls - Late Show</body></html>";
    /** The lifecycle of the screen opened last. */
    ActivityController<? extends Activity> controller;

    /**
     * @param slug the name the screen's sample web tracks carry
     */
    ScreenHost(String slug) throws Exception {
        // AsyncTasks run on the calling thread, so their results are already in place when run()
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every track lasts a minute; every asset reads as one data source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Every file-descriptor data source maps to "asset", so the album metadata registered
        // under that key applies to any bundled asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Bundled Sounds");
        // The walk track is keyed by its URL with an empty header map and reports "Street Band" as
        // its artist.
        ShadowMediaMetadataRetriever.addMetadata(
                DataSource.toDataSource("http://media.example.com/mivorio/" + slug + "-walk.mp3", new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Street Band");
        // One service instance is shared: its binder answers binds to AudioService, and run()
        // hands it every start intent aimed at it.
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(null));
        // The m3u lives at "/mivorio/<slug>.m3u" with one entry. The "/7.html" handler reads
        // statusPage on each request, so a test can change the page between fetches.
        web = new WebServer()
                .serve("/mivorio/" + slug + ".m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:60,Night Owls - Late Show\nlate.mp3\n")
                .handle("/7.html", exchange -> {
                    byte[] page = statusPage.getBytes(StandardCharsets.UTF_8);
                    // The content length is the page's UTF-8 byte count, written before the body.
                    exchange.sendResponseHeaders(200, page.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(page);
                    }
                });
    }

    /**
     * Opens the screen from the launcher's list and lets it load its playlist.
     */
    <T extends Activity> T open(Class<T> screen) {
        Activity000 launcher = Robolectric.buildActivity(Activity000.class).setup().get();
        // The screen's row is found by its class name in the launcher's list of class names.
        int index = Arrays.asList(launcher.getParentClassNamesArray()).indexOf(screen.getName());
        ((ListView) launcher.findViewById(R.id.list)).performItemClick(null, index, index);
        // The screen is built from the intent the launcher started, so it receives the same action
        // and extras.
        ActivityController<T> opened = Robolectric.buildActivity(screen, shadowOf(launcher).getNextStartedActivity());
        // setup() runs create, start and resume, and visible() attaches the window; the controller
        // is kept for later lifecycle steps.
        controller = opened.setup().visible();
        run();
        return opened.get();
    }

    /**
     * Runs what the app started until nothing is left to do.
     */
    void run() {
        // Each handled service may post work or start further services, so the looper is idled
        // again on every pass. The loop ends only when no started service is queued.
        for( ;; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedService();
            if( next == null ) {
                return;
            }
            String name = next.getComponent().getClassName();
            if( name.equals(AudioService.class.getName()) ) {
                // Start intents for AudioService go to the one bound instance rather than a new
                // one, so playback state stays with the binding.
                audio.onStartCommand(next, 0, 1);
            }
            else {
                try {
                    // Any other service is loaded by its component class name, created afresh and
                    // given this single intent.
                    Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class), next)
                            .create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    static View row(Activity screen, int position) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // An exact 480 by 1600 pixel measure and layout makes the RecyclerView bind view holders;
        // a position only has a holder once it has been laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String rowTitle(Activity screen, int position) {
        return ((TextView) row(screen, position).findViewById(R.id.row_title)).getText().toString();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Opens a row's context menu and picks the entry of the given group.
     */
    void pickFromContextMenu(Activity screen, int position, int group) {
        View row = row(screen, position);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // The row's own context-menu listener is called directly to fill the menu builder.
        shadowOf(row).getOnCreateContextMenuListener().onCreateContextMenu(menu, row, null);
        for( int i = 0; i < menu.size(); i++ ) {
            MenuItem item = menu.getItem(i);
            // The first entry whose group matches is selected, and run() then processes whatever
            // work that selection started.
            if( item.getGroupId() == group ) {
                screen.onContextItemSelected(item);
                run();
                return;
            }
        }
        throw new AssertionError("no context menu entry of group " + group);
    }

    /**
     * The text of the info dialog's section, or "" when the section is hidden.
     */
    static String infoSection(Activity screen, int id) {
        // Dialog id 2 is the info dialog; a section that is not VISIBLE reads as "".
        TextView view = (TextView) shadowOf(screen).getDialogById(2).findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /**
     * The screen's options menu, as the action bar would create and prepare it.
     */
    static Menu optionsMenu(Activity screen) {
        MenuBuilder menu = new MenuBuilder(screen);
        // Create and then prepare, in the order the action bar uses, so items hidden or shown in
        // the prepare step are reflected.
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String sharedText(Activity screen) {
        Intent share = shadowOf(screen).getNextStartedActivity();
        // The next started activity must be ACTION_SEND; its EXTRA_TEXT is the text that was
        // shared.
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Override
    public void close() {
        // Stops the loopback server started in the constructor.
        web.close();
    }
}

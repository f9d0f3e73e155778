/*
 * Tests the per-screen playlist managers, which are IntentServices handling LOAD, SAVE, EXPAND and
 * CANCEL requests. A request is an intent whose action holds the screen name and the verb, with
 * the file name as an extra. run creates the manager and handles one intent on the test thread, so
 * its broadcasts are recorded by the time run returns. Each manager keeps its playlist in static
 * state, set and read through setCurrentPlaylist/getCurrentPlaylist or
 * setLoadedPlaylist/getLoadedPlaylist. Tests therefore seed that state before SAVE or EXPAND and
 * read it back after LOAD. The expansion tests serve an m3u file from a local WebServer.
 */
package com.mivorio.dev628657.app703649;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String P = "com.mivorio.dev628657.app703649.";
    /**
     * Extras share one prefix across all managers, while actions and broadcasts also carry the
     * screen name.
     */
    private static final String EXTRA = P + "PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();

    private static Intent request(String screen, String action, String filename) {
        // For example, screen "Audio223714" and action "SAVE" give
        // "com.mivorio.dev628657.app703649.Audio223714.PlaylistManager.action.SAVE". A null file
        // name is still put as an extra.
        Intent intent = new Intent(P + screen + ".PlaylistManager.action." + action);
        intent.putExtra(EXTRA + "FILENAME", filename);
        return intent;
    }

    /** Hands a request to a manager, as its worker thread would. */
    private static <T extends IntentService> IntentServiceController<T> run(Class<T> manager, Intent intent) {
        // create() followed by handleIntent() runs onHandleIntent synchronously instead of on a
        // worker thread.
        return Robolectric.buildIntentService(manager, intent).create().handleIntent();
    }

    /** The names of the broadcasts sent since the last call, after the screen's prefix. */
    private List<String> broadcasts(String screen) {
        List<String> names = new ArrayList<>();
        for( Intent intent : shadowOf(app).getBroadcastIntents() ) {
            // For example, the action "...PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" with
            // status "STALE" is listed as "PLAYLIST_NOT_LOADED:STALE".
            String name = intent.getAction().replace(P + screen + ".PlaylistManager.broadcast.", "");
            String status = intent.getStringExtra(EXTRA + "STATUS");
            names.add(status != null ? name + ":" + status : name);
        }
        shadowOf(app).clearBroadcastIntents();
        return names;
    }

    private static Playlist twoTracks(String id, String name) {
        // Two tracks: an asset described as "clip" and a web file.
        return new Playlist.PlaylistExpander(id, name).expand(
                new String[] {"intro.wav", "http://media.example.com/a.mp3"}, new String[] {"Intro", "A"},
                new String[] {"clip", "web file"}, new String[] {"asset", "file"}).build();
    }

    @Test
    public void loadOfASavedFileGivesAnEqualPlaylist() {
        Playlist saved = twoTracks("list-1", "Audio223714/playlist");
        // Non-default author, shuffle, repeat and index values are set so the round trip shows
        // that each one is saved and restored.
        saved.author = "Mivorio";
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        saved.setCurrentIndex(1);
        Audio223714_PlaylistManager.setCurrentPlaylist(saved);
        run(Audio223714_PlaylistManager.class, request("Audio223714", "SAVE", "Audio223714_playlist.json"));
        assertEquals(List.of("PLAYLIST_SAVED"), broadcasts("Audio223714"));

        // The static playlist is cleared so that whatever LOAD produces can only come from the
        // saved file.
        Audio223714_PlaylistManager.setCurrentPlaylist(null);
        run(Audio223714_PlaylistManager.class, request("Audio223714", "LOAD", "Audio223714_playlist.json"));
        assertEquals(List.of("PLAYLIST_LOADED"), broadcasts("Audio223714"));
        assertEquals(PlaylistStatus.FRESH, Audio223714_PlaylistManager.getStatus(app));
        Playlist loaded = Audio223714_PlaylistManager.getCurrentPlaylist();
        assertEquals(true, loaded.isSamePlaylist(saved));
        assertEquals("Audio223714", loaded.folder);
        assertEquals("Mivorio", loaded.author);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(2, loaded.size());
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals("http://media.example.com/a.mp3", loaded.getUri(1));
        assertEquals(TrackType.ASSET, loaded.getItem(0).type);
        assertEquals("clip", loaded.getItem(0).description);
    }

    @Test
    public void expandWithSaveGivesExpandedThenSaved() throws Exception {
        // The m3u has one entry with EXTINF artist and title data and one bare URL;
        // try-with-resources closes the server at the end.
        try (WebServer server = new WebServer().serve("/mivorio/evening.m3u", "audio/x-mpegurl",
                "#EXTM3U\n#EXTINF:120,Night Owls - Late Show\nlate.mp3\nhttp://media.example.com/other/dawn.mp3\n")) {
            // The template built from the application supplies the seeded playlist, whose id and
            // name the expanded playlist must keep.
            Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
            template.name = "Audio223715/playlist_703649_628657_223715";
            template.className = P + "Audio223715";
            Playlist seeded = template.build();
            Audio223715_PlaylistManager.setLoadedPlaylist(seeded);

            Intent expand = request("Audio223715", "EXPAND", "Audio223715_playlist.json");
            // The four extras are resource ids of parallel arrays, the same shape as the arrays
            // passed to expand().
            expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio223715_track_files);
            expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio223715_track_titles);
            expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio223715_track_descriptions);
            expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio223715_track_types);
            // With this flag the manager saves after expanding, giving the two broadcasts in that
            // order.
            expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
            run(Audio223715_PlaylistManager.class, expand);

            assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts("Audio223715"));
            Playlist expanded = Audio223715_PlaylistManager.getLoadedPlaylist();
            assertEquals(seeded.id, expanded.id);
            assertEquals(seeded.name, expanded.name);
            // Items 3 and 4 come from the m3u lines.
            assertEquals(5, expanded.size());
            AudioItem late = expanded.getItem(3);
            // "Night Owls - Late Show" splits at " - " into artist and title. The relative
            // "late.mp3" resolves under the playlist's "/mivorio/" folder, and the bare dawn.mp3
            // line takes its file name as its title.
            assertEquals("Late Show", late.title);
            assertEquals("Night Owls", late.artist);
            assertEquals("http://media.example.com/mivorio/late.mp3", late.uri);
            assertEquals("dawn.mp3", expanded.getItem(4).title);
        }
    }

    @Test
    public void expansionThatCannotFetchItsPlaylistIsAnError() throws Exception {
        // The server has no paths registered, so fetching the playlist fails and expansion reports
        // ERROR_EXPANDING.
        try (WebServer server = new WebServer()) {
            Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
            template.name = "Audio223714/playlist_703649_628657_223714";
            Audio223714_PlaylistManager.setCurrentPlaylist(template.build());
            Intent expand = request("Audio223714", "EXPAND", "Audio223714_playlist.json");
            expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio223714_track_files);
            expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio223714_track_titles);
            expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio223714_track_descriptions);
            expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio223714_track_types);
            run(Audio223714_PlaylistManager.class, expand);
            assertEquals(List.of("ERROR:ERROR_EXPANDING"), broadcasts("Audio223714"));
        }
    }

    @Test
    public void staleFileIsNotLoaded() throws Exception {
        Audio223716_PlaylistManager.setCurrentPlaylist(twoTracks("list-2", "Audio223716/playlist"));
        run(Audio223716_PlaylistManager.class, request("Audio223716", "SAVE", "Audio223716_playlist.json"));
        // The file is 20 ms old or more when loaded, which is past the 10 ms limit, so it is
        // reported STALE.
        Thread.sleep(20);
        Intent load = request("Audio223716", "LOAD", "Audio223716_playlist.json");
        load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
        run(Audio223716_PlaylistManager.class, load);
        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED:STALE"), broadcasts("Audio223716"));
    }

    @Test
    public void missingFileIsNotFound() {
        // No file was saved for this screen, so the status is NOT_FOUND.
        run(Audio223717_PlaylistManager.class, request("Audio223717", "LOAD", "Audio223717_playlist.json"));
        assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND"), broadcasts("Audio223717"));
    }

    @Test
    public void unreadableFileIsALoadingErrorInEveryManager() throws Exception {
        for( Class<? extends IntentService> manager : List.of(Audio223714_PlaylistManager.class,
                Audio223715_PlaylistManager.class, Audio223716_PlaylistManager.class,
                Audio223717_PlaylistManager.class, Audio223718_PlaylistManager.class) ) {
            // For example, "Audio223714_PlaylistManager" gives the screen "Audio223714" and the
            // file "Audio223714_playlist.json".
            String screen = manager.getSimpleName().replace("_PlaylistManager", "");
            // Mode 0 overwrites the file with text that is not a playlist.
            try (java.io.OutputStream out = app.openFileOutput(screen + "_playlist.json", 0)) {
                out.write("not a playlist".getBytes());
            }
            run(manager, request(screen, "LOAD", screen + "_playlist.json"));
            assertEquals(List.of("PLAYLIST_NOT_LOADED:ERROR_LOADING"), broadcasts(screen));
        }
    }

    @Test
    public void cancelledManagerDoesNotLoad() {
        Audio223718_PlaylistManager.setCurrentPlaylist(twoTracks("list-3", "Audio223718/playlist"));
        Audio223718_PlaylistManager manager =
                run(Audio223718_PlaylistManager.class, request("Audio223718", "SAVE", "Audio223718_playlist.json")).get();
        // CANCEL goes through onStartCommand with start id 2, and LOAD is then handed to
        // onHandleIntent directly. The manager answers CANCELLED_LOADING instead of loading.
        manager.onStartCommand(request("Audio223718", "CANCEL", null), 0, 2);
        manager.onHandleIntent(request("Audio223718", "LOAD", "Audio223718_playlist.json"));
        assertEquals(List.of("PLAYLIST_SAVED", "ERROR:CANCELLED_LOADING"), broadcasts("Audio223718"));
    }

    @Test
    public void requestsWithoutInputFail() {
        // A missing file name gives ERROR_LOADING, and SAVE or EXPAND with no current playlist
        // give ERROR_SAVING and ERROR_EXPANDING, each sent as an ERROR broadcast with a status.
        run(Audio223714_PlaylistManager.class, request("Audio223714", "LOAD", null));
        Audio223714_PlaylistManager.setCurrentPlaylist(null);
        run(Audio223714_PlaylistManager.class, request("Audio223714", "SAVE", "Audio223714_playlist.json"));
        run(Audio223714_PlaylistManager.class, request("Audio223714", "EXPAND", "Audio223714_playlist.json"));
        assertEquals(List.of("ERROR:ERROR_LOADING", "ERROR:ERROR_SAVING", "ERROR:ERROR_EXPANDING"),
                broadcasts("Audio223714"));
        // None of the failed requests leaves a current playlist behind.
        assertNull(Audio223714_PlaylistManager.getCurrentPlaylist());
    }
}

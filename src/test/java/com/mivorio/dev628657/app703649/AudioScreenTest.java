/*
 * An abstract base that runs one set of playlist screen tests against any screen class. Each
 * subclass passes the screen, its address slug, the first word of its titles, its title and a
 * function reading its playlist manager's status. A ScreenHost opened before each test starts the
 * screen and exposes the audio service as host.audio; tests call host.run() after an action and
 * before asserting. The tests cover playback and seeking, persisted shuffle and repeat modes,
 * sharing, track info for each kind of track including live stream status, refresh through the
 * manager, and ending background work when the screen is recreated or destroyed.
 */
package com.mivorio.dev628657.app703649;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.function.Function;

/**
 * What every playlist screen offers, run through a screen as the launcher opens it. Each
 * screen's sample tracks are an asset, a file on the web, a live stream and an M3U playlist.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AudioScreenTest<T extends Activity> {

    private final Class<T> screenClass;
    private final String slug;
    private final String word;
    private final String title;
    /**
     * Reads the status a screen's playlist manager stores; the screen is passed in as the
     * ContextWrapper, so each subclass can supply its own manager's getStatus.
     */
    private final Function<ContextWrapper, PlaylistStatus> managerStatus;

    /**
     * @param slug  the name in the screen's web addresses, e.g. "morning"
     * @param word  the first word of the screen's track titles, e.g. "Morning"
     * @param title the screen's title
     */
    AudioScreenTest(Class<T> screenClass, String slug, String word, String title,
                    Function<ContextWrapper, PlaylistStatus> managerStatus) {
        this.screenClass = screenClass;
        this.slug = slug;
        this.word = word;
        this.title = title;
        this.managerStatus = managerStatus;
    }

    private ScreenHost host;
    private T screen;

    @Before
    public void openFromTheLauncher() throws Exception {
        // Each test gets a fresh host keyed by the screen's slug.
        host = new ScreenHost(slug);
        screen = host.open(screenClass);
    }

    @After
    public void stopHost() {
        // Closed after every test, so one test's host does not carry over into the next.
        host.close();
    }

    @Test
    public void opensWithItsRows() {
        assertEquals(title, screen.getTitle().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(word + " Intro", ScreenHost.rowTitle(screen, 0));
        // Row 3 reads Late Show for every screen, so it does not use the screen's word.
        assertEquals("Late Show", ScreenHost.rowTitle(screen, 3));
        assertNotNull(ScreenHost.optionsMenu(screen).findItem(R.id.refresh));
    }

    @Test
    public void playsAndFollowsTheService() {
        ScreenHost.row(screen, 1).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, host.audio.getState());
        assertEquals(word + " Walk", ScreenHost.text(screen, R.id.track_title));
        // The total shows as m:ss: a 60000 ms duration is 60 s, which is 1 minute and 0 seconds,
        // so 1:00.
        assertEquals("1:00", ScreenHost.text(screen, R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Progress 30000 with fromUser true acts as a seek, so once paused, the current time reads
        // 0:30 (30000 ms is 30 s).
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        screen.findViewById(R.id.pause).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Paused, host.audio.getState());
        assertEquals("0:30", ScreenHost.text(screen, R.id.time_current));

        screen.findViewById(R.id.play).performClick();
        // Next moves from row 1 to row 2, whose title the service reports as its now-playing text.
        screen.findViewById(R.id.next).performClick();
        host.run();
        assertEquals(word + " Radio", host.audio.getNowPlayingText());
        screen.findViewById(R.id.prev).performClick();
        host.run();
        assertEquals(word + " Walk", ScreenHost.text(screen, R.id.track_title));

        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertEquals(AudioService.PlaybackState.Stopped, host.audio.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatPersistAndTheServiceFollows() {
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ScreenHost.lastToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("Repeating the current track", ScreenHost.lastToast());
        // One tap on the repeat indicator gives ONE_TRACK; the menu items below then set the modes
        // directly.
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audio.getRepeatMode());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audio.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audio.getShuffleMode());

        // A newly opened screen shows the chosen modes as checked, which shows they were persisted
        // and not only held by the first screen.
        T again = host.open(screenClass);
        assertEquals(true, ScreenHost.optionsMenu(again).findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(true, ScreenHost.optionsMenu(again).findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void sharesFromTheMenuAndTheContextMenu() {
        shadowOf(screen).clickMenuItem(R.id.share);
        // With nothing playing, the share text names the app alone.
        assertEquals("Listening to Mivorio Audio", ScreenHost.sharedText(screen));
        // Item 4 of row 3's context menu shares that row, with its artist in parentheses and its
        // address.
        host.pickFromContextMenu(screen, 3, 4);
        assertEquals("Listening to Late Show (Night Owls) http://media.example.com/mivorio/late.mp3",
                ScreenHost.sharedText(screen));
        ScreenHost.row(screen, 1).performClick();
        host.run();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to " + word + " Walk http://media.example.com/mivorio/" + slug + "-walk.mp3",
                ScreenHost.sharedText(screen));
    }

    @Test
    public void showsTrackInfoForEachKindOfTrack() {
        // Item 6 opens track info. For the live stream on row 2, the host's status page gives the
        // song and the lines for listeners, peak, capacity and bitrate.
        host.pickFromContextMenu(screen, 2, 6);
        assertEquals(word + " Radio\n\nNight Owls - Late Show", ScreenHost.infoSection(screen, R.id.title_text));
        assertEquals("Server online\n12 listeners (9 unique)\nPeak: 40 listeners\nRoom for 500 listeners\n128 kbit/s",
                ScreenHost.infoSection(screen, R.id.shoutcast_text));
        assertEquals("A live stream.", ScreenHost.infoSection(screen, R.id.description_text));
        host.pickFromContextMenu(screen, 0, 6);
        assertEquals(word + " Intro", ScreenHost.infoSection(screen, R.id.title_text));
        assertEquals("Bundled Sounds", ScreenHost.infoSection(screen, R.id.album_text));
        host.pickFromContextMenu(screen, 1, 6);
        assertEquals("Street Band", ScreenHost.infoSection(screen, R.id.artist_text));
        // The web file has no stream status section, and no dialog with id 3 is left.
        assertEquals("", ScreenHost.infoSection(screen, R.id.shoutcast_text));
        assertNull(shadowOf(screen).getDialogById(3));
    }

    @Test
    public void unusableStatusPageIsNotLookedUpAgain() {
        // This body cannot be split into seven comma-separated fields, so the title shows without
        // a song.
        host.statusPage = "<html><body>no status here</body></html>";
        host.pickFromContextMenu(screen, 2, 6);
        assertEquals(word + " Radio", ScreenHost.infoSection(screen, R.id.title_text));
        // A valid page served afterwards must not change the result, so the failed lookup is not
        // repeated for this stream.
        host.statusPage = "<html><body>1,1,1,1,1,1,Other Song</body></html>";
        host.pickFromContextMenu(screen, 2, 6);
        assertEquals(word + " Radio", ScreenHost.infoSection(screen, R.id.title_text));
        assertEquals("A live stream.", ScreenHost.infoSection(screen, R.id.description_text));
    }

    @Test
    public void refreshExpandsThroughTheManager() {
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.run();
        // Refresh takes the manager through to SAVED, and row 3 still reads Late Show afterwards.
        assertEquals(PlaylistStatus.SAVED, managerStatus.apply(screen));
        assertEquals("Late Show", ScreenHost.rowTitle(screen, 3));
    }

    @Test
    public void goToCurrentTrackAndStop() {
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No track is playing", ScreenHost.lastToast());
        ScreenHost.row(screen, 0).performClick();
        host.run();
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.run();
        assertEquals(true, host.audio.isStopped());
    }

    @Test
    public void rotationWhileAnAssetLookupRunsEndsInTheErrorToast() {
        // A no-op executor means the asset lookup never runs, so it is still pending when the
        // screen is recreated.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        host.pickFromContextMenu(screen, 0, 6);
        host.controller.recreate();
        // The system restores the managed progress dialog, and so prepares it again.
        host.controller.get().showDialog(3);
        host.run();
        // The recreated screen never gets the lookup's result and must end with the error toast
        // instead of waiting.
        assertEquals("Unable to get track info", ScreenHost.lastToast());
    }

    /** Whichever state a screen blinks its time label in, the blinking ends with the screen. */
    @Test
    public void timeLabelStopsBlinkingWithTheScreen() {
        ScreenHost.row(screen, 1).performClick();
        host.run();
        // Destroying while playing must end any blinking the screen started.
        host.controller.pause().stop().destroy();
        assertTimeLabelStill(screen);
        T again = host.open(screenClass);
        // Pausing gives the other state in which the label may blink, before this screen is
        // destroyed in turn.
        again.findViewById(R.id.pause).performClick();
        host.run();
        host.controller.pause().stop().destroy();
        assertTimeLabelStill(again);
    }

    /**
     * Records the label's visibility, advances the main looper by 500 ms and expects no change; a
     * callback still toggling the label would flip it within that span.
     */
    private static void assertTimeLabelStill(Activity gone) {
        int visibility = gone.findViewById(R.id.time_current).getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(visibility, gone.findViewById(R.id.time_current).getVisibility());
    }
}

/*
 * Drives AudioService through its start-command intents and checks the broadcasts it sends and the
 * state it reports. Setup binds the service and hands it a three-track playlist: one asset and two
 * web files. send delivers an action with a track index and then drains the main looper, so work
 * the service posted has run before any assertion. broadcasts turns the recorded broadcasts into
 * short names and clears them, so each check sees only what happened since the previous call.
 * finishTrack advances the clock past the three-second track length so the track can reach its
 * end.
 */
package com.mivorio.dev628657.app703649;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Prefix shared by actions, broadcasts and extras; the helpers append suffixes such as
     * "extra.TRACK_INDEX" or "broadcast.".
     */
    private static final String P = "com.mivorio.dev628657.app703649.";

    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void bindAndHandOverAPlaylist() {
        // Each track lasts three seconds and is ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // create() runs the service's onCreate; the service is then driven directly rather than
        // through a started context.
        service = Robolectric.buildService(AudioService.class).create().get();
        // The binder returned by onBind must hold a reference to this same service instance, which
        // assertSame checks.
        ServiceBinder<?> binder = (ServiceBinder<?>) service.onBind(new Intent(P + "audio.action.START"));
        assertSame(service, binder.serviceReference.get());
        // The four arrays are parallel and read by the same index: files, titles, descriptions and
        // track types. Index 0 is the bundled "intro.wav" and 1 and 2 are web files.
        playlist = new Playlist.PlaylistExpander("list", "Audio223714/playlist").expand(
                new String[] {"intro.wav", "http://media.example.com/b.mp3", "http://media.example.com/c.mp3"},
                new String[] {"Intro", "B", "C"}, new String[] {"", "", ""},
                new String[] {"asset", "file", "file"}).build();
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action);
        intent.putExtra(P + "extra.TRACK_INDEX", index);
        // Flags 0 and start id 1; the looper is idled afterwards so state changes and broadcasts
        // are already recorded when send returns.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The broadcasts since the last call: states by name, other broadcasts by their action. */
    private List<String> broadcasts() {
        List<String> names = new ArrayList<>();
        for( Intent intent : shadowOf(app).getBroadcastIntents() ) {
            // The prefix is stripped, so ".broadcast.STATE_CHANGED" becomes "STATE_CHANGED".
            // State, text and error broadcasts are then replaced by the value they carry.
            String name = intent.getAction().replace(P + "broadcast.", "");
            if( name.equals("STATE_CHANGED") ) {
                name = intent.getStringExtra(P + "extra.STATE");
            }
            else if( name.equals("NOW_PLAYING_TEXT_CHANGED") ) {
                name = "text " + intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
            }
            else if( name.equals("ERROR") ) {
                name = "error " + intent.getStringExtra(P + "extra.ERROR_MESSAGE");
            }
            names.add(name);
        }
        // Clearing means the next call returns only broadcasts sent after this one.
        shadowOf(app).clearBroadcastIntents();
        return names;
    }

    private void finishTrack() {
        // 3100 ms is 100 ms more than the 3000 ms duration set up in the media info provider.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
    }

    @Test
    public void playsPausesStopsAndSteps() {
        // Playing index 1 selects "B". The broadcasts arrive in this order: the track change, its
        // text, Preparing, then Playing, because the media info reports no preparation delay.
        send(service.getPlayAction(), 1);
        assertEquals(List.of("TRACK_CHANGED", "text B", "Preparing", "Playing"), broadcasts());
        assertEquals("B", service.getNowPlayingText());
        assertEquals(3000, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);

        // Next moves from 1 to 2, and two Previous steps from 2 land on 0, the "Intro" asset.
        send(service.getNextAction(), 0);
        assertEquals(2, playlist.getCurrentIndex());
        send(service.getPreviousAction(), 0);
        send(service.getPreviousAction(), 0);
        assertEquals("Intro", service.getCurrentItem().title);
        assertEquals(true, service.isPlaying());
        // Track 0 is an asset, so it is reported as not streaming.
        assertEquals(false, service.isStreaming());
        // Discards the broadcasts from stepping, so the next assertion sees only pause, play and
        // stop.
        broadcasts();

        send(service.getPauseAction(), 0);
        send(service.getPlayAction(), 0);
        send(service.getStopAction(), 0);
        assertEquals(List.of("Paused", "Playing", "Stopped"), broadcasts());
        // After Stop the position reads -1.
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void endOfTrackFollowsTheRepeatMode() {
        // With the repeat mode left as built, reaching the end of the last track leaves the
        // service stopped.
        send(service.getPlayAction(), 2);
        finishTrack();
        assertEquals(true, service.isStopped());

        // ONE_TRACK replays the same track, so the index stays at 2 and playback continues.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        finishTrack();
        assertEquals(2, playlist.getCurrentIndex());
        assertEquals(true, service.isPlaying());

        // ALL_TRACKS wraps from the last track, index 2, back to index 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(true, service.isPlaying());
    }

    @Test
    public void playerErrorIsBroadcast() {
        // Registering an exception for this data source makes the player fail on c.mp3. The
        // service then reports Stopped, followed by an error carrying the exception's message.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://media.example.com/c.mp3"),
                new IOException("unreachable"));
        send(service.getPlayAction(), 2);
        assertEquals(List.of("TRACK_CHANGED", "text C", "Stopped", "error unreachable"), broadcasts());
    }
}

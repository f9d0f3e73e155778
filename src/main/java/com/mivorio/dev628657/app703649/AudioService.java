/*
 * Owns one MediaPlayer at a time and plays the current item of a Playlist that bound screens share
 * with it through ServiceBinder. playCurrent tears down the old player, loads the item from assets
 * or by uri and prepares it asynchronously, and onPrepared starts it. Each state change is copied
 * into the playlist and broadcast only within this app, and completion advances the playlist or
 * stops. Audio focus and the foreground notification are taken in start and given up in
 * releasePlayer.
 */
package com.mivorio.dev628657.app703649;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the current item of the playlist it is given with a MediaPlayer. Screens bind to it, send
 * it play, pause, stop, next and previous requests, and follow its broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.mivorio.dev628657.app703649.";
    private static final String CHANNEL = "playback";

    /** The player type the screens asked for; 0 is the MediaPlayer, the only one there is. */
    public int playerType;

    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    private AudioItem currentItem;
    /**
     * True only between onPrepared and the next releasePlayer; it guards every call that needs a
     * prepared player.
     */
    private boolean prepared;
    /** Set when a short loss of audio focus paused playback, which resumes when focus returns. */
    private boolean resumePending;

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if( getPlayAction().equals(action) ) {
            play(intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", 0));
        }
        else if( getPauseAction().equals(action) ) {
            pause();
        }
        else if( getStopAction().equals(action) ) {
            stop();
        }
        else if( getNextAction().equals(action) ) {
            // Next and previous restart playback only when the playlist reports that it moved.
            if( playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL) ) {
                playCurrent();
            }
        }
        else if( getPreviousAction().equals(action) ) {
            if( playlist != null && playlist.previous() ) {
                playCurrent();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Keeps the instance, so the screen and the service share its current index and state.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if( playlist != null ) {
            // Pushes the current state into the new playlist at once, since setState would only
            // update it on the next change.
            playlist.playbackState = state;
        }
    }

    public void setResumePending(boolean resumePending) {
        this.resumePending = resumePending;
    }

    public PlaybackState getState() {
        return state;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True when the current item plays from the network.
     */
    public boolean isStreaming() {
        return currentItem != null && currentItem.isRemote();
    }

    /** In ms; -1 when unknown. */
    public int getDuration() {
        // The prepared check keeps these off a player that is released or still preparing.
        return prepared ? player.getDuration() : -1;
    }

    /** In ms; -1 when unknown. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null ? currentItem.title : "";
    }

    public void seekTo(int millis) {
        if( prepared ) {
            player.seekTo(millis);
            // Broadcasts the requested millis, not a position read back from the player.
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", millis);
            sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if( playlist != null ) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Resumes when paused on that track, else starts it.
     */
    private void play(int index) {
        if( playlist == null || !playlist.isValidIndex(index) ) {
            return;
        }
        // Resuming needs the same index and the very same item instance; otherwise the track
        // restarts from the beginning.
        if( state == PlaybackState.Paused && prepared && index == playlist.getCurrentIndex()
                && playlist.getItem(index) == currentItem ) {
            start();
            return;
        }
        playlist.setCurrentIndex(index);
        playCurrent();
    }

    private void playCurrent() {
        // Releasing first clears prepared, gives up audio focus and removes the foreground
        // notification; start takes them again.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        // A null current item stops playback without the track broadcasts.
        if( currentItem == null ) {
            setState(PlaybackState.Stopped);
            return;
        }
        Intent changed = broadcast("TRACK_CHANGED");
        changed.putExtra(PREFIX + "extra.TRACK_INDEX", playlist.getCurrentIndex());
        sendBroadcast(changed);
        Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        sendBroadcast(text);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if( currentItem.isAsset() ) {
                String folder = playlist.folder;
                // Asset items resolve under the playlist folder: folder "tours" and uri "a.mp3"
                // open "tours/a.mp3", and with no folder the uri is used as is.
                try (AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.isEmpty()
                        ? currentItem.uri : folder + "/" + currentItem.uri)) {
                    // The offset and length are needed because an asset can sit inside the package
                    // file; the descriptor may be closed once setDataSource returns.
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            }
            else {
                player.setDataSource(currentItem.uri);
            }
            // Preparing is broadcast before prepareAsync, and onPrepared or onError follows later.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Setup failures report the exception message, or the item's uri when there is none.
            fail(e.getMessage() != null ? e.getMessage() : currentItem.uri);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        start();
    }

    private void start() {
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Focus is requested on every start, including resumes from pause.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        startForeground(1, notification());
        setState(PlaybackState.Playing);
    }

    private void pause() {
        // Only Playing pauses, so a pause while Preparing is ignored and playback still starts
        // when preparation ends.
        if( state == PlaybackState.Playing ) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When the playlist cannot advance, the player is released and the state becomes Stopped.
        if( playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED) ) {
            playCurrent();
        }
        else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail("Playback error " + what + " (" + extra + ")");
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion
        // and advance the playlist.
        return true;
    }

    private void fail(String message) {
        // Stops before broadcasting, so the Stopped state reaches receivers before ERROR.
        stop();
        Intent error = broadcast("ERROR");
        error.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        sendBroadcast(error);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        if( focusChange == AudioManager.AUDIOFOCUS_GAIN ) {
            // Resumes only when resumePending is set and playback is paused; the flag is cleared
            // either way.
            if( resumePending && state == PlaybackState.Paused ) {
                start();
            }
            resumePending = false;
        }
        else if( state == PlaybackState.Playing ) {
            pause();
            // Every other focus change pauses playing audio, but only AUDIOFOCUS_LOSS_TRANSIENT
            // marks it for resuming, so a permanent loss or a duck request stays paused.
            resumePending = focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT;
        }
    }

    private void releasePlayer() {
        // Cleared before release so getDuration, getCurrentPosition and seekTo stop using the
        // player.
        prepared = false;
        if( player != null ) {
            player.release();
            player = null;
        }
        ((AudioManager) getSystemService(AUDIO_SERVICE)).abandonAudioFocus(this);
        stopForeground(true);
    }

    private Notification notification() {
        Notification.Builder builder = new Notification.Builder(this);
        if( Build.VERSION.SDK_INT >= 26 ) {
            // From API 26 a notification needs a channel; creating it again on each start keeps
            // the existing one.
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL);
        }
        return builder.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(getNowPlayingText()).build();
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if( playlist != null ) {
            // The playlist's copy of the state is kept in step so a screen holding the same
            // playlist can read it.
            playlist.playbackState = newState;
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        intent.putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(getPackageName());
        return intent;
    }
}

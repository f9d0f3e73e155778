/*
 * Shows one fixed audio playlist, built from resource arrays, and controls its playback through
 * the bound AudioService. Playlist data moves through Audio223718_PlaylistManager. The activity
 * starts LOAD, EXPAND or SAVE requests, hands playlists over through the manager's
 * current-playlist slot, and reacts to the manager's broadcasts in PlaylistManagerReceiver.
 * Playback state comes back from the service as broadcasts handled by AudioServiceReceiver, which
 * updates the seek bar, title, play/pause buttons and list rows. onStart binds the service and
 * registers the three receivers, and onStop undoes both, so these callbacks arrive only between
 * the two. Shuffle and repeat choices are kept in the PREFS_NAME preferences and copied onto each
 * playlist, and a per-track context menu leads to track info, sharing, system sounds and cache
 * actions.
 */
package com.mivorio.dev628657.app703649;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Activity to play audio files
 */
public class Audio223718 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Name of the shared preferences file that holds PLAYLIST_MODE and REPEAT_MODE. It is separate
     * from getPreferences, the activity's own file, where savePlaylistState keeps listIndex,
     * playerState and currentTrack.
     */
    private static final String PREFS_NAME = "com.mivorio.dev628657.app703649.AudioActivity";

    /**
     * Each code serves two roles: it is the runtime permission request code, and it is the value
     * kept in pendingPermissionType. onRequestPermissionsResult and requestFilePermission map 1, 2
     * and 3 back to the ringtone, notification and alarm types of RingtoneManager.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    /**
     * Group ids of context menu items. The item id of the same entry is the track index, so
     * onContextItemSelected reads the action from the group and the track from the id.
     * onCreateTrackContextMenu here adds the track info, ringtone, notification, alarm and share
     * groups.
     */
    private static final int OPTION_GROUP_RINGTONE = 1;
    private static final int OPTION_GROUP_NOTIFICATION = 2;
    private static final int OPTION_GROUP_ALARM = 3;
    private static final int OPTION_GROUP_SHARE = 4;
    private static final int OPTION_GROUP_TRACK_INFO = 6;
    private static final int OPTION_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int OPTION_GROUP_DOWNLOAD = 12;
    private static final int OPTION_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int OPTION_GROUP_PLAY = 14;
    private static final int OPTION_GROUP_RESUME = 15;
    private static final int OPTION_GROUP_PAUSE = 16;
    private static final int OPTION_GROUP_STOP = 17;
    private static final int OPTION_GROUP_RESET = 18;
    private static final int OPTION_GROUP_DELETE_FILE = 19;

    private static boolean firstRun = true;

    /**
     * File name handed to the playlist manager for LOAD, SAVE and the save that follows EXPAND, so
     * all three use the same stored playlist.
     */
    private static final String PLAYLIST_FILE = "Audio223718_playlist.json";
    /**
     * The last text passed to setTrackTitle. It is saved across recreation, and the Stopped state
     * and the now-playing handler compare it with the no_track string to decide whether to blank
     * the title.
     */
    private String statusText;
    /**
     * -1 means not resolved yet; onCreate fills it once from ResourceHelper.getAccentColor. Share
     * actions then pass it to ResourceHelper.getAppName for their fallback text.
     */
    int appIconRes = -1;

    /**
     * AudioService binder that allows us to control the audio playback and
     * query the playback status.
     */
    private AudioService audioService;

    /**
     * BroadcastReceiver for the playback messages from the AudioService.
     */
    private AudioServiceReceiver serviceReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Remembers which sound action and which track wait for a permission while a system dialog or
     * the settings screen is open. -1 in both means nothing is pending. Every outcome path (grant,
     * denial, cancel or settings result) resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * The following variables save equivalent values from the preferences.
     */
    private StreamMode streamMode = StreamMode.STREAM;
    /**
     * A single Toast reused by showToast, so quick repeated mode changes replace the visible text
     * instead of queueing several toasts.
     */
    private Toast toast = null;

    private int accentColor = -536870913;
    private int iconColor = -536870913;
    private int toolbarColor;

    /**
     * Indicates that the Service is bound.
     */
    private boolean serviceBound = false;

    /**
     * Indicates that we are in the process of binding to the service.
     */
    private boolean serviceBinding = false;

    /**
     * Gates for the track context menu. Each one is checked both when the menu is built and again
     * in onContextItemSelected, so an entry that is not offered is also ignored if its group id
     * arrives anyway.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Next visibility for the current-time view; blinkTimer applies it and then flips it on each
     * tick while playback is paused.
     */
    private boolean blinkVisible = false;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private View trackInfoView;

    /**
     * Ids for the showDialog API. GETTING_TRACK_INFO_DIALOG is the progress dialog, and preparing
     * it starts the lookup. TRACK_INFO_DIALOG displays the result from the trackInfo* fields.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Whether the track info dialog is open, and its scroll offset; both are written to the saved
     * state so a recreated activity reopens the dialog at the same position.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    /**
     * Created while the activity is constructed, so the Runnables posted to it run on that thread;
     * the track info callbacks use it to reach the UI.
     */
    private final Handler handler = new Handler();

    /**
     * The track whose info is being fetched; non-null means a lookup is pending. It is saved as a
     * parcelable and cleared when a result, a cancel or an error arrives.
     */
    AudioItem pendingTrackItem;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    TrackInfoTask trackInfoTask;
    /**
     * Uri of a live stream whose status page could not be used; isNewHtml returns false for it.
     * Declared volatile, so a write from any thread is seen by later reads.
     */
    volatile String lastBadHtml;

    /**
     * The refresh action may not exist yet when a playlist expansion starts. startRefreshIndicator
     * then sets startProgressWhenReady, and onCreateOptionsMenu replays the start once it has
     * found the item. needRefreshAction decides whether the refresh item stays in the menu at all.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * When true, the next service connection or refreshTrackList plays track 0 and clears the
     * flag. onCreate sets it false.
     */
    private boolean autoPlayPending;

    private int rotation = -1;

    private Playlist playlist;

    /**
     * Runs when the AudioService bind completes. It reconciles the activity's playlist with
     * whatever playlist the service already holds before anything is played.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder carries a reference to the service; each later call goes straight to that
            // object, not through intents.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // onStop stops blinkTimer. If playback is still paused when the activity reconnects,
            // blinking starts again here.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // If the service has no tracks, it gets this playlist. If it holds the same playlist,
            // the activity takes over the service's instance so that the current index and
            // playback state carry on, and the adapter is pointed at it. If it holds a different
            // playlist, the service is left untouched.
            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setResumePending(false);
                }
                else {
                    if (playlist.isSamePlaylist(oldPlaylist)) {
                        playlist = oldPlaylist;
                        audioService.playerType = 0;
                        audioService.setResumePending(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(oldPlaylist);
                        }
                    }
                }
                // Auto-play runs after the reconciliation, so track 0 refers to whichever playlist
                // instance was kept.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The buttons are drawn from the stored preferences, not from the adopted playlist.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            cacheService.loadCache("Audio223718_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStore = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev628657.app703649.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.mivorio.dev628657.app703649.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles replies from the playlist manager. LOADED and EXPANDED replace the shown playlist;
     * NOT_LOADED falls back to expanding; ERROR stops the refresh indicator when the expansion
     * failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // resetNowPlaying decides whether the service is handed the new playlist afterwards.
            // It becomes false when there is no service, or when the service holds a playlist that
            // is not this one, so music from another playlist keeps playing.
            boolean resetNowPlaying = true;
            String action = intent.getAction();
            if ("com.mivorio.dev628657.app703649.Audio223718.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null) {
                    resetNowPlaying = false;
                }
                else {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    if (oldPlaylist != null && !oldPlaylist.isSamePlaylist(playlist)) {
                        resetNowPlaying = false;
                    }
                }
                // The modes are read from the preferences before the playlist is replaced and are
                // then written onto the new one. The user's current choice wins over whatever the
                // stored playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist freshPlaylist = Audio223718_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylist != null) {
                    playlist = freshPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The order matters here. The service is synchronised first, so its current
                    // track is carried into the new instance. Then the rows are rebuilt, the
                    // buttons redrawn, and the file re-saved with the applied modes.
                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    savePlaylistFile();
                    // This sets the playlist again, after syncServicePlaylist, but only when the
                    // service was idle or already held this playlist.
                    if (resetNowPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    updateSeekBar();
                    // The blink is restarted here because a reload while paused replaces the rows
                    // without sending a STATE_CHANGED broadcast.
                    if (audioService != null && isPlaybackActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev628657.app703649.Audio223718.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist came back, so it is rebuilt from the resource arrays;
                // that later arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.mivorio.dev628657.app703649.Audio223718.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null) {
                    resetNowPlaying = false;
                }
                else {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    if (oldPlaylist != null && !oldPlaylist.isSamePlaylist(playlist)) {
                        resetNowPlaying = false;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist freshPlaylist = Audio223718_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylist != null) {
                    playlist = freshPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());

                    if (resetNowPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshIndicator();
            }
            else if ("com.mivorio.dev628657.app703649.Audio223718.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.mivorio.dev628657.app703649.Audio223718.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name and is turned back with valueOf, which throws
                // IllegalArgumentException for a name PlaylistStatus does not contain. Only
                // ERROR_EXPANDING changes the UI here.
                String statusCode = intent.getStringExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds share text for one item. It starts with the title, adds a parenthesised list of
     * whichever artist, album and year are non-empty, and appends the uri for remote items. For
     * example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". With no title, the
     * uri alone is used. The result is always wrapped in the listening_to format, even when the
     * text inside is empty.
     */
    private String getListeningText(AudioItem trackItem) {
        String text = "";
        if (trackItem != null) {
            String title = trackItem.title;
            if (title != null && title.length() > 0) {
                text = title;
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // The uri is added after the parenthesis only on the titled path; an untitled item
                // already shows its uri and nothing else.
                if (trackItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += trackItem.uri;
                }
            }
            else {
                String uri = trackItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = trackItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the pending action first, because a system permission dialog may answer later through
     * onRequestPermissionsResult. When storage write access is already granted, the sound is set
     * at once and the pending fields are cleared. Otherwise a rationale dialog may come first, and
     * the request uses type as its request code so the result can be mapped back.
     */
    private void requestFilePermission(final int type, final int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is pendingPermissionType, the same value as
                                // type, read when the button is pressed.
                                ActivityCompat.requestPermissions(Audio223718.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // A negative answer falls through to default, so any button other
                                // than positive drops the pending action.
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Only the three request codes lead to an action; any other type just clears the
            // pending fields.
            switch (type) {
                case REQUEST_SET_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Clears the pending lookup once its result is shown.
     */
    static void clearTrackInfo(Audio223718 owner) {
        owner.trackInfoTask = null;
        owner.pendingTrackItem = null;
    }

    /**
     * New info starts at the top of the info view.
     */
    static void updateTrackInfoText(Audio223718 owner) {
        owner.trackInfoScrollY = 0;
    }

    /**
     * Drops the info dialog of an earlier track, so showDialog builds it afresh.
     */
    static void prepareTrackInfoDialog(Audio223718 owner) {
        owner.removeDialog(TRACK_INFO_DIALOG);
    }

    /**
     * Called with the lookup result. The task fields are cleared at once. The dialog work is
     * posted through handler, so it runs on the thread that created the activity, whichever thread
     * calls this.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    // TrackInfo.empty() is compared by reference, so only null or that exact
                    // instance counts as no result. In that case only the item title is shown and
                    // the stream status section is left empty.
                    if (info == null || info == TrackInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String newlineString = System.getProperty("line.separator");
                        // A non-empty song title is placed below the item title after a blank
                        // line. For example, item "Radio X" and song "Tune" give "Radio X", an
                        // empty line, then "Tune".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newlineString + newlineString + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // Builds the stream status section one line per value. Any non-zero status
                        // reads as online; then come current/unique listeners, peak, maximum and
                        // bitrate, each through its format string.
                        trackInfoShoutcast =
                                (info.status != 0 ? getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) + newlineString +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newlineString +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + newlineString +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + newlineString +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are cleared so onPrepareDialog hides their sections;
                    // only the title, status and description come from this lookup.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * In SHUFFLE mode only the tint changes to the accent colour and the current drawable is kept.
     * Every other mode resets the drawable and uses the dimmer icon colour.
     */
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist separately. When
     * both are the same instance (after adoption on connect), the first shuffle already reorders
     * it; hasSameOrder is then true and the shuffle is not done twice. The choice is committed
     * synchronously under PLAYLIST_MODE. A toast appears only for a non-empty message; the menu
     * paths pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String modeString) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Without an activity playlist there is nothing to compare with, so the service
                // playlist is always shuffled.
                if (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleButton(shuffleMode);
        SharedPreferences audioPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (modeString != null && modeString.length() > 0) {
            showToast(modeString);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable, and ONE_TRACK and ALL_TRACKS are both tinted
     * with the accent colour. OFF and unknown values use the plain drawable in the icon colour.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (repeatMode){
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode first, because it drives what plays next. Then the local playlist
     * takes it, and it is committed under REPEAT_MODE, which getRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String modeString) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatButton(repeatMode);
        SharedPreferences audioPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (audioPrefs != null) {
            SharedPreferences.Editor editor = audioPrefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (modeString != null && modeString.length() > 0) {
            showToast(modeString);
        }
    }

    /**
     * Callers pass a click listener that checks the which argument for BUTTON_POSITIVE, plus a
     * cancel listener. Both callers reset the pending permission fields on anything but a positive
     * answer.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.c.a(this)
                .b(msg)
                .a(okListener)
                .b(okListener)
                .a(cancelListener)
                .b()
                .show();
    }

    /**
     * Pause is shown only when the service plays this activity's playlist. While another playlist
     * plays, the play button stays visible here. The buttons are looked up lazily, because the
     * fields may still be null.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean showPause = isPlaying && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml. A null uri gives false, so it is
     * treated like a known bad page.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);

    }


    /**
     * Sends the user to the system screen that grants this package permission to change system
     * settings. The answer comes back in onActivityResult under REQUEST_WRITE_SETTINGS, which then
     * continues with requestFilePermission for the stored action.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingPermissionType = type;
        pendingPermissionTrack = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev628657.app703649"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * Hands the given playlist to the AudioService, keeping the currently
     * playing track selected when the service already plays the same playlist.
     */
    private void syncServicePlaylist(Playlist target) {
        if (audioService != null && target != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.verifyState();
                // The service playlist is compared with the activity's playlist field, not with
                // target. When they differ and the service's playlist is also not the same
                // playlist as target, the method returns without handing anything over.
                if (!oldPlaylist.isEqualTo((Object)playlist)) {
                    if (!oldPlaylist.isSamePlaylist(target)) {
                        return;
                    }
                    // The service playlist's own current index is trusted only if it points at the
                    // item the service is actually playing. Otherwise that item is searched in
                    // target, first as an item and then by its uri. An index of -1 leaves target's
                    // current index unchanged.
                    int targetIndex = oldPlaylist.getCurrentIndex();
                    if (targetIndex == -1 || !AudioItem.areSameTrack(oldPlaylist.getItem(targetIndex), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            targetIndex = target.indexOf(trackItem);
                            if (targetIndex == -1) {
                                targetIndex = target.indexOfUri(trackItem.uri);
                            }
                        }
                        else {
                            targetIndex = -1;
                        }
                    }
                    if (target.isValidIndex(targetIndex)) {
                        target.setCurrentIndex(targetIndex);
                    }
                }
                // Copies the service's playback state onto target whenever the service already had
                // a playlist, so the rows can show it.
                target.playbackState = audioService.getState();
            }
            // A service without a playlist receives target directly, with no index transfer.
            audioService.setPlaylist(target);
            audioService.playerType = 0;
        }
    }

    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Colour -1 means no swatch colour: the accent is taken from the toolbar theme, or stays at
     * its earlier value if that theme cannot be resolved. iconColor starts as the accent and
     * becomes a dimmed version of it when the theme resolves. Transport controls and times get the
     * accent; shuffle and repeat get iconColor.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                this.accentColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, themeId));
            }
        }
        else {
            this.accentColor = color;
        }
        iconColor = accentColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            iconColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, themeId), accentColor);
        }
        ImageView playButton = (ImageView)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(accentColor);
        }
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(accentColor);
        }
        ImageView prevButton = (ImageView)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(accentColor);
        }
    }

    /**
     * Checks run in this order before SetRingtoneService starts: storage is mounted, a playlist
     * exists, the index is valid, the track is not a live stream, and a ringtone needs a phone.
     * Each failed check shows its own long toast. The folder is sent as well, since the item uri
     * alone may be relative to it.
     */
    private void setAsSound(int index, int soundType) {
        // This only applies to local audio files
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))  {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        // Notification and alarm sounds pass even without telephony; only the
                        // ringtone type needs hasPhone.
                        boolean canSetRingtone = hasPhone() || soundType != RingtoneManager.TYPE_RINGTONE;
                        if (!canSetRingtone) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev628657.app703649.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev628657.app703649.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev628657.app703649.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Sets the index on the activity's playlist, then reads the item through the adapter, so
     * nothing plays before refreshTrackList has set one. The service receives this playlist and a
     * play intent carrying the index. If the service reference exists but the binding was lost, it
     * is bound again with the same intent.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem trackItem = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;
        if (trackItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setResumePending(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev628657.app703649.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // updateSeekBar reloads the title only while titleView is null, so clearing it
                // makes the next update read the new now-playing text.
                titleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Lower-cases the category and adds a suffix, giving "audio_event".
     */
    private static String getEventName() {
        String eventCategory = "Audio";
        return eventCategory.toLowerCase() + "_event";
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onTrackClick(int track) {
        if (track >= 0) {
            playTrack(track);
            String eventName = getEventName();
            String activityTitle = getActivityTitleForAnalytics();
        }
    }

    /**
     * The index is used as the item id of every entry, and the group id carries the action (see
     * onContextItemSelected). Track info is offered only for a non-null item. The ringtone entry
     * also needs a phone, matching the check in setAsSound.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int nativeId) {
        if (playlist != null) {
            if (playlist.isValidIndex(nativeId)) {
                AudioItem item = playlist.getItem(nativeId);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(OPTION_GROUP_TRACK_INFO, nativeId, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneAllowed && hasPhone()) {
                    menu.add(OPTION_GROUP_RINGTONE, nativeId, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(OPTION_GROUP_NOTIFICATION, nativeId, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(OPTION_GROUP_ALARM, nativeId, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(OPTION_GROUP_SHARE, nativeId, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Before API 23 no separate grant is needed, so the result is true; from 23 on it is
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= 23) {
            boolean permitted = Settings.System.canWrite(this);
            canWriteSettings = permitted;
        }
        return canWriteSettings;
    }

    private String getSoundTypeName(int soundType) {
        String typeName;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return typeName;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasPhone() {
        boolean hasPhone = true;
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = false;
        }
        return hasPhone;
    }

    /**
     * Cached title view. onStop and playTrack clear it, which also tells updateSeekBar to reload
     * the now-playing text.
     */
    private TextView titleView;

    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Publishes a playlist with the name, modes and class name but no tracks as the manager's
     * current playlist. The track resource ids go in the EXPAND intent, and the manager fills in
     * the tracks and saves because SAVE_AFTER_EXPANDING is true. The refresh indicator runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING reply stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev628657.app703649.Audio223718.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio223718_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // The same name as in onCreate, so the playlists from both paths refer to one stored
        // playlist.
        String playlistName = "Audio223718/playlist_703649_628657_223718";
        playlistExpander.name = playlistName;
        Playlist.ExpandMode expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.expandMode = expandMode;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.className = this.getClass().getName();
        Audio223718_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.FILES_RES_ID", R.array.Audio223718_track_files);
        intent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio223718_track_titles);
        intent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio223718_track_descriptions);
        intent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio223718_track_types);
        intent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshIndicator();
    }

    /**
     * The first call creates the adapter with this activity as context, click listener and
     * context-menu listener; later calls only swap the playlist. The scroll position saved by
     * savePlaylistState is restored. A pending auto-play starts track 0 if the service is stopped,
     * or paused on another playlist, and is then cleared whether or not it played.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio223718));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                int listIndex = settings.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (autoPlayPending && playlist != null && audioService != null) {
                boolean currentPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaying)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * The stored name defaults to OFF and is turned back with valueOf, which throws rather than
     * returning null for an unknown name. The fallbacks below are reached only when the
     * preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences audioPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (audioPrefs != null) {
            String name = audioPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode: the stored PLAYLIST_MODE name defaults to SEQUENTIAL, and the
     * fallbacks apply only without preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences audioPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (audioPrefs != null) {
            String name = audioPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row so refreshTrackList can scroll back to it. NO_POSITION,
     * which happens for an empty list, is stored as 0. The playlist's state and current index are
     * written too when a playlist exists. Called from onPause and before a manual refresh.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int currentListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentListIndex == RecyclerView.NO_POSITION) {
                currentListIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentListIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when a service is connected and its playlist is the same playlist as the
     * activity's; most controls and the receiver depend on this.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * While paused, each tick toggles the current-time view between visible and invisible. Every
     * path that stops the timer also sets the view visible, so it never stays hidden.
     */
    private RepeatingTimer blinkTimer = new RepeatingTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the position once and reposts itself after 1000 ms for as long as the service
     * reports playing, so the chain ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks up the seek bar again on each call, since onStop drops it. It is enabled only while
     * this playlist is active. Once the service is prepared, the maximum, the position and both
     * times are set from it, and a playing service starts progressUpdater. A user drag seeks only
     * while this playlist is active, but the time text follows the drag in any case.
     */
    @SuppressWarnings("deprecation")
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaybackActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlaybackActive()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }
                    }
                });
                updatePlayPauseVisibility(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The current playlist is published to the manager before the SAVE intent, because the intent
     * carries only the file name.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev628657.app703649.Audio223718.PlaylistManager.action.SAVE", null, this, Audio223718_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio223718_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean playlistExpandable;

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Asks the manager to load PLAYLIST_FILE if the stored data is not older than the given age.
     * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    @SuppressWarnings("deprecation")
    private void loadPlaylistWithMaxAge(long maxDataAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev628657.app703649.Audio223718.PlaylistManager.action.LOAD",
                null, this, Audio223718_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.MAX_AGE_MILLISECS", maxDataAgeMilliseconds);
        startService(intent);
    }

    /**
     * When the refresh menu item is not created yet, only the request is remembered;
     * onCreateOptionsMenu calls this again after finding the item.
     */
    private void startRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.b(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Background pass that brings the cache records for this playlist in line with the files on
     * disk and with what the service is playing. It returns true when any record changed, and
     * onPostExecute then redraws the rows unless the task was cancelled. The activity field has to
     * be set before execute, and onStop cancels the task.
     */
    final class CacheStateTask extends AsyncTask {
        Audio223718 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean dirty = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // keepCached decides whether completed downloads may stay marked complete;
                // autoRetry decides whether queued downloads are started again.
                boolean keepCached = NetworkUtils.shouldKeepCache();
                boolean autoRetry = NetworkUtils.shouldAutoCache();
                if (activity.audioService != null) {
                    boolean currentPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When this playlist is not playing, AudioItem.empty() stands in as the
                    // comparison item for every track.
                    AudioItem currentItem = currentPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            boolean isCurrent = trackItem.isSameTrack(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);
                                if (item.complete) {
                                    // A record marked complete is reset when keeping is off, the
                                    // uri is null or empty, or its file no longer exists at the
                                    // cache path. For example, a deleted file with keepCached true
                                    // is still unmarked.
                                    if (!keepCached || activity.cacheService == null || uri == null || uri.length() <= 0 || !new File(activity.cacheService.getPath(uri)).exists()) {
                                        activity.cacheService.setComplete(uri, false);
                                        dirty = true;
                                    }
                                }
                                CacheItem.Status status = item.status;
                                // A queued entry is started again only for downloadable, non-live
                                // items, without playing it afterwards.
                                if (autoRetry && status == CacheItem.Status.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        activity.cacheService.download(trackItem.uri, false, false /* playAfterCaching */);
                                    }
                                }
                                else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    if (!currentPlaying || !isCurrent) {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }
                            // The track the service is playing gets STREAMING or PLAYING, or
                            // PAUSED when paused. This runs even if the cache had no record for
                            // it.
                            if (currentPlaying && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    dirty = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the completeness check is done; playback marks are
                    // left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String uri = trackItem.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);
                                if (item.complete && (!keepCached || activity.cacheService == null || uri == null || uri.length() <= 0 || !new File(activity.cacheService.getPath(uri)).exists())) {
                                    activity.cacheService.setComplete(uri, false);
                                    dirty = true;
                                }
                            }
                        }
                    }
                }
            }
            return dirty;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The Boolean returned by doInBackground is unboxed here.
            boolean dirty = (Boolean)result;
            if (!isCancelled()) {
                if (dirty && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    private CacheStateTask cacheStateTask;

    private AudioCacheService cacheService;
    boolean cacheBound;
    private AudioCacheStore cacheStore;

    /**
     * Every broadcast is ignored unless the service plays this activity's playlist, so another
     * screen's playback does not touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackActive()) {
                return;
            }

            if ("com.mivorio.dev628657.app703649.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.mivorio.dev628657.app703649.extra.STATE");
                // The state travels as an enum name and is turned back with valueOf.
                AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(value);

                switch (newState) {
                    // A new track is loading: the title is refreshed, pause is shown, blinking
                    // stops and the position resets to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // The seek bar may have been dropped by onStop, so it is looked up again. The
                    // title is blanked unless it already shows the no_track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseVisibility(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                    // updateSeekBar reads the new duration and starts the progress chain.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseVisibility(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so that each row's playing mark
                // follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev628657.app703649.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing.
                    int currentPosition = intent.getIntExtra("com.mivorio.dev628657.app703649.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
            }
            else if ("com.mivorio.dev628657.app703649.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev628657.app703649.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. While the service is stopped, real track
                // text is replaced by an empty title unless the title already reads no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.mivorio.dev628657.app703649.broadcast.TRACK_CHANGED".equals(action)) {

            }
            else if ("com.mivorio.dev628657.app703649.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the track title.
                String message = intent.getStringExtra("com.mivorio.dev628657.app703649.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }

    /**
     * Order of setup: controls are inflated and wired, the list is created, saved state is
     * restored, then the playlist is loaded, built or awaited. Colours are applied last, from the
     * theme, until onToolbarSwatchReady provides swatch colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio223718_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own root id, which onToolbarSwatchReady
            // looks up as R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appIconRes == -1) {
            appIconRes = ResourceHelper.getAccentColor(this);
        }

        boolean hadTrackInfo = false;
        // These keys must match the ones written in onSaveInstanceState. A pending lookup or an
        // open info dialog marks hadTrackInfo, which affects the load age below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            hadTrackInfo = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoPlayPending = false;
        // When the manager is idle, an expandable playlist is loaded from the saved file, and a
        // plain one is built from the resource arrays and shown at once. When the manager is busy,
        // its result arrives later as a broadcast, once onStart has registered the receiver; only
        // the flags are restored here, and the spinner is shown if it is expanding.
        if (!Audio223718_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio223718_track_types, R.array.Audio223718_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxDataAgeMilliseconds = 86400000l; // 24 hours
                // If a track info dialog existed before recreation, the allowed data age drops
                // from one day to zero.
                if (showingTrackInfo || hadTrackInfo) {
                    maxDataAgeMilliseconds = 0l;
                }
                loadPlaylistWithMaxAge(maxDataAgeMilliseconds);
            }
            else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                String playlistName = "Audio223718/playlist_703649_628657_223718";
                playlistExpander.name = playlistName;
                playlistExpander = playlistExpander.addTracks(this, R.array.Audio223718_track_files, R.array.Audio223718_track_titles, R.array.Audio223718_track_descriptions, R.array.Audio223718_track_types);
                Playlist.ExpandMode expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.expandMode = expandMode;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.className = this.getClass().getName();
                playlist = playlistExpander.build();
                refreshTrackList();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio223718_track_types, R.array.Audio223718_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio223718_PlaylistManager.isExpanding(this)) {
                startRefreshIndicator();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.setupBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        applyColorTheme(-1);

    }

    /**
     * The progress dialog's cancel stops the running lookup and clears the pending item. The info
     * dialog view is inflated afresh each time the dialog is created, and onPrepareDialog fills
     * it. Closing it by the button or by cancelling clears showingTrackInfo, so it is not reopened
     * after recreation.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progressDialog;
        switch (id) {
            case GETTING_TRACK_INFO_DIALOG:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.c.a(this)
                        .a()
                        .a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                showingTrackInfo = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {

                                showingTrackInfo = false;
                            }
                        })
                        .b();
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Share is shown as an action with its icon, or removed. The refresh item is kept only when
     * the playlist is expandable, and a spinner start requested earlier is replayed now that the
     * item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem miShare = menu.findItem(R.id.share);
            if (miShare != null) {
                miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (miShare != null) {
                    miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    miShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshIndicator();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    /**
     * Cancels a running lookup and drops the service reference; the unbind itself happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Intent intent = null;
        switch (item.getItemId()) {
            case R.id.share:
                String listeningText = "";
                // With a prepared service, the text comes from its now-playing text, ignoring
                // no_track, plus the uri of a remote item. Otherwise the activity's current item
                // is used. Empty text falls back to the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String track = audioService.getNowPlayingText();
                    if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, track);
                    }
                    AudioItem currentTrackItem = audioService.getCurrentItem();
                    if (currentTrackItem != null) {
                        if (currentTrackItem.isRemote()) {
                            if (listeningText.length() > 0) {
                                listeningText += " ";
                            }
                            listeningText += currentTrackItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = getListeningText(playlist.getCurrentItem());
                }
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, ResourceHelper.getAppName(this, appIconRes));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);

                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;
            // The scroll position is saved first, because expanding replaces the rows and
            // refreshTrackList scrolls back to the saved row.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat changes from the menu need a playlist; without one the item falls through
                // to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playback index. retainedInstance is cleared here and set again
     * only by onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainedInstance = false;
    }

    /**
     * For the info dialog, the title always shows, using a fallback text when empty. Each of the
     * artist, album, year, stream and description sections shows its heading, line and text only
     * when its value is non-empty, and hides all three otherwise. The scroll is restored by
     * posting, so it runs after the dialog has laid out its text.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        View headerView;
        View headerLineView;
        TextView textView;
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        }
                        else {
                            String userFriendlyFilename = getString(R.string.track_has_no_title);
                            titleText.setText(userFriendlyFilename);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.artist_heading);
                    headerLineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (headerLineView != null) {
                            headerLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (headerLineView != null) {
                            headerLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    headerLineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (headerLineView != null) {
                            headerLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (headerLineView != null) {
                            headerLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    headerLineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (headerLineView != null) {
                            headerLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (headerLineView != null) {
                            headerLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    headerLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (headerLineView != null) {
                            headerLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (headerLineView != null) {
                            headerLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    headerLineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (headerLineView != null) {
                            headerLineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // restore the saved scroll position of the track info
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (headerLineView != null) {
                            headerLineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                }
            }
        }
        else if (id == GETTING_TRACK_INFO_DIALOG) {
            // Preparing the progress dialog starts the lookup. Without a pending item, the dialog
            // is removed through a post, which runs after the current showDialog call returns.
            if (pendingTrackItem != null) {
                final AudioItem item = pendingTrackItem;
                // Live streams are queried through HtmlTrackInfoTask unless the uri failed before.
                // An unusable status page is remembered in lastBadHtml; such a stream shows its
                // title and description.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrackItem = item;
                        HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(new TrackInfoFetchListener(this, item));
                        trackInfoTask = htmlTask;
                        htmlTask.execute(item.uri);
                    }
                    else if (handler != null) {
                        handler.post(new ShowTrackInfoRunnable(this, item));
                    }

                }
                else {
                    // Non-live items use a listener that shows the result. Asset items are read
                    // from an opened asset descriptor, and other items by their uri.
                    pendingTrackItem = item;
                    TrackInfoListener listener = new TrackInfoDisplayListener(this, item);

                    // Asset paths are prefixed with the playlist folder: folder "audio" and uri
                    // "a.mp3" open "audio/a.mp3". openFd fails for a missing asset or one stored
                    // compressed, and both end in an error toast.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder == null || "".equals(folder)) {

                                assetTask.execute(getAssets().openFd(fileName));
                            }
                            else {
                                assetTask.execute(getAssets().openFd(folder + "/" + fileName));
                            }
                        }
                        catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable(this));
                            }
                        }
                    }
                    else {
                        // Local files are looked up directly by their uri.
                        LocalInfoTask localTask = new LocalInfoTask(listener);
                        trackInfoTask = localTask;
                        localTask.execute(item.uri);
                    }
                }
            }
            else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    });
                }
            }
        }
    }

    /**
     * Marks the submenu entries that match the stored modes, so the menu reflects the preferences,
     * not a particular playlist instance.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = false;
        SubMenu submenu;
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subitem = submenu.findItem(itemId);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                int itemId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subitem = submenu.findItem(itemId);
                if (subitem != null) {
                    subitem.setChecked(true);
                }
            }
        }
        result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Maps each request code back to its sound type and acts only on a granted first result. The
     * pending fields are cleared after every result, including unknown codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_SET_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Only for an expandable playlist: an EXPANDED manager status expands again, SAVED reloads
     * with a one-day limit, and any other status does nothing here.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio223718_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long maxDataAgeMilliseconds = 86400000l; // 24 hours
                loadPlaylistWithMaxAge(maxDataAgeMilliseconds);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private boolean retainedInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is read from the live view only
     * while the dialog is open; otherwise it is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * The binding starts only if no bind is done or in progress. Each receiver is registered only
     * while its field is null, and onStop unregisters it and sets it back to null, so
     * registrations stay paired. updateSeekBar at the end redraws the controls from the service if
     * it is already connected.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getStreamMode(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev628657.app703649.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev628657.app703649.extra.PLAYER_TYPE", 0 /* MEDIAPLAYER */);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (serviceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628657.app703649.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev628657.app703649.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev628657.app703649.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev628657.app703649.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev628657.app703649.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new Audio223718.AudioServiceReceiver();
            if (serviceReceiver != null) {
                registerReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628657.app703649.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev628657.app703649.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev628657.app703649.Audio223718.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev628657.app703649.Audio223718.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev628657.app703649.Audio223718.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev628657.app703649.Audio223718.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev628657.app703649.Audio223718.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * The playlist file is saved only if no save or expansion is running, so it is not written
     * twice. Cached views are dropped, which makes updateSeekBar and the title lookup find them
     * again after a restart.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio223718_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }
        if (cacheStateTask != null) {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }
        // serviceBinding is cleared as well, so onStart binds again. A bind still on its way, or one
        // whose service disconnected, is released too.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (serviceReceiver != null) {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        // The next connection starts blinking again when playback is still paused.
        blinkTimer.stop();

        stopRefreshIndicator();
    }

    /**
     * -1 means no swatch colour; the controls keep their background and only the text colour is
     * applied.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout playerControlsContainer = (LinearLayout)findViewById(R.id.music_controls);
            if (playerControlsContainer != null) {
                playerControlsContainer.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Play sends the current index of the activity's playlist, or 0 without one. Previous and next
     * go through the service while this playlist is active; otherwise they only move the local
     * position and redraw the rows. The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and
     * back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev628657.app703649.extra.TRACK_INDEX", currentTrackIndex);
                    intent.putExtra("com.mivorio.dev628657.app703649.extra.PLAYER_TYPE", 0 /* MEDIAPLAYER */);
                    startService(intent);

                    String eventName = Audio223718.getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The menu item id is the track index and the group id is the action, as set up in
     * onCreateTrackContextMenu. Unknown groups return super's answer directly. Every listed group
     * counts as handled, even when it did nothing.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int selectedIndex = item.getItemId();
        // An id of -1 is not a track entry and goes to super.
        if (selectedIndex != -1) {
            int optionGroup = item.getGroupId();
            switch (optionGroup) {
                case OPTION_GROUP_RINGTONE:
                    if (!ringtoneAllowed) break;
                    // Write-settings access is obtained first; onActivityResult then continues
                    // with the storage permission for the stored action.
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, selectedIndex);
                        break;
                    }
                    requestFilePermission(REQUEST_SET_RINGTONE, selectedIndex);
                    break;
                case OPTION_GROUP_NOTIFICATION:
                    if (!notificationAllowed) break;
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, selectedIndex);
                        break;
                    }
                    requestFilePermission(REQUEST_SET_NOTIFICATION, selectedIndex);
                    break;
                case OPTION_GROUP_ALARM:
                    if (!alarmAllowed) break;
                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM, selectedIndex);
                        break;
                    }
                    requestFilePermission(REQUEST_SET_ALARM, selectedIndex);
                    break;
                case OPTION_GROUP_SHARE: {
                    if (!shareAllowed) break;
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(selectedIndex);
                        if (audioItem != null) {
                            String shareText = getListeningText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, ResourceHelper.getAppName(this, appIconRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                    break;
                }
                case OPTION_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(selectedIndex);
                        if (trackItem != null) {
                            // Setting the pending item before showDialog matters: onPrepareDialog
                            // starts the lookup only when it finds a pending item.
                            pendingTrackItem = trackItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                case OPTION_GROUP_PLAY:
                case OPTION_GROUP_RESUME: {
                    playTrack(selectedIndex);
                    String eventName = getEventName();
                    String activityTitle = Audio223718.this.getActivityTitleForAnalytics();
                    break;
                }
                case OPTION_GROUP_PAUSE:
                    // Pause and stop act only on the track that is current in the playlist the
                    // service is playing; for other tracks nothing happens.
                    if (audioService != null && playlist != null) {
                        boolean isPlaylistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isPlaylistLoaded && playlist.isCurrentIndex(selectedIndex)) {
                            audioService.playerType = 0;
                            audioService.setResumePending(false);
                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case OPTION_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean isPlaylistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isPlaylistLoaded && playlist.isCurrentIndex(selectedIndex)) {
                            audioService.playerType = 0;
                            audioService.setResumePending(false);
                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                    break;
                case OPTION_GROUP_RESET:
                    if (audioService != null && playlist != null) {
                        boolean isPlaylistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean needRefresh = false;
                        // For the current track, playback seeks to 0 and the saved cache progress
                        // is cleared. For any other track, only the cache progress is cleared, and
                        // only if the cache service is connected.
                        if (isPlaylistLoaded && playlist.isCurrentIndex(selectedIndex)) {
                            audioService.playerType = 0;
                            audioService.setResumePending(false);
                            audioService.seekTo(0);
                            needRefresh = true;
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(selectedIndex), 0);
                            }
                        }
                        else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(selectedIndex), 0);
                                needRefresh = true;
                            }
                        }
                        if (needRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case OPTION_GROUP_DOWNLOAD_AND_PLAY: {
                    AudioItem trackItem = playlist != null ? playlist.getItem(selectedIndex) : null;
                    if (trackItem != null) {
                        // Only downloadable, non-live items are fetched. Without a connected cache
                        // service, the request is sent as an intent with the same autoplay choice.
                        if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, true /* playAfterCaching */);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev628657.app703649.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev628657.app703649.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev628657.app703649.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            String eventName = Audio223718.getEventName();
                            String activityTitle = Audio223718.this.getActivityTitleForAnalytics();
                        }
                    }
                    break;
                }
                case OPTION_GROUP_DOWNLOAD: {
                    AudioItem trackItem = playlist != null ? playlist.getItem(selectedIndex) : null;
                    if (trackItem != null) {
                        if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, false /* playAfterCaching */);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev628657.app703649.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev628657.app703649.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev628657.app703649.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case OPTION_GROUP_CANCEL_DOWNLOAD: {
                    AudioItem trackItem = playlist != null ? playlist.getItem(selectedIndex) : null;
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                }
                case OPTION_GROUP_DELETE_FILE: {
                    AudioItem trackItem = playlist != null ? playlist.getItem(selectedIndex) : null;
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFile(trackItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev628657.app703649.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev628657.app703649.extra.FROM_URI", trackItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        }
        else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio223718_activity_title);
    }

    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * The settings screen returns no permission result, so access is checked again. If it is
     * granted, the stored action continues; otherwise the pending fields are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            boolean permitted = canWriteSettings();
            if (permitted) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestFilePermission(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

}

/*
 * Runs the audio playlist screen: it shows a playlist in a RecyclerView, drives playback through a
 * bound AudioService, and mirrors the service's state in a bar of play, pause, seek, shuffle and
 * repeat controls. The playlist is built either directly from resource arrays or by
 * Audio223714_PlaylistManager, which loads, expands and saves it in the background and reports
 * back through broadcasts; PlaylistManagerReceiver adopts each result and hands it to the service.
 * AudioServiceReceiver reacts to state, position, now-playing text and error broadcasts, but only
 * while this activity's playlist is the one the service holds. Each track's context menu offers
 * info, share and set-as-sound actions; the sound actions pass through write-settings and storage
 * permission steps that carry the chosen track in pendingRequestCode and pendingPermissionType.
 * Binding and receivers are set up in onStart and released in onStop, so they exist only while the
 * activity is started.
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
 * Handles its own control buttons as well as row clicks and context-menu requests from the
 * adapter, which is why refreshList passes this activity to PlaylistAdapter as both listeners.
 */
public class Audio223714 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextMenuListener {

    //- Members

    protected RecyclerView recyclerView;
    /**
     * Kept so saveListPosition can read the first fully visible row and refreshList can scroll
     * back to it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Playlist shown here. It is replaced by the manager's loaded or expanded copy, or by the
     * service's own instance when the service already holds the same playlist, so that the adapter
     * and the service share one object.
     */
    private Playlist playlist;

    /**
     * Set and cleared by cacheConnection.
     */
    private boolean cacheBound;
    /**
     * Used directly when connected. When it is null, the context-menu download and delete actions
     * start AudioCacheService with an intent instead.
     */
    private AudioCacheService cacheService;
    private AudioCacheStore cacheStore;
    /**
     * Cancelled with interruption and cleared in onStop.
     */
    private PlaylistRefreshTask refreshTask;

    private boolean serviceBound = false;           // Connected to the audio service
    private boolean serviceBinding = false;         // Waiting for the binding to complete
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. Most controls check it
     * for null and do nothing while the service is not connected.
     */
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart only when null, then unregistered and
     * nulled in onStop, so it is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * True while the track info dialog (id 2) should be showing. The dialog's button and cancel
     * listeners clear it, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * View inflated for dialog 2. onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the info text. It is restored by a posted scrollTo once the dialog is
     * laid out, and reset to 0 for each newly shown track.
     */
    int trackInfoScrollY;
    /**
     * Texts for the info dialog's sections. A null or empty value hides that section's heading,
     * line and text.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched behind the progress dialog (id 3). It is saved as a
     * parcelable, so a pending lookup survives recreation.
     */
    AudioItem pendingItem;
    /**
     * Background lookup for pendingItem. It is cancelled by the progress dialog's cancel listener
     * and in onDestroy.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * Compared against a uri by isNewHtml. Being volatile, a value written on another thread is
     * seen by the main thread's next read.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource track list must be expanded by the playlist manager. It enables the
     * load, save and restart paths through the manager.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is saved across recreation.
     */
    private boolean refreshNeeded;

    /**
     * Last text written to the title view. It is restored after recreation and compared against
     * the no_track string by the Stopped and now-playing handlers.
     */
    private String statusText;
    private boolean retainingInstance;
    /**
     * When true, the next refreshList or service connection starts track 0, after which it is
     * cleared.
     */
    private boolean refreshPending;

    /**
     * Refresh item found in onCreateOptionsMenu, or null when the menu has none. While it is null,
     * showRefreshAction defers its work through progressWhenReady.
     */
    private MenuItem refreshMenuItem;

    /**
     * Gates for the context-menu sound and share actions. Each option is added only when its flag
     * is true, and onContextItemSelected checks the flag again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareMenuShown = true;

    /**
     * Phase of the paused-time blink, flipped on each timer tick.
     */
    private boolean blinkVisible = false;

    /**
     * A pending set-as-sound request that outlives permission screens. The request code 1, 2 or 3
     * picks ringtone, notification or alarm, and pendingPermissionType holds the track position. A
     * value of -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionType = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private StreamMode streamMode = StreamMode.STREAM;

    /**
     * Accent color, where -1 means not yet resolved. In that case onCreate asks ResourceHelper for
     * it.
     */
    int accentColor = -1;

    /**
     * Created together with the activity, so it posts to the main thread. showTrackInfo and the
     * info lookups use it to run dialog work there.
     */
    private final Handler handler = new Handler();

    private static boolean initialized = true;

    /**
     * Shared by every instance of this activity for isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    //- Views


    private SeekBar seekBar;
    /**
     * Control views are looked up lazily and cached. onStop clears titleView and seekBar, so they
     * are looked up again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;


    // Colors
    private int primaryColor = 0xdfffffff;
    /**
     * Dimmed form of primaryColor, used for inactive shuffle and repeat indicators. Both colors
     * are recomputed by applyToolbarColors.
     */
    private int secondaryColor = 0xdfffffff;
    private int toolbarColor;


    /**
     * One Toast reused by showToast, so each new message replaces the shown text instead of
     * queuing another toast.
     */
    private Toast toast = null;


    /**
     * Yields "audio_event": "Audio" in lower case plus the "_event" suffix.
     */
    private static String getEventName() {
        String name = "Audio";

        return name.toLowerCase() + "_event";
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio223714_activity_title);
    }


    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }


    /**
     * The class names the base activity uses to resolve a parent screen come from the
     * activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    //-- Create/manage activity


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    /**
     * Applies colors from the toolbar palette. A primary of -1 leaves the controls' background as
     * it is, and the accent goes to applyToolbarColors, where -1 falls back to the theme's icon
     * color.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int accent) {
        if( primary != -1 ) {
            toolbarColor = primary;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if( musicControls != null ) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(accent);
    }


    /**
     * Computes primaryColor and its dimmed secondaryColor, then tints the controls. Play, pause,
     * prev, next, the title and both time texts take primaryColor. The shuffle and repeat
     * indicators take secondaryColor until updateShuffleIndicator or updateRepeatIndicator
     * re-tints them for the current mode. Each view is null-checked because the controls come from
     * an optional stub.
     */
    private void applyToolbarColors(int accentColor) {
        // The parameter shadows the field. A value of -1 asks the toolbar theme for its icon
        // color; if that theme attribute resolves to 0, the previous primaryColor stays.
        if( accentColor == -1 ) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if( resId != 0 ) {
                this.primaryColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, resId));
            }
        }
        else {
            primaryColor = accentColor;
        }

        // Without a toolbar theme, secondaryColor equals primaryColor, so the indicators look the
        // same in both of their modes.
        secondaryColor = primaryColor;
        int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if( resId != 0 ) {
            secondaryColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if( icon != null ) {
            icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if( icon != null ) {
            icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if( text != null ) {
            text.setTextColor(this.primaryColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if( text != null ) {
            text.setTextColor(this.primaryColor);
        }

        icon = (ImageView) findViewById(R.id.prev);
        if( icon != null ) {
            icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.next);
        if( icon != null ) {
            icon.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if( icon != null ) {
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if( icon != null ) {
            icon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if( text != null ) {
            text.setTextColor(this.primaryColor);
        }
    }


    //-- Lifetime management


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here. The controls stub must be inflated before its buttons are looked up,
        // and the RecyclerView needs its layout manager before refreshList sets an adapter and
        // scrolls.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio223714_activity_title);

        // Inflates the music controls in the stub's place. NO_ID keeps whatever id the inflated
        // layout's root carries.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if( stub != null ) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if( inflated == null ) {
                stub.setVisibility(View.GONE);
            }
        }

        // A button may already be cached. Either way, each control found gets this activity as its
        // click listener, and onClick dispatches by view id.
        if( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if( playButton != null ) {
            playButton.setOnClickListener(this);
        }

        if( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if( button != null ) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if( button != null ) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if( button != null ) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if( button != null ) {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Declares that adapter changes do not alter the RecyclerView's own size, which lets it
        // skip a full relayout on updates.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if( accentColor == -1 ) {
            accentColor = ResourceHelper.getAccentColor(this);
        }

        // Set when the activity is recreated with an info lookup pending or the info dialog open.
        // Such a start loads the playlist with a max age of 0 instead of one day.
        boolean checkTrackInfo = false;
        if( savedInstanceState != null ) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These keys match those written in onSaveInstanceState, so a change to one side must
            // be made on both.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            checkTrackInfo = pendingItem != null || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status text back into the title before the service reconnects.
            if( statusText != null ) {
                setTrackTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;

        // When the manager is idle, this instance starts the playlist itself. When the manager is
        // busy loading or expanding, its result arrives through PlaylistManagerReceiver and only
        // the flags are set here.
        if( !Audio223714_PlaylistManager.isLoadingOrExpanding(this) ) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio223714_track_types, R.array.Audio223714_track_files);
            if( playlistExpandable ) {
                refreshNeeded = true;

                // Max age is in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, which is one day.
                // It is 0 when the info dialog was showing or a lookup was pending.
                startPlaylistLoad(showingTrackInfo || checkTrackInfo ? 0L : 24L * 60L * 60L * 1000L);
            }
            else {
                // Non-expandable track lists are built in place from the file, title, description
                // and type arrays, using the stored shuffle and repeat modes. They are shown at
                // once, without the manager.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.name = "Audio223714/playlist_703649_628657_223714";
                Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Audio223714_track_files,
                        R.array.Audio223714_track_titles, R.array.Audio223714_track_descriptions,
                        R.array.Audio223714_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.className = getClass().getName();
                playlist = tracksBuilder.build();

                refreshList();
            }
        }
        else {
            // Without a saved state the flags are recomputed. With one, the values read from the
            // bundle are kept.
            if( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio223714_track_types, R.array.Audio223714_track_files);
                refreshNeeded = playlistExpandable;
            }

            // Show progress while the playlist manager is expanding the playlist
            if( Audio223714_PlaylistManager.isExpanding(this) ) {
                // Shows refresh progress, or defers it through progressWhenReady if the menu is
                // not built yet.
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner goes into contentAdLayout through AdManager.
        AdManager.setupBanner(this, adView);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if( display != null ) {
            lastRotation = display.getRotation();
        }

        // Theme colors are applied first. onToolbarSwatchReady can later replace them with palette
        // colors.
        applyToolbarColors(-1);
    }


    /**
     * On returning from the stopped state, an expandable playlist is renewed. An already expanded
     * one is requested again through expandPlaylist, and a saved one is loaded with a one-day max
     * age: 86,400,000 ms fits in an int before widening to long. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if( playlistExpandable ) {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio223714_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    /**
     * Saves the scroll position and the playback index before the activity may be stopped or
     * killed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Reads the stream mode, then binds to AudioService unless a bind is already done or underway.
     * serviceBinding prevents a second bindService before onServiceConnected runs. Player type 0
     * travels in the bind intent.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getStreamMode(this);
        if( !serviceBound && !serviceBinding ) {
            serviceBinding = true;
            final Intent intent = new Intent("com.mivorio.dev628657.app703649.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev628657.app703649.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Registered here and unregistered in onStop, so broadcasts reach only a started activity.
        if( audioServiceReceiver == null ){
            final IntentFilter filter = new IntentFilter("com.mivorio.dev628657.app703649.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev628657.app703649.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev628657.app703649.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev628657.app703649.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev628657.app703649.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if( audioServiceReceiver != null ){
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if( setRingtoneReceiver == null ){
            final IntentFilter filter = new IntentFilter("com.mivorio.dev628657.app703649.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev628657.app703649.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if( setRingtoneReceiver != null ){
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Covers load, expansion, save and error results from the playlist manager for this
        // activity's playlist.
        if( playlistManagerReceiver == null ){
            final IntentFilter filter = new IntentFilter("com.mivorio.dev628657.app703649.Audio223714.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev628657.app703649.Audio223714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev628657.app703649.Audio223714.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev628657.app703649.Audio223714.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev628657.app703649.Audio223714.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if( playlistManagerReceiver != null ){
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the seek bar and buttons up to date in case the service is already connected.
        refreshPlaybackUi();
    }


    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, so a save
     * does not overlap the manager's own work.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if( playlistExpandable && !Audio223714_PlaylistManager.isSavingOrExpanding(this) ) {
            savePlaylist();
        }

        // cancel(true) interrupts a running pass, and the task's loop also checks isCancelled
        // before each track.
        if( refreshTask != null ) {
            refreshTask.cancel(true);
            refreshTask = null;
        }

        // unbindService does not trigger onServiceDisconnected, so the flags are reset here. A bind
        // still on its way, or one whose service disconnected, is released too.
        if( serviceBound || serviceBinding ) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Each receiver is nulled after unregistering, so onStart registers a fresh one and a
        // repeated onStop does not unregister it twice.
        if( audioServiceReceiver != null ){
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if( setRingtoneReceiver != null ){
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if( playlistManagerReceiver != null ){
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so the next start looks these views up again.
        titleView = null;
        seekBar = null;

        // The next connection starts blinking again when playback is still paused.
        blinkHelper.stop();

        // Also clears progressWhenReady, so deferred progress is not replayed after a restart.
        hideRefreshAction();
    }


    @Override
    protected void onDestroy() {
        // Cancels any info lookup still running and drops the pending item and service reference.
        // Unbinding already happened in onStop.
        super.onDestroy();

        if( pendingInfoTask != null ) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }

        pendingItem = null;

        audioService = null;
    }


    /**
     * Turns a lookup result into the info dialog. It clears the pending lookup, then on the main
     * thread removes the progress dialog (id 3), fills the dialog fields and shows dialog 2. A
     * null result or TrackInfo.empty() gives only the item title and no stream section. Artist,
     * album and year are always set empty, so those sections stay hidden.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        pendingInfoTask = null;
        pendingItem = null;
        if( handler != null ) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    // Both a null result and the TrackInfo.empty() instance count as no metadata.
                    if( trackInfo != null && trackInfo != TrackInfo.empty()) {
                        String property = System.getProperty("line.separator");

                        // With a song title, the item title and the song title are split by a
                        // blank line. For example, "Station" and "Tune" become "Station", two line
                        // separators, then "Tune".
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + property + property + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Stream section: online when status is nonzero, otherwise offline,
                        // followed by one line each for current and unique listeners, peak,
                        // maximum and bitrate, joined by the platform line separator.
                        trackInfoShoutcast = (trackInfo.status != 0 ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline))
                                + property + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                                + property + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                                + property + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                                + property + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A newly shown track starts at the top of its description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates dialog 2 on first use and calls onPrepareDialog before
                    // every show, which copies these fields into the view.
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }


    /**
     * Clears the pending lookup once its result is shown.
     */
    void resetTrackInfo() {
        pendingInfoTask = null;
        pendingItem = null;
    }


    /**
     * New info starts at the top of the info view.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }


    /**
     * Drops the info dialog of an earlier track, so showDialog(2) builds it afresh.
     */
    void refreshTrackInfoState() {
        removeDialog(2);
    }


    /**
     * Returns true for a non-null uri that differs from lastBadHtml. When lastBadHtml is null,
     * every non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Builds the managed dialogs. Id 2 is the track info dialog around a freshly inflated
     * trackInfoView, and id 3 is an indeterminate progress dialog shown while info is fetched.
     * Other ids go to the base class. The framework calls this once per id until removeDialog
     * discards that instance.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch(id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // trackInfoView is replaced each time dialog 2 is built, so onPrepareDialog and
                // onSaveInstanceState always work on the current dialog's view.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                // Both listeners attached to this dialog clear showingTrackInfo, so a closed
                // dialog is not saved as showing.
                dialog = new android.support.v7.app.c.a(this).a().a(trackInfoView)
                        .a(new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).b();
                break;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running lookup, clears it and removes the
                // dialog, so the next request builds a new one. With no task running, the cancel
                // only dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if( pendingInfoTask != null ) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }


    /**
     * Runs before each show. For id 2 it copies the stored texts into the view; for id 3 it starts
     * the info lookup that suits pendingItem's kind.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if( id == 2 ) {
            // Skipped when no result is marked as showing or before the dialog's view exists.
            if( showingTrackInfo && trackInfoView != null ) {
                TextView text = null;

                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if( text != null ) {
                    // An empty or null title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }

                View heading = null;
                View line = null;
                heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream and description sections follow one rule. A
                // non-empty value shows its heading, divider line and text; a null or empty value
                // hides all three with GONE, so no gap is left.
                if( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if( line != null ) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if( line != null ) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if( line != null ) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if( line != null ) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if( line != null ) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if( line != null ) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if( line != null ) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if( line != null ) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if( line != null ) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if( text != null ) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // scrollTo is posted so it runs after the new text is laid out; an
                        // immediate call is clamped against the old content height.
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
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if( line != null ) {
                        line.setVisibility(View.GONE);
                    }
                    if( text != null ) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if( id == 3 ) {
            // Works from a local copy of pendingItem while deciding which lookup to start.
            final AudioItem remoteItem = pendingItem;
            if( remoteItem != null ) {
                // Picks one of three lookups: live streams read HTML status, asset items read
                // through an asset file descriptor, and everything else reads the uri as a local
                // source.
                if (remoteItem.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtml goes straight to the info dialog
                    // with its title and description.
                    if (isNewHtml(remoteItem.uri)) {
                        pendingItem = remoteItem;

                        // The result listener receives this activity and the item being looked up.
                        HtmlTrackInfoTask task = new HtmlTrackInfoTask(new Audio223714ResultListener(this, remoteItem));
                        pendingInfoTask = task;
                        // pendingInfoTask is set before execute so the progress dialog's cancel
                        // listener can cancel the task straight away.
                        task.execute(remoteItem.uri);
                    }
                    else if (handler != null) {
                        // A uri equal to lastBadHtml is handed to Audio223714DialogUpdate on the
                        // main thread rather than fetched again.
                        handler.post(new Audio223714DialogUpdate(this, remoteItem));
                    }
                } else {
                    pendingItem = remoteItem;

                    // Asset and local lookups share one listener built with this activity and the
                    // item.
                    TrackInfoListener listener = new Audio223714TrackInfoListener(this, remoteItem);

                    // Asset items are opened from the APK. A non-empty playlist.folder prefixes
                    // the path, e.g. folder "sounds" and uri "bell.mp3" give "sounds/bell.mp3".
                    // openFd throws IOException for a missing asset or one stored compressed,
                    // which dismisses the progress dialog with an error toast.
                    if (remoteItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingInfoTask = task;

                        try {
                            String filename = remoteItem.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            if (folderName != null && !"".equals(folderName)) {
                                filename = folderName + "/" + filename;
                            }

                            task.execute(getAssets().openFd(filename));
                        } catch (IOException e) {
                            e.printStackTrace();

                            pendingInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio223714ErrorToast(this));
                            }
                        }
                    } else {
                        // Non-asset items are passed to LocalInfoTask by their uri string.
                        LocalInfoTask task = new LocalInfoTask(listener);
                        pendingInfoTask = task;
                        task.execute(remoteItem.uri);
                    }
                }
            }
            else if( handler != null ) {
                // With nothing pending, the progress dialog is removed and a not-available toast
                // is shown.
                handler.post(new Runnable(){
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(Audio223714.this, R.string.track_info_not_available, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }


    //-- State management


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * Stores every value onCreate reads back, under the same keys. pendingItem is written only
     * when set, so a missing key restores as null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if( pendingItem != null ) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read from the dialog view only while the dialog is showing.
        // Otherwise no offset is written, and it restores as 0.
        if( showingTrackInfo && trackInfoView != null ) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if( scrollView != null ) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Saved so that progress which could not be shown yet is shown once the recreated menu is
        // built.
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }


    /**
     * Mirrors AudioService broadcasts in the controls. STATE_CHANGED updates buttons, blink and
     * seek position for the new state, then redraws the list. POSITION_CHANGED moves the seek bar,
     * and NOW_PLAYING_TEXT_CHANGED and ERROR set the title text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Only handle broadcasts while this activity's playlist is the one being played
            if( isPlayingPlaylist() ) {
                if ("com.mivorio.dev628657.app703649.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateString = intent.getStringExtra("com.mivorio.dev628657.app703649.extra.STATE");
                    // valueOf requires the extra to be the exact name of a PlaybackState constant.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                    switch (state) {
                        // Preparing: shows the now-playing text, switches to the pause button,
                        // stops any blink with the time left visible, and resets the position to
                        // zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            if (blinkHelper != null) {
                                if (currentTimeView != null) {
                                    // The blink may have stopped on its invisible phase, so
                                    // visibility is forced back on.
                                    blinkHelper.stop();

                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // Stopped: resets the position, shows the play button, and blanks the
                        // title unless it already reads no_track.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);
                            if (blinkHelper != null) {
                                if (currentTimeView != null) {
                                    blinkHelper.stop();

                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;

                        // Playing: refreshPlaybackUi sets the seek range and starts the
                        // once-a-second progress updates.
                        case Playing:
                            refreshPlaybackUi();

                            updatePlayPauseButtons(true);
                            if (blinkHelper != null) {
                                if (currentTimeView != null) {
                                    blinkHelper.stop();

                                    currentTimeView.setVisibility(View.VISIBLE);
                                }
                            }
                            break;

                        // Paused: shows the play button and starts blinking the current time.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                            break;

                        default:
                            break;
                    }

                    // Rows are redrawn on every state change, so rows that show playback state
                    // follow the service.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev628657.app703649.broadcast.POSITION_CHANGED".equals(action)) {
                    // The position uses the same units as the seek bar's max, which
                    // refreshPlaybackUi sets from getDuration.
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev628657.app703649.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev628657.app703649.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev628657.app703649.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. While the service is stopped, a non-empty text
                    // is blanked unless the title currently reads no_track. For example, title ""
                    // and text "Song" give ""; title no_track and text "Song" give "Song".
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }

                    setTrackTitleText(text);
                } else if ("com.mivorio.dev628657.app703649.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev628657.app703649.broadcast.ERROR".equals(action)) {
                    // An error message replaces the title; a missing message leaves the title
                    // unchanged.
                    String text = intent.getStringExtra("com.mivorio.dev628657.app703649.extra.ERROR_MESSAGE");
                    if (text != null) {
                        setTrackTitleText(text);
                    }
                }
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Applies playlist manager results. Loaded and expanded playlists are adopted with the stored
     * shuffle and repeat modes, attached to the service, shown and reflected in the indicators. A
     * failed load triggers an expansion, and an expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev628657.app703649.Audio223714.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it asks whether the service holds
                // nothing or the playlist this screen showed before the load.
                boolean refreshService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Modes come from preferences, so choices made while the manager worked override
                // whatever the loaded copy carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio223714_PlaylistManager.getCurrentPlaylist();
                if( loaded != null ) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // playlist already points at loaded here, so attachPlaylistToService compares
                    // the service's playlist against the loaded one.
                    attachPlaylistToService(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The adopted playlist is saved back through the manager.
                    savePlaylist();

                    if (refreshService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    // Refresh control buttons and such if service is playing
                    refreshPlaybackUi();

                    // A paused service playing this playlist starts the time blink, the same as
                    // the Paused broadcast does.
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkHelper != null) {
                                    blinkHelper.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev628657.app703649.Audio223714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Not loaded: expand it instead
                expandPlaylist();
            } else if ("com.mivorio.dev628657.app703649.Audio223714.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for a load, but without saving; the expand request already asks
                // the manager to save after expanding.
                boolean refreshService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio223714_PlaylistManager.getCurrentPlaylist();
                if( loaded != null ) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (refreshService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                // Runs whether or not a playlist was available.
                hideRefreshAction();
            } else if ("com.mivorio.dev628657.app703649.Audio223714.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.STATUS");
                if( statusString != null ) {
                    // valueOf requires the status extra to name a PlaylistStatus constant. Only
                    // ERROR_EXPANDING changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }


    // Hands a freshly loaded playlist to the service, keeping the service's current track position
    private void attachPlaylistToService(Playlist loaded) {
        // If the service holds a playlist that is neither equal to this one nor the same playlist
        // as loaded, nothing is handed over. Otherwise the service's current track is located in
        // loaded: first by the service playlist's current index, and if that is -1 or points at a
        // different item than the one playing, by searching loaded for the playing item by
        // identity and then by uri. A valid index becomes current in loaded, loaded takes the
        // service's playback state, and loaded goes to the service.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verifyState();
                // When the service's playlist equals this one, the index search is skipped and
                // loaded keeps its own current index.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }

                    int servicePosition = servicePlaylist.getCurrentIndex();
                    // For example, service index 3 whose item is not the one playing: the playing
                    // item is found in loaded with indexOf, or by its uri if that gives -1. A
                    // final -1 leaves loaded's index unchanged.
                    if (servicePosition == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(servicePosition), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            servicePosition = loaded.indexOf(current);
                            if (servicePosition == -1) {
                                servicePosition = loaded.indexOfUri(current.uri);
                            }
                        } else {
                            servicePosition = -1;
                        }
                    }

                    if( loaded.isValidIndex(servicePosition) ) {
                        loaded.setCurrentIndex(servicePosition);
                    }
                }

                // Runs whenever the service holds a playlist, so loaded also carries the service's
                // state.
                loaded.playbackState = audioService.getState();
            }

            // Also reached when the service has no playlist, in which case loaded is simply handed
            // over.
            audioService.setPlaylist(loaded);
            audioService.playerType = 0;
        }
    }


    /**
     * Receives the AudioService once bound. It marks the binding done, refreshes the controls and
     * starts the blink if playback is paused. It then reconciles playlists: an empty service gets
     * this playlist, and a service already holding the same playlist lends its instance to this
     * screen and the adapter, so both share one index and state.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service runs in our own process, so the binder gives direct access to it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            // serviceBinding stays true here; onStop clears both flags.
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            if( playlist != null && audioService != null ) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A null or zero-size service playlist counts as empty.
                if( servicePlaylist == null || servicePlaylist.size() == 0 ) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setResumePending(false);
                }
                else if( playlist.isSamePlaylist(servicePlaylist) ) {
                    // Adopting the service's instance keeps the current index and track order the
                    // service is using.
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setResumePending(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if( adapter != null ) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A pending start plays track 0 once the service is known.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }


        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection to the service is lost; audioService keeps its last
            // reference.
            serviceBound = false;
        }
    };


    /**
     * Once connected, loads the cache file named Audio223714_cache.dat into the cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.loadCache("Audio223714_cache.dat");
        }


        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheStore = null;
        }
    };


    /**
     * Looks the view up once and caches it, and does nothing if the view is absent.
     * setTotalTimeText works the same way for the total time.
     */
    private void setCurrentTimeText(String text) {
        if( currentTimeView == null ) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if( currentTimeView != null  ) {
            currentTimeView.setText(text);
        }
    }


    private void setTotalTimeText(String text) {
        if( totalTimeView == null ) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if( totalTimeView != null  ) {
            totalTimeView.setText(text);
        }
    }


    /**
     * Always records the text in statusText, even when the view is missing, so the text survives
     * recreation.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if( titleView == null ) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if( titleView != null  ) {
            titleView.setText(text);
        }
    }


    /**
     * Syncs the seek bar, times, title and buttons with the service. The bar is enabled only when
     * the service is connected and holds this playlist. If the service is prepared, max becomes
     * the duration and progress the position, -1 from either shows "0:00", and progress polling
     * starts while playing. The seek listener is set again on each call.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if( seekBar != null ) {
            if( audioService != null && isPlayingPlaylist() ) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title comes from the service only when titleView is null, which is why
                    // playTrackAt and onStop clear it.
                    if (titleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getCurrentPosition();
                    // -1 means no position is known, so the bar and text fall back to zero.
                    if( seekPosition != -1 ) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if( duration != -1 ) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // progressUpdater reposts itself each second while playing, so this post
                        // starts the polling chain.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Programmatic setProgress calls arrive with fromUser false, so only user
                        // drags act. A drag seeks the service only while it plays this playlist,
                        // but the time text follows the thumb regardless.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The buttons follow isPlaying; updatePlayPauseButtons additionally requires this
                // playlist to be the one playing.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
            }
        }
    }


    // Toggles the current time text so that it blinks while playback is paused
    private RepeatingTimer blinkHelper = new RepeatingTimer(new Runnable() {
        // Shows the view when blinkVisible is true and hides it otherwise, then flips the flag, so
        // consecutive ticks alternate.
        public void run() {
            if( currentTimeView != null ) {
                if( blinkVisible ) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });


    /**
     * Polls the service position into the seek bar and time text, then reposts itself after 1000
     * ms while the service is playing. Once playback stops the chain ends, and a later Playing
     * broadcast restarts it through refreshPlaybackUi.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if( audioService != null ) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();
                    if( seekPosition != -1 ) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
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
     * Exactly one of play and pause is visible. Pause shows when playing is true and this
     * activity's playlist is the service's; otherwise play shows, so playback of another playlist
     * still shows play here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingPlaylist();

        if( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if( playButton != null ) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if( pauseButton != null ) {
            if( playing ) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    //-- Menu


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shareMenuShown is true, share is pinned to the action bar with its icon; otherwise
        // it is removed.
        if( shareMenuShown ) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Note: if Settings.System.canWrite(this) is false, we'll ask the user for that permission
        // the next time they click on the ringtone option.

        if (refreshNeeded) {
            // Refresh is kept only when refreshNeeded is true. A progress request made before the
            // menu existed is replayed here through progressWhenReady.
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            // Cleared so that showRefreshAction and hideRefreshAction find no item.
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored modes each time the menu opens. Any
        // shuffle mode other than SEQUENTIAL counts as on, and an unmatched repeat mode falls back
        // to off.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                int checkedId;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if( shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ) {
                    checkedId = R.id.shuffle_mode_off;
                } else {
                    checkedId = R.id.shuffle_mode_on;
                }

                MenuItem item = subMenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                int checkedId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    default:
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = subMenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch( item.getItemId() ) {
            // Builds the share text. With a prepared service it uses listening_to with the
            // now-playing text, unless that is empty or no_track, plus the uri of a remote current
            // item. Without one it uses describeItem on this playlist's current item. For example,
            // now-playing "Tune" with a remote item gives listening_to("Tune"), a space, then the
            // uri. If nothing was gathered, the app name is used.
            case R.id.share:
                // Share intent
                String description = "";
                if( audioService != null && audioService.isPrepared() ) {
                    final String playerName = audioService.getNowPlayingText();
                    if( playerName != null && playerName.length() > 0 && !playerName.equals(getString(R.string.no_track)) ) {
                        description = getString(R.string.listening_to, playerName);
                    }

                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (description.length() > 0) {
                                description += " ";
                            }
                            description += audioItem.uri;
                        }
                    }
                }
                else {
                    if( playlist != null && playlist.getCurrentIndex() != -1 ) {
                        description = describeItem(playlist.getCurrentItem());
                    }
                }

                if( description.length() == 0 ) {
                    description = getString(R.string.listening_to, ResourceHelper.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", description);
                startActivity(shareIntent);

                handled = true;
                break;

            // Stop is sent as an intent to the service's stop action.
            case R.id.stop:
                if( audioService != null ) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            // Saves the list position first, then rebuilds the playlist from resources through the
            // manager.
            case R.id.refresh:
                saveListPosition();

                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Menu shuffle choices pass no message, so no toast appears.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat entries act only when a playlist exists; otherwise the base class receives
            // the item.
            case R.id.repeat_mode_off:
                if( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }

        // Items not handled here go to the base class.
        return handled || super.onOptionsItemSelected(item);
    }


    /**
     * Shows playlist in the list. The first call creates the PlaylistAdapter with this activity as
     * context and as both listeners; later calls swap the playlist into the existing adapter. It
     * then scrolls to the stored listIndex (0 if none) and, when refreshPending is set, starts
     * track 0 if the service is stopped or paused on another playlist.
     */
    private void refreshList() {
        if( recyclerView != null ) {
            if( recyclerView.getAdapter() == null ) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                        this, playlist,
                        R.layout.audio_list_row_audio223714);
                recyclerView.setAdapter(adapter);
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if( prefs != null ) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if( refreshPending && playlist != null && audioService != null ) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingPlaylist = this.playlist.isSamePlaylist(servicePlaylist);

                // A service paused on this same playlist stays paused.
                if( audioService.isStopped() || (audioService.isPaused() && !playingPlaylist) ) {
                    playTrackAt(0);
                }

                refreshPending = false;
            }
        }
    }


    /**
     * Asks the manager to load the saved JSON playlist file, passing maxAgeMillis as the
     * MAX_AGE_MILLISECS long extra. onCreate passes 0 or one day.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent requestIntent = new Intent("com.mivorio.dev628657.app703649.Audio223714.PlaylistManager.action.LOAD", null,
                this, Audio223714_PlaylistManager.class);
        requestIntent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.FILENAME", "Audio223714_playlist.json");
        requestIntent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(requestIntent);
    }


    /**
     * Puts a playlist built with this name and the current modes, but with no tracks added, into
     * the manager's static slot. It then sends the resource array ids so the manager can expand
     * the list and save it to the same JSON file. Progress shows until PLAYLIST_EXPANDED or an
     * expand error hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev628657.app703649.Audio223714.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio223714_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.name = "Audio223714/playlist_703649_628657_223714";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio223714_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.FILES_RES_ID", R.array.Audio223714_track_files);
        intent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio223714_track_titles);
        intent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio223714_track_descriptions);
        intent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio223714_track_types);
        intent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.FILENAME", "Audio223714_playlist.json");
        intent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }


    /**
     * The manager's static current playlist is set before the save starts, since the request
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent requestIntent = new Intent("com.mivorio.dev628657.app703649.Audio223714.PlaylistManager.action.SAVE", null,
                this, Audio223714_PlaylistManager.class);
        requestIntent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.FILENAME", "Audio223714_playlist.json");
        Audio223714_PlaylistManager.setCurrentPlaylist(playlist);
        startService(requestIntent);
    }


    /**
     * Stores the first fully visible row (0 when there is none, as NO_POSITION is -1), the
     * playlist's playback state name and its current index in this activity's private preferences.
     * refreshList reads listIndex back. commit writes synchronously.
     */
    private void saveListPosition() {
        if( layoutManager != null ) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if( prefs != null ) {
                SharedPreferences.Editor editor = prefs.edit();
                if( editor != null ) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // playbackState must be non-null here, because name() is called on it.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    /**
     * Ignores null or empty text.
     */
    private void showToast(String text) {
        if( text != null && text.length() > 0 ) {
            if( toast == null ) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if( toast != null ) {

                toast.setText(text);
                toast.show();
            }
        }
    }


    //-- Interactions


    @Override
    public void onClick(View v) {
        // Dispatches the control bar by view id. Play hands this playlist to the service and
        // starts its play action at the playlist's current index, or 0 without a playlist.
        if( v != null ) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The service receives this playlist on every press, so play switches it away
                    // from any other playlist it held.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev628657.app703649.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev628657.app703649.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Prev and next go through the service only when it plays this playlist. Otherwise
                // they move the local current index and redraw the list without starting playback.
                if (isPlayingPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Tapping the indicator toggles shuffle, with any unknown mode treated as
                // sequential.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                switch (shuffleMode) {
                    default:
                    case SEQUENTIAL:
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        break;

                    case SHUFFLE:
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        break;
                }
            } else if (id == R.id.indicator_repeat) {
                // Tapping cycles repeat from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with
                // a toast for each step.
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
     * Sequential restores the plain shuffle icon with the dim tint; shuffle keeps the icon and
     * tints it with primaryColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if( indicator != null ) {
            switch( shuffleMode ) {
                default:
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    /**
     * Off shows the plain repeat icon dimmed, one track shows the repeat-one icon bright, and all
     * tracks shows the plain icon bright.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if( indicator != null ) {
            switch (repeatMode) {
                default:
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }


    //-- Positioning


    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if( position >= 0 ) {
            playTrackAt(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }


    /**
     * Builds a row's menu. Each entry's group id selects the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and its item id carries the track position, which
     * onContextItemSelected reads back. Nothing is added for a position outside the playlist.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if( playlist != null && playlist.isValidIndex(position) ) {
            AudioItem item = playlist.getItem(position);
            if( item != null ) {
                menu.setHeaderTitle(item.title);
                // Info is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone option also requires telephony hardware.
            if( ringtoneAllowed && hasPhoneHardware() ) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if( notificationAllowed ) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if( alarmAllowed ) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }


    /**
     * Decodes the selected entry: getItemId gives the track position and getGroupId the action. An
     * id of -1 or an unknown group goes to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;

        int trackPosition = item.getItemId();
        if( trackPosition == -1 ) {
            result = super.onContextItemSelected(item);
        }
        else {
            AudioItem audioItem;
            result = true;

            switch( item.getGroupId() ) {
                // Sound actions first need permission to write settings and then storage
                // permission. Both paths remember the request code and track position and end in
                // setAsRingtoneOrSound.
                case 1:
                    if( ringtoneAllowed ) {
                        if( canWriteSettings() ) {
                            checkStoragePermissionThenSet(1, trackPosition);
                        } else {
                            requestWriteSettingsThenSet(1, trackPosition);
                        }
                    }
                    break;

                case 2:
                    if( notificationAllowed ) {
                        if( canWriteSettings() ) {
                            checkStoragePermissionThenSet(2, trackPosition);
                        } else {
                            requestWriteSettingsThenSet(2, trackPosition);
                        }
                    }
                    break;

                case 3:
                    if( alarmAllowed ) {
                        if( canWriteSettings() ) {
                            checkStoragePermissionThenSet(3, trackPosition);
                        } else {
                            requestWriteSettingsThenSet(3, trackPosition);
                        }
                    }
                    break;

                // Sharing a row uses describeItem, falling back to the app name when that is
                // empty. A missing item or playlist shows an error toast instead.
                case 4:
                    if( shareAllowed ) {
                        Intent shareIntent = null;
                        if( playlist != null ) {
                            final AudioItem selectedItem = playlist.getItem(trackPosition);
                            if (selectedItem != null) {
                                String description = describeItem(selectedItem);
                                if( description.length() == 0 ) {
                                    description = getString(R.string.listening_to, ResourceHelper.getAppName(this, accentColor));
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if( shareIntent != null ) {
                            startActivity(shareIntent);
                        }
                    }
                    break;

                // Info: pendingItem is set before showDialog(3), because onPrepareDialog reads it
                // to choose and start the lookup.
                case 6:
                    if( playlist != null ) {
                        final AudioItem selectedItem = playlist.getItem(trackPosition);
                        if (selectedItem != null) {
                            pendingItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Download with autoplay, only for downloadable items that are not live streams.
                // It calls the bound cache service directly, or starts AudioCacheService with a
                // DOWNLOAD intent when not bound.
                case 11:
                    if( playlist != null ) {
                        final AudioItem selectedItem = playlist.getItem(trackPosition);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if( cacheService != null ) {
                                cacheService.download(selectedItem.uri, false, true);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev628657.app703649.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev628657.app703649.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev628657.app703649.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                // The same download without autoplay.
                case 12:
                    if( playlist != null ) {
                        final AudioItem selectedItem = playlist.getItem(trackPosition);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if( cacheService != null ) {
                                cacheService.download(selectedItem.uri, false, false);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev628657.app703649.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev628657.app703649.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.mivorio.dev628657.app703649.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                // Cancelling a download requires a bound cache service.
                case 13:
                    if( playlist != null && cacheService != null ) {
                        audioItem = playlist.getItem(trackPosition);
                        if( audioItem != null ) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Both play entries start the track at this position.
                case 14:
                    playTrackAt(trackPosition);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case 15:
                    playTrackAt(trackPosition);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only on the current track of the playlist the service is
                // playing.
                case 16:
                    if (audioService != null && playlist != null ) {
                        if( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition) ) {
                            audioService.playerType = 0;
                            audioService.setResumePending(false);

                            final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null ) {
                        if( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition) ) {
                            audioService.playerType = 0;
                            audioService.setResumePending(false);

                            final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;

                // Restart from zero. For the current track of the playing playlist it seeks to 0;
                // in either case a bound cache service has its stored progress reset. The list
                // redraws only when one of these happened.
                case 18:
                    if( audioService != null && playlist != null ) {
                        boolean handled = false;
                        if( playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackPosition) ) {
                            audioService.playerType = 0;
                            audioService.setResumePending(false);

                            audioService.seekTo(0);

                            if( cacheService != null ) {
                                cacheService.setProgress(playlist.getUri(trackPosition), 0);
                            }
                            handled = true;
                        }
                        else if( cacheService != null ) {
                            cacheService.setProgress(playlist.getUri(trackPosition), 0);
                            handled = true;
                        }

                        if( handled ) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes a track's cached file, either directly or through a DELETE intent.
                case 19:
                    if( playlist != null ) {
                        final AudioItem selectedItem = playlist.getItem(trackPosition);
                        if (selectedItem != null ) {
                            if( cacheService != null ) {
                                cacheService.deleteFile(selectedItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.mivorio.dev628657.app703649.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev628657.app703649.extra.FROM_URI", selectedItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        }

        return result;
    }


    /**
     * Builds "title (artist, album, year)" from only the non-empty parts, joined by commas. It
     * appends a space and the uri for remote items, and uses the bare uri when there is no title;
     * the result is wrapped in listening_to. For example, title "Intro", artist "Band", album
     * "Live" and no year give "Intro (Band, Live)", and a title with no other fields gives just
     * "Intro".
     */
    private String describeItem(AudioItem item) {
        String itemDesc = "";

        if( item != null ) {
            final String songTitle = item.title;
            if( songTitle != null && songTitle.length() > 0 ) {
                String songArtist = item.artist;
                String songAlbum = item.album;
                String songYear = item.year;
                boolean includeArtist = songArtist != null && songArtist.length() > 0;
                boolean includeAlbum = songAlbum != null && songAlbum.length() > 0;
                boolean includeYear = songYear != null && songYear.length() > 0;

                itemDesc = songTitle;
                if( includeArtist || includeAlbum || includeYear ) {
                    itemDesc += " (";
                    if( includeArtist ) {
                        itemDesc += songArtist;
                        if( includeAlbum ) {
                            itemDesc += ", " + songAlbum;
                        }
                        if( includeYear ) {
                            itemDesc += ", " + songYear;
                        }
                    }
                    else if( includeAlbum ){
                        itemDesc += songAlbum;
                        if( includeYear ) {
                            itemDesc += ", " + songYear;
                        }
                    }
                    else if( includeYear ){
                        itemDesc += songYear;
                    }

                    itemDesc += ")";
                }

                final String songUrl = item.uri;
                if( item.isRemote() ) {
                    if (itemDesc.length() > 0) {
                        itemDesc += " ";
                    }
                    itemDesc += songUrl;
                }
            }
            else {
                final String songUrl = item.uri;
                // With neither title nor uri the description stays empty and is wrapped all the
                // same.
                if( songUrl != null && songUrl.length() > 0 ) {
                    itemDesc = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, itemDesc);
    }


    /**
     * Makes trackPosition current. If the adapter has an item there and the service is connected,
     * it hands the service this playlist and sends play with that index. Without a service nothing
     * plays, although the index has already moved.
     */
    private void playTrackAt(int trackPosition) {
        // Always playing here, so set playlist start position
        if( playlist != null ) {
            playlist.setCurrentIndex(trackPosition);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackPosition) : null;

        if( item != null ) {
            if( audioService != null ) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setResumePending(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev628657.app703649.extra.TRACK_INDEX", trackPosition);
                startService(intent);

                // Re-locate controls to match running service
                titleView = null;
                // When not bound, the same play intent is reused to bind, and onServiceConnected
                // then refreshes the controls.
                if( !serviceBound ) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }


    /**
     * True only when the service is connected, a playlist exists and the service holds the same
     * playlist. Most broadcast handling and controls check it first.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }


    /**
     * Applies a shuffle mode to the local playlist and the service's copy and updates the
     * indicator. It stores the mode under PLAYLIST_MODE so getShuffleMode and later loads see it,
     * then shows the message if one is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newShuffleMode, String message) {
        // Configure active copy immediately
        if( playlist != null ) {
            playlist.shuffleMode = newShuffleMode;
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = newShuffleMode;
            // The service copy is reshuffled only when there is no local playlist or its order
            // differs from the local one. When both are the same object, as after
            // onServiceConnected adopts the service's instance, the local shuffle has already
            // applied and a second one is avoided.
            if( newShuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true) ) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(newShuffleMode);

        // Configure loaded playlist upon re-creation
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628657.app703649.AudioActivity", MODE_PRIVATE);
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    /**
     * Reads REPEAT_MODE, defaulting to OFF's name; valueOf throws if the stored text names no
     * constant. The playlist, service and OFF fallbacks run only when no preferences object is
     * returned. getShuffleMode follows the same pattern with PLAYLIST_MODE and SEQUENTIAL.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628657.app703649.AudioActivity", MODE_PRIVATE);
        if( prefs != null ) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if( repeatMode == null ) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }


    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628657.app703649.AudioActivity", MODE_PRIVATE);
        if( prefs != null ) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if( shuffleMode == null ) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }


    /**
     * Sets the mode on the service and the local playlist, updates the indicator, stores the mode
     * under REPEAT_MODE, and shows the message if one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String message) {
        if( audioService != null ) {
            audioService.setRepeatMode(newRepeatMode);
        }

        if( playlist != null ) {
            playlist.repeatMode = newRepeatMode;
        }

        updateRepeatIndicator(newRepeatMode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628657.app703649.AudioActivity", MODE_PRIVATE);
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if( editor != null ) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    /**
     * Storage step of the set-as-sound flow. It records the request code (1 ringtone, 2
     * notification, 3 alarm) and, in pendingPermissionType, the second argument, which callers
     * fill with the track position. Without storage permission it asks for it, using a rationale
     * dialog when the platform advises one, and the answer arrives in onRequestPermissionsResult
     * with the same code. With permission already granted, it sets the sound at once and clears
     * both pending values.
     */
    private void checkStoragePermissionThenSet(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingPermissionType = type;

        if( ContextCompat.checkSelfPermission(this, Manifest.permission
                .WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // Positive requests the permission with the stored code; any
                                    // other button clears the pending request.
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio223714.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingPermissionType = -1;
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }}, new DialogInterface.OnCancelListener() {
                    // Dismissing the rationale also clears the pending request.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Maps the request code to a RingtoneManager type, while the stored position picks
                // the track.
                case 1:
                    setAsRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingPermissionType = -1;
        }
    }


    /**
     * Code 50 is the return from the write-settings screen. If permission is now granted and a
     * request is pending, the flow continues with the storage check; otherwise the pending request
     * is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch( requestCode ) {
            case 50:
                if( canWriteSettings() ) {
                    if( !(pendingRequestCode == -1 || pendingPermissionType == -1) ) {
                        checkStoragePermissionThenSet(pendingRequestCode, pendingPermissionType);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingPermissionType = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Grants for codes 1, 2 and 3 set the pending track as ringtone, notification or alarm sound;
     * an empty or denied result sets nothing. The pending values are cleared in every case,
     * including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults can be empty when the request is interrupted, hence the length
                // check.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsRingtoneOrSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }


    /**
     * First step when the app cannot write system settings. After confirmation it opens the
     * system's manage-write-settings screen for this package with request code 50, which
     * onActivityResult handles.
     */
    private void requestWriteSettingsThenSet(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingPermissionType = type;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev628657.app703649"));
                                startActivityForResult(intent, 50);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;
                        }
                    }}, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }});
    }


    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.c.a builder = new android.support.v7.app.c.a(this);
        builder.b(message).a(listener).b(listener).a(cancelListener).b().show();
    }


    /**
     * From API 23 (M), writing system settings needs a runtime grant, checked with
     * Settings.System.canWrite; earlier versions report true.
     */
    private boolean canWriteSettings() {
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            return Settings.System.canWrite(this);
        }

        return true;
    }


    /**
     * Last step of the flow. It checks for mounted external storage, a playlist, a valid position,
     * an item that is not a live stream and, for ringtones, telephony hardware. It then asks
     * SetRingtoneService to do the work, passing the item, the playlist folder and the type. Each
     * failed check shows its own toast.
     */
    private void setAsRingtoneOrSound(int position, int type) {
        final String state = Environment.getExternalStorageState();
        if( Environment.MEDIA_MOUNTED.equals(state) ) {
            if( playlist != null ) {
                AudioItem selectedItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneHardware() && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev628657.app703649.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.mivorio.dev628657.app703649.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev628657.app703649.SetRingtoneService.RINGTONE_TYPE", type);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Only the three RingtoneManager types used here have labels. Any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getTypeLabel(int type) {
        String typeLabel;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeLabel = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeLabel = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeLabel = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeLabel;
    }


    private int lastRotation = -1;


    @Override
    protected void onUserLeaveHint() {
    }


    /**
     * Reports true unless the telephony service exists and returns PHONE_TYPE_NONE, so a missing
     * service counts as having a phone.
     */
    private boolean hasPhoneHardware() {
        boolean hasPhoneHardware = true;

        TelephonyManager manager = (TelephonyManager) getSystemService(Context
                .TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhoneHardware = false;
        }

        return hasPhoneHardware;
    }


    /**
     * With a refresh item present, it passes the item to the support helper and clears the
     * deferral. Otherwise it sets progressWhenReady, so onCreateOptionsMenu calls this again once
     * the item exists.
     */
    private void showRefreshAction() {
        if( refreshMenuItem != null ) {
            android.support.v4.view.g.b(refreshMenuItem);

            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }


    /**
     * Deferred request to run showRefreshAction once the refresh item exists; saved across
     * recreation.
     */
    private boolean progressWhenReady;


    /**
     * Always clears the deferral, so a hidden progress is not replayed by the next menu build.
     */
    private void hideRefreshAction() {
        if( refreshMenuItem != null ) {
            android.support.v4.view.g.a(refreshMenuItem);
        }

        progressWhenReady = false;
    }


    /**
     * Background pass that reconciles each track's cache entry with the files on disk and with the
     * service's playback, and returns whether anything changed. It reaches the playlist, cache
     * service and audio service through its activity field.
     */
    final class PlaylistRefreshTask extends AsyncTask {
        Audio223714 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // Needs both a playlist and a cache service; otherwise it reports no change.
            if( activity.playlist != null && activity.cacheService != null ) {
                final boolean keepAudio = NetworkUtils.shouldKeepCache();
                final boolean autoCache = NetworkUtils.shouldAutoCache();

                int i, count;

                if( activity.audioService != null ) {
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, tracks are compared against
                    // AudioItem.empty().
                    AudioItem current = playingPlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    count = activity.playlist.size();
                    for (i = 0; i < count; i++) {
                        // Checked before each track, so cancel(true) from onStop stops the pass
                        // between items.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrent = item.isSameTrack(current);

                            if( activity.cacheService.hasItem(key) ) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.complete) {
                                    // A complete entry stays complete only if cached audio is kept
                                    // and its file exists at the cache path; otherwise it is
                                    // marked incomplete. For example, with keepAudio false every
                                    // complete entry is reset.
                                    boolean hasAudio = keepAudio && activity.cacheService != null &&
                                            key != null && key.length() > 0 &&
                                            new File(activity.cacheService.getPath(key)).exists();
                                    if( !hasAudio ) {
                                        activity.cacheService.setComplete(key, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.Status status = cacheItem.status;
                                // Queued entries start a background download when auto-caching is
                                // on, skipping live streams and items that cannot be downloaded.
                                if( autoCache && status == CacheItem.Status.QUEUED ) {
                                    if( item.isDownloadable() && !item.type.isLiveStream() ) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if( status == CacheItem.Status.PLAYING ||
                                        status == CacheItem.Status.STREAMING ) {
                                    // Verify active status
                                    if( !playingPlaylist || !isCurrent ) {
                                        // Any track other than the service's current one loses its
                                        // playing or streaming mark.
                                        activity.cacheService.setStatus(key, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Now update the active item to match the service's status
                            if( playingPlaylist && isCurrent ) {
                                // The current track's status follows the service: STREAMING or
                                // PLAYING while playing, PAUSED while paused, and unchanged
                                // otherwise.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(key, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(key, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the completeness check runs.
                    count = activity.playlist.size();
                    for (i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;

                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (cacheItem.complete) {
                                    boolean hasAudio = keepAudio && activity.cacheService != null &&
                                            key != null && key.length() > 0 &&
                                            new File(activity.cacheService.getPath(key)).exists();
                                    if (!hasAudio) {
                                        activity.cacheService.setComplete(key, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        /**
         * Runs on the main thread. The list is redrawn only if the pass changed something and was
         * not cancelled.
         */
        @Override
        protected void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            if( !isCancelled() && changed ) {
                if( activity.recyclerView != null ) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}

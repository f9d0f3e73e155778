/*
 * Builds a playlist screen that either reads a fixed list from resource arrays or asks
 * Audio223717_PlaylistManager, through service intents and broadcasts, to load, expand and save
 * one. Each onStart binds AudioService and registers both receivers, and onStop undoes all three.
 * setPlaylist and onServiceConnected hand one list to the other when the screen's and the
 * service's lists match. updateControls reads the service on each audio broadcast and, while
 * playing, on every tick of progressTimer. Shuffle and repeat live in shared preferences and are
 * copied to the lists; a track-info request sets pendingItem and shows dialog 3, whose preparation
 * starts the lookup.
 */
package com.mivorio.dev628657.app703649;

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
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Screen for the Audio223717 playlist, which Audio223717_PlaylistManager loads, expands and saves.
 * It plays through AudioService and follows its broadcasts in the music controls; track info
 * comes through its helper classes.
 */
public class Audio223717 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {

    /**
     * Prefix of the service's actions, extras and broadcast names built below, e.g. PREFIX +
     * "broadcast.ERROR".
     */
    private static final String PREFIX = "com.mivorio.dev628657.app703649.";
    /**
     * File the manager loads from and saves to; every manager intent carries it through
     * managerIntent.
     */
    private static final String PLAYLIST_FILE = "Audio223717_playlist.json";
    /**
     * Name set on every list that newPlaylist builds.
     */
    private static final String PLAYLIST_NAME = "Audio223717/playlist_703649_628657_223717";
    /** Shared by the audio screens, so the modes carry over from one to another. */
    private static final String MODES = "com.mivorio.dev628657.app703649.AudioActivity";
    private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Track info, shown in dialog 2 while dialog 3 is the progress of its lookup
    String infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoDescription;
    /**
     * Set when onTrackInfoReceived shows dialog 2, and cleared when that dialog is dismissed by
     * its button or cancelled.
     */
    boolean infoDialogShown;
    /** The uri of a live stream whose status page could not be used; it is not looked up again. */
    volatile String trackInfoError;
    /**
     * Item whose info dialog 3 is fetching; set by the context menu, read by onPrepareDialog,
     * cleared by clearTrackInfoRequest.
     */
    private AudioItem pendingItem;
    /**
     * The running lookup, kept so dialog 3's cancel and onDestroy can cancel it.
     */
    private TrackInfoTask infoTask;
    /**
     * View of the current dialog 2; null until onCreateDialog first inflates it, which
     * buildTrackInfo checks.
     */
    private View infoView;

    private Playlist playlist;
    /**
     * True when the list comes from the manager; false means it is built from resource arrays, is
     * never saved, and has no refresh item.
     */
    private boolean playlistExpandable;
    private PlaylistAdapter adapter;
    private AudioService audioService;
    /**
     * Null while there is no menu or when the refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Kept apart from the menu so the state survives until the menu is created.
     */
    private boolean refreshing;
    /**
     * Made while the activity is constructed, so posted runnables run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Calls updateControls repeatedly; updateControls itself starts it while playing and stops it
     * otherwise.
     */
    private final RepeatingTimer progressTimer = new RepeatingTimer(new Runnable() {
        public void run() {
            updateControls();
        }
    });

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio223717_activity_title);

        // The controls come from a stub; the listeners below are attached only after inflate, as
        // their buttons don't exist before.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        stub.setLayoutResource(R.layout.music_controls);
        // NO_ID leaves the inflated root with its own id instead of the stub's.
        stub.setInflatedId(View.NO_ID);
        stub.inflate();
        for( int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat} ) {
            findViewById(id).setOnClickListener(this);
        }
        ((SeekBar) findViewById(R.id.seekbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser keeps updateControls' own setProgress calls from seeking; seeks are
                // also ignored while the service plays another list.
                if( fromUser && isPlayingPlaylist() ) {
                    audioService.seekTo(progress);
                }
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PlaylistAdapter(this, this, this, null, R.layout.audio_list_row_audio223717);
        recyclerView.setAdapter(adapter);

        AdManager.setupBanner(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));

        playlistExpandable = Playlist.isExpandable(this, R.array.Audio223717_track_types, R.array.Audio223717_track_files);
        if( playlistExpandable ) {
            // The saved list is used while it is a day old at most; otherwise it is expanded anew.
            if( !Audio223717_PlaylistManager.isLoadingOrExpanding(this) ) {
                // Skipped while the manager is already loading or expanding, so a second request
                // is not queued.
                Intent load = managerIntent(Audio223717_PlaylistManager.INTENT_ACTION_LOAD);
                // The limit is 24 × 60 × 60 × 1000 = 86,400,000 milliseconds.
                load.putExtra(Audio223717_PlaylistManager.INTENT_EXTRA_MAX_AGE_MILLISECS, 24L * 60L * 60L * 1000L);
                startService(load);
            }
        }
        else {
            // Without a manager the list is built at once from four parallel resource arrays.
            setPlaylist(newPlaylist().addTracks(this, R.array.Audio223717_track_files, R.array.Audio223717_track_titles,
                    R.array.Audio223717_track_descriptions, R.array.Audio223717_track_types).build());
        }
        // Indicator colours follow the stored modes even before any list exists.
        updateIndicators();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binding starts the service if needed; the START action and player type 0 match what
        // playTrackAt sends.
        Intent bind = new Intent(PREFIX + "audio.action.START", null, this, AudioService.class);
        bind.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        bindService(bind, connection, Context.BIND_AUTO_CREATE);

        IntentFilter audioFilter = new IntentFilter();
        // All five audio broadcasts lead to one handler that redraws the controls and rows.
        for( String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"} ) {
            audioFilter.addAction(PREFIX + "broadcast." + action);
        }
        // The filter also carries the default category, so broadcasts sent with that category
        // still match.
        audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(audioReceiver, audioFilter);

        // Like the audio receiver, this one is registered only between onStart and onStop.
        IntentFilter managerFilter = new IntentFilter(Audio223717_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
        managerFilter.addAction(Audio223717_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        managerFilter.addAction(Audio223717_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
        managerFilter.addAction(Audio223717_PlaylistManager.BROADCAST_ERROR);
        managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
        registerReceiver(managerReceiver, managerFilter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved with its position, unless the manager is expanding or saving it.
        if( playlistExpandable && playlist != null && !Audio223717_PlaylistManager.isSavingOrExpanding(this) ) {
            // The manager saves the list handed over through this static setter.
            Audio223717_PlaylistManager.setCurrentPlaylist(playlist);
            startService(managerIntent(Audio223717_PlaylistManager.INTENT_ACTION_SAVE));
        }
        // onStart binds every time, so the binding is released even before it connects.
        unbindService(connection);
        unregisterReceiver(audioReceiver);
        unregisterReceiver(managerReceiver);
        // Stopped so no tick redraws while hidden; the next connection's updateControls restarts
        // it if the service is playing.
        progressTimer.stop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if( infoTask != null ) {
            infoTask.cancel(true);
        }
        clearTrackInfoRequest();
    }

    private Intent managerIntent(String action) {
        // Explicit intent to the manager, always naming PLAYLIST_FILE.
        Intent intent = new Intent(action, null, this, Audio223717_PlaylistManager.class);
        intent.putExtra(Audio223717_PlaylistManager.INTENT_EXTRA_FILENAME, PLAYLIST_FILE);
        return intent;
    }

    /** A playlist of this screen's name and modes, with no tracks yet. */
    private Playlist.PlaylistExpander newPlaylist() {
        // Shuffle and repeat come from the preferences, and className records this screen.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = PLAYLIST_NAME;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        return expander;
    }

    private void expandPlaylist() {
        // The empty list goes to the manager first; the intent names the resource arrays it is
        // filled from, and asks for a save once expanded.
        Audio223717_PlaylistManager.setCurrentPlaylist(newPlaylist().build());
        Intent expand = managerIntent(Audio223717_PlaylistManager.INTENT_ACTION_EXPAND);
        expand.putExtra(Audio223717_PlaylistManager.INTENT_EXTRA_FILES_RES_ID, R.array.Audio223717_track_files);
        expand.putExtra(Audio223717_PlaylistManager.INTENT_EXTRA_TITLES_RES_ID, R.array.Audio223717_track_titles);
        expand.putExtra(Audio223717_PlaylistManager.INTENT_EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio223717_track_descriptions);
        expand.putExtra(Audio223717_PlaylistManager.INTENT_EXTRA_TRACK_TYPES_RES_ID, R.array.Audio223717_track_types);
        expand.putExtra(Audio223717_PlaylistManager.INTENT_EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(expand);
        // Refreshing stays on until managerReceiver gets a result or an error.
        setRefreshing(true);
    }

    /**
     * Shows a new list with the stored modes. A service with no list takes it; one that plays the
     * same list takes it at the track it is playing.
     */
    private void setPlaylist(Playlist newPlaylist) {
        // Stored modes override those the list was saved or built with.
        newPlaylist.shuffleMode = getShuffleMode();
        newPlaylist.repeatMode = getRepeatMode();
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        // When the service already holds this list, the new copy starts at the service's track:
        // first matched by item, then by uri if the item isn't found; -1 is passed on when neither
        // matches.
        if( newPlaylist.isSamePlaylist(servicePlaylist) ) {
            int index = newPlaylist.indexOf(audioService.getCurrentItem());
            if( audioService.getCurrentItem() != null && index == -1 ) {
                index = newPlaylist.indexOfUri(audioService.getCurrentItem().uri);
            }
            newPlaylist.setCurrentIndex(index);
        }
        // A service playing some other non-empty list keeps it; this screen then shows its list
        // without playing it.
        if( audioService != null && (servicePlaylist == null || servicePlaylist.size() == 0
                || newPlaylist.isSamePlaylist(servicePlaylist)) ) {
            audioService.setPlaylist(newPlaylist);
        }
        playlist = newPlaylist;
        // The adapter shows the new list whether or not the service took it.
        adapter.setPlaylist(playlist);
    }

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds a reference to the running service, read once per connection.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Playlist servicePlaylist = audioService.getPlaylist();
            if( playlist != null && playlist.isSamePlaylist(servicePlaylist) ) {
                // The screen shows the service's list, so both share the current track.
                playlist = servicePlaylist;
                adapter.setPlaylist(playlist);
            }
            else if( playlist != null && (servicePlaylist == null || servicePlaylist.size() == 0) ) {
                audioService.setPlaylist(playlist);
            }
            // Controls reflect the service as soon as it is bound.
            updateControls();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Null turns every audioService != null guard off and makes isPlayingPlaylist false.
            audioService = null;
        }
    };

    private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts about another screen's list are ignored.
            if( isPlayingPlaylist() ) {
                updateControls();
                adapter.notifyDataSetChanged();
                // Runs after updateControls so the error message is not overwritten by the
                // now-playing title.
                if( intent.getAction().equals(PREFIX + "broadcast.ERROR") ) {
                    ((TextView) findViewById(R.id.track_title)).setText(intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
                }
            }
        }
    };

    private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // NOT_LOADED starts an expansion; the return keeps the refresh progress on, since
            // expandPlaylist has just set it.
            if( Audio223717_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action) ) {
                expandPlaylist();
                return;
            }
            // LOADED and EXPANDED replace the shown list with the manager's current one; ERROR
            // only ends the refresh.
            if( !Audio223717_PlaylistManager.BROADCAST_ERROR.equals(action)
                    && Audio223717_PlaylistManager.getCurrentPlaylist() != null ) {
                setPlaylist(Audio223717_PlaylistManager.getCurrentPlaylist());
                updateControls();
            }
            setRefreshing(false);
        }
    };

    private boolean isPlayingPlaylist() {
        // True only when bound and the service's list matches the shown one.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Shows what the service plays: title, times, seek bar and the play or pause button.
     */
    private void updateControls() {
        // Each value needs the service to be playing this screen's list; otherwise everything
        // reads as stopped and empty.
        boolean playing = isPlayingPlaylist() && audioService.isPlaying();
        boolean prepared = isPlayingPlaylist() && audioService.isPrepared();
        String nowPlaying = isPlayingPlaylist() ? audioService.getNowPlayingText() : "";
        ((TextView) findViewById(R.id.track_title)).setText(nowPlaying.length() > 0 ? nowPlaying : getString(R.string.no_track));
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekbar);
        seekBar.setEnabled(prepared);
        // Max and progress are both 0 before the player is prepared, and the bar is disabled.
        seekBar.setMax(prepared ? audioService.getDuration() : 0);
        seekBar.setProgress(prepared ? audioService.getCurrentPosition() : 0);
        ((TextView) findViewById(R.id.time_current)).setText(TimeFormatter.format(prepared ? audioService.getCurrentPosition() : 0));
        ((TextView) findViewById(R.id.time_total)).setText(TimeFormatter.format(prepared ? audioService.getDuration() : 0));
        // Exactly one of play and pause is visible.
        findViewById(R.id.play).setVisibility(playing ? View.GONE : View.VISIBLE);
        findViewById(R.id.pause).setVisibility(playing ? View.VISIBLE : View.GONE);
        // The timer keeps bar and times moving only while playing; a pause broadcast stops it
        // through this same method.
        if( playing ) {
            progressTimer.start();
        }
        else {
            progressTimer.stop();
        }
    }

    //-- Playback

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if( id == R.id.play ) {
            // Starts from the list's current track, or from the first when there is none.
            playTrackAt(playlist != null && playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : 0);
        }
        else if( id == R.id.pause ) {
            // Unbound, there is no pause action and sendToService does nothing.
            sendToService(audioService != null ? audioService.getPauseAction() : null);
        }
        else if( id == R.id.prev || id == R.id.next ) {
            // While the service plays this list it moves; otherwise only the list's cursor moves.
            if( isPlayingPlaylist() ) {
                sendToService(id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction());
            }
            else if( playlist != null ) {
                if( id == R.id.prev ) {
                    playlist.previous();
                }
                else {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                }
                // Rows are redrawn to show the new current track.
                adapter.notifyDataSetChanged();
            }
        }
        else if( id == R.id.indicator_shuffle ) {
            // Toggles between SHUFFLE and SEQUENTIAL and toasts the result.
            setShuffleMode(getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? Playlist.ShuffleMode.SEQUENTIAL
                    : Playlist.ShuffleMode.SHUFFLE, true);
        }
        else if( id == R.id.indicator_repeat ) {
            // OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            Playlist.RepeatMode[] modes = Playlist.RepeatMode.values();
            // E.g. ALL_TRACKS has ordinal 2, and (2 + 1) % 3 = 0 gives OFF.
            setRepeatMode(modes[(getRepeatMode().ordinal() + 1) % modes.length], true);
        }
    }

    @Override
    public void onTrackClick(int position) {
        // A negative position is ignored.
        if( position >= 0 ) {
            playTrackAt(position);
        }
    }

    private void playTrackAt(int position) {
        // A tap while unbound or on an invalid index does nothing.
        if( audioService != null && playlist != null && playlist.isValidIndex(position) ) {
            // The service takes this screen's list first, so TRACK_INDEX indexes into it.
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setResumePending(false);
            Intent play = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
            play.putExtra(PREFIX + "extra.TRACK_INDEX", position);
            play.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
            startService(play);
        }
    }

    private void sendToService(String action) {
        // Null means no action is available, and nothing is sent.
        if( action != null ) {
            startService(new Intent(action, null, this, AudioService.class));
        }
    }

    //-- Shuffle and repeat

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored name must be a ShuffleMode constant, since valueOf rejects any other;
        // SEQUENTIAL when nothing is stored.
        return Playlist.ShuffleMode.valueOf(getSharedPreferences(MODES, MODE_PRIVATE)
                .getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    private Playlist.RepeatMode getRepeatMode() {
        // OFF when nothing is stored.
        return Playlist.RepeatMode.valueOf(getSharedPreferences(MODES, MODE_PRIVATE)
                .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, boolean toast) {
        // commit writes synchronously, so the other audio screens read the new mode at once.
        getSharedPreferences(MODES, MODE_PRIVATE).edit().putString("PLAYLIST_MODE", mode.name()).commit();
        // Both the screen's list and the service's get the mode; when they are the same object the
        // second pass finds it already set and does not shuffle again.
        for( Playlist list : new Playlist[] {playlist, audioService != null ? audioService.getPlaylist() : null} ) {
            if( list != null && list.shuffleMode != mode ) {
                list.shuffleMode = mode;
                // Only a switch into SHUFFLE reorders; returning to SEQUENTIAL just sets the mode.
                if( mode == Playlist.ShuffleMode.SHUFFLE ) {
                    list.shuffle();
                }
            }
        }
        updateIndicators();
        if( toast ) {
            Toast.makeText(this, mode == Playlist.ShuffleMode.SHUFFLE ? R.string.audio_shuffle_is_on
                    : R.string.audio_shuffle_is_off, Toast.LENGTH_SHORT).show();
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, boolean toast) {
        getSharedPreferences(MODES, MODE_PRIVATE).edit().putString("REPEAT_MODE", mode.name()).commit();
        // Unlike shuffle, repeat reaches the service through its own setter rather than through
        // its list.
        if( playlist != null ) {
            playlist.repeatMode = mode;
        }
        if( audioService != null ) {
            audioService.setRepeatMode(mode);
        }
        updateIndicators();
        if( toast ) {
            Toast.makeText(this, mode == Playlist.RepeatMode.ONE_TRACK ? R.string.repeating_current_song
                    : mode == Playlist.RepeatMode.ALL_TRACKS ? R.string.repeating_all_songs : R.string.repeat_is_off,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * An active mode's indicator takes the icon colour, an inactive one the dimmed colour.
     */
    private void updateIndicators() {
        // Both colours come from the toolbar's theme, the inactive one dimmed from the active one.
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        Context toolbar = ThemeUtils.getThemedContext(this, themeId);
        int active = ThemeUtils.getIconColor(toolbar);
        int inactive = ThemeUtils.getDimmedColor(toolbar, active);
        ((ImageButton) findViewById(R.id.indicator_shuffle)).setColorFilter(
                getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? active : inactive, PorterDuff.Mode.SRC_IN);
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        // ONE_TRACK swaps in the repeat-one icon; OFF only dims the normal icon.
        repeat.setImageResource(getRepeatMode() == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp
                : R.drawable.ic_repeat_black_24dp);
        repeat.setColorFilter(getRepeatMode() == Playlist.RepeatMode.OFF ? inactive : active, PorterDuff.Mode.SRC_IN);
    }

    //-- Menus

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        menu.findItem(R.id.share).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        refreshItem = menu.findItem(R.id.refresh);
        // A fixed list cannot be refreshed, so the item is removed and refreshItem left null.
        if( !playlistExpandable ) {
            menu.removeItem(R.id.refresh);
            refreshItem = null;
        }
        // Reapplies a refresh that began before the menu existed.
        setRefreshing(refreshing);
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? R.id.shuffle_mode_on : R.id.shuffle_mode_off)
                .setChecked(true);
        int[] repeatItems = {R.id.repeat_mode_off, R.id.repeat_mode_single, R.id.repeat_mode_all};
        // repeatItems follows the enum order, e.g. ONE_TRACK, ordinal 1, checks
        // repeat_mode_single.
        menu.findItem(repeatItems[getRepeatMode().ordinal()]).setChecked(true);
        return super.onPrepareOptionsMenu(menu);
    }

    /** Shows the refresh item's progress while the manager expands the list. */
    private void setRefreshing(boolean refreshing) {
        // The flag is kept even without an item, for onCreateOptionsMenu to reapply.
        this.refreshing = refreshing;
        if( refreshItem != null ) {
            if( refreshing ) {
                android.support.v4.view.g.b(refreshItem);
            }
            else {
                android.support.v4.view.g.a(refreshItem);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if( id == R.id.share ) {
            String text;
            // While the service has a prepared track, its now-playing text is shared, plus its uri
            // if remote; otherwise the list's current item is described.
            if( audioService != null && audioService.isPrepared() && audioService.getCurrentItem() != null ) {
                AudioItem current = audioService.getCurrentItem();
                text = getString(R.string.listening_to, audioService.getNowPlayingText()
                        + (current.isRemote() ? " " + current.uri : ""));
            }
            else {
                text = describeItem(playlist != null ? playlist.getCurrentItem() : null);
            }
            share(text);
        }
        else if( id == R.id.stop ) {
            sendToService(audioService != null ? audioService.getStopAction() : null);
        }
        else if( id == R.id.refresh ) {
            expandPlaylist();
        }
        else if( id == R.id.goto_current_track ) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else if( id == R.id.shuffle_mode_off || id == R.id.shuffle_mode_on ) {
            // Menu choices set the mode without a toast, unlike the indicator buttons.
            setShuffleMode(id == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL, false);
        }
        else if( id == R.id.repeat_mode_off || id == R.id.repeat_mode_single || id == R.id.repeat_mode_all ) {
            setRepeatMode(id == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK
                    : id == R.id.repeat_mode_all ? Playlist.RepeatMode.ALL_TRACKS : Playlist.RepeatMode.OFF, false);
        }
        else {
            // Other ids go to the base class, whose answer is returned.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * "Listening to" the title with its artist, album and year, and the uri of a file on the web;
     * without a track, the app's name.
     */
    private String describeItem(AudioItem item) {
        // No item gives the app's name instead.
        if( item == null ) {
            return getString(R.string.listening_to, ResourceHelper.getAppName(this, -1));
        }
        StringBuilder details = new StringBuilder();
        // Null or empty parts are skipped: artist A, an empty album and year 1999 give "Title (A,
        // 1999)".
        for( String detail : new String[] {item.artist, item.album, item.year} ) {
            if( detail != null && detail.length() > 0 ) {
                details.append(details.length() > 0 ? ", " : "").append(detail);
            }
        }
        // A remote item's uri is appended after a space.
        return getString(R.string.listening_to, item.title + (details.length() > 0 ? " (" + details + ")" : "")
                + (item.isRemote() ? " " + item.uri : ""));
    }

    private void share(String text) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(share);
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The menu is built only for a row that maps to an item.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if( item != null ) {
            menu.setHeaderTitle(item.title);
            // Group 6 means track info and group 4 share; each item's id is the row position,
            // which onContextItemSelected uses to find the item again.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The id is read back as a position; an item no longer in the list is passed to the base
        // class.
        AudioItem item = playlist != null ? playlist.getItem(menuItem.getItemId()) : null;
        if( item == null ) {
            return super.onContextItemSelected(menuItem);
        }
        if( menuItem.getGroupId() == 6 ) {
            // pendingItem must be set before showDialog(3), because onPrepareDialog reads it to
            // start the lookup.
            pendingItem = item;
            showDialog(3);
        }
        else {
            share(describeItem(item));
        }
        return true;
    }

    //-- Track info: dialog 3 shows while the lookup runs, dialog 2 shows its result

    @Override
    protected Dialog onCreateDialog(int id) {
        if( id == 2 ) {
            // infoView keeps this dialog's view for buildTrackInfo; a new one replaces it whenever
            // dialog 2 is created again.
            infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // The click listener and the cancel listener both clear infoDialogShown.
            return new android.support.v7.app.c.a(this).a().a(infoView).a(new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    infoDialogShown = false;
                }
            }).a(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    infoDialogShown = false;
                }
            }).b();
        }
        if( id == 3 ) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            // Cancelling stops the lookup and removes the dialog, so the next request builds a new
            // one.
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if( infoTask != null ) {
                        infoTask.cancel(true);
                    }
                    clearTrackInfoRequest();
                    removeDialog(3);
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if( id == 2 ) {
            // Dialog 2 is refilled from the info fields each time it is shown.
            buildTrackInfo();
        }
        else if( id == 3 && pendingItem == null ) {
            // A progress dialog restored without its lookup ends at once.
            handler.post(new Audio223717ErrorToast(this));
        }
        else if( id == 3 ) {
            final AudioItem item = pendingItem;
            // A live stream whose uri equals trackInfoError skips the status-page query and posts
            // Audio223717DialogUpdate instead.
            if( item.type.isLiveStream() ) {
                if( !item.uri.equals(trackInfoError) ) {
                    HtmlTrackInfoTask task = new HtmlTrackInfoTask(new Audio223717ResultListener(this, item));
                    infoTask = task;
                    task.execute(item.uri);
                }
                else {
                    // Posted rather than run here, so it runs after onPrepareDialog returns.
                    handler.post(new Audio223717DialogUpdate(this, item));
                }
            }
            else if( item.isAsset() ) {
                try {
                    AssetInfoTask task = new AssetInfoTask(new Audio223717TrackInfoListener(this, item));
                    infoTask = task;
                    // Asset paths are joined with the list's folder, e.g. folder music and uri
                    // a.mp3 give music/a.mp3; an empty folder uses the uri alone.
                    task.execute(getAssets().openFd(playlist.folder.isEmpty() ? item.uri : playlist.folder + "/" + item.uri));
                } catch (IOException e) {
                    // An asset that cannot be opened clears the request and posts
                    // Audio223717ErrorToast.
                    clearTrackInfoRequest();
                    handler.post(new Audio223717ErrorToast(this));
                }
            }
            else {
                // Any other item is read from its uri.
                LocalInfoTask task = new LocalInfoTask(new Audio223717TrackInfoListener(this, item));
                infoTask = task;
                task.execute(item.uri);
            }
        }
    }

    /**
     * Shows a live stream's status: its title with the song, and the server's figures.
     */
    void onTrackInfoReceived(AudioItem item, TrackInfo info) {
        // The progress dialog goes first, then the request is cleared and the old dialog 2 dropped
        // so it is rebuilt.
        removeDialog(3);
        clearTrackInfoRequest();
        prepareInfoDialog();
        String newline = System.getProperty("line.separator");
        // Known means non-null and not the shared empty instance, compared by identity.
        boolean known = info != null && info != TrackInfo.empty();
        // E.g. item title Radio and song Tune give Radio, a blank line, then Tune; with no song
        // only Radio remains.
        infoTitle = known && info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
        // Unknown info leaves the comment empty, which hides the shoutcast section; a nonzero
        // status reads as online.
        infoComment = !known ? "" : getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                + newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                + newline + getString(R.string.metadata_peak_listeners, info.peakListeners)
                + newline + getString(R.string.metadata_max_listeners, info.maxListeners)
                + newline + getString(R.string.metadata_bitrate, info.bitrate);
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
        buildTrackInfo();
        infoDialogShown = true;
        // The dialog was removed above, so showDialog(2) creates a new one and onPrepareDialog
        // fills its view from these fields.
        showDialog(2);
    }

    /** Ends the lookup once its result is shown. */
    void clearTrackInfoRequest() {
        // Called on success, failure, cancel and destroy, after which a restored dialog 3 finds no
        // item.
        infoTask = null;
        pendingItem = null;
    }

    /** Drops the info dialog of an earlier track, so showDialog(2) builds it afresh. */
    void prepareInfoDialog() {
        removeDialog(2);
    }

    /**
     * Fills the info view from the info fields; a section without text is hidden.
     */
    void buildTrackInfo() {
        // Nothing to fill before dialog 2 has been created.
        if( infoView == null ) {
            return;
        }
        ((TextView) infoView.findViewById(R.id.title_text)).setText(infoTitle != null && infoTitle.length() > 0
                ? infoTitle : getString(R.string.track_has_no_title));
        // texts and sections are index-aligned, and the third id of each section is its TextView.
        String[] texts = {infoArtist, infoAlbum, infoYear, infoComment, infoDescription};
        int[][] sections = {{R.id.artist_heading, R.id.artist_line, R.id.artist_text},
                {R.id.album_heading, R.id.album_line, R.id.album_text}, {R.id.year_heading, R.id.year_line, R.id.year_text},
                {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
                {R.id.description_heading, R.id.description_line, R.id.description_text}};
        for( int i = 0; i < texts.length; i++ ) {
            // Null or empty text hides the heading, line and text together.
            int visibility = texts[i] != null && texts[i].length() > 0 ? View.VISIBLE : View.GONE;
            for( int id : sections[i] ) {
                infoView.findViewById(id).setVisibility(visibility);
            }
            ((TextView) infoView.findViewById(sections[i][2])).setText(texts[i]);
        }
    }
}

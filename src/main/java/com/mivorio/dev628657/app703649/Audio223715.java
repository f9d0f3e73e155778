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
import android.content.res.AssetFileDescriptor;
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
 * The activity is its own click listener for the transport buttons and also the adapter's
 * row-click and row-context-menu callback; refreshAdapter passes this for those roles when it
 * constructs the PlaylistAdapter.
 */
public class Audio223715 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
    /**
     * Static, so one checker is shared by every instance of this screen; only isParentReachable
     * consults it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Created in onCreate; the recycler must exist in the layout, because later code reads its
     * adapter without a null check on the view.
     */
    protected RecyclerView recyclerView;
    /**
     * Supplies the first fully visible row that saveListPosition stores under "listIndex", and
     * refreshAdapter scrolls back to that stored row.
     */
    protected LinearLayoutManager layoutManager;

    private static boolean firstRun = true;

    /**
     * Reset to false in onCreate; while true, the next service connection or refreshAdapter call
     * starts track 0 and clears the flag again.
     */
    private boolean refreshPending;

    /**
     * The list this screen shows. It is replaced wholesale by loaded or expanded lists, and
     * onServiceConnected swaps in the service's own instance when both describe the same playlist,
     * after which index and mode changes made here are made on the service's object too.
     */
    private Playlist playlist;
    /**
     * -1 means not resolved yet; onCreate fills it from ResourceHelper, and the share paths pass
     * it to getAppName for the fallback text.
     */
    int accentColor = -1;

    /**
     * Set in onServiceConnected and cleared only in onDestroy, so the reference can outlive the
     * binding between onStop and onDestroy.
     */
    private AudioService audioService;
    /**
     * Filled only by cacheConnection; after a disconnect cacheService stays set while cacheBound
     * goes false and cacheStore is cleared.
     */
    private AudioCacheService cacheService;
    private AudioCacheStore cacheStore;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Codes 1 to 3 tie a permission prompt to the kind of device sound; requestStoragePermission
     * and onRequestPermissionsResult both map them to the matching RingtoneManager type. Code 50
     * marks the return from the system write-settings screen in onActivityResult.
     */
    private static final int REQUEST_WRITE_ACCESS_RINGTONE = 1;
    private static final int REQUEST_WRITE_ACCESS_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_ACCESS_ALARM = 3;
    private static final int REQUEST_WRITE_ACCESS_SETTINGS = 50;

    /**
     * Context-menu group ids. onCreateTrackContextMenu stores the row's playlist index as each
     * entry's item id, so onContextItemSelected switches on the group and reads the row from the
     * item id.
     */
    private static final int MNU_RINGTONE_SOUND = 1;
    private static final int MNU_NOTIFICATION_SOUND = 2;
    private static final int MNU_ALARM_SOUND = 3;
    private static final int MNU_SHARE = 4;
    private static final int MNU_TRACK_INFO = 6;
    private static final int MNU_DOWNLOAD = 11;
    private static final int MNU_CACHE = 12;
    private static final int MNU_CANCEL_DOWNLOAD = 13;
    private static final int MNU_PLAY_TRACK = 14;
    private static final int MNU_RESUME_TRACK = 15;
    private static final int MNU_PAUSE_TRACK = 16;
    private static final int MNU_STOP_TRACK = 17;
    private static final int MNU_RESET_TRACK = 18;
    private static final int MNU_DELETE = 19;

    /**
     * Ids handed to showDialog and matched in onCreateDialog and onPrepareDialog.
     */
    static final int DLG_SHOW_TRACK_INFO = 2;
    static final int DLG_GETTING_TRACK_INFO = 3;

    /**
     * Private preference file holding the shuffle mode under "PLAYLIST_MODE" and the repeat mode
     * under "REPEAT_MODE"; the list scroll position goes to getPreferences instead.
     */
    private static final String PREFERENCE_FILENAME = "com.mivorio.dev628657.app703649.AudioActivity";

    /**
     * The sound request in progress: the code is one of the REQUEST_WRITE_ACCESS_* values and the
     * type is the playlist index of the chosen track; -1 in either means none. Both are cleared
     * after a permission result, a declined or cancelled dialog, or a refused write-settings
     * screen.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retaining;
    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private StreamMode streamMode = StreamMode.STREAM;
    /**
     * Created on first use by showToast and then reused, so each new message replaces the text of
     * the same toast instead of queueing another one.
     */
    private Toast toast = null;

    /**
     * Starting values until applyToolbarColors, called at the end of onCreate, replaces them:
     * normalColor tints active controls and accentColorFilter is its dimmed form for shuffle and
     * repeat when they are off.
     */
    private int normalColor = -536870913;
    private int accentColorFilter = -536870913;
    /**
     * Toolbar colour reported by onToolbarSwatchReady and used as the background of the transport
     * controls.
     */
    private int toolbarColor;

    /**
     * True from a bindService call until onStop; with serviceBound it keeps onStart from binding
     * twice and tells onStop to unbind even if no connection has arrived yet.
     */
    private boolean serviceBinding = false;
    private boolean cacheBound;
    /**
     * True from onServiceConnected until a disconnect or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Per-feature switches for the row context menu; with these starting values only the
     * track-info and share entries are offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    /**
     * Whether the track resource arrays need expanding by the playlist manager; it picks the load
     * path in onCreate, makes onStop save the playlist and makes onRestart reload it, and it
     * survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Mirror of the title text view, written only through setTrackTitle, saved with the instance
     * state and compared with the no_track string to decide whether a stopped player blanks the
     * title.
     */
    private String statusText;
    /**
     * Cancelled and dropped in onStop.
     */
    private TrackStatusTask statusTask;
    /**
     * Registered in onStart and set back to null after unregistering in onStop; the null checks
     * keep any receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Decides whether onCreateOptionsMenu keeps the share action.
     */
    private boolean shareVisible = true;

    /**
     * Whether the options menu keeps the refresh item; set true when the playlist is found to be
     * expandable.
     */
    private boolean needRefresh;

    /**
     * A request to show refresh progress made before the refresh menu item existed;
     * onCreateOptionsMenu replays it and hideRefreshAction clears it.
     */
    private boolean progressVisible;

    /**
     * Found in onCreateOptionsMenu; null when the menu is not built yet or the item was removed,
     * in which case the refresh progress methods only update progressVisible.
     */
    private MenuItem refreshMenuItem;
    /**
     * Flips on every blinker tick; its value decides what the next tick does to the current-time
     * label.
     */
    private boolean blinkVisible = false;
    /**
     * Created together with the activity, so posted runnables run on the thread that created it;
     * used to move dialog changes out of lookup callbacks and out of onPrepareDialog.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Views are looked up lazily and cached; titleView and seekBar are dropped in onStop, and
     * titleView also in playTrackAt, so the next use looks them up again.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * Compared with a live stream's uri by isNewHtml before a status lookup and kept across
     * recreation under the key "LastBad7Html"; volatile makes a write from any thread visible to
     * the reads here.
     */
    volatile String lastBadHtml;
    /**
     * Track whose details are due or being fetched. It is saved as a parcelable, and a restored
     * one makes onCreate request a fresh playlist load with an age limit of 0.
     */
    AudioItem pendingTrackInfo;
    /**
     * The running lookup; cancelled when the progress dialog is cancelled and in onDestroy, and
     * cleared once a result is shown.
     */
    TrackInfoTask infoTask;

    /**
     * Texts shown by the info dialog, filled by setTrackInfo and saved and restored with the
     * instance state so a rebuilt dialog shows the same details.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoDescription;
    String infoShoutcast;
    /**
     * True from the moment the info dialog is shown until its button or a cancel clears it;
     * onPrepareDialog fills the dialog only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's scroll view: read back in onSaveInstanceState,
     * applied after layout in onPrepareDialog and reset to 0 for newly fetched info.
     */
    int infoScrollY;
    /**
     * Content view of the info dialog, inflated in onCreateDialog and searched by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View infoDialogView;
    @Override
    public final void onTrackClick(int index)
    {
        // A negative index is ignored; any other index goes to playTrackAt, which moves the
        // playlist's current index and asks the service to play that row.
        if (index >= 0)
        {
            playTrackAt(index);
            getAudioEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for one row. Each entry carries the row's index as its item id,
     * which onContextItemSelected reads back; nothing is added when there is no playlist or the
     * playlist rejects the index.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            // A null item still gets the sound and share entries under a generic header, but no
            // track-info entry.
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(MNU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both its switch and a phone radio; hasTelephony also
            // answers true when there is no telephony service at all.
            if (ringtoneAllowed && hasTelephony())
            {
                menu.add(MNU_RINGTONE_SOUND, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed)
            {
                menu.add(MNU_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed)
            {
                menu.add(MNU_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed)
            {
                menu.add(MNU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Builds the share text for one track: the title, then the non-empty artist, album and year in
     * parentheses, then the uri for remote items, all wrapped in the listening_to format. For
     * title "Song", no artist, album "Live" and year "1999" the inner text is "Song (Live, 1999)";
     * a track without a title falls back to its uri, and a null item gives an empty inner text.
     */
    private String buildTitleText(AudioItem item)
    {
        String message = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                message = title;
                // Parentheses appear only when at least one detail is present, and commas go only
                // between present parts, so artist "A" with year "2001" and no album gives " (A,
                // 2001)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    message += " (";
                    if (hasArtist)
                    {
                        message += artist;
                        if (hasAlbum)
                        {
                            message += ", " + album;
                        }
                        if (hasYear)
                        {
                            message += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        message += album;
                        if (hasYear)
                        {
                            message += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        message += year;
                    }

                    message += ")";
                }

                // Remote tracks append their uri, separated from any earlier text by one space.
                if (item.isRemote())
                {
                    if (message.length() > 0)
                    {
                        message += " ";
                    }
                    message += item.uri;
                }
            }
            else if (!(item.uri == null || item.uri.length() <= 0))
            {
                message = item.uri;
            }
        }

        // Every path goes through the format string, including an empty inner text.
        message = getString(R.string.listening_to, message);

        return message;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            // Handles the transport buttons and the shuffle and repeat indicators; a null view
            // does nothing.
            switch (v.getId())
            {
                case R.id.play:
                    // Hands this screen's playlist to the service before starting it, then asks it
                    // to play the playlist's current index, or 0 when there is no playlist.
                    // Sending the request through startService keeps the service running on its
                    // own after the activity unbinds.
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, Audio223715.this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev628657.app703649.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                        intent.putExtra("com.mivorio.dev628657.app703649.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getAudioEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                // Pause and stop are sent whenever the service is connected, even while it holds
                // another playlist.
                case R.id.pause:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), null, Audio223715.this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, Audio223715.this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    // When the service holds this playlist it moves to the previous track itself;
                    // otherwise only the local current index moves back and the list is redrawn,
                    // without starting playback.
                    if (isCurrentPlaying())
                    {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, Audio223715.this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    // Same split as for previous, using the playlist's MANUAL advance when the
                    // service holds something else.
                    if (isCurrentPlaying())
                    {
                        Intent intent = new Intent(audioService.getNextAction(), null, Audio223715.this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // Two-way toggle: SEQUENTIAL switches to SHUFFLE and any other mode switches
                    // to SEQUENTIAL, with a toast naming the new state.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; setRepeatMode persists
                    // each step and shows the toast.
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode)
                    {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Return from the system write-settings screen. If writing is now allowed and a sound
        // request is still pending, the chain continues to the storage permission with the same
        // code and playlist index; otherwise the pending request is dropped. Every result still
        // reaches super afterwards.
        switch (requestCode)
        {
            case REQUEST_WRITE_ACCESS_SETTINGS:
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingRequestType != -1)
                    {
                        requestStoragePermission(pendingRequestCode, pendingRequestType);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the row menu built in onCreateTrackContextMenu: the group id names the action and
     * the item id is the playlist index. An item id of -1 goes straight to super, as does any
     * unknown group.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = true;
        int id = item.getItemId();
        if (id != -1)
        {
            Intent intent;
            String subject;
            switch (item.getGroupId())
            {
                // The three device-sound entries share one chain: without write-settings access,
                // checked only from API level M on, the user is first asked to grant it; otherwise
                // the storage permission is requested. Either way the chain ends in setAsSound
                // with the same index.
                case MNU_RINGTONE_SOUND:
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(REQUEST_WRITE_ACCESS_RINGTONE, id);
                        }
                        else
                        {
                            requestSettingsPermission(REQUEST_WRITE_ACCESS_RINGTONE, id);
                        }
                    }
                    break;
                case MNU_NOTIFICATION_SOUND:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(REQUEST_WRITE_ACCESS_NOTIFICATION, id);
                        }
                        else
                        {
                            requestSettingsPermission(REQUEST_WRITE_ACCESS_NOTIFICATION, id);
                        }
                    }
                    break;
                case MNU_ALARM_SOUND:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermission(REQUEST_WRITE_ACCESS_ALARM, id);
                        }
                        else
                        {
                            requestSettingsPermission(REQUEST_WRITE_ACCESS_ALARM, id);
                        }
                    }
                    break;
                case MNU_SHARE:
                    // Sends the track's share text as a plain-text ACTION_SEND; a missing item or
                    // playlist shows an error toast instead and no intent is started.
                    if (shareAllowed)
                    {
                        intent = null;
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null)
                            {
                                subject = buildTitleText(audioItem);
                                // Fallback for an empty share text: the listening_to format filled
                                // with the app name.
                                if (subject.length() == 0)
                                {
                                    subject = getString(R.string.listening_to, ResourceHelper.getAppName(this, accentColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, subject);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                // Play and resume take the same path, since playTrackAt starts whatever row it is
                // given.
                case MNU_PLAY_TRACK:
                    playTrackAt(id);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MNU_RESUME_TRACK:
                    playTrackAt(id);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    break;
                case MNU_PAUSE_TRACK:
                    // Pause and stop act only when the service holds this playlist and this row is
                    // its current track; the resume-pending flag is cleared before the request is
                    // sent.
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                        {
                            audioService.playerType = 0;
                            audioService.setResumePending(false);
                            intent = new Intent(audioService.getPauseAction(), null, Audio223715.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case MNU_STOP_TRACK:
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                        {
                            audioService.playerType = 0;
                            audioService.setResumePending(false);
                            intent = new Intent(audioService.getStopAction(), null, Audio223715.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                // Rewinds a track: the row the service is on is sought to 0 and its saved cache
                // progress reset, while any other row only has its saved progress reset, and only
                // with a bound cache service. The list is redrawn only when one of these happened.
                case MNU_RESET_TRACK:
                {
                    boolean doUpdate = false;
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                        {
                            audioService.playerType = 0;
                            audioService.setResumePending(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(id), 0);
                            }
                            doUpdate = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(id), 0);
                            doUpdate = true;
                        }
                    }
                    if (doUpdate)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                    break;
                // Downloads only a downloadable track that is not a live stream. A bound cache
                // service is called directly; otherwise a DOWNLOAD intent starts the cache service
                // with AUTOPLAY true.
                case MNU_DOWNLOAD:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.download(audioItem.uri, false, true);
                                }
                                else
                                {
                                    Intent requestIntent = new Intent("com.mivorio.dev628657.app703649.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    requestIntent.putExtra("com.mivorio.dev628657.app703649.extra.FROM_URI", audioItem.uri);
                                    requestIntent.putExtra("com.mivorio.dev628657.app703649.extra.AUTOPLAY", true);
                                    startService(requestIntent);
                                }
                                getAudioEventName();
                                getActivityTitleForAnalytics();
                            }
                        }
                    }

                    break;
                // Same as the download entry, except that the direct call gets false as its last
                // argument and the intent carries AUTOPLAY false.
                case MNU_CACHE:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.download(audioItem.uri, false, false);
                                }
                                else
                                {
                                    Intent requestIntent = new Intent("com.mivorio.dev628657.app703649.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    requestIntent.putExtra("com.mivorio.dev628657.app703649.extra.FROM_URI", audioItem.uri);
                                    requestIntent.putExtra("com.mivorio.dev628657.app703649.extra.AUTOPLAY", false);
                                    startService(requestIntent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; unlike download and delete there is no
                // intent fallback.
                case MNU_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Deletes the cached file, directly through a bound cache service or through a
                // DELETE intent otherwise.
                case MNU_DELETE:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteFile(audioItem.uri);
                            }
                            else
                            {
                                Intent requestIntent = new Intent("com.mivorio.dev628657.app703649.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                requestIntent.putExtra("com.mivorio.dev628657.app703649.extra.FROM_URI", audioItem.uri);
                                startService(requestIntent);
                            }
                        }
                    }
                    break;
                case MNU_TRACK_INFO:
                    // Only records the track and opens the progress dialog; onPrepareDialog then
                    // starts the lookup that fits the track's type.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            boolean isLive = audioItem.type.isLiveStream();
                            pendingTrackInfo = audioItem;
                            showDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        else
        {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Builds the screen in a fixed order: transport controls, list, accent colour, restored
        // state and then the playlist, so a restored pending lookup can already force a fresh
        // playlist load.
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio223715_activity_title);

        // Replaces the stub with the transport-controls layout; NO_ID lets the inflated view keep
        // the id its own layout gives it. If inflation gives nothing the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not cached yet and wired only if the layout has it, so
        // a layout without some controls still builds.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null)
        {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setOnClickListener(this);
        }

        // Set when the restored state carries a track whose details were still being fetched.
        boolean loadPending = false;

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size tells RecyclerView that changes to the items do not resize the list itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means not resolved yet.
        if (accentColor == -1)
        {
            accentColor = ResourceHelper.getAccentColor(this);
        }

        // Restores the info-dialog texts, the status text and the playlist flags written by
        // onSaveInstanceState; missing keys give null, false or 0.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfo != null)
            {
                loadPending = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // Going through setTrackTitle also writes statusText back and fills the title view
                // if it is found.
                setTrackTitle(statusText);
            }
            progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;
        // With the playlist manager idle, an expandable list is requested from the manager's saved
        // file with an age limit of one day, 24 × 60 × 60 × 1000 = 86,400,000 ms, or 0 while track
        // details are showing or pending; a plain list is built here from the resource arrays and
        // shown at once.
        if (!Audio223715_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio223715_track_types, R.array.Audio223715_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                long maxAge = 86400000; // 24h * 60m/h * 60s/m * 1000ms/s
                if (showingTrackInfo || loadPending)
                {
                    // force a fresh load while track info is showing or pending
                    maxAge = 0;
                }
                startPlaylistLoad(maxAge);
            }
            else
            {
                // Builds the playlist synchronously with the persisted shuffle and repeat modes
                // and this class name, then attaches it to the list.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio223715/playlist_703649_628657_223715";
                expander = expander.addTracks(this, R.array.Audio223715_track_files, R.array.Audio223715_track_titles, R.array.Audio223715_track_descriptions, R.array.Audio223715_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshAdapter();
            }
        }
        else
        {
            // While the manager is still loading or expanding no second request is sent; only a
            // first creation recomputes the flags, since a restored one already has them, and
            // refresh progress is shown when an expansion is under way.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio223715_track_types, R.array.Audio223715_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio223715_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.setupBanner(this, layout);

        // Rotation at creation time.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            lastRotation = defaultDisplay.getRotation();
        }

        // -1 means derive the icon colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        // Builds the two managed dialogs; other ids go to super. The activity keeps each dialog
        // until removeDialog, so setup needed on every showing lives in onPrepareDialog.
        switch (id)
        {
            case DLG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the lookup, forgets the pending track and removes the dialog so
                // the next showDialog builds a fresh one; without a running task the cancel only
                // dismisses it.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackInfo = null;
                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            case DLG_SHOW_TRACK_INFO:
                // The inflated view is kept in infoDialogView for onPrepareDialog and
                // onSaveInstanceState; the dialog's button and its cancel both clear
                // showingTrackInfo.
                infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.c.a(this)
                        .a()
                        .a(infoDialogView)
                        .a(new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .a(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .b();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflates the options menu, then keeps or removes the share action and the refresh item
        // according to shareVisible and needRefresh.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is pinned to the action bar with its own icon.
        if (shareVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Keeps a handle on the refresh item for the progress methods and replays a progress
        // request made before the menu existed.
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressVisible)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs after onStop has already unbound, so only the fetch, the references and the blinking
     * time label are dropped here.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackInfo = null;
        audioService = null;
        blinker.stop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            // Share text prefers what the service is playing: its now-playing text unless that is
            // the no_track placeholder, plus the uri of a remote item. Without a prepared service
            // it falls back to this playlist's current track, and finally to the app name.
            case R.id.share:
                String subject = "";
                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        subject = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (subject.length() > 0)
                        {
                            subject += " ";
                        }
                        subject += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    subject = buildTitleText(playlist.getCurrentItem());
                }

                if (subject.length() == 0)
                {
                    subject = getString(R.string.listening_to, ResourceHelper.getAppName(this, accentColor));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(intent);
                handled = true;
                break;

            case R.id.refresh:
                // The scroll row is stored first, because refreshAdapter scrolls back to the
                // stored row once the expanded list arrives.
                saveListPosition();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                // Stop reaches the service even while it holds another playlist.
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio223715.this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            // The shuffle entries change the mode without a toast and leave handled false, so
            // super also sees them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Repeat entries apply only when a playlist exists; otherwise the selection goes
                // on to super.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                // Only reports that there is no current track to go to.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        // Anything this screen did not handle is passed to super.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stores the scroll row, playback state and current index whenever the screen leaves the
        // foreground.
        saveListPosition();
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs on every showDialog call. For the info dialog it refills each section from the info
        // fields; for the progress dialog it starts the lookup.
        super.onPrepareDialog(id, dialog);

        if (id == DLG_SHOW_TRACK_INFO)
        {
            // Sections are filled only while showingTrackInfo is true and the view exists.
            if (showingTrackInfo && infoDialogView != null)
            {
                TextView titleText = (TextView) infoDialogView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty title shows the track_has_no_title text instead.
                    if (infoTitle != null && infoTitle.length() > 0)
                    {
                        titleText.setText(infoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each section's heading, divider and text are shown together when its value is
                // non-empty and hidden together otherwise; setTrackInfo leaves artist, album and
                // year empty, so those three stay hidden for details it set.
                View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
                View artistLine = infoDialogView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) infoDialogView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(infoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = infoDialogView.findViewById(R.id.album_heading);
                View albumLine = infoDialogView.findViewById(R.id.album_line);
                TextView albumText = (TextView) infoDialogView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(infoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = infoDialogView.findViewById(R.id.year_heading);
                View yearLine = infoDialogView.findViewById(R.id.year_line);
                TextView yearText = (TextView) infoDialogView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(infoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                // This section holds the multi-line listener statistics built by setTrackInfo, and
                // is hidden when no statistics were available.
                View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(infoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
                View descriptionLine = infoDialogView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) infoDialogView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling earlier would be limited by the old content height.
                        final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DLG_GETTING_TRACK_INFO)
        {
            // The pending track decides the lookup: live streams get an HTML status lookup, assets
            // an AssetInfoTask on their opened file descriptor and other tracks a LocalInfoTask on
            // their uri. Each task is kept in infoTask so it can be cancelled.
            final AudioItem audioItem = pendingTrackInfo;
            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    // A live stream whose last lookup found no usable status page (lastBadHtml) is
                    // not looked up again. The dialog opens at once with its title and description.
                    if (isNewHtml(audioItem.uri))
                    {
                        pendingTrackInfo = audioItem;
                        HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(new TrackInfoResultListener(this, audioItem));
                        infoTask = htmlTask;
                        htmlTask.execute(new String[] {audioItem.uri});
                    }
                    else if (handler != null)
                    {
                        handler.post(new TrackInfoFallbackRunnable(this, audioItem));
                    }
                }
                else
                {
                    pendingTrackInfo = audioItem;
                    TrackInfoListener onComplete = new TrackDetailsListener(this, audioItem);
                    if (audioItem.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(onComplete);
                        infoTask = assetTask;
                        try
                        {
                            // Asset paths are relative to the playlist folder when it has one. For
                            // example, folder "audio" and url "a.mp3" open "audio/a.mp3". A screen
                            // restored before its playlist has loaded has no folder yet.
                            String path = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                path = folder + "/" + path;
                            }
                            // openFd throws an IOException for a missing asset and also for one
                            // stored compressed in the package; both end in the catch below.
                            assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
                        }
                        catch (IOException ex)
                        {
                            // A failed open clears the lookup state and posts
                            // TrackInfoErrorRunnable instead of acting inside onPrepareDialog.
                            ex.printStackTrace();
                            infoTask = null;
                            pendingTrackInfo = null;
                            if (handler != null)
                            {
                                handler.post(new TrackInfoErrorRunnable(this));
                            }
                        }
                    }
                    else
                    {
                        LocalInfoTask localTask = new LocalInfoTask(onComplete);
                        infoTask = localTask;
                        localTask.execute(new String[] {audioItem.uri});
                    }
                }
            }
            else if (handler != null)
            {
                // With no pending track there is nothing to look up, so the progress dialog is
                // removed in a posted call, after onPrepareDialog has returned.
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DLG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Ticks the submenu entries that match the persisted shuffle and repeat modes each time
        // the menu is about to show.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu sub = item.getSubMenu();
            if (sub != null)
            {
                Playlist.ShuffleMode mode = getShuffleMode();
                int childId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = sub.findItem(childId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu sub = item.getSubMenu();
            if (sub != null)
            {
                // OFF doubles as the default choice.
                int childId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case OFF:
                        childId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        childId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        childId = R.id.repeat_mode_all;
                        break;
                }

                item = sub.findItem(childId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Result of the storage permission prompt. On a grant the pending type, which is the
        // playlist index, is applied as the matching sound; a denial or an empty result does
        // nothing. Pending state is cleared after every result, including codes passed on to
        // super.
        switch (requestCode)
        {
            case REQUEST_WRITE_ACCESS_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
            } break;

            case REQUEST_WRITE_ACCESS_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;

            case REQUEST_WRITE_ACCESS_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
            } break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed on return: an EXPANDED status reruns the
        // expansion and a SAVED one reloads the saved list with a one-day age limit; any other
        // status leaves the list as it is.
        if (playlistExpandable)
        {
            AdManager.onActivityRestart();

            PlaylistStatus status = Audio223715_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAge = 86400000;     // 24*60*60*1000 = 1 day
                startPlaylistLoad(maxAge);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being kept across a configuration change.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Writes the track-info state and playlist flags that onCreate reads back.
        super.onSaveInstanceState(outState);
        // Saved only while a lookup is pending, so a restored null means none.
        if (pendingTrackInfo != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The offset is read from the live view only while the info dialog is showing; otherwise
        // the key is absent and onCreate reads 0.
        if (showingTrackInfo && infoDialogView != null)
        {
            View infoView = infoDialogView.findViewById(R.id.scrollview);
            if (infoView != null)
            {
                infoScrollY = infoView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressVisible);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Reads the stream mode, binds the audio service with a START intent, registers the three
        // receivers, then refreshes the seek bar from whatever service reference is still held.
        streamMode = PodcastPreferences.getStreamMode(this);

        // The two flags keep a bind from being requested while an earlier one is pending or
        // connected.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev628657.app703649.audio.action.START", null, Audio223715.this, AudioService.class);
            intent.putExtra("com.mivorio.dev628657.app703649.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Player broadcasts for state, now-playing text, position, track change and error;
        // AudioServiceReceiver ignores them unless the service holds this playlist.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628657.app703649.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev628657.app703649.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev628657.app703649.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev628657.app703649.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev628657.app703649.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Results of setting a device sound.
        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628657.app703649.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev628657.app703649.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Load, not-loaded, save, expand and error results from the playlist manager.
        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev628657.app703649.Audio223715.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev628657.app703649.Audio223715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev628657.app703649.Audio223715.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev628657.app703649.Audio223715.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev628657.app703649.Audio223715.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding; the
        // status task is then cancelled, the service unbound, the receivers unregistered and the
        // cached title view and seek bar dropped.
        if (playlistExpandable && !Audio223715_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (statusTask != null)
        {
            statusTask.cancel(true);
            statusTask = null;
        }

        // A bind still on its way, or one whose service disconnected, is released too. audioService
        // itself is kept until onDestroy.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        // Also clears progressVisible, so a progress request does not outlive the stop.
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColorFromActivity, int contentColorFromActivity)
    {
        // A toolbar colour of -1 leaves the controls' background alone; the content colour is
        // passed on, where -1 again means use the toolbar theme.
        if (toolbarColorFromActivity != -1)
        {
            toolbarColor = toolbarColorFromActivity;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(contentColorFromActivity);
    }

    @Override
    protected void onUserLeaveHint()
    {}

    /**
     * Reconciles playlists once the service is bound. A service without tracks gets this screen's
     * list; a service holding the same playlist lends its own instance, which this screen and the
     * adapter then both use; a service holding a different playlist is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder must be a ServiceBinder; its reference supplies the service instance.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            // Stops the blinker when the player is already paused.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null)
                {
                    blinker.stop();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist listInService = audioService.getPlaylist();
                if (listInService == null || listInService.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setResumePending(false);
                }
                else if (playlist.isSamePlaylist(listInService))
                {
                    playlist = listInService;

                    audioService.playerType = 0;
                    audioService.setResumePending(false);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        ((PlaylistAdapter)adapter).setPlaylist(listInService);
                    }
                }

                // A pending refresh starts the first track only now that the service is there to
                // play it.
                if (refreshPending)
                {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // The icons follow the persisted modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only serviceBound is cleared; audioService stays until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is asked to load this screen's cache file. A disconnect
     * clears cacheBound and cacheStore but keeps cacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.requestLoad("Audio223715_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheStore = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible; with blinkVisible
     * starting false the first tick hides it and the next shows it. The tick interval is set
     * inside RepeatingTimer.
     */
    private RepeatingTimer blinker = new RepeatingTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Sets the seek bar and time label from the service's position, then reposts itself 1000 ms
     * later while the service plays; it stops rescheduling once playback stops, the service
     * reference is gone or the seek bar was dropped. A position of -1 shows 0:00. Each
     * updateSeekBar call while playing posts another run.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Both result actions are recognised, and neither changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev628657.app703649.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev628657.app703649.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Turns playlist manager results into screen updates. Loaded and expanded lists replace the
     * screen's list, take the persisted modes and are handed to the service; a not-loaded result
     * falls back to expanding; an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String message;

            String action = intent.getAction();
            if ("com.mivorio.dev628657.app703649.Audio223715.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean replaceService = true;
                // Decided against the old list, before it is replaced: the service gets the new
                // list unless it is missing or holds a non-null playlist that is not the same one.
                // A service with no playlist at all is replaced.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    replaceService = false;
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist listLoaded = Audio223715_PlaylistManager.getLoadedPlaylist();
                if (listLoaded != null)
                {

                    playlist = listLoaded;
                    // The persisted modes win over whatever the loaded list stored.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Writes the loaded list back, so the modes just set are saved with it.
                    savePlaylist();

                    if (replaceService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isCurrentPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.stop();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev628657.app703649.Audio223715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A list that could not be loaded is rebuilt by expansion.
                expandPlaylist();
            }
            else if ("com.mivorio.dev628657.app703649.Audio223715.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean replaceService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    replaceService = false;
                }

                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist listExpanded = Audio223715_PlaylistManager.getLoadedPlaylist();
                if (listExpanded != null)
                {
                    playlist = listExpanded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // No save here; expandPlaylist already asked the manager to save after
                    // expanding.
                    if (replaceService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.mivorio.dev628657.app703649.Audio223715.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev628657.app703649.Audio223715.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra must be the name of a PlaylistStatus constant, because valueOf
                // rejects anything else; only ERROR_EXPANDING changes the screen.
                message = intent.getStringExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.STATUS");
                if (message != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(message);
                    switch (status)
                    {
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

    /**
     * Background pass that reconciles the cache service's records with this playlist and the
     * player, returning whether any record changed so onPostExecute can redraw the list. It needs
     * both a playlist and a bound cache service, and it stops between rows once cancelled.
     */
    final class TrackStatusTask extends AsyncTask
    {
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean madeChange = false;

            if (playlist == null || cacheService == null)
            {
                madeChange = false;
            }
            else
            {
                int count;
                boolean queueDownloads;
                boolean deleteAfterPlay;
                boolean matchesService = false;
                AudioItem target = null;

                // keepFile below is true only when this flag is set and the cached file still
                // exists; otherwise a complete record loses its complete mark.
                deleteAfterPlay = NetworkUtils.shouldKeepCache();
                queueDownloads = NetworkUtils.shouldAutoCache();

                if (audioService != null)
                {
                    matchesService = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service holds another playlist, matchesService is false and the
                    // target checks below never pass.
                    target = matchesService ? audioService.getCurrentItem() : AudioItem.empty();
                    count = playlist.size();
                    for (int index = 0; index < count; index++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isTarget = item.isSameTrack(target);
                            if (cacheService.hasItem(url))
                            {
                                CacheItem cacheItem = cacheService.getItem(url);
                                if (cacheItem.complete)
                                {
                                    boolean keepFile = deleteAfterPlay && cachedFileExists(url);
                                    if (!keepFile)
                                    {
                                        cacheService.setComplete(url, false);
                                        madeChange = true;
                                    }
                                }

                                CacheItem.Status status = cacheItem.status;
                                // With automatic caching on, queued records start downloading,
                                // again only for downloadable tracks that are not live streams.
                                if (queueDownloads && status == CacheItem.Status.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                {
                                    // A record marked playing or streaming that is not the
                                    // service's current track of this playlist is set back to
                                    // STOPPED.
                                    if (!matchesService || !isTarget)
                                    {
                                        cacheService.setStatus(url, CacheItem.Status.STOPPED);
                                        madeChange = true;
                                    }
                                }
                            }

                            // The service's current row is marked STREAMING or PLAYING while it
                            // plays and PAUSED while paused; a stopped player leaves the record as
                            // it is.
                            if (matchesService && isTarget)
                            {
                                if (audioService.isPlaying())
                                {
                                    if (audioService.isStreaming())
                                    {
                                        cacheService.setStatus(url, CacheItem.Status.STREAMING);
                                        madeChange = true;
                                    }
                                    else
                                    {
                                        cacheService.setStatus(url, CacheItem.Status.PLAYING);
                                        madeChange = true;
                                    }
                                }
                                else if (audioService.isPaused())
                                {
                                    cacheService.setStatus(url, CacheItem.Status.PAUSED);
                                    madeChange = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the complete marks are checked.
                    count = playlist.size();
                    for (int index = 0; index < count; index++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = playlist.getItem(index);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (cacheService.hasItem(url))
                            {
                                CacheItem cacheItem = cacheService.getItem(url);
                                if (cacheItem.complete)
                                {
                                    boolean keepFile = deleteAfterPlay && cachedFileExists(url);
                                    if (!keepFile)
                                    {
                                        cacheService.setComplete(url, false);
                                        madeChange = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return madeChange;
        }

        @Override
        protected final void onCancelled()
        {}

        @Override
        protected final void onPostExecute(Object result)
        {
            // Redraws only when something changed and the task was not cancelled; the result is
            // the Boolean returned by doInBackground.
            boolean madeChange = (Boolean) result;
            if (!isCancelled() && madeChange && recyclerView != null)
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies player broadcasts to the controls, but only while the service holds this playlist;
     * otherwise every broadcast is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (isCurrentPlaying())
            {
                if ("com.mivorio.dev628657.app703649.broadcast.STATE_CHANGED".equals(action))
                {
                    String state = intent.getStringExtra("com.mivorio.dev628657.app703649.extra.STATE");
                    // The state extra must be a PlaybackState name, because valueOf rejects
                    // anything else.
                    switch (AudioService.PlaybackState.valueOf(state))
                    {
                        // Preparing: title from the service, pause button shown, time label
                        // blinking and progress reset to 0:00.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseVisibility(true);

                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;

                        // Playing: updateSeekBar sets range, position, title and buttons and
                        // restarts the progress updater.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseVisibility(true);

                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused: play button back and blinking stopped.
                        case Paused:
                            updatePlayPauseVisibility(false);

                            if (blinker != null)
                            {
                                blinker.stop();
                            }
                            break;

                        // Stopped: progress back to 0:00, play button shown, time label blinking,
                        // and the title blanked unless it already shows no_track.
                        case Stopped:
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");

                            updatePlayPauseVisibility(false);

                            if (blinker != null && currentTimeView != null)
                            {
                                blinker.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                String message = "";
                                setTrackTitle(message);
                            }
                            break;
                    }

                    // Every state change redraws the list so the row indicators follow the player.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.mivorio.dev628657.app703649.broadcast.POSITION_CHANGED".equals(action))
                {
                    // A missing position extra reads as 0.
                    if (seekBar != null)
                    {
                        int position = intent.getIntExtra("com.mivorio.dev628657.app703649.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
                else if ("com.mivorio.dev628657.app703649.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // Empty text becomes no_track; any other text is blanked while the player is
                    // stopped, unless the title already shows no_track.
                    String text = intent.getStringExtra("com.mivorio.dev628657.app703649.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0)
                    {
                        text = getString(R.string.no_track);
                    }
                    else
                    {
                        if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                        {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            {
                                text = "";
                            }
                        }
                    }

                    setTrackTitle(text);
                }
                else if ("com.mivorio.dev628657.app703649.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.mivorio.dev628657.app703649.broadcast.ERROR".equals(action))
                {
                    // Error messages replace the title.
                    String message = intent.getStringExtra("com.mivorio.dev628657.app703649.extra.ERROR_MESSAGE");
                    if (message != null)
                    {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio223715_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    /**
     * Always returns "audio_event": "Audio" lower-cased to "audio", plus "_event".
     */
    private static String getAudioEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false, so no lookup
     * starts for it.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * True only with a bound cache service, a non-empty url and an existing file at the path the
     * cache service gives for that url.
     */
    private boolean cachedFileExists(String url)
    {
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getPath(url)).exists();
    }

    /**
     * Called when a lookup has finished. The pending state is cleared at once, and the dialog work
     * is posted to the handler: the progress dialog is removed, the info fields filled, the scroll
     * reset to the top and the info dialog shown.
     */
    void showTrackInfoDialog(final AudioItem item, final TrackInfo info)
    {
        infoTask = null;
        pendingTrackInfo = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DLG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_SHOW_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Clears the pending lookup once its result is shown.
     */
    void clearTrackInfo()
    {
        infoTask = null;
        pendingTrackInfo = null;
    }

    /**
     * New info starts at the top of the info view.
     */
    void refreshTrackInfo()
    {
        infoScrollY = 0;
    }

    /**
     * Drops the info dialog of an earlier track, so showDialog builds it afresh.
     */
    void syncTrackInfoState()
    {
        removeDialog(DLG_SHOW_TRACK_INFO);
    }

    /**
     * The value returned by TrackInfo.empty() is compared by reference and treated like null.
     * For a stream with a song title, infoTitle becomes item title, two line separators, then the
     * song, for example "Radio\n\nSong".
     */
    private void setTrackInfo(AudioItem item, TrackInfo info)
    {
        if (info != null && info != TrackInfo.empty())
        {
            String newline = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0)
            {
                infoTitle = item.title + newline + newline + info.getSongTitle();
            }
            else
            {
                infoTitle = item.title;
            }
            // The statistics text has five lines joined by the line separator: online or offline,
            // where any non-zero status counts as online, then current and unique listeners, peak,
            // maximum and bitrate.
            infoShoutcast = new StringBuilder()
                    .append(info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        }
        else
        {
            // Without usable info the title is the track's own and the statistics section stays
            // empty.
            infoTitle = item.title;
            infoShoutcast = "";
        }
        // Artist, album and year are always cleared here, so their sections stay hidden; the
        // description comes from the track itself.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    // attaches the given playlist to the service, carrying over the current track and playback state
    private void syncServicePlaylist(Playlist list)
    {
        // A service without a playlist simply receives list; in every case that reaches
        // setPlaylist, the player type is reset to 0 afterwards.
        if (audioService != null && list != null)
        {
            Playlist listInService = audioService.getPlaylist();
            if (listInService != null)
            {
                Playlist.verifyState();
                // The comparison is with the playlist field, not with list; a service list that
                // differs from it and describes another playlist returns without handing anything
                // over.
                if (!listInService.isEqualTo((Object) playlist))
                {
                    if (!listInService.isSamePlaylist(list))
                    {
                        return;
                    }

                    // The service's index is kept only when it still names the item being played;
                    // otherwise that item is searched in list, first as an item and then by uri,
                    // and -1 results when nothing plays. For example, a service at index -1
                    // playing uri "x" that sits at position 5 of list moves list's index to 5.
                    int index = listInService.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(listInService.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null)
                        {
                            index = list.indexOf(currentTrack);
                            if (index == -1)
                            {
                                index = list.indexOfUri(currentTrack.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index that is not valid for list leaves list's own current index
                    // untouched.
                    if (list.isValidIndex(index))
                    {
                        list.setCurrentIndex(index);
                    }
                }
                // list also takes over the player's current playback state.
                list.playbackState = audioService.getState();
            }
            audioService.setPlaylist(list);
            audioService.playerType = 0;
        }
    }

    /**
     * Reads the persisted mode, defaulting to SEQUENTIAL when nothing is stored; a stored text
     * must be a ShuffleMode constant name. The playlist, the service and SEQUENTIAL are consulted,
     * in that order, only when no preferences object comes back.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            String modeAsString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeAsString);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getShuffleMode for the repeat mode, defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            String repeatModeAsString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeAsString);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }


    /**
     * SEQUENTIAL shows the shuffle icon in the dimmed colour and SHUFFLE in the full icon colour;
     * switching to SHUFFLE keeps whatever drawable is already set.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(accentColorFilter, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffle.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(accentColorFilter, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon and ALL_TRACKS the
     * plain icon, both in the full icon colour; of the two filters set for ALL_TRACKS the later
     * one remains.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null)
        {
            switch (mode)
            {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(accentColorFilter, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    icon.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(accentColorFilter, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * True when the service holds the same playlist as this screen, whether it is playing, paused
     * or stopped; false without a service or playlist.
     */
    private boolean isCurrentPlaying()
    {
        boolean result = false;
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
        {
            result = true;
        }
        return result;
    }

    /**
     * Caches the label on first use; a missing view is skipped silently.
     */
    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text)
    {
        // statusText is updated even if the title view is missing, so saved state still carries
        // the latest text.
        statusText = text;
        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Moves the current index, then starts that row if the adapter has an item there and the
     * service is known. The title view is dropped so the next updateSeekBar reloads the title from
     * the service; without a binding the same play intent is used to bind, otherwise the seek bar
     * is refreshed at once.
     */
    private void playTrackAt(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The item is read from the adapter, which shows the same playlist; a null item starts
        // nothing.
        AudioItem selected = (adapter != null ? (AudioItem) ((PlaylistAdapter)adapter).getItem(index) : null);
        if (selected != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setResumePending(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, Audio223715.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev628657.app703649.extra.TRACK_INDEX", index);
                startService(intent);
                titleView = null;

                if (!serviceBound)
                {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateSeekBar();
                }
            }
        }
    }

    private void updatePlayPauseVisibility(boolean playing)
    {
        // Pause is visible and play hidden only when playing and the service holds this playlist;
        // every other case shows play.
        boolean isActive = playing && isCurrentPlaying();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isActive)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isActive)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateSeekBar()
    {
        // Re-finds the seek bar on each call and enables it only when the service holds this
        // playlist; once the player is prepared it sets range, position, total time and title and
        // starts the progress updater while playing.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isCurrentPlaying())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // A position or duration of -1 shows 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on every call. A user drag seeks the player only if
                // it still holds this playlist at that moment; the time label follows the drag in
                // any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isCurrentPlaying())
                                {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {}
                });

                updatePlayPauseVisibility(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    @Override
    protected void setContentView()
    {
        // Layout used for this screen.
        setContentView(R.layout.audio_main);
    }

    private void applyToolbarColors(int contentColor)
    {
        // Takes the icon colour from contentColor, or from the toolbar theme when it is -1,
        // keeping the previous value if no theme resolves; derives the dimmed colour from it and
        // applies both. Shuffle and repeat start dimmed here, and their update methods re-tint
        // them per mode later.
        if (contentColor == -1)
        {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                Context theme = ThemeUtils.getThemedContext(this, themeId);
                normalColor = ThemeUtils.getIconColor(theme);
            }
        }
        else
        {
            normalColor = contentColor;
        }

        accentColorFilter = normalColor;
        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            Context theme = ThemeUtils.getThemedContext(this, themeId);
            accentColorFilter = ThemeUtils.getDimmedColor(theme, normalColor);
        }

        ImageView playButton;
        ImageView pauseButton;
        TextView track;
        TextView currentTime;
        ImageView prevButton;
        ImageView nextButton;
        ImageView shuffle;
        ImageView repeat;
        TextView totalTime;

        playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        track = (TextView) findViewById(R.id.track_title);
        if (track != null)
        {
            track.setTextColor(normalColor);
        }

        currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
        {
            currentTime.setTextColor(normalColor);
        }

        prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setColorFilter(accentColorFilter, PorterDuff.Mode.SRC_IN);
        }

        repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setColorFilter(accentColorFilter, PorterDuff.Mode.SRC_IN);
        }

        totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
        {
            totalTime.setTextColor(normalColor);
        }
    }

    private void startPlaylistLoad(long maxAge)
    {
        // Asks the playlist manager to load the saved playlist file, sending the age limit in
        // milliseconds; the outcome comes back as a LOADED or NOT_LOADED broadcast.
        Intent intent = new Intent("com.mivorio.dev628657.app703649.Audio223715.PlaylistManager.action.LOAD", null, Audio223715.this, Audio223715_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.FILENAME", "Audio223715_playlist.json");
        intent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // Stores the first fully visible row, or 0 when none is, with the playlist's playback
            // state name and current index; commit writes synchronously.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setAsSound(int id, int soundType)
    {
        // Applies the track at index id as a ringtone, notification or alarm sound through
        // SetRingtoneService. External storage must be mounted; live streams and, for ringtones,
        // devices without a phone radio are refused with a toast, and an invalid index reports a
        // missing item.
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(id) ? playlist.getItem(id) : null;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        Toast.makeText(Audio223715.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(Audio223715.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(Audio223715.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev628657.app703649.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.mivorio.dev628657.app703649.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev628657.app703649.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(Audio223715.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio223715.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Audio223715.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private void refreshAdapter()
    {
        // Creates the adapter on first use or swaps its playlist, scrolls back to the stored row
        // and, if a refresh is pending, starts track 0 when the player is stopped or is paused on
        // another playlist.
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio223715));
            }
            else
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    ((PlaylistAdapter)adapter).setPlaylist(playlist);
                }
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshPending && playlist != null && audioService != null)
            {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Read as stopped, or paused while holding another playlist; a player paused on
                // this playlist is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode newMode, String message)
    {
        Playlist.ShuffleMode mode = newMode;
        // Sets the mode on this screen's list and on the service's list, shuffling each one that
        // becomes SHUFFLE; the service's list is shuffled only when there is no local list or its
        // order differs from it. Then the icon is updated, the mode persisted and a non-empty
        // message shown.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist listInService = null;
        if (audioService != null)
        {
            listInService = audioService.getPlaylist();
        }

        if (listInService != null)
        {
            listInService.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !listInService.hasSameOrder(playlist))
                {
                    listInService.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null)
        {
            if (message.length() > 0)
            {
                showToast(message);
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode newMode, String message)
    {
        Playlist.RepeatMode mode = newMode;
        // Pushes the mode to the service and the local list, updates the icon, persists the mode
        // and shows a non-empty message; menu paths pass null and get no toast.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getSharedPreferences(PREFERENCE_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null)
        {
            if (message.length() > 0)
            {
                showToast(message);
            }
        }
    }

    private void savePlaylist()
    {
        // The list travels through the manager's static slot, set before the SAVE request is
        // started; only the file name goes in the intent.
        Intent intent = new Intent("com.mivorio.dev628657.app703649.Audio223715.PlaylistManager.action.SAVE", null, Audio223715.this, Audio223715_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.FILENAME", "Audio223715_playlist.json");
        Audio223715_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist()
    {
        // Places a playlist built from this screen's name, modes and class only in the manager's
        // static slot, then requests expansion from the four resource arrays with saving
        // afterwards, and shows refresh progress.
        Intent intent = new Intent("com.mivorio.dev628657.app703649.Audio223715.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio223715_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio223715/playlist_703649_628657_223715";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio223715_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.FILES_RES_ID", R.array.Audio223715_track_files);
        intent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio223715_track_titles);
        intent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio223715_track_descriptions);
        intent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio223715_track_types);
        intent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.FILENAME", "Audio223715_playlist.json");
        intent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    private boolean canWriteSettings()
    {
        boolean allowed = true;
        // Below API level M writing settings needs no runtime grant, so the answer is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            allowed = Settings.System.canWrite(Audio223715.this);
        }
        return allowed;
    }

    private void requestSettingsPermission(final int request, final int type)
    {
        // Remembers the pending code and playlist index, then asks for confirmation; a positive
        // answer opens the system screen for this app's write-settings access, whose return
        // arrives in onActivityResult as code 50. Any other answer or a cancel clears the pending
        // request.
        pendingRequestCode = request;
        pendingRequestType = type;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev628657.app703649"));
                                startActivityForResult(intent, REQUEST_WRITE_ACCESS_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    private void requestStoragePermission(final int request, final int type)
    {
        // Second step of the sound chain. With storage access already granted the sound is applied
        // at once and the pending state cleared; otherwise the system prompt is shown, after a
        // confirmation dialog when a rationale is due, and its result arrives in
        // onRequestPermissionsResult under the same code.
        pendingRequestCode = request;
        pendingRequestType = type;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio223715.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        request);
            }
        }
        else
        {
            switch (request)
            {
                case REQUEST_WRITE_ACCESS_RINGTONE:
                    setAsSound(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_ACCESS_NOTIFICATION:
                    setAsSound(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_ACCESS_ALARM:
                    setAsSound(type, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.c.a builder = new android.support.v7.app.c.a(this);
        builder.b(message).a(clickListener).b(clickListener).a(cancelListener).b().show();
    }

    private void showToast(String message)
    {
        // Null or empty messages are ignored.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showRefreshAction()
    {
        // With the refresh item present the progress is shown on it at once; before the menu
        // exists the request is only recorded in progressVisible for onCreateOptionsMenu.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.g.b(refreshMenuItem);
            progressVisible = false;
        }
        else
        {
            progressVisible = true;
        }
    }

    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.g.a(refreshMenuItem);
        }
        // progressVisible is cleared whether or not the menu item exists.
        progressVisible = false;
    }

    private boolean hasTelephony()
    {
        boolean result;
        // A missing telephony service counts as a phone; PHONE_TYPE_NONE, reported by devices
        // without a phone radio, gives false.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null)
        {
            result = true;
        }
        else
        {
            result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    private String getSoundTypeName(int soundType)
    {
        String soundTypeName;
        // Maps the three RingtoneManager types to their display names; any other type throws
        // IllegalArgumentException, and setAsSound is only called with those three.
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return soundTypeName;
    }

}

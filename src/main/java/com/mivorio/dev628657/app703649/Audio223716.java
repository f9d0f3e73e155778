/*
 * Shows one playlist as a scrolling list with play, pause, previous, next, shuffle and repeat
 * controls, and drives a bound playback service and a cache service from it. The list is either
 * built at once from resource arrays or, when it can be expanded, loaded, expanded and saved by a
 * separate playlist manager service that answers through broadcasts. onStart binds the player and
 * registers the receivers, and onStop saves, unbinds and unregisters them. In between, the
 * receivers keep the seek bar, times and title in step with playback. Shuffle and repeat choices
 * live in shared preferences and are copied onto both the screen's list and the service's list.
 * Context-menu actions cover track info, sharing, caching and setting a track as a ringtone,
 * notification or alarm sound behind a permission flow.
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
 * Acts as the click listener for the control buttons and as the adapter's track-click and
 * context-menu callback, so every button and list row routes back into this activity.
 */
public class Audio223716
    extends MivorioActivity
    implements View.OnClickListener,
    PlaylistAdapter.OnTrackClickListener,
    PlaylistAdapter.OnTrackContextMenuListener{

  /**
   * Walks the playlist off the main thread and brings the cache's per-uri flags in line with the
   * disk and the player. It returns whether any flag was written, so onPostExecute knows whether
   * to redraw the rows.
   */
  final class CacheSyncTask
      extends AsyncTask {

    /**
     * Must be set before execute, because doInBackground dereferences it without a null check.
     */
    Audio223716 activity;

    @Override
    protected final Object doInBackground(Object params[])
    {
      // With no playlist or no cache service there is nothing to reconcile, so the run reports no
      // change.
      boolean changed = false;
      if (activity.playlist != null && activity.audioCache != null) {
        // Both settings are read once per run, so every row is judged by the same values even if
        // they change midway.
        boolean keepCache = NetworkUtils.shouldKeepCache();
        boolean autoCache = NetworkUtils.shouldAutoCache();
        if (activity.audioService != null) {
          // playingThisList means the service is playing this activity's list. When it is false,
          // isCurrent is never consulted, because every later use pairs it with playingThisList.
          // So the empty item is only a placeholder.
          boolean playingThisList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem currentItem;
          if (!playingThisList)
            currentItem = AudioItem.empty();
          else
            currentItem = activity.audioService.getCurrentItem();
          changed = false;
          int count = activity.playlist.size();
          // Cancellation is checked before each row, so onStop's cancel(true) ends the walk
          // between items; rows already updated keep their new flags.
          for (int j = 0; j < count; j++) {
            if (isCancelled())
              break;
            AudioItem item = activity.playlist.getItem(j);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrent = item.isSameTrack(currentItem);
              CacheItem cacheItem;
              if (activity.audioCache.hasItem(uri)) {
                cacheItem = activity.audioCache.getItem(uri);
                // A complete flag is trusted only while keepCache is on and a file exists at the
                // cache's path for the uri. For example, with keepCache off every item marked
                // complete is reset to incomplete.
                if (cacheItem.complete && (!keepCache || !Audio223716.isCachedFile(activity, uri))) {
                  activity.audioCache.setComplete(uri, false);
                  changed = true;
                }
                CacheItem.Status status = cacheItem.status;
                // When auto caching is on and the item is QUEUED, a download starts unless the
                // item is a live stream or not downloadable. Otherwise a PLAYING or STREAMING mark
                // on any row that is not the service's current track is reset to STOPPED, so only
                // one row shows as active.
                if (!autoCache || status != CacheItem.Status.QUEUED) {
                  if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!playingThisList || !isCurrent)) {
                    activity.audioCache.setStatus(uri, CacheItem.Status.STOPPED);
                    changed = true;
                  }
                } else if (item.isDownloadable() && !item.type.isLiveStream()) {
                  // Uses the same arguments as context-menu group 12, the plain download.
                  activity.audioCache.download(item.uri, false, false);
                }
              }
              // The current row's status follows the service: playing from a stream gives
              // STREAMING, other playing gives PLAYING, and paused gives PAUSED. A stopped service
              // leaves the status as set above. Each write counts as a change even when the status
              // was already the same, so while this list plays or is paused every run redraws the
              // rows.
              if (playingThisList && isCurrent)
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCache.setStatus(uri, CacheItem.Status.STREAMING);
                    changed = true;
                  } else {
                    activity.audioCache.setStatus(uri, CacheItem.Status.PLAYING);
                    changed = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.audioCache.setStatus(uri, CacheItem.Status.PAUSED);
                  changed = true;
                }
            }
          }
        } else {
          // Without a bound player only the complete flags are checked; play statuses are left as
          // they are.
          int count = activity.playlist.size();
          changed = false;
          for (int j = 0; j < count; j++) {
            if (isCancelled())
              break;
            AudioItem item = activity.playlist.getItem(j);
            if (item != null) {
              String uri = item.uri;
              if (activity.audioCache.hasItem(uri) && activity.audioCache.getItem(uri).complete
                  && (!keepCache || !Audio223716.isCachedFile(activity, uri))) {
                activity.audioCache.setComplete(uri, false);
                changed = true;
              }
            }
          }
        }
      } else {
        changed = false;
      }
      // Returned boxed as a Boolean; onPostExecute unboxes it.
      return changed;
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      // Runs on the main thread. A cancelled run, a run that changed nothing, or a screen without
      // a list view skips the redraw.
      boolean changed = (Boolean) result;
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Applies playback broadcasts to the controls only while the service's playlist is the same as
   * this screen's. Broadcasts about a different list are dropped, so another screen's playback
   * never moves this seek bar.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isCurrentPlaylistActive()) {
        if ("com.mivorio.dev628657.app703649.broadcast.STATE_CHANGED".equals(action)) {
          String stateString = intent.getStringExtra("com.mivorio.dev628657.app703649.extra.STATE");
          // valueOf throws IllegalArgumentException for a name that is not a state and
          // NullPointerException when the extra is missing.
          switch (AudioService.PlaybackState.valueOf(stateString)) {
            default:
              break;

            // Stopped: progress returns to 0:00 and Play is shown. The time label starts blinking.
            // A title other than the no-track text is cleared, while the no-track text itself
            // stays.
            case Stopped:
              resetProgress();
              updatePlayControls(false);
              startBlinking();
              if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                setTrackTitle("");
              break;

            // Preparing: the title comes from the service, Pause is shown as if already playing,
            // and the bar and time go back to zero.
            case Preparing:
              if (audioService != null)
                setTrackTitle(audioService.getNowPlayingText());
              updatePlayControls(true);
              startBlinking();
              if (seekBar != null)
                seekBar.setProgress(0);
              setCurrentTime("0:00");
              break;

            case Paused:
              updatePlayControls(false);
              stopBlinking();
              break;

            // Playing: updateControls re-reads the duration and position and starts the one-second
            // progress loop.
            case Playing:
              updateControls();
              updatePlayControls(true);
              startBlinking();
              break;
          }
          // Each state change redraws every row, so the row of the current track can show the new
          // state.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else if ("com.mivorio.dev628657.app703649.broadcast.POSITION_CHANGED".equals(action)) {
          // The position uses the same unit as the bar's max, which updateControls sets from
          // getDuration. A missing extra counts as 0.
          if (seekBar != null) {
            int seekPosition = intent.getIntExtra("com.mivorio.dev628657.app703649.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekPosition);
            setCurrentTime(TimeFormatter.format(seekPosition));
          }
        } else if ("com.mivorio.dev628657.app703649.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String text = intent.getStringExtra("com.mivorio.dev628657.app703649.extra.NOW_PLAYING_TEXT");
          // Empty text becomes the no-track string. Non-empty text is blanked while the service is
          // stopped and the title is not the no-track text. This matches the Stopped branch, so a
          // stopped player keeps an empty title instead of a stale track name.
          if (text == null || text.length() == 0) {
            text = getString(R.string.no_track);
          } else if (audioService != null &&
                     audioService.getState() == AudioService.PlaybackState.Stopped &&
                     statusText != null &&
                     !statusText.equals(getString(R.string.no_track))) {
             text = "";
          }
          setTrackTitle(text);
        } else if ("com.mivorio.dev628657.app703649.broadcast.ERROR".equals(action)) {
          // An error message replaces the title; a broadcast without a message is ignored.
          String message = intent.getStringExtra("com.mivorio.dev628657.app703649.extra.ERROR_MESSAGE");
          if (message != null)
            setTrackTitle(message);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }


  /**
   * Reacts to the playlist manager. LOADED and EXPANDED install the manager's current list, and
   * NOT_LOADED starts an expansion instead. ERROR with ERROR_EXPANDING stops the refresh
   * indicator. PLAYLIST_SAVED is registered in onStart but has no branch, so it changes nothing.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();
      if ("com.mivorio.dev628657.app703649.Audio223716.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

        // Decided before the list is swapped. The service is re-pointed only when it is bound and
        // holds either no list or the same list as this screen. Cases: service null gives false;
        // service list null gives true; same list gives true; another list gives false.
        boolean refreshService = true;
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
          refreshService = false;

        // The modes come from preferences, not from the loaded list, so the user's current choice
        // overrides whatever the saved list carried.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loaded = Audio223716_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {

          // The field is replaced before applyPlaylist, which compares the service's list with the
          // field; passing the field keeps both comparisons on the new list.
          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          applyPlaylist(playlist);
          refreshList();
          applyModes();
          // The loaded list is written back through the manager. The EXPANDED branch below does
          // not save, because expandPlaylist already asks the manager to save after expanding.
          savePlaylist();
          // audioService is non-null here, because refreshService can only be true while it is
          // bound.
          if (refreshService) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
          }
          updateControls();
          // A paused player keeps a steady time label instead of blinking.
          if (audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
            stopBlinking();
        }
      } else if ("com.mivorio.dev628657.app703649.Audio223716.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // The manager could not supply a saved list, so the list is rebuilt by expansion.
        expandPlaylist();
      } else if ("com.mivorio.dev628657.app703649.Audio223716.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

        boolean refreshService = true;
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
          refreshService = false;

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loaded = Audio223716_PlaylistManager.getCurrentPlaylist();
        if (loaded != null) {

          playlist = loaded;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          applyPlaylist(playlist);
          refreshList();
          applyModes();
          if (refreshService) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
          }
        }
        // Runs whether or not a list arrived, so the refresh indicator does not outlive the
        // expansion.
        hideRefreshAction();
      } else if ("com.mivorio.dev628657.app703649.Audio223716.PlaylistManager.broadcast.ERROR".equals(action)) {

        String statusString = intent.getStringExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.STATUS");
        if (statusString != null) {

          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          // Only ERROR_EXPANDING has a visible effect; every other status is ignored.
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

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }

  }

  /**
   * Scroll offset of the track info dialog. It is saved in onSaveInstanceState, restored after
   * layout in onPrepareDialog, and reset to 0 for each new lookup.
   */
  int                 trackInfoScrollY;
  /**
   * These text fields feed the info dialog (id 2). applyTrackInfo fills them, and they are carried
   * across recreation in the saved bundle.
   */
  String              trackTitle;
  String              trackAlbum;
  String              trackArtist;
  String              trackYear;
  String              shoutcastInfo;
  String              trackDescription;
  /**
   * Item whose info is being fetched while the progress dialog (id 3) is up. Non-null marks a
   * lookup in progress; it is saved so that a recreated screen can start the lookup again.
   */
  AudioItem           pendingItem;
  /**
   * Running lookup. It is cancelled by the progress dialog's cancel listener and by onDestroy.
   */
  TrackInfoTask       trackInfoTask;
  /**
   * isNewHtml returns false for this uri, so the HTML metadata lookup is skipped for it.
   */
  volatile String     lastBadHtml;
  /**
   * True when the list comes from the playlist manager. This chooses the load, save and expand
   * paths in onCreate, onRestart and onStop.
   */
  private boolean     playlistExpandable;
  /**
   * Request to start track 0 once both the service and the list are ready. onServiceConnected and
   * refreshList each clear it after acting on it.
   */
  private boolean     pendingRefresh;
  private boolean     retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem    refreshItem;
  /**
   * Set by showRefreshAction while the refresh menu item does not exist yet; onCreateOptionsMenu
   * then starts the indicator.
   */
  private boolean     startProgressWhenReady;
  /**
   * Whether the options menu keeps the refresh item; onCreate makes it follow playlistExpandable.
   */
  private boolean     needRefreshAction;
  private static boolean firstLaunch = true;
  boolean             showingTrackInfo;
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  /**
   * The list this screen shows. onServiceConnected may replace it with the service's own instance
   * when both describe the same playlist, so changes the service makes show up here too.
   */
  private Playlist    playlist;
  private AudioCacheStore cacheStore;
  private SeekBar     seekBar;
  private TextView    currentTimeView;
  private TextView    totalTimeView;
  private TextView    trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private int         toolbarColor;
  private AudioService audioService;
  /**
   * serviceBound is set in onServiceConnected, while serviceBinding marks a bind that has been
   * requested. onStop clears both after unbinding.
   */
  private boolean     serviceBound;
  private boolean     serviceBinding;
  private boolean     cacheBound;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set when cacheConnection connects and null before then. While it is null, the context-menu
   * download and delete actions fall back to intents to the cache service.
   */
  private AudioCacheService audioCache;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Cancelled and cleared in onStop.
   */
  private CacheSyncTask cacheSyncTask;
  private View        trackInfoView;
  private boolean     ringtoneEnabled;
  private boolean     notificationEnabled;
  private boolean     alarmEnabled;
  private boolean     shareEnabled;
  private boolean     shareMenuEnabled;
  /**
   * Sound action waiting for permission: type 1 is ringtone, 2 notification and 3 alarm, and
   * pendingIndex is the track. -1 in both means nothing is pending; both are reset on denial,
   * cancel or completion.
   */
  private int         pendingType;
  private int         pendingIndex;
  private StreamMode  streamMode;
  /**
   * Reused by showToast, so a new message replaces the one on screen instead of queueing behind
   * it.
   */
  private Toast       toast;
  /**
   * Colors for the controls, replaced by applyColors. textColor marks active controls; iconColor
   * is the dimmed color for shuffle and repeat when they are off.
   */
  private int         textColor;
  private int         iconColor;
  /**
   * -1 means not yet set; onCreate replaces it with the accent color.
   */
  int                 defaultColor;
  /**
   * Last text given to setTrackTitle. It is saved across recreation, and the receivers compare it
   * with the no-track string.
   */
  private String      statusText;
  private boolean     blinkVisible;
  private final Handler handler;
  /**
   * Display rotation read in onCreate; it stays -1 when no display is returned.
   */
  private int         lastRotation;
  private RepeatingTimer  blinkTimer;
  private Runnable    progressUpdater;
  /**
   * On connect, either adopts the service's playlist or gives the service this screen's playlist,
   * then syncs the controls and indicators.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {

      // Unwraps the service instance from the binder returned by this process's service.
      audioService = (AudioService)((ServiceBinder) service).serviceReference.get();
      serviceBound = true;
      updateControls();
      if (audioService.getState() == AudioService.PlaybackState.Paused)
        stopBlinking();
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // If the service already holds a non-empty list and it is the same playlist, this screen
        // adopts the service's instance, so both share the current index and state. A different
        // non-empty list is left playing. A missing or empty service list is replaced with this
        // screen's list.
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 0;
            audioService.setResumePending(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
              adapter.setPlaylist(servicePlaylist);
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 0;
          audioService.setResumePending(false);
        }
        // A start of track 0 that was requested before the bind completed is carried out here,
        // once.
        if (pendingRefresh) {
          playTrack(0);
          pendingRefresh = false;
        }
      }
      // The indicators are updated even without a playlist, because the modes come from
      // preferences.
      applyModes();
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {

      // Only the flag is cleared; audioService keeps its reference until onDestroy drops it.
      serviceBound = false;
    }

  };
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {

      // Takes the cache service from the binder and asks it to load its saved state from the named
      // file.
      audioCache = (AudioCacheService)((ServiceBinder) service).serviceReference.get();
      cacheBound = true;
      audioCache.requestLoad("Audio223716_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {

      cacheBound = false;
      // The cache store is dropped with the connection.
      cacheStore = null;
    }
  };


  {
    // Runs before onCreate. Every sound action starts cleared, sharing starts enabled, and -1
    // marks unset values.
    defaultColor = -1;
    pendingType = -1;
    pendingIndex = -1;
    streamMode = StreamMode.STREAM;
    toast = null;
    textColor = 0xdfffffff;
    iconColor = 0xdfffffff;
    serviceBound = false;
    serviceBinding = false;
    ringtoneEnabled = false;
    notificationEnabled = false;
    alarmEnabled = false;
    shareEnabled = true;
    shareMenuEnabled = true;
    blinkVisible = false;
    // Created during construction, so it posts to the main thread's looper that creates the
    // activity.
    handler = new Handler();
    lastRotation = -1;
    // Toggles the time label between VISIBLE and INVISIBLE. INVISIBLE keeps its layout space, so
    // the controls do not shift while it blinks.
    blinkTimer = new RepeatingTimer(new Runnable() {

      @Override
      public final void run() {

        // Does nothing until setCurrentTime has looked up the time view.
        if (currentTimeView != null) {
          if (blinkVisible)
            currentTimeView.setVisibility(View.VISIBLE);
          else
            currentTimeView.setVisibility(View.INVISIBLE);
          // The flag is flipped after it is applied. Starting from false, the ticks give
          // INVISIBLE, VISIBLE, INVISIBLE and so on.
          blinkVisible = !blinkVisible;
        }
      }
    });
    // Polls the service once a second while playing. Each run writes the position and reposts
    // itself only if the service still plays, so the loop ends by itself at pause or stop. It also
    // ends when onStop sets seekBar to null. A position of -1 passes -1 to the bar, which clamps
    // it to 0, and shows 0:00.
    progressUpdater = new Runnable() {

      @Override
      public final void run() {

        int position = -1;
        if (audioService == null) {
          return;
        }
        if (seekBar != null) {
          position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    };
  }


  /**
   * Called when a track in the list is clicked
   *
   * @param position Index of the track
   */
  @Override
  public final void onTrackClick(int position) {
    // Negative positions, such as RecyclerView's -1 for no position, are ignored.
    if (position >= 0) {
      playTrack(position);
      getEventName();
      getActivityTitleForAnalytics();
    }
  }

  /**
   * Called when a track long-click context menu is created
   *
   * @param contextMenu ContextMenu to be created
   * @param position Index of the track
   */
  @Override
  public final void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
    // The group id encodes the action and the item id carries the track position, which
    // onContextItemSelected decodes: 6 is info, 1 ringtone, 2 notification sound, 3 alarm and 4
    // share. The ringtone entry appears only on devices with a phone radio, and info only when the
    // item exists.
    if (playlist == null)
      return;
    if (playlist.isValidIndex(position)) {
      AudioItem audioItem = playlist.getItem(position);
      if (audioItem != null)
        contextMenu.setHeaderTitle(audioItem.title);
      else
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      if (audioItem != null)
        contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
      if (ringtoneEnabled && isCellular())
        contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      if (notificationEnabled)
        contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      if (alarmEnabled)
        contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      if (shareEnabled)
        contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio223716_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    // Reachability of the parent screen is delegated to the static checker shared by all
    // instances.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    // Request 50 comes back from the system write-settings screen opened by promptWriteSettings.
    // The permission is checked again on return. If it was granted, the stored sound action
    // continues; otherwise the stored action is dropped.
    switch (request) {
      case 50:
        if (canWriteSettings()) {
          if (pendingType != -1 && pendingIndex != -1)
            setAsSound(pendingType, pendingIndex);
        } else {
          pendingType = -1;
          pendingIndex = -1;
        }
        break;
    }
    super.onActivityResult(request, result, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      // Gives this screen's list to the service and asks it to play the list's current index, or 0
      // without a list. Nothing happens before the service is bound.
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          int trackIndex = 0;
          if (playlist != null)
            trackIndex = playlist.getCurrentIndex();
          intent.putExtra("com.mivorio.dev628657.app703649.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.mivorio.dev628657.app703649.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        // Pause and stop are sent as intents to the service class rather than as direct calls.
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        // While the service plays this list, the service itself moves to the previous track.
        // Otherwise only the screen's current index moves, without starting playback, and the rows
        // are redrawn to show it. Without a list, a toast explains.
        if (isCurrentPlaylistActive()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isCurrentPlaylistActive()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          // MANUAL marks this as a user step, as opposed to an automatic advance at track end.
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Only SEQUENTIAL counts as off, so a tap from any other mode turns shuffle off.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      } else if (id == R.id.indicator_repeat) {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at each step.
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

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean handled = true;
    // The item id is the track position set when the menu was built. -1 means an item without a
    // position, which goes to the superclass.
    int position = item.getItemId();
    if (position == -1) {
      handled = super.onContextItemSelected(item);
    } else {

      switch(item.getGroupId()) {

        // Builds the share text from the tapped track. A missing playlist or item shows a toast
        // and sends nothing.
        case 4:
          if (shareEnabled) {
            String shareText = null;
            Intent intent;
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null) {
                shareText = getListeningText(audioItem);
                if (shareText.length() == 0)
                  shareText = getString(R.string.listening_to, ResourceHelper.getAppName(this, defaultColor));
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            intent = null;
            if (shareText != null) {
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, shareText);
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;

        case 1:
          // Setting a sound needs write-settings permission on Android 6.0 and above. Without it
          // the user is asked first, and the action resumes in onActivityResult.
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              setAsSound(1, position);
            } else {
              promptWriteSettings(1, position);
            }
          }
          break;

        case 2:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              setAsSound(2, position);
            } else {
              promptWriteSettings(2, position);
            }
          }
          break;

        case 3:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              setAsSound(3, position);
            } else {
              promptWriteSettings(3, position);
            }
          }
          break;

        case 6:
          // Stores the item and opens the progress dialog; onPrepareDialog for id 3 starts the
          // lookup.
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              pendingItem = audioItem;
              showDialog(3);
            }
          }
          break;

        case 11:
          // Downloads with autoplay. It goes directly through the bound cache service, or, before
          // that service is bound, by starting it with a DOWNLOAD intent carrying the uri. Live
          // streams and non-downloadable items are skipped.
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              if (audioCache != null) {
                audioCache.download(audioItem.uri, false, true);
              } else {
                Intent intent = new Intent("com.mivorio.dev628657.app703649.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev628657.app703649.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev628657.app703649.extra.AUTOPLAY", true);
                startService(intent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
          }
          break;

        case 12:
          // Same as group 11, but with autoplay off.
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              if (audioCache != null) {
                audioCache.download(audioItem.uri, false, false);
              } else {
                Intent intent = new Intent("com.mivorio.dev628657.app703649.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev628657.app703649.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.mivorio.dev628657.app703649.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;

        case 13:
          // Cancelling works only through a bound cache service; this action has no intent
          // fallback.
          if (playlist != null) {
            if (audioCache != null) {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null) {
                audioCache.cancelDownload(audioItem.uri);
              }
            }
          }
          break;

        // Groups 14 and 15 both play the tapped track.
        case 14:
          playTrack(position);
          getEventName();
          getActivityTitleForAnalytics();
          break;

        case 15:
          playTrack(position);
          getEventName();
          getActivityTitleForAnalytics();
          break;

        case 16:
          // Acts only when the service plays this list and the row is its current track, so the
          // pause cannot hit another track.
          if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.playerType = 0;
            audioService.setResumePending(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          break;

        case 17:
          // Same guard as pause, then stops the player.
          if (audioService != null && playlist != null) {
            boolean sameAndCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            if (sameAndCurrent) {
              audioService.playerType = 0;
              audioService.setResumePending(false);
              startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
          }
          break;

        case 18:
          // For the track being played, this seeks the player to 0 and resets its cached progress.
          // For any other track only the cached progress is reset, and that needs the cache
          // service. Rows are redrawn only when something was reset.
          if (audioService != null && playlist != null) {
            boolean sameAndCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            boolean changed;
            if (sameAndCurrent) {
              audioService.playerType = 0;
              audioService.setResumePending(false);
              audioService.seekTo(0);
              changed = true;
              if (audioCache != null)
                audioCache.setProgress(playlist.getUri(position), 0);
            } else if (audioCache != null) {
              audioCache.setProgress(playlist.getUri(position), 0);
              changed = true;
            } else {
              changed = false;
            }
            if (changed) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
                adapter.notifyDataSetChanged();
            }
          }
          break;


        case 19:
          // Deletes the cached file, directly or through a DELETE intent when the cache service is
          // not bound.
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              if (audioCache != null) {
                audioCache.deleteFile(audioItem.uri);
              } else {
                Intent intent = new Intent("com.mivorio.dev628657.app703649.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.mivorio.dev628657.app703649.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
          break;

        default:
          handled = super.onContextItemSelected(item);
          break;
      }
    }
    return handled;
  }

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setToolbarTitle(R.string.Audio223716_activity_title);
    // The controls layout is inflated into the stub before the buttons below are looked up, since
    // they live in it.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated root keeps the id from its own layout.
      // onToolbarSwatchReady looks the controls up by that id.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null)
        stub.setVisibility(View.GONE);
    }
    // Buttons are found once and kept in fields that updatePlayControls and applyColors also use.
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null)
      prevButton.setOnClickListener(this);
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null)
      nextButton.setOnClickListener(this);
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null)
      shuffleButton.setOnClickListener(this);
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null)
      repeatButton.setOnClickListener(this);
    // setHasFixedSize(true) tells RecyclerView that item changes do not resize the list view, so
    // it can skip a layout pass.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (defaultColor == -1)
      defaultColor = ResourceHelper.getAccentColor(this);
    boolean restoreInProgress = false;
    // Restores the info dialog fields and flags. restoreInProgress becomes true when an info
    // lookup or the info dialog was active; this sets the reload age limit below to 0 instead of
    // one day.
    if (bundle != null) {
      showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      lastBadHtml = bundle.getString("LastBad7Html");
      pendingItem = bundle.getParcelable("GettingTrackInfo");
      restoreInProgress = false;
      if (pendingItem != null)
        restoreInProgress = true;
      if (showingTrackInfo)
        restoreInProgress = true;
      trackTitle = bundle.getString("TrackInfoTitle");
      trackAlbum = bundle.getString("TrackInfoAlbum");
      trackArtist = bundle.getString("TrackInfoArtist");
      trackYear = bundle.getString("TrackInfoYear");
      shoutcastInfo = bundle.getString("TrackInfoShoutcast");
      trackDescription = bundle.getString("TrackInfoDescription");
      trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      statusText = bundle.getString("StatusText");
      if (statusText != null)
        setTrackTitle(statusText);
      startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = bundle.getBoolean("NeedRefreshAction");
      playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    pendingRefresh = false;
    // While the manager is already loading or expanding, no new request is made; the result
    // arrives through playlistReceiver. A fresh start still works out expandability, and an
    // expansion under way starts the refresh indicator.
    if (Audio223716_PlaylistManager.isLoadingOrExpanding(this)) {

      if (bundle == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio223716_track_types, R.array.Audio223716_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio223716_PlaylistManager.isExpanding(this))
        showRefreshAction();
    } else {
      // An expandable list is loaded from the saved file. On a normal start the age limit is one
      // day (86 400 000 ms); after restoring an info lookup or dialog it is 0.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio223716_track_types, R.array.Audio223716_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        long maxAge = 0;
        if (showingTrackInfo == false && restoreInProgress == false) {
          maxAge = 86400000L; // 1 day
        }
        loadPlaylist(maxAge);
      } else {
        // A fixed list is built directly from the resource arrays with the stored modes and shown
        // at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio223716/playlist_703649_628657_223716";
        expander = expander.addTracks(this, R.array.Audio223716_track_files, R.array.Audio223716_track_titles, R.array.Audio223716_track_descriptions, R.array.Audio223716_track_types);
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        playlist = expander.build();
        refreshList();
      }
    }
    // The volume keys change media volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.setupBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    // Records the rotation in lastRotation.
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      lastRotation = display.getRotation();
    // -1 makes applyColors use the toolbar theme's color until onToolbarSwatchReady supplies an
    // accent.
    applyColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      default:
        dialog = super.onCreateDialog(id);
        break;

      // Dialog 2 shows the track info view, filled in each time by onPrepareDialog. Both listeners
      // attached here clear showingTrackInfo, so a recreated screen does not reopen the dialog.
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.c.a(this).a().a(trackInfoView).a(new android.content.DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {

                  showingTrackInfo = false;
                }

        }).a(new android.content.DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialogInterface) {

                  showingTrackInfo = false;
                }

        }).b();
        break;

      case 3:
        // Dialog 3 is an indeterminate progress dialog. Cancelling it cancels the running lookup,
        // forgets the pending item and removes the dialog, so the next showDialog(3) builds it
        // anew and starts a new lookup.
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                  if (trackInfoTask != null) {
                    trackInfoTask.cancel(true);
                    trackInfoTask = null;
                    pendingItem = null;
                    removeDialog(3);
                  }
                }

        });
        break;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    // Share is forced into the toolbar as an icon when sharing is enabled, and removed from the
    // menu otherwise.
    if (shareMenuEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only when the list can be refreshed. A spinner that was requested
    // before the menu existed starts now.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady)
        showRefreshAction();
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Cancels any info lookup and drops the service reference; the service itself was unbound in
    // onStop.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingItem = null;
    audioService = null;
    stopBlinking();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.share: {
        String text = "";
        // Prefers what the service plays: its now-playing text unless it is empty or the no-track
        // text, followed by the uri for remote items. For example, "Song" played from a remote uri
        // U gives listening_to("Song") plus " " plus U. Without a prepared player, the screen's
        // current track is used.
        if (audioService != null && audioService.isPrepared()) {
          String nowPlaying = audioService.getNowPlayingText();
          if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
            text = getString(R.string.listening_to, nowPlaying);
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (text.length() > 0)
              text = text + " ";
            text = text + currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          text = getListeningText(playlist.getCurrentItem());
        }
        String shareText = text;
        if (text.length() == 0)
          shareText = getString(R.string.listening_to, ResourceHelper.getAppName(this, defaultColor));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(intent);
        handled = true;
        break;
      }

      // Menu choices set the mode without a toast (msg null).
      case R.id.repeat_mode_off:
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

      // handled stays false for the shuffle entries, so the superclass's onOptionsItemSelected
      // also runs for them.
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.refresh:
        // The scroll position is saved first, so refreshList can scroll back to it when the
        // expanded list arrives.
        saveListState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;

      case R.id.goto_current_track:
        // Always answers with a toast; no track is scrolled to.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      default:
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  protected void onPause() {
    super.onPause();
    // The scroll position and current track are saved each time the screen loses focus.
    saveListState();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {

      // Each section's heading, rule and text are shown only when its value is non-empty and set
      // to GONE otherwise. The scroll position is restored in a posted task, after the text
      // has been laid out.
      if (showingTrackInfo && trackInfoView != null) {
        // The title line always shows, with a placeholder when there is no title.
        TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleText != null)
          if (trackTitle != null && trackTitle.length() > 0)
            titleText.setText(trackTitle);
          else
            titleText.setText(getString(R.string.track_has_no_title));
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackArtist != null && trackArtist.length() > 0) {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null) {
            artistText.setText(trackArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackAlbum != null && trackAlbum.length() > 0) {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null) {
            albumText.setText(trackAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackYear != null && trackYear.length() > 0) {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null) {
            yearText.setText(trackYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (shoutcastInfo != null && shoutcastInfo.length() > 0) {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null) {
            shoutcastText.setText(shoutcastInfo);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackDescription != null && trackDescription.length() > 0) {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if (descriptionText != null) {
            descriptionText.setText(trackDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The saved scroll offset is restored only in this branch, that is, when a description
            // is present.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
          }
        } else {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if (descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if (descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
      }
    } else if (id == 3) {
      // Starts fetching info for pendingItem each time the progress dialog (id 3) is shown.
      // Streams get HTML metadata unless their uri last failed to parse, in which case the dialog
      // opens at once with the title and description. Assets and local files use their own tasks.
      final AudioItem item = pendingItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          if (isNewHtml(item.uri)) {
            pendingItem = item;
            HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(new Audio223716ResultListener(this, item));
            trackInfoTask = htmlTask;
            htmlTask.execute(item.uri);
          } else if (handler != null) {
            handler.post(new Audio223716DialogUpdate(this, item));
          }
        } else {
          pendingItem = item;
          TrackInfoListener listener = new Audio223716TrackInfoListener(this, item);
          if (item.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(listener);
            trackInfoTask = assetTask;
            try {
              String filename = item.uri;
              // Asset paths are prefixed with the playlist folder when one is set: folder "a" and
              // uri "b.mp3" open "a/b.mp3".
              if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                filename = playlist.folder + "/" + filename;
              assetTask.execute(getAssets().openFd(filename));
            } catch (IOException e) {
              e.printStackTrace();
              trackInfoTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Audio223716ErrorToast(this));
              }
            }
          } else {
            LocalInfoTask localTask = new LocalInfoTask(listener);
            trackInfoTask = localTask;
            localTask.execute(item.uri);
          }
        }
      } else if (handler != null) {
        // No pending item, for example after the lookup was cancelled. The dialog is removed in a
        // posted task, so the removal runs after this preparation returns.
        handler.post(new Runnable() {
          @Override
          public final void run() {

            removeDialog(3);
          }

        });
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    Playlist.RepeatMode repeatMode;
    // Each time the menu opens, the submenu entry that matches the stored mode is checked. An
    // unexpected repeat mode falls back to the off entry.
    MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenu != null) {
      SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
      if (shuffleSubMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        MenuItem shuffleChoice;
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
          shuffleChoice = shuffleSubMenu.findItem(R.id.shuffle_mode_off);
        }
        else {
          shuffleChoice = shuffleSubMenu.findItem(R.id.shuffle_mode_on);
        }
        if (shuffleChoice != null) {
          shuffleChoice.setChecked(true);
        }
      }
    }
    MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
    if (repeatMenu != null) {
      SubMenu repeatSubMenu = repeatMenu.getSubMenu();
      if (repeatSubMenu != null) {
        repeatMode = getRepeatMode();
        MenuItem repeatChoice = null;
        switch (repeatMode) {
          case OFF:
            repeatChoice = repeatSubMenu.findItem(R.id.repeat_mode_off);
            break;
          case ONE_TRACK:
            repeatChoice = repeatSubMenu.findItem(R.id.repeat_mode_single);
            break;
          case ALL_TRACKS:
            repeatChoice = repeatSubMenu.findItem(R.id.repeat_mode_all);
            break;
          default:
            repeatChoice = repeatSubMenu.findItem(R.id.repeat_mode_off);
        }
        if (repeatChoice != null) {
          repeatChoice.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request codes are the types 1 to 3 that setAsSound passes, while setSound takes 1, 2 or 4,
    // so alarm (3) maps to 4. Any result clears the pending action afterwards, including requests
    // passed on to super.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setSound(pendingIndex, 1);
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setSound(pendingIndex, 2);
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
          setSound(pendingIndex, 4);
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    pendingType = -1;
    pendingIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable lists are refreshed here. An expanded list is expanded again; a saved one is
    // reloaded if it is less than one day old (86 400 000 ms).
    if (playlistExpandable) {
      AdManager.onActivityRestart();
      PlaylistStatus status = Audio223716_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else
      if (status == PlaylistStatus.SAVED)
        loadPlaylist(86400000L);
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle bundle) {
    super.onRestoreInstanceState(bundle);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle bundle) {
    View scrollView;
    super.onSaveInstanceState(bundle);
    // The keys match those read in onCreate.
    if (pendingItem != null)
      bundle.putParcelable("GettingTrackInfo", pendingItem);
    bundle.putString("LastBad7Html", lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The dialog's scroll offset is read from the view only while it is showing. Otherwise no
    // offset is written, and onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null) {
      scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", trackTitle);
    bundle.putString("TrackInfoAlbum", trackAlbum);
    bundle.putString("TrackInfoArtist", trackArtist);
    bundle.putString("TrackInfoYear", trackYear);
    bundle.putString("TrackInfoShoutcast", shoutcastInfo);
    bundle.putString("TrackInfoDescription", trackDescription);
    bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    bundle.putBoolean("NeedRefreshAction", needRefreshAction);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    bundle.putString("StatusText", statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Stream mode is re-read from preferences on every start.
    streamMode = PodcastPreferences.getStreamMode(this);
    // serviceBinding keeps a second bind from being made while the first is still in progress.
    // BIND_AUTO_CREATE creates the service if it is not running.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev628657.app703649.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev628657.app703649.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered at most once per start. onStop unregisters them and sets the
    // fields to null, so the next onStart registers them again.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev628657.app703649.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev628657.app703649.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev628657.app703649.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev628657.app703649.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev628657.app703649.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        registerReceiver(audioServiceReceiver, filter);
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev628657.app703649.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev628657.app703649.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        registerReceiver(ringtoneReceiver, filter);
    }
    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev628657.app703649.Audio223716.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev628657.app703649.Audio223716.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev628657.app703649.Audio223716.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev628657.app703649.Audio223716.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev628657.app703649.Audio223716.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        registerReceiver(playlistReceiver, filter);
    }
    // While audioService is still null, as on the first start, this only disables the seek bar.
    updateControls();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // An expandable list is saved when the screen is left, unless the manager is saving it or
    // expanding it, which saves it afterwards.
    if (playlistExpandable && !Audio223716_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();
    // The cache sync is cancelled so that it does not touch the screen after it is hidden.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Also unbinds a bind that is still in progress, since that connection was already passed to
    // bindService.
    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (audioServiceReceiver != null) {
      unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // With the view fields cleared, the next lookups find the views again. With trackTitleView
    // null, the next updateControls also rewrites the title from the service.
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  @Override
  protected void onToolbarSwatchReady(int primary, int accent) {
    // -1 means no primary color, so the controls bar keeps its background; the accent is passed on
    // either way.
    if (primary != -1) {
      toolbarColor = primary;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null)
        musicControls.setBackgroundColor(toolbarColor);
    }
    applyColors(accent);
  }

  @Override
  protected void onUserLeaveHint() { }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  private void applyColors(int accentColor) {
    int resId;
    // textColor is the accent, or, when the accent is -1, the toolbar theme's icon color. It keeps
    // its old value if the theme attribute does not resolve. iconColor is the dimmed form used for
    // shuffle and repeat in their off state.
    if (accentColor == -1) {
      if ((resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme)) != 0)
        textColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, resId));
    } else
      textColor = accentColor;
    iconColor = textColor;
    if ((resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme)) != 0)
      iconColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, resId), textColor);
    ImageView icon = (ImageView)findViewById(R.id.play);
    if (icon != null)
      icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    icon = (ImageView)findViewById(R.id.pause);
    if (icon != null)
      icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    TextView text = (TextView)findViewById(R.id.track_title);
    if (text != null)
      text.setTextColor(textColor);
    text = (TextView)findViewById(R.id.time_current);
    if (text != null)
      text.setTextColor(textColor);
    icon = (ImageView)findViewById(R.id.prev);
    if (icon != null)
      icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    icon = (ImageView)findViewById(R.id.next);
    if (icon != null)
      icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    icon = (ImageView)findViewById(R.id.indicator_shuffle);
    if (icon != null)
      icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    icon = (ImageView)findViewById(R.id.indicator_repeat);
    if (icon != null)
      icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    text = (TextView)findViewById(R.id.time_total);
    if (text != null)
      text.setTextColor(textColor);
  }

  private void applyModes() {
    // Syncs both indicators with the stored modes.
    Playlist.ShuffleMode shuffleMode = getShuffleMode();
    updateShuffleIndicator(shuffleMode);
    Playlist.RepeatMode repeatMode = getRepeatMode();
    updateRepeatIndicator(repeatMode);
  }

  /**
   * Hands loaded to the service, carrying over which track is current. Callers pass the
   * playlist field itself, so isEqualTo compares the service's list with the new one. When the
   * service holds an equal list, only the playback state is copied. When it holds a different list
   * with a different identity, nothing is handed over.
   */
  private void applyPlaylist(Playlist loaded) {
    if (audioService != null && loaded != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.verifyState();
        if (!servicePlaylist.isEqualTo(playlist)) {
          // the service is playing another list: keep its track only if the new list is the same one
          if (!servicePlaylist.isSamePlaylist(loaded))
            return;
          // Picks the index to mark as current. The service list's own current index is used while
          // it still points at the track the service is playing. Otherwise the playing item is
          // looked up in the new list, first as an item and then by uri. If it is not found,
          // servicePosition stays -1 and the current index is left alone.
          int servicePosition = -1;
          int currentIndex = servicePlaylist.getCurrentIndex();
          if (currentIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              int index = loaded.indexOf(current);
              servicePosition = index;
              if (index == -1)
                servicePosition = loaded.indexOfUri(current.uri);
            }
          } else {
            servicePosition = currentIndex;
          }
          if (loaded.isValidIndex(servicePosition))
            loaded.setCurrentIndex(servicePosition);
        }
        loaded.playbackState = audioService.getState();
      }
      audioService.setPlaylist(loaded);
      audioService.playerType = 0;
    }

  }

  /**
   * A file counts as cached only if the cache service is bound and a file exists at its path for
   * the uri. A null or empty uri is never cached.
   */
  private static boolean isCachedFile(Audio223716 audio, String uri) {
    boolean cached = false;
    if (audio.audioCache != null && uri != null && uri.length() > 0)
      if ((new File(audio.audioCache.getPath(uri))).exists())
        cached = true;
    return cached;
  }

  private boolean isNewHtml(String uri) {
    // Only one bad uri is remembered, so any other uri, including an earlier bad one, counts as
    // new.
    boolean isNew = true;
    if (uri == null || uri.equals(lastBadHtml)) {
      isNew = false;
    }
    return isNew;
  }

  private void showToast(String text) {
    // Empty or null text shows nothing.
    if (text != null && text.length() > 0) {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  private void setTotalTime(String text) {
    // Looked up lazily and kept, so it is found again after onStop clears related fields.
    if (totalTimeView == null)
      totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(text);
  }

  private void setCurrentTime(String text) {
    if (currentTimeView == null)
      currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(text);
  }

  private void setTrackTitle(String text) {
    // statusText is updated even when the view is missing, so the text survives into the saved
    // state.
    statusText = text;
    if (trackTitleView == null)
      trackTitleView = (TextView)findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(text);
  }

  private void updatePlayControls(boolean playing) {
    // Play and Pause replace each other. Pause shows only when playing is true and the service is
    // on this list; for example, a service playing another list leaves Play visible here.
    boolean isActive = playing;
    isActive &= isCurrentPlaylistActive();
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null) {
      if (isActive)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null) {
      if (isActive)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }

  private void updateControls() {
    // The seek bar is looked up afresh on each call. With the service prepared on this list, the
    // bar's max becomes the duration and the position and both times are copied, with 0:00 for -1.
    // While playing, the one-second progress loop starts. If the service is unbound or on another
    // list, the bar is disabled.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isCurrentPlaylistActive()) {
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          if (trackTitleView == null)
            setTrackTitle(audioService.getNowPlayingText());
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          int duration = audioService.getDuration();
          if (duration != -1)
            setTotalTime(TimeFormatter.format(duration));
          else
            setTotalTime("0:00");
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000L);
        } else {
          seekBar.setProgress(0);
        }
        // Only user drags seek, and only when the service plays this list. The updater's own
        // setProgress calls arrive with fromUser false and so do not feed back into seekTo.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
              if (fromUser && audioService != null) {
                if (isCurrentPlaylistActive())
                  audioService.seekTo(progress);
                setCurrentTime(TimeFormatter.format(progress));
              }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekBar) {
            }

        });
        updatePlayControls(audioService.isPlaying());
      } else {
        seekBar.setEnabled(false);
      }
    }
  }

  private void resetProgress() {
    if (seekBar == null)
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null)
      seekBar.setProgress(0);
    setCurrentTime("0:00");
  }

  /**
   * Needs the time view to have been looked up already. It starts the timer and shows the label,
   * so each blinking run starts visible.
   */
  private void startBlinking() {
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.start();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void stopBlinking() {
    if (blinkTimer != null)
      blinkTimer.stop();
  }

  private boolean isCurrentPlaylistActive() {
    // The single test for whether the service is playing this screen's list. It gates broadcasts,
    // seeking and the previous and next buttons.
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private String getListeningText(AudioItem item) {
    // Example: title "T", artist "A" and year "Y" give "T (A, Y)"; only an album "B" gives "T
    // (B)". A remote item adds a space and its uri. With no title only the uri is used. The result
    // always goes through the listening_to format.
    StringBuilder text = new StringBuilder();
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        text.append(title);
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
          text.append(" (");
          if (hasArtist) {
            text.append(artist);
            if (hasAlbum)
              text.append(", ").append(album);
            if (hasYear)
              text.append(", ").append(year);
          } else
          if (hasAlbum) {
            text.append(album);
            if (hasYear)
              text.append(", ").append(year);
          } else
          if (hasYear)
            text.append(year);
          text.append(")");
        }
        if (item.isRemote()) {
          if (text.length() > 0)
            text.append(" ");
          text.append(item.uri);
        }
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0)
          text.append(item.uri);
      }
    }
    return getString(R.string.listening_to, text.toString());
  }

  private void setAsSound(int type, final int index) {
    // Stores the pending action first, so the permission result can resume it. The type doubles as
    // the permission request code that onRequestPermissionsResult switches on.
    pendingType = type;
    pendingIndex = index;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // If the user declined before, an explanation is shown first; yes requests the permission,
      // and no or cancel drops the action.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        showConfirm(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                      case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                      case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio223716.this, new String[] {
                          Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, pendingType);
                        break;
                      default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    }
                  }
          }, new DialogInterface.OnCancelListener() {
                  @Override
                  public final void onCancel(DialogInterface dialog) {
                    pendingType = -1;
                    pendingIndex = -1;
                  }
          }
        );
      else
        ActivityCompat.requestPermissions(this, new String[] {
          Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, type);
    } else {
      // Permission already granted: alarm (3) maps to setSound's 4, and the pending action is
      // cleared at once.
      switch(type) {
      case 1:
        setSound(index, 1);
        break;

      case 2:
        setSound(index, 2);
        break;

      case 3:
        setSound(index, 4);
        break;
      }
      pendingType = -1;
      pendingIndex = -1;
    }
  }

  private void setSound(int index, int type) {
    // The sound type is 1, 2 or 4. The action needs mounted external storage and a valid index.
    // Live streams cannot be set, and a ringtone needs a phone radio. The work goes to
    // SetRingtoneService with the item, the playlist folder and the type.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(index))
          item = playlist.getItem(index);
        if (item != null) {
          if (item.type.isLiveStream())
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
          else
          if (!isCellular() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev628657.app703649.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev628657.app703649.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev628657.app703649.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  private String getTypeName(int type) {
    String name;
    // Accepts only setSound's codes 1, 2 and 4; anything else, for example 3, throws
    // IllegalArgumentException.
    switch (type) {
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
      case 1:
        name = getString(R.string.ringtone);
        break;

      case 2:
        name = getString(R.string.notification_sound);
        break;

      case 4:
        name = getString(R.string.alarm_sound);
        break;
    }
    return name;
  }

  private void setShuffleMode(Playlist.ShuffleMode sm, String msg) {
    Playlist servicePlaylist;
    // Shuffling the screen's list happens first. The service's list, possibly another list, is
    // reshuffled only when its order differs from the screen's list, so a list in the same order
    // is not shuffled a second time.
    if (playlist != null) {
      playlist.shuffleMode = sm;
      if (sm == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }
    servicePlaylist = null;
    if (audioService != null)
      servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = sm;
      if (sm == Playlist.ShuffleMode.SHUFFLE) {
        boolean sameAs = false;
        if (playlist != null)
          sameAs = servicePlaylist.hasSameOrder(playlist);
        if (!sameAs)
          servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(sm);
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628657.app703649.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // commit writes synchronously, so getShuffleMode reads the new value straight afterwards.
        editor.putString("PLAYLIST_MODE", sm.name());
        editor.commit();
      }
    }
    if (msg != null && msg.length() > 0)
      showToast(msg);
  }

  private void updateShuffleIndicator(Playlist.ShuffleMode sm) {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null)
      switch (sm) {
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
        case SEQUENTIAL:

          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
          break;
    }
  }

  private void setRepeatMode(Playlist.RepeatMode rm, String msg) {
    // The service is told through its setter, the screen's list through its field, and the choice
    // is stored under REPEAT_MODE.
    if (audioService != null)
      audioService.setRepeatMode(rm);
    if (playlist != null)
      playlist.repeatMode = rm;
    updateRepeatIndicator(rm);
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628657.app703649.AudioActivity", Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", rm.name());
        editor.commit();
      }
    }
    if (msg != null && msg.length() > 0)
      showToast(msg);
  }

  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView icon = (ImageView)findViewById(R.id.indicator_repeat);
    if (icon != null) {
      // ONE_TRACK swaps in the repeat-one drawable. ALL_TRACKS keeps the plain drawable but in
      // textColor. OFF and unknown modes are dimmed.
      switch(repeatMode) {
        default:
          icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;

        case OFF:
          icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          icon.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
          icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628657.app703649.AudioActivity", Context.MODE_PRIVATE);
    // The stored name is read with SEQUENTIAL as the default when nothing was stored; a stored
    // name that is not a mode makes valueOf throw. The fallbacks below apply only when the
    // preferences object is null.
    if (prefs != null)
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    if (shuffleMode == null)
      if (playlist != null)
        shuffleMode = playlist.shuffleMode;
      else
      if (audioService != null)
        shuffleMode = audioService.getShuffleMode();
      else
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    return shuffleMode;
  }

  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628657.app703649.AudioActivity", Context.MODE_PRIVATE);
    // Same scheme as getShuffleMode, with OFF as the default.
    if (prefs != null)
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    if (repeatMode == null)
      if (playlist != null)
        repeatMode = playlist.repeatMode;
      else
      if (audioService != null)
        repeatMode = audioService.getRepeatMode();
      else
        repeatMode = Playlist.RepeatMode.OFF;
    return repeatMode;
  }

  private void saveListState() {
    if (layoutManager == null)
      return;
    // Saves the first fully visible row as listIndex, or 0 when none is fully visible, along with
    // the list's playback state and current index. refreshList scrolls back to listIndex.
    int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (listIndex == -1)
      listIndex = 0;
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putInt("listIndex", listIndex);
        if (playlist != null) {
          editor.putString("playerState", playlist.playbackState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  private boolean canWriteSettings() {
    boolean allowed;
    // Before Android 6.0 (API 23) there is no runtime check for writing system settings, so it
    // counts as allowed.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
      allowed = true;
    else
      allowed = Settings.System.canWrite(this);
    return allowed;
  }

  private void promptWriteSettings(int type, int index) {
    pendingType = type;
    pendingIndex = index;
    // Confirms first. Yes opens the system write-settings screen for this package with request
    // code 50, handled in onActivityResult. No, any other button and cancel all drop the pending
    // action.
    showConfirm(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingType = -1;
                    pendingIndex = -1;
                    break;
                  case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev628657.app703649"));
                    startActivityForResult(intent, 50);
                    break;
                  default:
                    pendingType = -1;
                    pendingIndex = -1;
                    break;
                }
              }

    }, new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
              }
    });
  }

  private boolean isCellular() {
    TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // True when the device reports any phone type, and also when the telephony service is
    // unavailable.
    return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * The callers' listeners switch on which, so one listener can serve every button passed here.
   */
  private void showConfirm(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    (new android.support.v7.app.c.a(this))
      .b(message)
      .a(listener)
      .b(listener)
      .a(cancelListener)
      .b()
      .show();
  }

  private void expandPlaylist() {
    // The manager is seeded with a list that carries the name, modes and class but has no tracks
    // added. It is then told to expand from the resource arrays and save to the JSON file
    // afterwards. The reply is PLAYLIST_EXPANDED or ERROR, and the refresh indicator starts now or
    // as soon as the menu exists.
    Intent intent = new Intent("com.mivorio.dev628657.app703649.Audio223716.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio223716_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.name = "Audio223716/playlist_703649_628657_223716";
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.className = getClass().getName();
    Audio223716_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.FILES_RES_ID", R.array.Audio223716_track_files);
    intent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio223716_track_titles);
    intent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio223716_track_descriptions);
    intent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio223716_track_types);
    intent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.FILENAME", "Audio223716_playlist.json");
    intent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }

  private void loadPlaylist(long maxAge) {
    // Asks the manager to read the saved JSON list, subject to maxAge in milliseconds; the reply
    // is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
    Intent intent = new Intent("com.mivorio.dev628657.app703649.Audio223716.PlaylistManager.action.LOAD", null, this, Audio223716_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.FILENAME", "Audio223716_playlist.json");
    intent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev628657.app703649.Audio223716.PlaylistManager.action.SAVE", null, this, Audio223716_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.FILENAME", "Audio223716_playlist.json");
    // The manager takes the list from its static current playlist, so that is set before the
    // service starts.
    Audio223716_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private static String getEventName() {
    // Always yields "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  private void showRefreshAction() {
    // Before the menu exists, the request is stored in startProgressWhenReady and carried out by
    // onCreateOptionsMenu.
    if (refreshItem != null) {
      android.support.v4.view.g.b(refreshItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void hideRefreshAction() {
    if (refreshItem != null)
      android.support.v4.view.g.a(refreshItem);
    // Clears any stored request too, so a later menu creation does not start the indicator.
    startProgressWhenReady = false;
  }

  private void refreshList() {
    if (recyclerView == null)
      return;
    // The adapter is created on first use; after that only its list is swapped. The view then
    // scrolls to the saved listIndex.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio223716));
    } else {
      PlaylistAdapter trackListAdapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (trackListAdapter != null)
        trackListAdapter.setPlaylist(playlist);
    }
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }
    // A pending start plays track 0 when the service is stopped, or when it is paused on another
    // list. Because && binds tighter than ||, a service paused on this list keeps its place.
    if (pendingRefresh && playlist != null && audioService != null) {
      boolean sameAs = playlist.isSamePlaylist(audioService.getPlaylist());
      if (audioService.isStopped() || audioService.isPaused() && !sameAs)
        playTrack(0);
      pendingRefresh = false;
    }
  }

  private void playTrack(int position) {
    // The current index is set even if the row lookup below fails; no row at the position means
    // nothing plays.
    if (playlist != null)
      playlist.setCurrentIndex(position);
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null)
      item = ((PlaylistAdapter)adapter).getItem(position);
    if (item == null)
      return;
    // Gives the list to the service and sends a play intent with the index, which also creates the
    // service if needed. Clearing trackTitleView makes the next updateControls rewrite the title.
    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 0;
      audioService.setResumePending(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev628657.app703649.extra.TRACK_INDEX", position);
      startService(intent);
      trackTitleView = null;
      // Without a binding, the same intent is bound and onServiceConnected refreshes the controls;
      // otherwise the controls are refreshed now.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        updateControls();
      }
    }
  }

  static void showTrackInfoDialog(final Audio223716 outer, final AudioItem item, final TrackInfo trackInfo) {
    // The lookup state is cleared at once, and the dialog work is posted to handler so it runs on
    // the main thread whichever thread calls this. The order matters: the progress dialog is
    // removed, then the fields are filled and the scroll reset before dialog 2 is shown and
    // prepared.
    outer.trackInfoTask = null;
    outer.pendingItem = null;
    if (outer.handler != null)
      outer.handler.post(new Runnable() {
        @Override
        public final void run() {

          outer.removeDialog(3);
          outer.applyTrackInfo(item, trackInfo);
          outer.trackInfoScrollY = 0;
          outer.showingTrackInfo = true;
          outer.showDialog(2);
          outer.isNewHtml(item.uri);
        }
        });
  }

  /**
   * Clears the pending lookup once its result is shown.
   */
  static void clearTrackInfo(Audio223716 outer) {
    outer.trackInfoTask = null;
    outer.pendingItem = null;
  }

  /**
   * New info starts at the top of the info view.
   */
  static void refreshTrackInfoViews(Audio223716 outer) {
    outer.trackInfoScrollY = 0;
  }

  /**
   * Drops the info dialog of an earlier track, so showDialog(2) builds it afresh.
   */
  static void prepareTrackInfoDialog(Audio223716 outer) {
    outer.removeDialog(2);
  }

  private void applyTrackInfo(AudioItem item, TrackInfo trackInfo) {
    String newline = System.getProperty("line.separator");
    // With no info (null or the empty instance), the title is the item's and the server section is
    // emptied, so onPrepareDialog hides it.
    if (trackInfo == null || trackInfo == TrackInfo.empty()) {
      trackTitle = item.title;
      shoutcastInfo = "";
    } else {
      // A song title is added after a blank line: "Station" and "Song" give "Station", an empty
      // line, then "Song".
      if (trackInfo.getSongTitle().length() > 0)
        trackTitle = item.title + newline + newline + trackInfo.getSongTitle();
      else
        trackTitle = item.title;
      StringBuilder sb = new StringBuilder();
      String serverStatus;
      // A non-zero status reads as online. Current and unique listeners, peak, maximum and bitrate
      // then follow, one per line.
      if (trackInfo.status != 0)
        serverStatus = getString(R.string.metadata_status_online);
      else
        serverStatus = getString(R.string.metadata_status_offline);
      shoutcastInfo = sb.append(serverStatus).append(newline)
        .append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)).append(newline)
        .append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)).append(newline)
        .append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners)).append(newline)
        .append(getString(R.string.metadata_bitrate, trackInfo.bitrate))
        .toString();
    }
    // Artist, album and year are always cleared, so their sections stay hidden; the description
    // comes from the item.
    trackArtist = "";
    trackAlbum = "";
    trackYear = "";
    trackDescription = item.description;
  }

}

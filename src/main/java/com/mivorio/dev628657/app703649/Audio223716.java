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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio223716
    extends MivorioActivity
    implements View.OnClickListener,
    PlaylistAdapter.OnTrackClickListener,
    PlaylistAdapter.OnTrackContextMenuListener{

  final class CacheSyncTask
      extends AsyncTask {

    Audio223716 activity;

    /**
     * Brings cache records in line with the current settings and with what the service is playing.
     * Returns TRUE only if some record changed, so the list redraws only when needed. Nothing is
     * done until both the playlist and the cache service are bound.
     */
    @Override
    protected final Object doInBackground(Object aobj[])
    {
      boolean flag = false;
      if (activity.playlist != null && activity.audioCache != null) {
        boolean flag1 = NetworkUtils.shouldKeepCache();
        boolean flag2 = NetworkUtils.shouldAutoCache();
        if (activity.audioService != null) {
          // flag3 means the service is playing this activity's list. When it is false, flag4 is
          // never consulted, because every later use pairs it with flag3. So the empty item is
          // only a placeholder.
          boolean flag3 = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          AudioItem audioitem1;
          if (!flag3)
            audioitem1 = AudioItem.empty();
          else
            audioitem1 = activity.audioService.getCurrentItem();
          flag = false;
          int i = activity.playlist.size();
          for (int j = 0; j < i; j++) {
            if (isCancelled())
              break;
            AudioItem audioitem2 = activity.playlist.getItem(j);
            if (audioitem2 != null) {
              String s = audioitem2.uri;
              boolean flag4;
              CacheItem cacheitem;
              if (audioitem2.isSameTrack(audioitem1))
                flag4 = true;
              else
                flag4 = false;
              if (activity.audioCache.hasItem(s)) {
                cacheitem = activity.audioCache.getItem(s);
                // A record marked complete goes back to incomplete when caching is turned off or
                // its file no longer exists on disk.
                if (cacheitem.complete && (!flag1 || !Audio223716.isCachedFile(activity, s))) {
                  activity.audioCache.setComplete(s, false);
                  flag = true;
                }
                CacheItem.Status status = cacheitem.status;
                // With auto-download on, a QUEUED downloadable file is started here. Streams are
                // never downloaded. Any other record still shown as PLAYING or STREAMING is reset
                // to STOPPED unless it is the service's current track.
                if (!flag2 || status != CacheItem.Status.QUEUED) {
                  if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!flag3 || !flag4)) {
                    activity.audioCache.setStatus(s, CacheItem.Status.STOPPED);
                    flag = true;
                  }
                } else if (audioitem2.isDownloadable() && !audioitem2.type.isLiveStream()) {
                  activity.audioCache.download(audioitem2.uri, false, false);
                }
              }
              // The current track's status is then taken from the service: STREAMING or PLAYING
              // while playing, PAUSED while paused. A stopped current track keeps whatever the
              // loop above left.
              if (flag3 && flag4)
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCache.setStatus(s, CacheItem.Status.STREAMING);
                    flag = true;
                  } else {
                    activity.audioCache.setStatus(s, CacheItem.Status.PLAYING);
                    flag = true;
                  }
                } else if (activity.audioService.isPaused()) {
                  activity.audioCache.setStatus(s, CacheItem.Status.PAUSED);
                  flag = true;
                }
            }
          }
        } else {
          int i = activity.playlist.size();
          flag = false;
          for (int j = 0; j < i; j++) {
            if (isCancelled())
              break;
            AudioItem audioitem = activity.playlist.getItem(j);
            if (audioitem != null) {
              String s = audioitem.uri;
              if (activity.audioCache.hasItem(s) && activity.audioCache.getItem(s).complete
                  && (!flag1 || !Audio223716.isCachedFile(activity, s))) {
                activity.audioCache.setComplete(s, false);
                flag = true;
              }
            }
          }
        }
      } else {
        if (activity.playlist != null) {
          AudioCacheService audiocacheservice = activity.audioCache;
        }
        flag = false;
      }
      return new Boolean(flag);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object obj)
    {
      boolean flag = ((Boolean)obj).booleanValue();
      // A cancelled run or one that changed nothing leaves the list as it is.
      if (!isCancelled() && flag && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String s = intent.getAction();
      // Every player broadcast is ignored unless this activity's playlist is the one the service
      // holds. This keeps another screen's playback from driving these controls.
      if (isCurrentPlaylistActive()) {
        if ("com.mivorio.dev628657.app703649.broadcast.STATE_CHANGED".equals(s)) {
          String s1 = intent.getStringExtra("com.mivorio.dev628657.app703649.extra.STATE");
          intent.getIntExtra("com.mivorio.dev628657.app703649.extra.PLAYER_TYPE", 0);
          // The STATE extra must hold the exact name of a PlaybackState constant, because valueOf
          // throws on null or on an unknown name.
          switch (AudioService.PlaybackState.valueOf(s1)) {
            default:
              break;

            case Stopped:
              resetProgress();
              updatePlayControls(false);
              startBlinking();
              // On stop the title is blanked, except when it already shows the "no track" text.
              if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                setTrackTitle("");
              break;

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

            case Playing:
              updateControls();
              updatePlayControls(true);
              startBlinking();
              break;
          }
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else if ("com.mivorio.dev628657.app703649.broadcast.POSITION_CHANGED".equals(s)) {
          if (seekBar != null) {
            int i = intent.getIntExtra("com.mivorio.dev628657.app703649.extra.SEEK_POSITION", 0);
            seekBar.setProgress(i);
            setCurrentTime(TimeFormatter.format(i));
          }
        } else if ("com.mivorio.dev628657.app703649.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s)) {
          String s3 = intent.getStringExtra("com.mivorio.dev628657.app703649.extra.NOW_PLAYING_TEXT");
          // Empty text becomes "no track". While the service is stopped, any other text is blanked
          // instead of shown.
          if (s3 == null || s3.length() == 0) {
            s3 = getString(R.string.no_track);
          } else if (audioService != null &&
                     audioService.getState() == AudioService.PlaybackState.Stopped &&
                     statusText != null &&
                     !statusText.equals(getString(R.string.no_track))) {
             s3 = "";
          }
          setTrackTitle(s3);
        } else if ("com.mivorio.dev628657.app703649.broadcast.ERROR".equals(s)) {
          String s2 = intent.getStringExtra("com.mivorio.dev628657.app703649.extra.ERROR_MESSAGE");
          if (s2 != null)
            setTrackTitle(s2);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }


  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String s = intent.getAction();
      if ("com.mivorio.dev628657.app703649.Audio223716.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s)) {

        // The new list is pushed to the service only when the service is bound and holds either no
        // playlist or one with the same identity. A service busy with another list is left alone.
        boolean flag = true;
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
          flag = false;

        // Repeat and shuffle are read from preferences before the list is replaced, so a freshly
        // loaded list takes on the user's saved modes.
        Playlist.RepeatMode repeatmode = getRepeatMode();
        Playlist.ShuffleMode shufflemode = getShuffleMode();
        Playlist playlist1 = Audio223716_PlaylistManager.getCurrentPlaylist();
        if (playlist1 != null) {

          playlist = playlist1;
          playlist.repeatMode = repeatmode;
          playlist.shuffleMode = shufflemode;
          applyPlaylist(playlist);
          refreshList();
          applyModes();
          // A loaded list is saved again here. The expanded branch below skips this because
          // expandPlaylist asks the manager to save after expanding.
          savePlaylist();
          if (flag) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
          }
          updateControls();
          if (audioService != null && isCurrentPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
            stopBlinking();
        }
      } else if ("com.mivorio.dev628657.app703649.Audio223716.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s)) {
        // A list that could not be loaded is rebuilt by expanding it from the resources.
        expandPlaylist();
      } else if ("com.mivorio.dev628657.app703649.Audio223716.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s)) {

        boolean flag1 = true;
        if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
          flag1 = false;

        Playlist.RepeatMode repeatmode1 = getRepeatMode();
        Playlist.ShuffleMode shufflemode1 = getShuffleMode();
        Playlist playlist2 = Audio223716_PlaylistManager.getCurrentPlaylist();
        if (playlist2 != null) {

          playlist = playlist2;
          playlist.repeatMode = repeatmode1;
          playlist.shuffleMode = shufflemode1;
          applyPlaylist(playlist);
          refreshList();
          applyModes();
          if (flag1) {

            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
          }
        }
        hideRefreshAction();
      } else if ("com.mivorio.dev628657.app703649.Audio223716.PlaylistManager.broadcast.ERROR".equals(s)) {

        String s2 = intent.getStringExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.STATUS");
        if (s2 != null) {

          // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING stops the
          // refresh progress.
          PlaylistStatus playliststatus2 = PlaylistStatus.valueOf(s2);
          switch (playliststatus2) {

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

      String s = intent.getAction();
      if (!"com.mivorio.dev628657.app703649.SetRingtoneService.RINGTONE_SET".equals(s)) {
        "com.mivorio.dev628657.app703649.SetRingtoneService.ERROR".equals(s);
      }
    }

  }

  int                 trackInfoScrollY;
  String              trackTitle;
  String              trackAlbum;
  String              trackArtist;
  String              trackYear;
  String              shoutcastInfo;
  String              trackDescription;
  AudioItem           pendingItem;
  TrackInfoTask       trackInfoTask;
  volatile String     lastBadHtml;
  private boolean     playlistExpandable;
  private boolean     pendingRefresh;
  private boolean     retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem    refreshItem;
  private boolean     startProgressWhenReady;
  private boolean     needRefreshAction;
  private static boolean firstLaunch = true;
  boolean             showingTrackInfo;
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  private Playlist    playlist;
  private AudioCacheStore playlistHolder;
  private SeekBar     seekBar;
  private TextView    currentTimeView;
  private TextView    totalTimeView;
  private TextView    trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private int         toolbarColor;
  private AudioService audioService;
  private boolean     serviceBound;
  private boolean     serviceBinding;
  private boolean     cacheBound;
  private AudioServiceReceiver audioServiceReceiver;
  private AudioCacheService audioCache;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private CacheSyncTask cacheSyncTask;
  private View        trackInfoView;
  private boolean     ringtoneEnabled;
  private boolean     notificationEnabled;
  private boolean     alarmEnabled;
  private boolean     shareEnabled;
  private boolean     shareMenuEnabled;
  private int         pendingType;
  private int         pendingIndex;
  private StreamMode  streamMode;
  private Toast       toast;
  private int         textColor;
  private int         iconColor;
  int                 defaultColor;
  private String      statusText;
  private boolean     blinkVisible;
  private final Handler handler;
  private int         lastRotation;
  private RepeatingTimer  blinkTimer;
  private Runnable    progressUpdater;
  private ServiceConnection playerConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {

      // Adopts the service's playlist object when it is the same list, so both sides share one
      // instance and one current index. When the service holds no list or an empty one, this
      // activity's list is handed to it.
      audioService = (AudioService)((ServiceBinder) ibinder).serviceReference.get();
      serviceBound = true;
      updateControls();
      if (audioService.getState() == AudioService.PlaybackState.Paused)
        stopBlinking();
      if (playlist != null && audioService != null) {
        Playlist playlist1 = audioService.getPlaylist();
        if (playlist1 != null && playlist1.size() != 0) {
          if (playlist.isSamePlaylist(playlist1)) {
            playlist = playlist1;
            audioService.playerType = 0;
            audioService.setResumePending(false);
            PlaylistAdapter tracklistadapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (tracklistadapter != null)
              tracklistadapter.setPlaylist(playlist1);
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 0;
          audioService.setResumePending(false);
        }
        if (pendingRefresh) {
          playTrack(0);
          pendingRefresh = false;
        }
      }
      applyModes();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname) {

      serviceBound = false;
    }

  };
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {

      // The cache index is read from a file of its own, named after this screen.
      audioCache = (AudioCacheService)((ServiceBinder) ibinder).serviceReference.get();
      cacheBound = true;
      audioCache.requestLoad("Audio223716_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname) {

      cacheBound = false;
      playlistHolder = null;
    }
  };


  {
    defaultColor = -1;
    pendingType = -1;
    pendingIndex = -1;
    streamMode = StreamMode.STREAM;
    toast = null;
    // ARGB colour: white with alpha 0xdf (223 of 255, about 87 % opaque). It is used until the
    // theme or the toolbar swatch supplies a colour.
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
    handler = new Handler();
    lastRotation = -1;
    // Toggles the time label between VISIBLE (0) and INVISIBLE (4). INVISIBLE keeps its layout
    // space, so the controls do not shift while it blinks.
    blinkTimer = new RepeatingTimer(new Runnable() {

      @Override
      public final void run() {

        if (currentTimeView != null) {
          if (blinkVisible)
            currentTimeView.setVisibility(0);
          else
            currentTimeView.setVisibility(4);
          blinkVisible = !blinkVisible;
        }
      }
    });
    // Polls the player once a second. It reschedules itself only while the service reports
    // playing, so it stops by itself on pause or stop. A position of -1 is shown as "0:00".
    progressUpdater = new Runnable() {

      @Override
      public final void run() {

        int i = -1;
        if (audioService == null) {
          return;
        }
        if (seekBar != null) {
          i = audioService.getCurrentPosition();
          if (i != -1) {
            seekBar.setProgress(i);
            setCurrentTime(TimeFormatter.format(i));
          } else {
            seekBar.setProgress(i);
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
    // The item id of each entry is the track position, and the group id selects the action: 1
    // ringtone, 2 notification, 3 alarm, 4 share, 6 track info. Ringtone is offered only on
    // devices with a phone radio.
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
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    switch (request) {
      // Request code 50 is the return from the system write-settings page opened by
      // promptWriteSettings. The stored request is retried only if the permission is now granted;
      // otherwise it is dropped.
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
      if (id == R.id.play) {
        if (audioService != null) {
          // The list is handed to the service before play, so play starts from this list's current
          // index.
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
        // When the service holds this list, it moves the track. Otherwise only the local current
        // index moves and the rows redraw.
        if (isCurrentPlaylistActive()) {
          startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, 1).show();
        }
      } else if (id == R.id.next) {
        if (isCurrentPlaylistActive()) {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        } else {
          Toast.makeText(this, R.string.error_no_playlist, 1).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        Playlist.ShuffleMode shufflemode = getShuffleMode();
        if (shufflemode == Playlist.ShuffleMode.SEQUENTIAL)
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      } else if (id == R.id.indicator_repeat) {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
        Playlist.RepeatMode repeatmode = getRepeatMode();
        switch (repeatmode) {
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
  public boolean onContextItemSelected(MenuItem menuitem) {
    boolean flag = true;
    int position = menuitem.getItemId();
    // An item id of -1 is not a track position, so it goes to the base class.
    if (position == -1) {
      flag = super.onContextItemSelected(menuitem);
    } else {

      switch(menuitem.getGroupId()) {

        case 4:
          if (shareEnabled) {
            String s = null;
            Intent intent;
            if (playlist != null) {
              AudioItem audioItem1 = playlist.getItem(position);
              if (audioItem1 != null) {
                s = getListeningText(audioItem1);
                if (s.length() == 0)
                  s = getString(R.string.listening_to, ResourceHelper.getAppName(this, defaultColor));
              } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
            intent = null;
            if (s != null) {
              intent = new Intent("android.intent.action.SEND");
              intent.setType("text/plain");
              intent.putExtra("android.intent.extra.TEXT", s);
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;

        case 1:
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
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
              audioItem.type.isLiveStream();
              pendingItem = audioItem;
              showDialog(3);
            }
          }
          break;

        case 11:
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(position);
            // Only downloadable files that are not streams are downloaded. When the cache service
            // is not bound, the request goes to it by intent, with the same autoplay flag.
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
          if (playlist != null) {
            if (audioCache != null) {
              AudioItem audioItem = playlist.getItem(position);
              if (audioItem != null) {
                audioCache.cancelDownload(audioItem.uri);
              }
            }
          }
          break;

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
          if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
            audioService.playerType = 0;
            audioService.setResumePending(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          break;

        case 17:
          if (audioService != null && playlist != null) {
            boolean sameAndCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            if (sameAndCurrent) {
              audioService.playerType = 0;
              audioService.setResumePending(false);
              startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
          }
          break;

        // Rewinds a track: seek to 0 if it is the current one in the service's list, and reset its
        // cached progress when the cache is bound. The list redraws only if one of these happened.
        case 18:
          if (audioService != null && playlist != null) {
            boolean sameAndCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
            boolean flag1;
            if (sameAndCurrent) {
              audioService.playerType = 0;
              audioService.setResumePending(false);
              audioService.seekTo(0);
              flag1 = true;
              if (audioCache != null)
                audioCache.setProgress(playlist.getUri(position), 0);
            } else if (audioCache != null) {
              audioCache.setProgress(playlist.getUri(position), 0);
              flag1 = true;
            } else {
              flag1 = false;
            }
            if (flag1) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
                adapter.notifyDataSetChanged();
            }
          }
          break;


        case 19:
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
          flag = super.onContextItemSelected(menuitem);
          break;
      }
    }
    return flag;
  }

  @Override
  public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    setToolbarTitle(R.string.Audio223716_activity_title);
    ViewStub viewstub = (ViewStub)findViewById(R.id.music_controls);
    if (viewstub != null) {
      viewstub.setLayoutResource(R.layout.music_controls);
      // -1 is View.NO_ID, so the inflated root keeps the id from its own layout.
      // onToolbarSwatchReady looks the controls up by that id.
      viewstub.setInflatedId(-1);
      if (viewstub.inflate() == null)
        viewstub.setVisibility(8);
    }
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);
    ImageButton imagebutton = (ImageButton)findViewById(R.id.prev);
    if (imagebutton != null)
      imagebutton.setOnClickListener(this);
    ImageButton imagebutton1 = (ImageButton)findViewById(R.id.next);
    if (imagebutton1 != null)
      imagebutton1.setOnClickListener(this);
    ImageButton imagebutton2 = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (imagebutton2 != null)
      imagebutton2.setOnClickListener(this);
    ImageButton imagebutton3 = (ImageButton)findViewById(R.id.indicator_repeat);
    if (imagebutton3 != null)
      imagebutton3.setOnClickListener(this);
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (defaultColor == -1)
      defaultColor = ResourceHelper.getAccentColor(this);
    // A saved pending info fetch or an open info dialog counts as a restore in progress. The
    // playlist is then loaded with a max age of 0 instead of one day (86 400 000 ms).
    boolean restoreInProgress = false;
    if (bundle != null) {
      showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      lastBadHtml = bundle.getString("LastBad7Html");
      pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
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
    // While the manager is still busy from an earlier start, no new load is issued. On recreation
    // the saved expandable and refresh flags are kept, and the refresh progress is shown again if
    // an expansion is running.
    if (Audio223716_PlaylistManager.isLoadingOrExpanding(this)) {

      if (bundle == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio223716_track_types, R.array.Audio223716_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Audio223716_PlaylistManager.isExpanding(this))
        showRefreshAction();
    } else {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio223716_track_types, R.array.Audio223716_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        long maxAge = 0;
        if (showingTrackInfo == false && restoreInProgress == false) {
          maxAge = 86400000L; // 1 day
        }
        loadPlaylist(maxAge);
      } else {
        // A list that cannot expand is built directly from the resource arrays on this thread, so
        // it is ready before the service connects.
        Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
        playlistexpander.name = "Audio223716/playlist_703649_628657_223716";
        playlistexpander = playlistexpander.addTracks(this, R.array.Audio223716_track_files, R.array.Audio223716_track_titles, R.array.Audio223716_track_descriptions, R.array.Audio223716_track_types);
        playlistexpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistexpander.shuffleMode = getShuffleMode();
        playlistexpander.repeatMode = getRepeatMode();
        playlistexpander.className = getClass().getName();
        playlist = playlistexpander.build();
        refreshList();
      }
    }
    // 3 is the music stream, so the volume keys change media volume on this screen.
    setVolumeControlStream(3);
    AdManager.setupBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null)
      lastRotation = display.getRotation();
    applyColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      default:
        dialog = super.onCreateDialog(id);
        break;

      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.c.a(this).a().a(trackInfoView).a(new android.content.DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialoginterface, int i) {

                  showingTrackInfo = false;
                }

        }).a(new android.content.DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialoginterface) {

                  showingTrackInfo = false;
                }

        }).b();
        break;

      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                  // Cancelling the wait aborts the fetch and removes the dialog, so the next
                  // showDialog(3) builds it fresh and starts a new fetch.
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
    MenuInflater menuinflater = getMenuInflater();
    menuinflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuEnabled) {
      MenuItem menuitem = menu.findItem(R.id.share);
      if (menuitem != null) {
        menuitem.setShowAsAction(2);
        if (menuitem != null) {
          menuitem.setShowAsAction(2);
          menuitem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item exists only for expandable lists. A progress request that came before the
    // menu was built is replayed here.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady)
        showRefreshAction();
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuinflater, menu, false);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingItem = null;
    audioService = null;
    stopBlinking();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuitem) {
    boolean flag = false;
    switch (menuitem.getItemId()) {
      case R.id.share: {
        String s = "";
        // Prefers what the service is playing, adding the uri for remote items. Otherwise it uses
        // the playlist's current track. With neither, it falls back to the app label.
        if (audioService != null && audioService.isPrepared()) {
          String s1 = audioService.getNowPlayingText();
          if (s1 != null && s1.length() > 0 && !s1.equals(getString(R.string.no_track)))
            s = getString(R.string.listening_to, s1);
          AudioItem audioitem = audioService.getCurrentItem();
          if (audioitem != null && audioitem.isRemote()) {
            if (s.length() > 0)
              s = s + " ";
            s = s + audioitem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          s = getListeningText(playlist.getCurrentItem());
        }
        String s2 = s;
        if (s.length() == 0)
          s2 = getString(R.string.listening_to, ResourceHelper.getAppName(this, defaultColor));
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", s2);
        startActivity(intent);
        flag = true;
        break;
      }

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          flag = true;
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          flag = true;
        }
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          flag = true;
        }
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;

      case R.id.refresh:
        // The scroll position is saved first, because refreshList scrolls back to the saved
        // listIndex once the expanded list arrives.
        saveListState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        flag = true;
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        flag = true;
        break;

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, 1).show();
        flag = true;
        break;

      default:
        break;
    }
    return flag || super.onOptionsItemSelected(menuitem);
  }

  @Override
  protected void onPause() {
    super.onPause();
    saveListState();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {

      // Each section's heading, rule and text are shown only when its value is non-empty and set
      // to GONE (8) otherwise. The scroll position is restored in a posted task, after the text
      // has been laid out.
      if (showingTrackInfo && trackInfoView != null) {
        TextView textview = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (textview != null)
          if (trackTitle != null && trackTitle.length() > 0)
            textview.setText(trackTitle);
          else
            textview.setText(getString(R.string.track_has_no_title));
        View view = trackInfoView.findViewById(R.id.artist_heading);
        View view1 = trackInfoView.findViewById(R.id.artist_line);
        TextView textview1 = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackArtist != null && trackArtist.length() > 0) {
          if (view != null)
            view.setVisibility(0);
          if (view1 != null)
            view1.setVisibility(0);
          if (textview1 != null) {
            textview1.setText(trackArtist);
            textview1.setVisibility(0);
          }
        } else {
          if (view != null)
            view.setVisibility(8);
          if (view1 != null)
            view1.setVisibility(8);
          if (textview1 != null)
            textview1.setVisibility(8);
        }
        View view2 = trackInfoView.findViewById(R.id.album_heading);
        View view3 = trackInfoView.findViewById(R.id.album_line);
        TextView textview2 = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackAlbum != null && trackAlbum.length() > 0) {
          if (view2 != null)
            view2.setVisibility(0);
          if (view3 != null)
            view3.setVisibility(0);
          if (textview2 != null) {
            textview2.setText(trackAlbum);
            textview2.setVisibility(0);
          }
        } else {
          if (view2 != null)
            view2.setVisibility(8);
          if (view3 != null)
            view3.setVisibility(8);
          if (textview2 != null)
            textview2.setVisibility(8);
        }
        View view4 = trackInfoView.findViewById(R.id.year_heading);
        View view5 = trackInfoView.findViewById(R.id.year_line);
        TextView textview3 = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackYear != null && trackYear.length() > 0) {
          if (view4 != null)
            view4.setVisibility(0);
          if (view5 != null)
            view5.setVisibility(0);
          if (textview3 != null) {
            textview3.setText(trackYear);
            textview3.setVisibility(0);
          }
        } else {
          if (view4 != null)
            view4.setVisibility(8);
          if (view5 != null)
            view5.setVisibility(8);
          if (textview3 != null)
            textview3.setVisibility(8);
        }
        View view6 = trackInfoView.findViewById(R.id.shoutcast_heading);
        View view7 = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView textview4 = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (shoutcastInfo != null && shoutcastInfo.length() > 0) {
          if (view6 != null)
            view6.setVisibility(0);
          if (view7 != null)
            view7.setVisibility(0);
          if (textview4 != null) {
            textview4.setText(shoutcastInfo);
            textview4.setVisibility(0);
          }
        } else {
          if (view6 != null)
            view6.setVisibility(8);
          if (view7 != null)
            view7.setVisibility(8);
          if (textview4 != null)
            textview4.setVisibility(8);
        }
        View view8 = trackInfoView.findViewById(R.id.description_heading);
        View view9 = trackInfoView.findViewById(R.id.description_line);
        TextView textview5 = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackDescription != null && trackDescription.length() > 0) {
          if (view8 != null)
            view8.setVisibility(0);
          if (view9 != null)
            view9.setVisibility(0);
          if (textview5 != null) {
            textview5.setText(trackDescription);
            textview5.setVisibility(0);
            final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null)
              scrollview.post(new Runnable() {
                @Override
                public final void run() {
                  scrollview.scrollTo(0, trackInfoScrollY);
                }
              });
          }
        } else {
          if (view8 != null)
            view8.setVisibility(8);
          if (view9 != null)
            view9.setVisibility(8);
          if (textview5 != null)
            textview5.setVisibility(8);
        }
      }
    } else if (id == 3) {
      // Starts fetching info for pendingItem each time the progress dialog (id 3) is shown.
      // Streams get HTML metadata unless their uri last failed to parse, in which case the dialog
      // opens at once with the title and description. Assets and local files use their own tasks.
      final AudioItem audioitem = pendingItem;
      if (audioitem != null) {
        if (audioitem.type.isLiveStream()) {
          if (isNewHtml(audioitem.uri)) {
            pendingItem = audioitem;
            HtmlTrackInfoTask htmltrackinfotask = new HtmlTrackInfoTask(new Audio223716ResultListener(this, audioitem));
            trackInfoTask = htmltrackinfotask;
            htmltrackinfotask.execute(new String[] { audioitem.uri });
          } else if (handler != null) {
            handler.post(new Audio223716DialogUpdate(this, audioitem));
          }
        } else {
          pendingItem = audioitem;
          TrackInfoListener trackinfolistener = new Audio223716TrackInfoListener(this, audioitem);
          if (audioitem.isAsset()) {
            AssetInfoTask assetinfotask = new AssetInfoTask(trackinfolistener);
            trackInfoTask = assetinfotask;
            try {
              String s = audioitem.uri;
              String s1 = s;
              // Asset uris are relative to the playlist folder when one is set, for example folder
              // "a" and uri "b.mp3" open "a/b.mp3".
              if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                s1 = playlist.folder + "/" + s1;
              assetinfotask.execute(new AssetFileDescriptor[] {
                getAssets().openFd(s1)
              });
            } catch (IOException ioexception) {
              ioexception.printStackTrace();
              trackInfoTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Audio223716ErrorToast(this));
              }
            }
          } else {
            LocalInfoTask localinfotask = new LocalInfoTask(trackinfolistener);
            trackInfoTask = localinfotask;
            localinfotask.execute(new String[] { audioitem.uri });
          }
        }
      } else if (handler != null) {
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
    Playlist.RepeatMode repeatmode;
    MenuItem menuitem = menu.findItem(R.id.shuffle_mode);
    if (menuitem != null) {
      SubMenu submenu = menuitem.getSubMenu();
      if (submenu != null) {
        Playlist.ShuffleMode shufflemode = getShuffleMode();
        MenuItem menuitem2;
        if (shufflemode == Playlist.ShuffleMode.SEQUENTIAL) {
          menuitem2 = submenu.findItem(R.id.shuffle_mode_off);
        }
        else {
          menuitem2 = submenu.findItem(R.id.shuffle_mode_on);
        }
        if (menuitem2 != null) {
          menuitem2.setChecked(true);
        }
      }
    }
    MenuItem menuitem1 = menu.findItem(R.id.repeat_mode);
    if (menuitem1 != null) {
      SubMenu submenu1 = menuitem1.getSubMenu();
      if (submenu1 != null) {
        repeatmode = getRepeatMode();
        MenuItem menuitem3 = null;
        switch (repeatmode) {
          case OFF:
            menuitem3 = submenu1.findItem(R.id.repeat_mode_off);
            break;
          case ONE_TRACK:
            menuitem3 = submenu1.findItem(R.id.repeat_mode_single);
            break;
          case ALL_TRACKS:
            menuitem3 = submenu1.findItem(R.id.repeat_mode_all);
            break;
          default:
            menuitem3 = submenu1.findItem(R.id.repeat_mode_off);
        }
        if (menuitem3 != null) {
          menuitem3.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The request code is the pending menu type, because setAsSound passes the type as the request
    // code. Menu type 3 (alarm) maps to sound type 4. The pending type and index are cleared
    // whatever the result.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == 0)
          setSound(pendingIndex, 1);
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == 0)
          setSound(pendingIndex, 2);
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == 0)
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
    // reloaded if it is less than one day old (0x5265c00 = 86 400 000 ms).
    if (playlistExpandable) {
      AdManager.onActivityRestart();
      PlaylistStatus playliststatus = Audio223716_PlaylistManager.getStatus(this);
      if (playliststatus == PlaylistStatus.EXPANDED)
        expandPlaylist();
      else
      if (playliststatus == PlaylistStatus.SAVED)
        loadPlaylist(0x5265c00L);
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
    View view;
    super.onSaveInstanceState(bundle);
    if (pendingItem != null)
      bundle.putParcelable("GettingTrackInfo", pendingItem);
    bundle.putString("LastBad7Html", lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is captured only while the info dialog is open. The bundle keys here must
    // match the ones read in onCreate.
    if (showingTrackInfo && trackInfoView != null) {
      view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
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
    streamMode = PodcastPreferences.getStreamMode(this);
    // serviceBinding keeps a second bind from being made while the first is still in progress.
    // Flag 1 creates the service if it is not running.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev628657.app703649.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev628657.app703649.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, 1);
    }

    // Each receiver is registered once and set back to null in onStop, so the next start registers
    // it again.
    if (audioServiceReceiver == null) {
      IntentFilter intentfilter = new IntentFilter("com.mivorio.dev628657.app703649.broadcast.STATE_CHANGED");
      intentfilter.addAction("com.mivorio.dev628657.app703649.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentfilter.addAction("com.mivorio.dev628657.app703649.broadcast.POSITION_CHANGED");
      intentfilter.addAction("com.mivorio.dev628657.app703649.broadcast.TRACK_CHANGED");
      intentfilter.addAction("com.mivorio.dev628657.app703649.broadcast.ERROR");
      intentfilter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        registerReceiver(audioServiceReceiver, intentfilter);
    }
    if (ringtoneReceiver == null) {
      IntentFilter intentfilter1 = new IntentFilter("com.mivorio.dev628657.app703649.SetRingtoneService.RINGTONE_SET");
      intentfilter1.addAction("com.mivorio.dev628657.app703649.SetRingtoneService.ERROR");
      intentfilter1.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        registerReceiver(ringtoneReceiver, intentfilter1);
    }
    if (playlistReceiver == null) {
      IntentFilter intentfilter2 = new IntentFilter("com.mivorio.dev628657.app703649.Audio223716.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentfilter2.addAction("com.mivorio.dev628657.app703649.Audio223716.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentfilter2.addAction("com.mivorio.dev628657.app703649.Audio223716.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentfilter2.addAction("com.mivorio.dev628657.app703649.Audio223716.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentfilter2.addAction("com.mivorio.dev628657.app703649.Audio223716.PlaylistManager.broadcast.ERROR");
      intentfilter2.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        registerReceiver(playlistReceiver, intentfilter2);
    }
    updateControls();
  }

  @Override
  protected void onStop() {
    super.onStop();
    // An expandable list is saved when the screen is left, unless the manager is saving it or
    // expanding it, which saves it afterwards.
    if (playlistExpandable && !Audio223716_PlaylistManager.isSavingOrExpanding(this))
      savePlaylist();
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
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
    // Cached views are dropped so they are looked up again after the next start.
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  @Override
  protected void onToolbarSwatchReady(int i, int j) {
    if (i != -1) {
      toolbarColor = i;
      LinearLayout linearlayout = (LinearLayout)findViewById(R.id.music_controls);
      if (linearlayout != null)
        linearlayout.setBackgroundColor(toolbarColor);
    }
    applyColors(j);
  }

  @Override
  protected void onUserLeaveHint() { }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * A value of -1 means no swatch colour, so the text colour is taken from the toolbar theme when
   * it has one. The shuffle and repeat indicators get a separate colour derived from the theme and
   * the text colour.
   */
  private void applyColors(int i) {
    int j;
    if (i == -1) {
      if ((j = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme)) != 0)
        textColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, j));
    } else
      textColor = i;
    iconColor = textColor;
    if ((j = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme)) != 0)
      iconColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemedContext(this, j), textColor);
    ImageView imageview = (ImageView)findViewById(R.id.play);
    if (imageview != null)
      imageview.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    imageview = (ImageView)findViewById(R.id.pause);
    if (imageview != null)
      imageview.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    TextView textview = (TextView)findViewById(R.id.track_title);
    if (textview != null)
      textview.setTextColor(textColor);
    textview = (TextView)findViewById(R.id.time_current);
    if (textview != null)
      textview.setTextColor(textColor);
    imageview = (ImageView)findViewById(R.id.prev);
    if (imageview != null)
      imageview.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    imageview = (ImageView)findViewById(R.id.next);
    if (imageview != null)
      imageview.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    imageview = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageview != null)
      imageview.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    imageview = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageview != null)
      imageview.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    textview = (TextView)findViewById(R.id.time_total);
    if (textview != null)
      textview.setTextColor(textColor);
  }

  private void applyModes() {
    Playlist.ShuffleMode shufflemode = getShuffleMode();
    updateShuffleIndicator(shufflemode);
    Playlist.RepeatMode repeatmode = getRepeatMode();
    updateRepeatIndicator(repeatmode);
  }

  /**
   * Hands playlist1 to the service, carrying over which track is current. Callers pass the
   * playlist field itself, so isEqualTo compares the service's list with the new one. When the
   * service holds an equal list, only the playback state is copied. When it holds a different list
   * with a different identity, nothing is handed over.
   */
  private void applyPlaylist(Playlist playlist1) {
    if (audioService != null && playlist1 != null) {
      Playlist playlist2 = audioService.getPlaylist();
      if (playlist2 != null) {
        Playlist.verifyState();
        if (!playlist2.isEqualTo(playlist)) {
          // the service is playing another list: keep its track only if the new list is the same one
          if (!playlist2.isSamePlaylist(playlist1))
            return;
          // Picks the index to mark as current. The service list's own current index is used while
          // it still points at the track the service is playing. Otherwise the playing item is
          // looked up in the new list, first as an item and then by uri. If it is not found, i
          // stays -1 and the current index is left alone.
          int i = -1;
          int j = playlist2.getCurrentIndex();
          if (j == -1 || !AudioItem.areSameTrack(playlist2.getItem(j), audioService.getCurrentItem())) {
            AudioItem audioitem = audioService.getCurrentItem();
            if (audioitem != null) {
              int k = playlist1.indexOf(audioitem);
              i = k;
              if (k == -1)
                i = playlist1.indexOfUri(audioitem.uri);
            }
          } else {
            i = j;
          }
          if (playlist1.isValidIndex(i))
            playlist1.setCurrentIndex(i);
        }
        // Copies the live playback state into the new list so that rows and controls show the
        // service's state, not a default.
        playlist1.playbackState = audioService.getState();
      }
      audioService.setPlaylist(playlist1);
      audioService.playerType = 0;
    }

  }

  /**
   * True only while the cache is bound, the uri is non-empty, and the file at its cache path
   * exists.
   */
  private static boolean isCachedFile(Audio223716 audio223716, String s) {
    boolean flag = false;
    if (audio223716.audioCache != null && s != null && s.length() > 0)
      if ((new File(audio223716.audioCache.getPath(s))).exists())
        flag = true;
    return flag;
  }

  /**
   * False for null and for the uri whose HTML last failed, so that stream is not fetched again.
   */
  private boolean isNewHtml(String s) {
    boolean flag = true;
    if (s == null || s.equals(lastBadHtml)) {
      flag = false;
    }
    return flag;
  }

  /**
   * One Toast is reused, so quick mode changes replace its text instead of queuing more toasts.
   */
  private void showToast(String s) {
    if (s != null && s.length() > 0) {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(s);
        toast.show();
      }
    }
  }

  private void setTotalTime(String s) {
    if (totalTimeView == null)
      totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setText(s);
  }

  private void setCurrentTime(String s) {
    if (currentTimeView == null)
      currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(s);
  }

  /**
   * statusText is kept for the saved state and for the "no track" checks in the receiver.
   */
  private void setTrackTitle(String s) {
    statusText = s;
    if (trackTitleView == null)
      trackTitleView = (TextView)findViewById(R.id.track_title);
    if (trackTitleView != null)
      trackTitleView.setText(s);
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only while playing and this list is the
   * service's list.
   */
  private void updatePlayControls(boolean flag) {
    boolean isActive = flag;
    isActive &= isCurrentPlaylistActive();
    if (playButton == null)
      playButton = (ImageButton)findViewById(R.id.play);
    if (playButton != null) {
      if (isActive)
        playButton.setVisibility(8);
      else
        playButton.setVisibility(0);
    }
    if (pauseButton == null)
      pauseButton = (ImageButton)findViewById(R.id.pause);
    if (pauseButton != null) {
      if (isActive)
        pauseButton.setVisibility(0);
      else
        pauseButton.setVisibility(8);
    }
  }

  /**
   * Looks the seek bar up again on every call, because onStop drops it. The bar is enabled only
   * while the service is bound and playing this activity's list. A user drag seeks only in that
   * case, but the time label follows the drag either way.
   */
  private void updateControls() {
    boolean flag = true;
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isCurrentPlaylistActive()) {
        seekBar.setEnabled(flag);
        if (audioService.isPrepared()) {
          seekBar.setMax(audioService.getDuration());
          // A null title view means the title was dropped by onStop or playTrack, so it is
          // refreshed from the service.
          if (trackTitleView == null)
            setTrackTitle(audioService.getNowPlayingText());
          int i = audioService.getCurrentPosition();
          if (i != -1) {
            seekBar.setProgress(i);
            setCurrentTime(TimeFormatter.format(i));
          } else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
          i = audioService.getDuration();
          if (i != -1)
            setTotalTime(TimeFormatter.format(i));
          else
            setTotalTime("0:00");
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000L);
        } else {
          seekBar.setProgress(0);
        }
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
              if (fromUser && audioService != null) {
                if (isCurrentPlaylistActive())
                  audioService.seekTo(progress);
                setCurrentTime(TimeFormatter.format(progress));
              }
            }

            @Override
            public final void onStartTrackingTouch(SeekBar seekbar) {
            }

            @Override
            public final void onStopTrackingTouch(SeekBar seekbar) {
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
   * Blinking starts only after the time label has been cached by setCurrentTime. The label is made
   * visible at once so the first toggle does not begin hidden.
   */
  private void startBlinking() {
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.start();
      currentTimeView.setVisibility(0);
    }
  }

  private void stopBlinking() {
    if (blinkTimer != null)
      blinkTimer.stop();
  }

  private boolean isCurrentPlaylistActive() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Builds the share text. For example, title "T", artist "A", no album and year "Y" give "T (A,
   * Y)". A remote item adds " " and its uri. An item without a title uses the uri alone. The
   * result is always wrapped in the listening_to string.
   */
  private String getListeningText(AudioItem audioitem) {
    StringBuilder stringbuilder = new StringBuilder();
    if (audioitem != null) {
      String title = audioitem.title;
      if (title != null && title.length() > 0) {
        boolean flag = false;
        boolean flag1 = false;
        boolean flag2 = false;
        stringbuilder.append(title);
        String s = audioitem.artist;
        String s1 = audioitem.album;
        String s2 = audioitem.year;
        boolean flag3 = flag;
        if (s != null) {
          flag3 = flag;
          if (s.length() > 0)
            flag3 = true;
        }
        boolean flag4 = flag1;
        if (s1 != null) {
          flag4 = flag1;
          if (s1.length() > 0)
            flag4 = true;
        }
        boolean flag5 = flag2;
        if (s2 != null) {
          flag5 = flag2;
          if (s2.length() > 0)
            flag5 = true;
        }
        if (flag3 || flag4 || flag5) {
          stringbuilder.append(" (");
          if (flag3) {
            stringbuilder.append(s);
            if (flag4)
              stringbuilder.append(", ").append(s1);
            if (flag5)
              stringbuilder.append(", ").append(s2);
          } else
          if (flag4) {
            stringbuilder.append(s1);
            if (flag5)
              stringbuilder.append(", ").append(s2);
          } else
          if (flag5)
            stringbuilder.append(s2);
          stringbuilder.append(")");
        }
        if (audioitem.isRemote()) {
          if (stringbuilder.length() > 0)
            stringbuilder.append(" ");
          stringbuilder.append(audioitem.uri);
        }
      } else {
        String s3 = audioitem.uri;
        if (s3 != null && s3.length() > 0)
          stringbuilder.append(audioitem.uri);
      }
    }
    return getString(R.string.listening_to, stringbuilder.toString());
  }

  /**
   * Records type and index first, because the permission prompt and its result callback need them
   * later. Without storage permission it either explains and then asks, or asks at once, using the
   * type as the request code. With permission it sets the sound immediately.
   */
  private void setAsSound(int type, final int index) {
    pendingType = type;
    pendingIndex = index;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
        showConfirm(getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
                  @Override
                  public final void onClick(DialogInterface dialoginterface, int which) {
                    switch (which) {
                      case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                      case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio223716.this, new String[] {
                          "android.permission.WRITE_EXTERNAL_STORAGE"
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
                  public final void onCancel(DialogInterface dialoginterface) {
                    pendingType = -1;
                    pendingIndex = -1;
                  }
          }
        );
      else
        ActivityCompat.requestPermissions(this, new String[] {
          "android.permission.WRITE_EXTERNAL_STORAGE"
        }, type);
    } else {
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

  /**
   * Needs external storage in the "mounted" state. Live streams are refused, and a ringtone (type
   * 1) is refused on devices with no phone radio. The item, the playlist folder and the type go to
   * SetRingtoneService.
   */
  private void setSound(int index, int type) {
    if ("mounted".equals(Environment.getExternalStorageState())) {
      if (playlist != null) {
        AudioItem audioitem = null;
        if (playlist.isValidIndex(index))
          audioitem = playlist.getItem(index);
        if (audioitem != null) {
          if (audioitem.type.isLiveStream())
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), 1).show();
          else
          if (!isCellular() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev628657.app703649.SetRingtoneService.AUDIO_ITEM", audioitem);
            intent.putExtra("com.mivorio.dev628657.app703649.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev628657.app703649.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), 1).show();
    }
  }

  /**
   * Accepts only sound types 1, 2 and 4; any other value throws IllegalArgumentException.
   */
  private String getTypeName(int i) {
    String s;
    switch (i) {
      default:
        throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(i).toString());
      case 1:
        s = getString(R.string.ringtone);
        break;

      case 2:
        s = getString(R.string.notification_sound);
        break;

      case 4:
        s = getString(R.string.alarm_sound);
        break;
    }
    return s;
  }

  /**
   * Sets and shuffles the local list, then brings the service's list into the same mode. The
   * service list is shuffled separately only if it does not match the local one, so a matching
   * list is not shuffled a second time. The mode is committed to preferences under PLAYLIST_MODE.
   */
  private void setShuffleMode(Playlist.ShuffleMode sm, String msg) {
    Playlist playlist1;
    if (playlist != null) {
      playlist.shuffleMode = sm;
      if (sm == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }
    playlist1 = null;
    if (audioService != null)
      playlist1 = audioService.getPlaylist();
    if (playlist1 != null) {
      playlist1.shuffleMode = sm;
      if (sm == Playlist.ShuffleMode.SHUFFLE) {
        boolean sameAs = false;
        if (playlist != null)
          sameAs = playlist1.hasSameOrder(playlist);
        if (!sameAs)
          playlist1.shuffle();
      }
    }
    updateShuffleIndicator(sm);
    SharedPreferences sharedpreferences = getSharedPreferences("com.mivorio.dev628657.app703649.AudioActivity", 0);
    if (sharedpreferences != null) {
      SharedPreferences.Editor editor = sharedpreferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", sm.name());
        editor.commit();
      }
    }
    if (msg != null && msg.length() > 0)
      showToast(msg);
  }

  /**
   * An active mode is tinted with textColor, the off state with iconColor, so the two colours show
   * whether the mode is on.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode sm) {
    ImageButton imagebutton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (imagebutton != null)
      switch (sm) {
        default:
          imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imagebutton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
        case SEQUENTIAL:

          imagebutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          imagebutton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;
        case SHUFFLE:
          imagebutton.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
          break;
    }
  }

  private void setRepeatMode(Playlist.RepeatMode rm, String msg) {
    if (audioService != null)
      audioService.setRepeatMode(rm);
    if (playlist != null)
      playlist.repeatMode = rm;
    updateRepeatIndicator(rm);
    SharedPreferences sharedpreferences = getSharedPreferences("com.mivorio.dev628657.app703649.AudioActivity", 0);
    if (sharedpreferences != null) {
      SharedPreferences.Editor editor = sharedpreferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", rm.name());
        editor.commit();
      }
    }
    if (msg != null && msg.length() > 0)
      showToast(msg);
  }

  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView imageview = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageview != null) {
      switch(repeatMode) {
        default:
          imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageview.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;

        case OFF:
          imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageview.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
          break;

        case ONE_TRACK:
          imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          imageview.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          imageview.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageview.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
          imageview.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  /**
   * The stored preference always decides, because valueOf never returns null. The fallbacks below
   * run only if getSharedPreferences returns null. A stored string that is not a constant name
   * makes valueOf throw.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shufflemode = null;
    SharedPreferences sharedpreferences = getSharedPreferences("com.mivorio.dev628657.app703649.AudioActivity", 0);
    if (sharedpreferences != null)
      shufflemode = Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    if (shufflemode == null)
      if (playlist != null)
        shufflemode = playlist.shuffleMode;
      else
      if (audioService != null)
        shufflemode = audioService.getShuffleMode();
      else
        shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
    return shufflemode;
  }

  /**
   * Same rule as getShuffleMode: the stored REPEAT_MODE wins, and it must be a RepeatMode constant
   * name.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatmode = null;
    SharedPreferences sharedpreferences = getSharedPreferences("com.mivorio.dev628657.app703649.AudioActivity", 0);
    if (sharedpreferences != null)
      repeatmode = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    if (repeatmode == null)
      if (playlist != null)
        repeatmode = playlist.repeatMode;
      else
      if (audioService != null)
        repeatmode = audioService.getRepeatMode();
      else
        repeatmode = Playlist.RepeatMode.OFF;
    return repeatmode;
  }

  /**
   * Saves the first fully visible row. -1 (no row fully visible) is saved as 0. The playlist's
   * state and current track are saved with it in this activity's own preferences.
   */
  private void saveListState() {
    if (layoutManager == null)
      return;
    int i = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (i == -1)
      i = 0;
    SharedPreferences sharedpreferences = getPreferences(0);
    if (sharedpreferences != null) {
      SharedPreferences.Editor editor = sharedpreferences.edit();
      if (editor != null) {
        editor.putInt("listIndex", i);
        if (playlist != null) {
          editor.putString("playerState", playlist.playbackState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  /**
   * Below API 23, WRITE_SETTINGS is granted at install. From API 23 the user must allow it in
   * system settings.
   */
  private boolean canWriteSettings() {
    boolean flag;
    if (Build.VERSION.SDK_INT < 23)
      flag = true;
    else
      flag = Settings.System.canWrite(this);
    return flag;
  }

  /**
   * Keeps type and index while the user visits the system page. The answer comes back in
   * onActivityResult with request code 50.
   */
  private void promptWriteSettings(int type, int index) {
    pendingType = type;
    pendingIndex = index;
    showConfirm(getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialoginterface, int i) {
                switch (i) {
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingType = -1;
                    pendingIndex = -1;
                    break;
                  case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse((new StringBuilder()).append("package:").append("com.mivorio.dev628657.app703649").toString()));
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
              public final void onCancel(DialogInterface dialoginterface) {
                pendingType = -1;
                pendingIndex = -1;
              }
    });
  }

  /**
   * A missing TelephonyManager counts as a phone. Phone type 0 (PHONE_TYPE_NONE) means there is no
   * voice radio.
   */
  private boolean isCellular() {
    TelephonyManager telephonymanager = (TelephonyManager)getSystemService("phone");
    return telephonymanager == null || telephonymanager.getPhoneType() != 0;
  }

  private void showConfirm(String s, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener oncancellistener) {
    (new android.support.v7.app.c.a(this))
      .b(s)
      .a(listener)
      .b(listener)
      .a(oncancellistener)
      .b()
      .show();
  }

  /**
   * The playlist template is handed to the manager before the service starts. The result comes
   * back as PLAYLIST_EXPANDED or ERROR, which ends the refresh progress.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev628657.app703649.Audio223716.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio223716_PlaylistManager.class);
    Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
    playlistexpander.name = "Audio223716/playlist_703649_628657_223716";
    playlistexpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    playlistexpander.shuffleMode = getShuffleMode();
    playlistexpander.repeatMode = getRepeatMode();
    playlistexpander.className = getClass().getName();
    Audio223716_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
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
    Intent intent = new Intent("com.mivorio.dev628657.app703649.Audio223716.PlaylistManager.action.LOAD", null, this, Audio223716_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.FILENAME", "Audio223716_playlist.json");
    intent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * The list to save is handed over before the service is started, so the manager saves the
   * current list.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev628657.app703649.Audio223716.PlaylistManager.action.SAVE", null, this, Audio223716_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.FILENAME", "Audio223716_playlist.json");
    Audio223716_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * If the menu is not built yet, the request is remembered and replayed in onCreateOptionsMenu.
   */
  private void showRefreshAction() {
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
    startProgressWhenReady = false;
  }

  /**
   * The adapter is created once; later calls only swap its playlist. The list then returns to the
   * saved scroll position.
   */
  private void refreshList() {
    if (recyclerView == null)
      return;
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio223716));
    } else {
      PlaylistAdapter trackListAdapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (trackListAdapter != null)
        trackListAdapter.setPlaylist(playlist);
    }
    SharedPreferences sharedpreferences = getPreferences(0);
    if (sharedpreferences != null) {
      int listIndex = sharedpreferences.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }
    if (pendingRefresh && playlist != null && audioService != null) {
      boolean sameAs = playlist.isSamePlaylist(audioService.getPlaylist());
      if (audioService.isStopped() || audioService.isPaused() && !sameAs)
        playTrack(0);
      pendingRefresh = false;
    }
  }

  /**
   * Nothing happens if the adapter has no item at position. The list goes to the service before
   * the play intent. The title view is dropped so updateControls reloads the title. If the player
   * is not bound, the same play intent is used to bind again.
   */
  private void playTrack(int position) {
    if (playlist != null)
      playlist.setCurrentIndex(position);
    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    AudioItem audioitem = null;
    if (adapter != null)
      audioitem = (AudioItem)((PlaylistAdapter)adapter).getItem(position);
    if (audioitem == null)
      return;
    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 0;
      audioService.setResumePending(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev628657.app703649.extra.TRACK_INDEX", position);
      startService(intent);
      trackTitleView = null;
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, playerConnection, 1);
      } else {
        updateControls();
      }
    }
  }

  /**
   * Clears the task and the pending item first, so a saved state no longer asks for a fetch. The
   * dialog changes are posted to the main thread.
   */
  static void showTrackInfoDialog(final Audio223716 outer, final AudioItem item, final TrackInfo trackinfo) {
    outer.trackInfoTask = null;
    outer.pendingItem = null;
    if (outer.handler != null)
      outer.handler.post(new Runnable() {
        @Override
        public final void run() {

          outer.removeDialog(3);
          outer.applyTrackInfo(item, trackinfo);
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

  /**
   * Without info, or with the shared empty info (compared by identity), only the item title shows.
   * Otherwise the stream title follows two line breaks, and listener counts and bitrate fill the
   * stream section. Artist, album and year are always cleared, so those sections stay hidden.
   */
  private void applyTrackInfo(AudioItem audioitem, TrackInfo trackinfo) {
    String s = System.getProperty("line.separator");
    if (trackinfo == null || trackinfo == TrackInfo.empty()) {
      trackTitle = audioitem.title;
      shoutcastInfo = "";
    } else {
      if (trackinfo.getSongTitle().length() > 0)
        trackTitle = audioitem.title + s + s + trackinfo.getSongTitle();
      else
        trackTitle = audioitem.title;
      StringBuilder sb = new StringBuilder();
      String title;
      if (trackinfo.status != 0)
        title = getString(R.string.metadata_status_online);
      else
        title = getString(R.string.metadata_status_offline);
      shoutcastInfo = sb.append(title).append(s)
        .append(getString(R.string.metadata_current_listeners, new Object[] { trackinfo.currentListeners, trackinfo.uniqueListeners })).append(s)
        .append(getString(R.string.metadata_peak_listeners, new Object[] { trackinfo.peakListeners })).append(s)
        .append(getString(R.string.metadata_max_listeners, new Object[] { trackinfo.maxListeners })).append(s)
        .append(getString(R.string.metadata_bitrate, new Object[] { trackinfo.bitrate }))
        .toString();
    }
    trackArtist = "";
    trackAlbum = "";
    trackYear = "";
    trackDescription = audioitem.description;
  }

}

/*
 * Runs an Android service that tracks audio files keyed by source URI in a swappable
 * AudioCacheStore map. It hands work to the FileDownloader, AudioCacheLoader and AudioCacheSaver
 * services and listens for their reply broadcasts to update item status and send its own
 * broadcasts. Loads and saves are coordinated through pendingLoadName, pendingSaveName and
 * queuedName: requestLoad saves the loaded map first and queues the new name, and the saver
 * receiver starts that load once a save reply arrives. Status changes from the map pass through an
 * internal listener that broadcasts them and forwards them to an optional client listener. The
 * AudioCacheStore methods delegate to the current map and return defaults after onDestroy nulls
 * it.
 */
package com.mivorio.dev628657.app703649;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev628657.app703649.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCacheStore by delegating to the cache field, so bound clients can use the
 * service itself as the store.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
  /**
   * Fallback file name for SAVE_CACHE and LOAD_CACHE start intents that carry no filename extra,
   * or an empty one.
   */
  private static final String DEFAULT_PREFS_FILE = "com.mivorio.dev628657.app703649_cache.dat";

  /**
   * Set to true when a loader or saver is started, and back to false on its reply broadcast, in
   * onCreate and in onDestroy.
   */
  private boolean loading;
  private boolean saving;
  /**
   * Name of the file whose contents are in cache. It is set only by a LOADED reply. While it is
   * empty, requestLoad loads directly instead of saving first.
   */
  private String loadedName = "";
  /**
   * File waiting to be loaded once the current save reply arrives. Empty means nothing is queued.
   */
  private String queuedName = "";
  /**
   * Names of the load and save in flight. Replies carrying any other filename are ignored, and a
   * second request for the same name is not started. Both are null until onCreate sets them to "".
   */
  private String pendingLoadName;
  private String pendingSaveName;
  /**
   * Replaced wholesale by the map parcelled in a LOADED reply. It is null after onDestroy, which
   * is why every delegating method checks it.
   */
  private AudioCacheStore cache = new AudioCacheMap();
  /**
   * Client listener. It is called after the STATUS_CHANGE broadcast for each status change
   * reported by the map.
   */
  private AudioCacheListener listener;
  private FileDownloaderReceiver downloaderReceiver;
  private AudioCacheSaverReceiver saverReceiver;
  private AudioCacheLoaderReceiver loaderReceiver;
  /**
   * Actions dispatched by onStartCommand.
   */
  private static final String ACTION_DOWNLOAD =
          "com.mivorio.dev628657.app703649.AudioCache.action.DOWNLOAD";
  private static final String ACTION_DELETE =
          "com.mivorio.dev628657.app703649.AudioCache.action.DELETE";
  private static final String ACTION_START =
          "com.mivorio.dev628657.app703649.AudioCache.action.START";
  private static final String ACTION_SAVE_CACHE =
          "com.mivorio.dev628657.app703649.AudioCache.action.SAVE_CACHE";
  private static final String ACTION_LOAD_CACHE =
          "com.mivorio.dev628657.app703649.AudioCache.action.LOAD_CACHE";
  private static final String ACTION_SET_ITEM =
          "com.mivorio.dev628657.app703649.AudioCache.action.SET_ITEM";
  /**
   * Extra keys shared with the downloader, loader and saver intents and with this service's own
   * broadcasts.
   */
  private static final String EXTRA_FROM_URI =
      "com.mivorio.dev628657.app703649.extra.FROM_URI";
  private static final String EXTRA_TO_PATH =
      "com.mivorio.dev628657.app703649.extra.TO_PATH";
  private static final String EXTRA_AUTOPLAY =
      "com.mivorio.dev628657.app703649.extra.AUTOPLAY";
  private static final String EXTRA_OVERWRITE =
      "com.mivorio.dev628657.app703649.extra.OVERWRITE";
  private static final String EXTRA_FILENAME =
          "com.mivorio.dev628657.app703649.extra.FILENAME";
  private static final String EXTRA_ERROR_MESSAGE =
          "com.mivorio.dev628657.app703649.extra.ERROR_MESSAGE";
  private static final String EXTRA_FILE =
      "com.mivorio.dev628657.app703649.extra.FILE";
  private static final String EXTRA_STATUS =
      "com.mivorio.dev628657.app703649.extra.STATUS";
  /**
   * Actions of the broadcasts this service sends.
   */
  private static final String BROADCAST_ALREADY_IN_CACHE  =
      "com.mivorio.dev628657.app703649.AudioCache.broadcast.ALREADY_IN_CACHE";
  private static final String BROADCAST_ERROR  =
      "com.mivorio.dev628657.app703649.AudioCache.broadcast.ERROR";
  private static final String BROADCAST_DOWNLOADING  =
      "com.mivorio.dev628657.app703649.AudioCache.broadcast.DOWNLOADING";
  private static final String BROADCAST_DOWNLOADED  =
      "com.mivorio.dev628657.app703649.AudioCache.broadcast.DOWNLOADED";
  private static final String BROADCAST_STATUS_CHANGE  =
          "com.mivorio.dev628657.app703649.AudioCache.broadcast.STATUS_CHANGE";
  private static final String BROADCAST_CANCELLED  =
          "com.mivorio.dev628657.app703649.AudioCache.broadcast.CANCELLED";
  private static final String BROADCAST_SAVED  =
          "com.mivorio.dev628657.app703649.AudioCache.broadcast.SAVED";
  private static final String BROADCAST_LOADED  =
          "com.mivorio.dev628657.app703649.AudioCache.broadcast.LOADED";
  private static final String BROADCAST_DELETED  =
          "com.mivorio.dev628657.app703649.AudioCache.broadcast.DELETED";

  private final Handler handler = new Handler();

  /**
   * Turns FileDownloader broadcasts into status updates. Only a non-empty URI that the map already
   * holds is handled, so broadcasts for unknown URIs are dropped silently.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      // This test stands apart from the if/else chain below. An action can equal only one
      // constant, so at most one branch still runs.
      if ("com.mivorio.dev628657.app703649.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

        if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
          final String toPath = intent.getStringExtra(EXTRA_TO_PATH);

          // Status is set before broadcasting, so a receiver that queries getStatus on this
          // service after the broadcast reads DOWNLOADING.
          cache.setStatus(fromUri, Status.DOWNLOADING);
          broadcastDownloading(fromUri, toPath);
        }
      }

      if ("com.mivorio.dev628657.app703649.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

        if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
          final String toPath = intent.getStringExtra(EXTRA_TO_PATH);

          // The item is marked complete before its status becomes DOWNLOADED. The autoplay flag is
          // relayed from the downloader's broadcast and defaults to false.
          cache.setComplete(fromUri, true);
          cache.setStatus(fromUri, Status.DOWNLOADED);

          final boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

          broadcastDownloaded(fromUri, toPath, autoPlay);
        }
      } else if ("com.mivorio.dev628657.app703649.FileDownloader.broadcast.CANCELLED".equals(action)) {
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

        if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
          // A cancel only changes the status. This receiver sends no broadcast of its own here.
          cache.setStatus(fromUri, Status.CANCELLED);
        }
      } else if ("com.mivorio.dev628657.app703649.FileDownloader.broadcast.ERROR".equals(action)) {
        final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);

        if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
          cache.setStatus(fromUri, Status.ERROR);

          // A non-empty downloader message is forwarded. A missing or empty one falls back to the
          // no-argument error, which has an empty FILE extra.
          final String error = intent.getStringExtra(EXTRA_ERROR_MESSAGE);

          if (error != null && error.length() > 0) {
            broadcastError(error);
          }
          else {
            broadcastError();
          }
        }
      }
    }
  }

  /**
   * Handles replies to saveCache. SAVED, CANCELLED and ERROR all clear the save state and then
   * start any queued load, so a failed save does not hold back a pending requestLoad.
   */
  public class AudioCacheSaverReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev628657.app703649.AudioCacheSaver.broadcast.SAVED".equals(action)) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.equals(pendingSaveName)) {
          broadcastSaved(filename);

          saving = false;
          pendingSaveName = "";

          if (queuedName != null && queuedName.length() > 0) {
            // queuedName is cleared here as well, because loadCache leaves it set when that name
            // is already being loaded and returns early.
            loadCache(queuedName);
            queuedName = "";
          }
        }
      } else if ("com.mivorio.dev628657.app703649.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.equals(pendingSaveName)) {
          broadcastCancelled(filename);

          saving = false;
          pendingSaveName = "";

          if (queuedName != null && queuedName.length() > 0) {
            loadCache(queuedName);
            queuedName = "";
          }
        }
      } else if ("com.mivorio.dev628657.app703649.AudioCacheSaver.broadcast.ERROR".equals(action)) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.equals(pendingSaveName)) {
          broadcastError();

          saving = false;
          pendingSaveName = "";

          if (queuedName != null && queuedName.length() > 0) {
            loadCache(queuedName);
            queuedName = "";
          }
        }
      }
    }
  }

  /**
   * Handles replies to loadCache. On LOADED, the map parcelled in the extra replaces cache, so the
   * previous map and its listener are dropped. CANCELLED and ERROR keep the previous map and
   * loadedName.
   */
  public class AudioCacheLoaderReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev628657.app703649.AudioCacheLoader.broadcast.LOADED".equals(action)) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.equals(pendingLoadName)) {
          loadedName = filename;
          // The extra is cast to AudioCacheMap, the concrete type that saveCache parcels.
          cache = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev628657.app703649.extra.AUDIO_CACHE");

          // The requested file is now loaded, so a matching queued request is dropped.
          if (filename.equals(queuedName)) {
            queuedName = "";
          }

          // This map came from the intent and has not had setListener called in this service.
          // Without this call its status changes would be neither broadcast nor forwarded. The
          // listener matches the one installed in onCreate.
          cache.setListener(new AudioCacheListener() {
            @Override
            public void onStatusChanged(String filename, Status status) {
              broadcastStatus(filename, status);
              if (listener != null) {
                listener.onStatusChanged(filename, status);
              }
            }
          });

          broadcastLoaded(filename);

          loading = false;
          pendingLoadName = "";
        }
      } else if ("com.mivorio.dev628657.app703649.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.equals(pendingLoadName)) {
          broadcastCancelled(filename);

          loading = false;
          pendingLoadName = "";
        }
      } else if ("com.mivorio.dev628657.app703649.AudioCacheLoader.broadcast.ERROR".equals(action)) {
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (filename != null && filename.equals(pendingLoadName)) {
          broadcastError();

          loading = false;
          pendingLoadName = "";
        }
      }
    }
  }

  /**
   * Each outgoing broadcast carries CATEGORY_DEFAULT, the same category this service's own filters
   * add for the broadcasts it receives.
   */
  private void broadcastDownloading(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_DOWNLOADING);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, toPath);
    sendBroadcast(intent);
  }

  private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_DOWNLOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, toPath);
    intent.putExtra(EXTRA_AUTOPLAY, autoplay);
    sendBroadcast(intent);
  }

  /**
   * Carries the same extras as DOWNLOADED, so a receiver can handle a cache hit the same way as a
   * finished download.
   */
  private void broadcastAlreadyInCache(String fromUri, String toPath, boolean autoplay) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ALREADY_IN_CACHE);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, toPath);
    intent.putExtra(EXTRA_AUTOPLAY, autoplay);
    sendBroadcast(intent);
  }

  /**
   * The status is sent as its enum name, which a receiver can turn back into a Status with
   * valueOf.
   */
  final void broadcastStatus(final String filename, final Status status) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_STATUS_CHANGE);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILE, filename);
    sendBroadcast(intent);
  }

  private void broadcastError(String message) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // the message is sent in the FILE extra
    intent.putExtra(EXTRA_FILE, message);
    sendBroadcast(intent);
  }

  /**
   * Unlike the one-argument form, this puts the message in ERROR_MESSAGE and the source URI in
   * FILE.
   */
  private void broadcastError(String filename, String message) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_ERROR_MESSAGE, message);
    intent.putExtra(EXTRA_FILE, filename);
    sendBroadcast(intent);
  }

  /**
   * Sends an error with an empty FILE extra and no message.
   */
  final void broadcastError() {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILE, "");
    sendBroadcast(intent);
  }

  final void broadcastCancelled(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_CANCELLED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    sendBroadcast(intent);
  }

  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    sendBroadcast(intent);
  }

  private void broadcastLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    sendBroadcast(intent);
  }

  private void broadcastDeleted(String fromUri, String toPath) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_DELETED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, toPath);
    sendBroadcast(intent);
}

  /**
   * From Android 13 (TIRAMISU), a runtime-registered receiver can be given an export flag.
   * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching these receivers.
   */
  private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      registerReceiver(receiver, filter);
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Returns a ServiceBinder built around this service, so bound clients get its AudioCacheStore
    // methods.
    return new ServiceBinder<>(this);
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning true makes the system call onRebind, rather than onBind, when new clients bind
    // after all have unbound.
    return true;
  }

  @Override
  public void onCreate() {
    // Replaces a null map or the shared EMPTY instance, so the listener below is never installed
    // on EMPTY.
    if (cache == null || cache == AudioCacheMap.EMPTY) {
      cache = new AudioCacheMap();
    }

    cache.setListener(new AudioCacheStore.AudioCacheListener() {
      @Override
      public void onStatusChanged(String filename, Status status) {
        broadcastStatus(filename, status);
        if (listener != null) {
          listener.onStatusChanged(filename, status);
        }
      }
    });

    if (downloaderReceiver == null) {
      final IntentFilter downloaderFilter =
          new IntentFilter("com.mivorio.dev628657.app703649.FileDownloader.broadcast.DOWNLOADED");
      downloaderFilter.addAction("com.mivorio.dev628657.app703649.FileDownloader.broadcast.DOWNLOADING");
      downloaderFilter.addAction("com.mivorio.dev628657.app703649.FileDownloader.broadcast.CANCELLED");
      downloaderFilter.addAction("com.mivorio.dev628657.app703649.FileDownloader.broadcast.ERROR");
      downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

      downloaderReceiver = new FileDownloaderReceiver();
      
      if (downloaderReceiver != null) {
        registerAppReceiver(downloaderReceiver, downloaderFilter);
      }
    }

    if (saverReceiver == null) {
      final IntentFilter saverFilter =
          new IntentFilter("com.mivorio.dev628657.app703649.AudioCacheSaver.broadcast.SAVED");
      saverFilter.addAction("com.mivorio.dev628657.app703649.AudioCacheSaver.broadcast.CANCELLED");
      saverFilter.addAction("com.mivorio.dev628657.app703649.AudioCacheSaver.broadcast.ERROR");
      saverFilter.addCategory(Intent.CATEGORY_DEFAULT);

      saverReceiver = new AudioCacheSaverReceiver();
      
      if (saverReceiver != null) {
        registerAppReceiver(saverReceiver, saverFilter);
        // Starts with no save in flight, so the first saveCache call for any name goes ahead.
        saving = false;
        pendingSaveName = "";
      }
    }

    if (loaderReceiver == null) {
      final IntentFilter loaderFilter =
          new IntentFilter("com.mivorio.dev628657.app703649.AudioCacheLoader.broadcast.LOADED");
      loaderFilter.addAction("com.mivorio.dev628657.app703649.AudioCacheLoader.broadcast.CANCELLED");
      loaderFilter.addAction("com.mivorio.dev628657.app703649.AudioCacheLoader.broadcast.ERROR");
      loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);

      loaderReceiver = new AudioCacheLoaderReceiver();
      
      if (loaderReceiver != null) {
        registerAppReceiver(loaderReceiver, loaderFilter);
        loading = false;
        pendingLoadName = "";
      }
    }
  }

  @Override
  public void onDestroy() {
    // Receivers are unregistered before the final save, so the reply to that save never reaches
    // this instance.
    if (downloaderReceiver != null) {
      unregisterReceiver(downloaderReceiver);
      downloaderReceiver = null;
    }
    if (saverReceiver != null) {
      unregisterReceiver(saverReceiver);
      saverReceiver = null;
      saving = false;
      // The pending save name is cleared before saveCache below. This keeps an earlier in-flight
      // save of the same name from suppressing the final save.
      pendingSaveName = "";
    }
    if (loaderReceiver != null) {
      unregisterReceiver(loaderReceiver);
      loaderReceiver = null;
      loading = false;
      pendingLoadName = "";
    }

    // Saves under loadedName. If nothing was ever loaded the name is empty and saveCache does
    // nothing.
    saveCache(loadedName);

    if (cache != null) {
      cache.setListener((AudioCacheListener) null);
    }

    // From here on, the delegating store methods return their defaults: false, NONE, an empty item
    // or "".
    cache = null;
  }
  
  /**
   * Starts AudioCacheLoader unless the same file is already being loaded
   */
  final void loadCache(final String filename) {
    // Needs a non-empty name and a live map. A different name is started even while another load
    // is in flight. For example, loading "a" then "b" moves pendingLoadName to "b", so the reply
    // for "a" is ignored.
    if (filename != null && filename.length() > 0 && cache != null) {
      if (!filename.equals(pendingLoadName)) {
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        loading = true;
        pendingLoadName = filename;
        startService(intent);

        if (filename.equals(queuedName)) {
          queuedName = "";
        }
      }
    }
  }

  /**
   * Loads cache if nothing already loaded, else saves current cache and queues 2nd load
   */
  public final void requestLoad(final String filename) {
    // filename must not be null. With loadedName "a.dat", requesting "b.dat" sets queuedName to
    // "b.dat" and saves "a.dat", and the saver reply then loads "b.dat". Requesting "a.dat" again
    // just drops any queued load.
    if (filename.length() > 0) {
      if (loadedName == null || loadedName.length() == 0) {
        loadCache(filename);
      } else if (!filename.equals(loadedName)) {
        queuedName = filename;
        saveCache(loadedName);
      } else {
        queuedName = "";
      }
    }
  }

  /**
   * Starts AudioCacheSaver unless the same file is already being saved
   */
  private void saveCache(final String filename) {
    // The current map is parcelled into the intent when the call is made, so changes made after
    // this call are not part of this save.
    if (filename != null && filename.length() > 0 && cache != null) {
      if (!filename.equals(pendingSaveName)) {
        Intent intent = new Intent(this, AudioCacheSaver.class);
        intent.putExtra("com.mivorio.dev628657.app703649.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        intent.putExtra(EXTRA_FILENAME, filename);
        saving = true;
        pendingSaveName = filename;
        startService(intent);
      }
    }
  }

  /**
   * Cancel a download
   */
  public final void cancelDownload(final String fromUri) {
    // Only a DOWNLOADING item gets a CANCEL intent sent to FileDownloader. The item's status
    // changes later, when the CANCELLED broadcast arrives. Any other status is a no-op.
    if (cache != null && fromUri != null && fromUri.length() > 0) {
      Status status = cache.getStatus(fromUri);

      if (status == Status.QUEUED) {
        // queued items are left untouched
      } else if (status == Status.DOWNLOADING) {
        Intent intent = new Intent("com.mivorio.dev628657.app703649.FileDownloader.action.CANCEL", null,
            getApplicationContext(), FileDownloader.class);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        startService(intent);
      }
    }
  }

  /**
   * Delete downloaded file
   * @param fromUri uri of downloaded file
   * @return false if the file isn't cached or there is no connection
   */
  public final boolean deleteFile(final String fromUri) {
    // Returns false when the map is gone, the URI is empty, NetworkUtils reports no connection, or
    // the item is not cached.
    if (cache == null || fromUri == null || fromUri.length() <= 0 || !NetworkUtils.isConnected() ||
            !cache.isCached(fromUri)) {
      return false;
    }

    final String toPath = cache.getPath(fromUri);

    // An item with no recorded path is reported as deleted, and nothing else changes.
    if (toPath == null || toPath.length() <= 0) {
      return true;
    }

    File file = new File(toPath);

    // An existing file is deleted asynchronously. The item is reset and DELETED broadcast in the
    // callback, after this method has already returned true.
    if (file.exists()) {
      new DeleteFileTask(new DeleteFileTask.DeleteCallback() {
        @Override
        public void onDeleteResult(boolean result) {
          if (result) {
            cache.setComplete(fromUri, false);
            cache.setStatus(fromUri, Status.READY);

            broadcastDeleted(fromUri, toPath);
          } else {
            // The error carries the source URI in FILE and the formatted message, which names the
            // path.
            final String message = getString(R.string.unable_to_delete_file, toPath);
            broadcastError(fromUri, message);
          }
        }
      }).execute(toPath);
    } else {
      // When the file is already gone, the item is reset to READY and not complete, and no DELETED
      // broadcast is sent.
      cache.setComplete(fromUri, false);
      cache.setStatus(fromUri, Status.READY);
    }

    return true;
  }

  /**
   * Download the given file into the cache if it hasn't already been cached
   * @param fromUri uri of file on server
   * @param overwrite overwrite existing downloaded file?
   * @param autoplay play automatically when downloaded?
   * @return true if successfully queued for download (or already downloaded)
   */
  public final boolean download(final String fromUri, final boolean overwrite,
                         final  boolean autoplay) {
    // Returns false for a missing map or an empty URI. Otherwise it either reports a cache hit or
    // starts FileDownloader.
    if (cache == null || fromUri == null || fromUri.length() <= 0) {
      return false;
    }

    // A cache hit needs overwrite off, the map to report the item cached, and the file to exist on
    // disk. A cached entry whose file is missing falls through to a fresh download.
    if (!overwrite && cache.isCached(fromUri)) {
      final String toPath = cache.getPath(fromUri);

      File existingFile = new File(toPath);
      if (existingFile.exists()) {
        cache.setStatus(fromUri, Status.READY);
        broadcastAlreadyInCache(fromUri, toPath, autoplay);

        return true;
      }
    }

    // Connectivity is checked only after the cache-hit path, so files already cached are still
    // served while offline.
    if (!NetworkUtils.isConnected()) {
      return false;
    }

    // QUEUED is set before the downloader starts. cancelDownload leaves QUEUED items alone, so
    // only a download that has reported DOWNLOADING can be cancelled.
    cache.setStatus(fromUri, Status.QUEUED);

    // Creates the cache directory if needed. The mkdirs result is not checked, and an existing
    // directory is fine.
    new File(cache.getCacheDirPath()).mkdirs();

    // A new path is created and recorded for every download, including overwrites. The extra below
    // reads it back through getPath.
    final String toPath = cache.createPath(fromUri);

    cache.setPath(fromUri, toPath);

    Intent intent = new Intent(this, FileDownloader.class);
    intent.putExtra(EXTRA_FROM_URI, fromUri);
    intent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
    intent.putExtra("com.mivorio.dev628657.app703649.extra.ACCEPT_HEADER", "audio/*");
    intent.putExtra(EXTRA_AUTOPLAY, autoplay);
    intent.putExtra(EXTRA_OVERWRITE, overwrite);

    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
    unacceptableMimeTypes.add("text/html");

    intent.putStringArrayListExtra("com.mivorio.dev628657.app703649.extra.UNACCEPTABLE_MIME_TYPES",
        unacceptableMimeTypes);

    // Returning true means only that the downloader was started. The outcome arrives through
    // FileDownloaderReceiver.
    startService(intent);

    return true;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Dispatches on the start intent's action. START and SET_ITEM do nothing beyond starting the
    // service, which runs onCreate on the first start.
    String action = intent.getAction();

    if (action.equals(ACTION_START)) {
    }
    else if (action.equals(ACTION_SAVE_CACHE)) {
      String filename = intent.getStringExtra(EXTRA_FILENAME);

      if (filename == null || filename.length() == 0) {
        filename = DEFAULT_PREFS_FILE;
      }

      saveCache(filename);
    }
    else if (action.equals(ACTION_LOAD_CACHE)) {
      String filename = intent.getStringExtra(EXTRA_FILENAME);

      if (filename == null || filename.length() == 0) {
        filename = DEFAULT_PREFS_FILE;
      }

      loadCache(filename);
    }
    else if (action.equals(ACTION_SET_ITEM)) {
    }
    else if (action.equals(ACTION_DOWNLOAD)) {
      final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
      final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
      final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

      download(fromUri, overwrite, autoplay);
    }
    else if (action.equals(ACTION_DELETE)) {
      final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
      deleteFile(fromUri);
    }

    // START_NOT_STICKY: if the process is killed, the system does not recreate the service unless
    // new start intents are pending.
    return Service.START_NOT_STICKY;
  }

  @Override
  public final boolean hasItem(final String filename) {
    // The read methods below all return a neutral default when the map has been released.
    return (cache != null) && cache.hasItem(filename);
  }

  @Override
  public final boolean isCached(final String filename) {
    return (cache != null) && cache.isCached(filename);
  }

  @Override
  public final Status getStatus(final String filename) {
    return cache != null ? cache.getStatus(filename) : Status.NONE;
  }

  @Override
  public final CacheItem getItem(final String filename) {
    return cache != null ? cache.getItem(filename) : CacheItem.empty();
  }

  @Override
  public final String getPath(final String filename) {
    return cache != null ? cache.getPath(filename) : "";
  }

  @Override
  public final String getCacheDirPath() {
    return cache != null ? cache.getCacheDirPath() : "";
  }

  @Override
  public final String getTempPath(final String filename) {
    return cache != null ? cache.getTempPath(filename) : "";
  }

  @Override
  public final String createPath(final String filename) {
    return cache != null ? cache.createPath(filename) : "";
  }

  @Override
  public final void setListener(AudioCacheListener listener) {
    // Stores only the client listener. The map keeps its internal listener, which broadcasts the
    // change and then calls this one.
    this.listener = listener;
  }

  @Override
  public final void setComplete(final String filename, final boolean complete) {
    // The setters below do nothing once the map has been released.
    if (cache != null) {
      cache.setComplete(filename, complete);
    }
  }

  @Override
  public final void setPath(final String filename, final String path) {
    if (cache != null) {
      cache.setPath(filename, path);
    }
  }

  @Override
  public final void setStatus(final String filename, final Status status) {
    if (cache != null) {
      cache.setStatus(filename, status);
    }
  }

  @Override
  public final void setProgressStatus(final String filename, final int progress,
                                   final Status status) {
    if (cache != null) {
      cache.setProgressStatus(filename, progress, status);
    }
  }

  @Override
  public final void setProgress(final String filename, final int progress) {
    if (cache != null) {
      cache.setProgress(filename, progress);
    }
  }

}

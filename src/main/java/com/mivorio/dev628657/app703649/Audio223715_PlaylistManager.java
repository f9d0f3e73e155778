/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the path in onHandleIntent by intent action. Each step records its progress in the
 * status field and also commits it to a private SharedPreferences file, so the static getStatus
 * helpers can read it from other components. Results go out as broadcasts carrying STATUS,
 * FILENAME or PLAYLIST_ID extras. The playlist produced is kept in the static loadedPlaylist,
 * which EXPAND and SAVE read as their input, so a successful load or setLoadedPlaylist must come
 * before them. A CANCEL intent is handled in onStartCommand on the main thread, which sets
 * cancelled and stops the current loader and expander while the worker is still busy.
 */
package com.mivorio.dev628657.app703649;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio223715_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it is shared by every caller; the loaded and expanded broadcasts and
	 * setLoadedPlaylist write it, and EXPAND and SAVE read it as their input; it is null until one
	 * of them sets it.
	 */
	private static Playlist loadedPlaylist = null;
	
	/**
	 * In-memory copy of the last value passed to setStatus; broadcastError and the not-loaded
	 * broadcast read it to fill the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile because onStartCommand writes these fields on the main thread while onHandleIntent
	 * reads them on the worker thread; cancelled is only ever set to true, so later LOAD or EXPAND
	 * intents handled by this same instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced on every loadPlaylist and savePlaylist call, so it always refers to the most recent
	 * load or save.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	/* default */ static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev628657.app703649.Audio223715.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	/* default */ static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	/* default */ static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	/* default */ static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/* default */ static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/* default */ static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * The name is used for the IntentService worker thread.
	 */
	public Audio223715_PlaylistManager() {
		super("Audio223715_PlaylistManager");
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// There may be worker threads that we need to stop
		// (the loader is left alone while a save is in progress).
		if (status != PlaylistStatus.SAVING) {
			// Marking the loader CANCELLED is what loadPlaylist's isCancelled check and the
			// post-load check in onHandleIntent look for.
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// The expander is cancelled whatever the status is.
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if ("com.mivorio.dev628657.app703649.Audio223715.PlaylistManager.action.LOAD".equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.FILENAME");
			// Get the max age allowed before the playlist is considered stale.
			long maxAge = intent.getLongExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
			Playlist playlist = null;
			boolean loaded = false;
			// Only a non-empty filename is loaded; a null or empty one goes straight to
			// ERROR_LOADING with no load attempt.
			if (filename != null && !"".equals(filename)) {
				playlist = loadPlaylist(filename, maxAge);
				// Have we been cancelled during loading?
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					// The check comes after loadPlaylist returns because a CANCEL can arrive
					// mid-load; any of the three signals ends the request here, even if a playlist
					// was read.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// On success, broadcastPlaylistLoaded also stores the playlist in loadedPlaylist.
				if (playlist != null) {
					// Yes, we have a playlist -
					if (playlist != null) {
						// Playlist can be loaded.
						broadcastPlaylistLoaded(playlist, filename);
						loaded = true;
					}
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Reached for STALE, NOT_FOUND or ERROR_LOADING. The STATUS extra tells receivers which
			// one.
			if (!loaded) {
				Intent resultIntent = new Intent();
				resultIntent.setAction("com.mivorio.dev628657.app703649.Audio223715.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
				resultIntent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.STATUS", status.name());				
				resultIntent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(resultIntent);
			}
		}
		else if ("com.mivorio.dev628657.app703649.Audio223715.PlaylistManager.action.EXPAND".equals(action)) {
			// Builds a new playlist from loadedPlaylist plus four string-array resources whose IDs
			// arrive as intent extras.
			setStatus(PlaylistStatus.EXPANDING);
			// Read once so every later step uses the same base playlist even if the static field
			// is replaced meanwhile.
			final Playlist basePlaylist = loadedPlaylist;
			Playlist playlist = null;
			Resources resources = null;
			String[] filePaths = null;
			String[] titles = null;
			String[] descriptions = null;
			String[] trackTypes = null;
			String filename = null;
			String basePlaylistId = null;
			boolean saveAfterExpanding = false;
			// Get playlist-related information from params that the activity should have included
			// in the caller's intent...
			if (basePlaylist != null) {
				basePlaylistId = basePlaylist.id;
				// Each resource ID defaults to 0, and getStringArray throws
				// Resources.NotFoundException for an ID that does not exist, so all four extras
				// have to be supplied.
				int filesResId = intent.getIntExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.FILENAME");
				// An empty filename turns saving off; a null filename still reads the flag, and
				// savePlaylist then reports ERROR_SAVING.
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}
				// A cancel received before any work started ends the request without touching
				// resources.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				}
				else {
					resources = getResources();
					if (resources != null) {
						// Kept in the field so onStartCommand and onDestroy can cancel it while
						// expand runs.
						expander = new Playlist.PlaylistExpander(basePlaylist.id,
																 basePlaylist.name);
						if (expander != null) {
							filePaths = resources.getStringArray(filesResId);
							titles = resources.getStringArray(titlesResId);
							descriptions = resources.getStringArray(descriptionsResId);
							trackTypes = resources.getStringArray(trackTypesResId);
							// Need to copy some fields from the basePlaylist to expander:
							expander.copyright = basePlaylist.copyright;
							expander.description = basePlaylist.description;
							expander.next = basePlaylist.next;
							expander.startPlaying = basePlaylist.startPlaying;
							// build() gives the playlist that replaces loadedPlaylist when the
							// expansion succeeds.
							playlist = expander.expand(filePaths, titles, descriptions, trackTypes).build();
						}
					}
				}
			}
			// Have we been cancelled during expanding?
			if (basePlaylist != null && expander != null && expander.isCancelled()) {
				// Checked before the result is used, so a cancelled expansion is reported as an
				// error even if build() returned a playlist.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				if (playlist != null) {
					// Playlist can be expanded.
					broadcastPlaylistExpanded(playlist);
					// Saving happens only after a successful expansion; savePlaylist moves the
					// status on from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				}
			}
			else {
				// A missing base playlist also ends here; basePlaylistId is then null, so the
				// error broadcast has no PLAYLIST_ID extra.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, basePlaylistId);
				return;
			}
		}
		else if ("com.mivorio.dev628657.app703649.Audio223715.PlaylistManager.action.SAVE".equals(action)) {
			// Writes the current loadedPlaylist; a null playlist or a null or empty filename ends
			// as ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final Playlist playlist = loadedPlaylist;
			String filename = intent.getStringExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.FILENAME");
			savePlaylist(playlist, filename);
		}
		else if ("com.mivorio.dev628657.app703649.Audio223715.PlaylistManager.action.CANCEL".equals(action)) {
			// Handled in onStartCommand...
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
		// effect while the worker is busy with an earlier request.
		if (intent != null && "com.mivorio.dev628657.app703649.Audio223715.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			// Loading or expanding may be under way on the worker thread, so set
			// the cancelled flag and tell the loader and expander to stop.
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which checks the same loader and expander again.
			stopSelf();
		}
		// CANCEL is still passed on and queued, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	/**
	 * Returns a playlist only when loading succeeds and the file is fresh; otherwise it returns
	 * null and leaves the reason in status. For example, with maxAgeMillis 86,400,000 and a stored
	 * timestamp 90,000,000 ms before now, age exceeds the limit, so the status becomes STALE and
	 * the result is null. A timestamp later than now gives a negative age, which also counts as
	 * stale, and a maxAgeMillis of zero or less turns the age check off.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			// Taken before load runs, so the time spent loading does not count toward the age.
			long now = System.currentTimeMillis();
			try {
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, its superclass, so a missing file reports NOT_FOUND
				// rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Replaces the loader field with one wrapping the playlist; while the status is SAVING,
	 * onDestroy leaves that loader running.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Reached for a null playlist, a null or empty filename, or an IOException during the
		// save.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set before the write so broadcasts sent afterwards carry the new value;
	 * commit() writes synchronously, so getStatus sees the change as soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628657.app703649.Audio223715.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString("STATUS", newStatus.name());
				ed.commit();
			}
		}
	}
	
	/**
	 * The filename and playlist ID extras are added only when they are non-null; STATUS is always
	 * the current status.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent resultIntent = new Intent();
		resultIntent.setAction("com.mivorio.dev628657.app703649.Audio223715.PlaylistManager.broadcast.ERROR");
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			resultIntent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			resultIntent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(resultIntent);
	}
	
	/**
	 * The intent carries only the filename; receivers fetch the playlist itself through
	 * getLoadedPlaylist.
	 */
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev628657.app703649.Audio223715.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set the loaded playlist (so any receiver can get the playlist).
			loadedPlaylist = playlist;
			intent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(intent);
		}
	}

	/**
	 * As with the loaded broadcast, the playlist travels through the static field and the intent
	 * carries only its ID.
	 */
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction("com.mivorio.dev628657.app703649.Audio223715.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set the loaded playlist (so any receiver can get the playlist).
			loadedPlaylist = playlist;
			intent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			sendBroadcast(intent);
		}
	}

	/**
	 * Sent only after save returns without an IOException.
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev628657.app703649.Audio223715.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.FILENAME", filename);
		sendBroadcast(intent);
	}

}

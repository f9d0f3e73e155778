/*
 * Background service that handles LOAD, EXPAND and SAVE requests for one static current playlist,
 * reporting each step both as a status persisted in private SharedPreferences and as broadcasts.
 * LOAD reads a file through a PlaylistLoader and rejects it as STALE when its saved timestamp is
 * older than the intent's maximum age; on success it becomes the current playlist. EXPAND builds a
 * new playlist from the current one plus four string-array resources named in the intent, and can
 * then save it. A CANCEL intent is acted on in onStartCommand on the main thread, so it reaches a
 * loader or expander that the worker thread is still running.
 */
package com.mivorio.dev628657.app703649;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs each queued intent in turn on one worker thread. The status is kept in SharedPreferences so
 * other components can read it through getStatus without binding to the service.
 */
public class Audio223716_PlaylistManager extends IntentService {

	/**
	 * Last status set by this instance; broadcasts read this copy, while other components read the
	 * persisted one through getStatus. Volatile because onDestroy reads it on the main thread
	 * while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL intent and never cleared, so a later LOAD, or an EXPAND with a current
	 * playlist, handled by this instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives a service instance and is reachable through the accessors; LOAD and
	 * EXPAND replace it on success, and SAVE writes it out.
	 */
	private static Playlist currentPlaylist;

	public Audio223716_PlaylistManager() {
		super("Audio223716_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the loaded playlist or null, leaving the outcome in the status so the caller can
	 * tell STALE, NOT_FOUND and ERROR_LOADING apart. The loader is stored in the field first so a
	 * CANCEL or onDestroy on the main thread can mark it cancelled mid-load.
	 */
	private Playlist loadPlaylist(String fileName, long limitTime) {

		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before the load starts, so time spent reading does not count toward the
				// age.
				final long loadTime = System.currentTimeMillis();
				loader.load(this, fileName);

				// If the load is cancelled or fails, no playlist is returned. A cancelled load leaves
				// the status as it was; a failed one is ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// A saved time in the future also counts as stale
					final long age = loadTime - loader.timestamp;
					// A limit of zero or less turns the age check off. Example: limit 86400000 and
					// a file saved 90000000 ms before loadTime gives an age above the limit, so
					// STALE and no playlist.
					if (limitTime > 0L && (age < 0L || age > limitTime)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						// readPlaylist is called only once the age check has passed, so a stale
						// file is never read into a Playlist.
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Works from any component's context, returning UNKNOWN when nothing has been written yet. The
	 * preferences name and key must match setStatus, and valueOf throws IllegalArgumentException
	 * for a stored string that is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev628657.app703649.Audio223716.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Writes the playlist and broadcasts PLAYLIST_SAVED with the file name; a null playlist, a
	 * null or empty name, or an IOException ends in ERROR_SAVING and an ERROR broadcast instead.
	 */
	private void savePlaylist(Playlist playlist, String fileName) {

		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);

			// Replacing the loader field lets onDestroy see this save's loader, which it leaves
			// alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			}
			try {
				loader.save(this, fileName);
				// Status becomes SAVED before the broadcast, so receivers that call getStatus see
				// SAVED.
				setStatus(PlaylistStatus.SAVED);

				// Broadcast a message saying playlist has been saved
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.mivorio.dev628657.app703649.Audio223716.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(broadcastIntent);

				// Returning here keeps the success path from reaching the error status below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Updates the in-memory copy, then persists the enum name with commit, which writes
	 * synchronously, so the value is stored before this returns and before any broadcast that
	 * follows.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev628657.app703649.Audio223716.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status name, so callers set the specific error or
	 * cancellation status first; file name and playlist id are added only when non-null.
	 */
	private void broadcastError(String fileName, String playlistId) {

		// Broadcast a message saying an error has occurred
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev628657.app703649.Audio223716.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.STATUS", status.name());

		if (fileName != null)
			broadcastIntent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.FILENAME", fileName);
		if (playlistId != null)
			broadcastIntent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.PLAYLIST_ID", playlistId);

		sendBroadcast(broadcastIntent);
	}

	/**
	 * These helpers read the persisted status, which keeps the last value written even after a
	 * request finishes; after EXPANDED, for example, each of them returns false.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = getStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A pending or running loader is marked cancelled unless a save is under way, so a write
		// in progress is left to finish; a pending or running expander is cancelled whatever the
		// status.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread one intent at a time; each branch first sets an in-progress status
	 * so getStatus callers see LOADING, EXPANDING or SAVING while it works.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev628657.app703649.Audio223716.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.FILENAME");
				// Without the extra the maximum age is 86400000 ms, one day; passing 0 accepts any
				// age.
				final long maxAge = intent.getLongExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (fileName != null && !"".equals(fileName)) {
					Playlist playlist = loadPlaylist(fileName, maxAge);

					// Cancellation is checked before the result, since a cancelled load returns
					// null and would otherwise be reported as PLAYLIST_NOT_LOADED; a playlist
					// loaded despite the flag is dropped.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Broadcast a message saying playlist has been loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev628657.app703649.Audio223716.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before sending, so receivers that
							// call getCurrentPlaylist get the new one; the status is already FRESH
							// from loadPlaylist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.FILENAME", fileName);
							sendBroadcast(broadcastIntent);
						}
					} else {
						// Broadcast a message saying playlist has NOT been loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev628657.app703649.Audio223716.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.FILENAME", fileName);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// A null or empty file name is reported as ERROR_LOADING without any load
					// attempt.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if ("com.mivorio.dev628657.app703649.Audio223716.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Read once into a local so a setCurrentPlaylist call during expansion does not
				// change which playlist is used.
				Playlist origPlaylist = currentPlaylist;

				if (origPlaylist != null) {
					final int filesResId = intent.getIntExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descsResId = intent.getIntExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.FILENAME");
					// Auto-save needs the SAVE_AFTER_EXPANDING flag and a name that is not empty;
					// a null name passes this test, and savePlaylist then ends in ERROR_SAVING.
					final boolean autoSave = !"".equals(fileName) && intent.getBooleanExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A CANCEL received before expansion starts ends the request here, reporting
					// the original playlist's id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
						return;
					} else if (origPlaylist != null) {
						final Resources r = getResources();
						if (r != null) {
							// Kept in the field so onStartCommand and onDestroy can cancel it from
							// the main thread while expand runs.
							expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.name);
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descs = r.getStringArray(descsResId);
								String[] types = r.getStringArray(typesResId);

								// The original's remaining metadata is set on the expander before
								// build, alongside the id and name given to its constructor.
								expander.description = origPlaylist.description;
								expander.author = origPlaylist.author;
								expander.album = origPlaylist.album;
								expander.artwork = origPlaylist.artwork;

								playlist = expander.expand(files, titles, descs, types).build();
							}
						}
					}

					// Checked first, so a built playlist is dropped when the expander reports
					// cancelled.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, origPlaylist.id);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							// Broadcast a message saying playlist has been expanded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev628657.app703649.Audio223716.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcastIntent);
						}

						// Saving runs after the EXPANDED broadcast on the same worker thread and
						// moves the status on to SAVING, then SAVED or ERROR_SAVING.
						if (autoSave) {
							savePlaylist(playlist, fileName);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, origPlaylist.id);
					}
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither file name nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev628657.app703649.Audio223716.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra("com.mivorio.dev628657.app703649.PlaylistManager.extra.FILENAME");
				// Saves whatever playlist is current now; if none has been loaded or expanded it
				// is null and the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
			} else if ("com.mivorio.dev628657.app703649.Audio223716.PlaylistManager.action.CANCEL".equals(action)) {

			}
		}
	}

	/**
	 * Runs on the main thread for each start request before the intent is queued, so a CANCEL can
	 * reach a LOAD or EXPAND already running on the worker; the CANCEL intent is still passed to
	 * super.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "com.mivorio.dev628657.app703649.Audio223716.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which repeats the cancellation checks.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
}

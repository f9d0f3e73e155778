/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome by a broadcast in CATEGORY_DEFAULT. Each step writes its
 * PlaylistStatus both to a volatile field and to a private preferences file, so the static helpers
 * can read progress from any ContextWrapper without binding to the service. A successful load or
 * expand puts its result in the static current playlist, and a later expand or save works on that
 * playlist. Cancel requests are caught in onStartCommand, which runs on the main thread, so they
 * can flag and stop a request the worker is still handling.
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

public class Audio223717_PlaylistManager extends IntentService {
	// Intents we accept
	protected static final String INTENT_ACTION_LOAD = "com.mivorio.dev628657.app703649.Audio223717.PlaylistManager.action.LOAD";
	protected static final String INTENT_ACTION_EXPAND = "com.mivorio.dev628657.app703649.Audio223717.PlaylistManager.action.EXPAND";
	protected static final String INTENT_ACTION_SAVE = "com.mivorio.dev628657.app703649.Audio223717.PlaylistManager.action.SAVE";
	protected static final String INTENT_ACTION_CANCEL = "com.mivorio.dev628657.app703649.Audio223717.PlaylistManager.action.CANCEL";

	// Extra fields for INTENT_ACTION_LOAD
	protected static final String INTENT_EXTRA_FILENAME = "com.mivorio.dev628657.app703649.PlaylistManager.extra.FILENAME";
	/**
	 * Read with a default of 86400000 ms (one day) when absent; zero or a negative value turns off
	 * the age check in loadPlaylist.
	 */
	protected static final String INTENT_EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev628657.app703649.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Extra fields for INTENT_ACTION_EXPAND
	protected static final String INTENT_EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev628657.app703649.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Each of these four IDs is read with a default of 0 and passed to getStringArray during
	 * expansion, so each must name a string array resource.
	 */
	protected static final String INTENT_EXTRA_TITLES_RES_ID = "com.mivorio.dev628657.app703649.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String INTENT_EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev628657.app703649.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String INTENT_EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev628657.app703649.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	protected static final String INTENT_EXTRA_FILES_RES_ID = "com.mivorio.dev628657.app703649.PlaylistManager.extra.FILES_RES_ID";

	// Broadcast intents we send
	protected static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev628657.app703649.Audio223717.PlaylistManager.broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev628657.app703649.Audio223717.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev628657.app703649.Audio223717.PlaylistManager.broadcast.PLAYLIST_SAVED";
	protected static final String BROADCAST_ERROR = "com.mivorio.dev628657.app703649.Audio223717.PlaylistManager.broadcast.ERROR";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev628657.app703649.Audio223717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	// Additional fields returned by broadcast intents
	protected static final String INTENT_EXTRA_STATUS = "com.mivorio.dev628657.app703649.PlaylistManager.extra.STATUS";
	/**
	 * Carries the id of the playlist an expand worked on; error broadcasts add it only when a
	 * playlist was present.
	 */
	protected static final String INTENT_EXTRA_PLAYLIST_ID = "com.mivorio.dev628657.app703649.PlaylistManager.extra.PLAYLIST_ID";

	// Shared preferences
	protected final static String PREF_PLAYLIST_MANAGER = "com.mivorio.dev628657.app703649.Audio223717.PlaylistManager";
	/**
	 * Holds the PlaylistStatus constant name; getStatus parses it back with valueOf, which throws
	 * for a name that matches no constant.
	 */
	protected static final String PREF_KEY_PLAYLIST_MANAGER_STATUS = "STATUS";

	// The current playlist once loaded or expanded
	private static Playlist currentPlaylist;

	// Status of the various operations
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Loader of the load or save now running, or the last one; each load and save replaces it, and
	 * onDestroy and onStartCommand read it on the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader store;
	/**
	 * Expander built by the last expand request; it stays here after that request finishes, which
	 * is why cancel and destroy check isRunning or isPending first.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a cancel intent in onStartCommand; onHandleIntent checks it after a load and before
	 * an expand.
	 */
	private volatile boolean cancelled;

	/**
	 * The name given to IntentService labels its worker thread.
	 */
	public Audio223717_PlaylistManager() {
		super("Audio223717_PlaylistManager");
	}

	/**
	 * Called by activity to get reference to currently loaded/expanded playlist
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so it outlives any one service instance; null until a load or expand succeeds or
		// setCurrentPlaylist is called.
		return currentPlaylist;
	}

	/**
	 * Load a playlist with given filename; a playlist older than maxAgeMillisecs
	 * (when positive) is treated as stale and not returned
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Stays null unless the stored playlist is fresh, so a null result means STALE, NOT_FOUND,
		// ERROR_LOADING or a cancelled load.
		Playlist playlist = null;

		// Assigned to the field before loading, so a cancel arriving on the main thread can mark
		// this loader cancelled while load runs.
		store = new Playlist.PlaylistLoader();
		if (store == null) {
			return playlist;
		}

		try {
			// The time is taken before load, so age measures the stored timestamp against the
			// request start. Example: with a max age of 86400000 and a timestamp 90000000 ms
			// before start, age 90000000 exceeds the limit, so the result is STALE with no
			// playlist; a timestamp later than start gives a negative age and is also STALE.
			long start = System.currentTimeMillis();
			store.load(this, filename);
			// A cancelled load that has not failed sets no status here, leaving LOADING for
			// onHandleIntent to replace.
			if (!store.isCancelled() && !store.hasFailed()) {
				long age = start - store.timestamp;
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = store.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			} else if (store.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException fnfe) {
			// FileNotFoundException is caught before its parent IOException, so a missing file
			// reports NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Get current playlist manager status
	 */
	static PlaylistStatus getStatus(ContextWrapper ctx) {
		// Falls back to UNKNOWN when no status has been stored yet.
		PlaylistStatus st = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = ctx.getSharedPreferences(PREF_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_KEY_PLAYLIST_MANAGER_STATUS)) {
			st = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return st;
	}

	/**
	 * Set current playlist that other activities can use
	 * 
	 * @param plst
	 */
	static void setCurrentPlaylist(Playlist plst) {
		currentPlaylist = plst;
	}

	/**
	 * Save passed playlist with given filename
	 * 
	 * @param plst
	 * @param filename
	 */
	private void savePlaylist(Playlist plst, String filename) {
		// A null playlist, a null or empty filename, or an IOException from save all fall through
		// to ERROR_SAVING and an error broadcast; only a finished save returns early with SAVED.
		if (plst != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field so onDestroy sees it; onDestroy leaves the loader alone
			// while status is SAVING.
			store = new Playlist.PlaylistLoader(plst);
			if (store == null) {
				return;
			}

			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Set the current status of the playlist manager
	 * 
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field serves this instance's broadcasts, and the preference copy serves the static
		// helpers in other components; commit writes it synchronously before the next step runs.
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREF_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_PLAYLIST_MANAGER_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Send broadcast of current playlist manager error status
	 */
	private void broadcastError(String fn, String pid) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status is already set, so callers call setStatus before this.
		intent.putExtra(INTENT_EXTRA_STATUS, status.name());

		if (fn != null) {
			intent.putExtra(INTENT_EXTRA_FILENAME, fn);
		}
		if (pid != null) {
			intent.putExtra(INTENT_EXTRA_PLAYLIST_ID, pid);
		}

		sendBroadcast(intent);
	}

	/**
	 * Each of these helpers reads the persisted status, so it reflects the last value setStatus
	 * wrote, even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return (getStatus(ctx) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus st = getStatus(ctx);
		return (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus st = getStatus(ctx);
		return (st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	// Stop running tasks when ready to be destroyed
	@Override
	public void onDestroy() {
		// Don't interrupt a save in progress
		if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending())) {
			// Setting the state field is how a loader is cancelled, both here and in
			// onStartCommand.
			store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		// Only a running or pending expander is cancelled, so a finished one left in the field is
		// untouched.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (INTENT_ACTION_LOAD.equals(action)) {
				// Written before any check, so status readers see LOADING even when the filename
				// turns out to be missing.
				setStatus(PlaylistStatus.LOADING);
				final String fn = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				// Defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(INTENT_EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if (fn != null && !"".equals(fn)) {
					Playlist loadedPlaylist = loadPlaylist(fn, maxAgeMillisecs);

					// Cancellation is checked three ways: the flag from a cancel intent, the
					// loader's own state, and a cancelled expander left from an earlier request.
					// Any one of them turns the result into CANCELLED_LOADING, even if a playlist
					// was read.
					if (!cancelled && (store == null || !store.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (loadedPlaylist != null) {
							// notify client playlist loaded
							if (loadedPlaylist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// Set the current playlist & add extra to broadcast intent for any listeners
								setCurrentPlaylist(loadedPlaylist);
								// Only the filename goes in the broadcast; receivers get the
								// playlist itself through getCurrentPlaylist.
								broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, fn);

								sendBroadcast(broadcastIntent);
							}
						} else {
							// Status here is STALE, NOT_FOUND or ERROR_LOADING.
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// No playlist was read, so receivers learn the cause only from this
							// extra.
							broadcastIntent.putExtra(INTENT_EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(INTENT_EXTRA_FILENAME, fn);

							sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fn, null);
					}
				} else {
					// An absent or empty filename skips loading entirely; the filename extra is
					// added only when it was non-null.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fn, null);
				}
			} else if (INTENT_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist plst = getCurrentPlaylist();
				// Kept separately so that error broadcasts sent after expansion still name the
				// source playlist.
				final String plid = (plst != null) ? plst.id : null;
				Playlist expandedPlaylist = null;

				if (plst != null) {
					// Get the resource IDs of the arrays to expand to
					final int titlesResId = intent.getIntExtra(INTENT_EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(INTENT_EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(INTENT_EXTRA_TRACK_TYPES_RES_ID, 0);
					final int filesResId = intent.getIntExtra(INTENT_EXTRA_FILES_RES_ID, 0);
					final String fn = intent.getStringExtra(INTENT_EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename is not caught here, but
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(fn) ? false : intent.getBooleanExtra(INTENT_EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plst.id);
						return;
					} else if (plst != null) {
						Resources r = getResources();
						if (r != null) {
							// Built with the source id and name, then given its title, author,
							// description and artwork, so the expanded playlist keeps the source's
							// metadata.
							expander = new Playlist.PlaylistExpander(plst.id, plst.name);
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);

								expander.title = plst.title;
								expander.author = plst.author;
								expander.description = plst.description;
								expander.artwork = plst.artwork;
								// The arrays go in files, titles, descriptions, trackTypes order.
								// This runs synchronously on the worker thread, so a cancel from
								// onStartCommand can reach the expander while it works.
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation takes precedence: a cancelled expander discards any playlist it
					// built.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plid);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// notify client playlist expanded
						if (expandedPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Set the current playlist & add extra to broadcast intent for any listeners
							setCurrentPlaylist(expandedPlaylist);
							// The broadcast carries the new id; receivers read the playlist
							// through getCurrentPlaylist.
							broadcastIntent.putExtra(INTENT_EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							sendBroadcast(broadcastIntent);
						}

						// The save runs after the EXPANDED broadcast, so status goes EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, fn);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plid);
					}
				} else {
					// With no current playlist there is nothing to expand; a load or expand must
					// have succeeded first.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (INTENT_ACTION_SAVE.equals(action)) {
				// Set before savePlaylist, which sets SAVING again only when its inputs are valid,
				// so invalid input still moves SAVING straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String fn = intent.getStringExtra(INTENT_EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), fn);
			} else if (INTENT_ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// A cancel is handled here, on the main thread, before IntentService queues the
			// intent, because a queued intent would run only after the current request finishes.
			if (INTENT_ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				// stopSelf asks the system to stop the service, which leads to onDestroy.
				stopSelf();
			}
		}
		// Every intent, cancel included, is still handed to IntentService for queueing;
		// onHandleIntent does nothing for a cancel.
		return super.onStartCommand(intent, flags, startId);
	}
}

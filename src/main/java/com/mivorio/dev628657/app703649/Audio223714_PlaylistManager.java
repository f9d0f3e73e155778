package com.mivorio.dev628657.app703649;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class is responsible for background operations concerning playlists:
 * loading, expanding and saving them.
 */
public class Audio223714_PlaylistManager extends IntentService {

	/** Action: load a specified playlist */
	public final static String ACTION_LOAD =
			"com.mivorio.dev628657.app703649.Audio223714.PlaylistManager.action.LOAD"; //$NON-NLS-1$
	/** Action: expand the current playlist with a specified set of files */
	public final static String ACTION_EXPAND =
			"com.mivorio.dev628657.app703649.Audio223714.PlaylistManager.action.EXPAND"; //$NON-NLS-1$
	/** Action: save the current playlist with the specified file name */
	public final static String ACTION_SAVE =
			"com.mivorio.dev628657.app703649.Audio223714.PlaylistManager.action.SAVE"; //$NON-NLS-1$
	/** Action: cancel current playlist operation */
	public final static String ACTION_CANCEL =
			"com.mivorio.dev628657.app703649.Audio223714.PlaylistManager.action.CANCEL"; //$NON-NLS-1$

	/** Extra: filename (string value) */
	public final static String EXTRA_FILENAME =
			"com.mivorio.dev628657.app703649.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
	/** Extra: max age of file allowed before it is deemed "stale", in milliseconds */
	public final static String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev628657.app703649.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
	/** Extra: save after expanding (boolean value) */
	public final static String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev628657.app703649.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
	/** Extra: string array resource ID (int value) */
	public final static String EXTRA_FILES_RES_ID =
			"com.mivorio.dev628657.app703649.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
	/** Extra: string array resource ID (int value) */
	public final static String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev628657.app703649.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
	/** Extra: string array resource ID (int value) */
	public final static String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev628657.app703649.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	/** Extra: string array resource ID (int value) */
	public final static String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev628657.app703649.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	/** Extra: status (string value) */
	public final static String EXTRA_STATUS =
			"com.mivorio.dev628657.app703649.PlaylistManager.extra.STATUS"; //$NON-NLS-1$
	/** Extra: playlist ID (string value) */
	public final static String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev628657.app703649.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$


	/** Broadcast: playlist loaded */
	public final static String BROADCAST_PLAYLIST_LOADED =
			"com.mivorio.dev628657.app703649.Audio223714.PlaylistManager.broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
	/** Broadcast: playlist not loaded */
	public final static String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev628657.app703649.Audio223714.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
	/** Broadcast: playlist saved */
	public final static String BROADCAST_PLAYLIST_SAVED =
			"com.mivorio.dev628657.app703649.Audio223714.PlaylistManager.broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
	/** Broadcast: playlist expanded */
	public final static String BROADCAST_PLAYLIST_EXPANDED =
			"com.mivorio.dev628657.app703649.Audio223714.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
	/** Broadcast: error loading, saving, or expanding a playlist */
	public final static String BROADCAST_ERROR =
			"com.mivorio.dev628657.app703649.Audio223714.PlaylistManager.broadcast.ERROR"; //$NON-NLS-1$


	/** The currently loaded playlist. */
	private static Playlist currentPlaylist = null;

	/** Gets the currently loaded playlist
	 * @return the currently loaded playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/** Sets the currently loaded playlist.
	 * @param playlist the playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/** The status of the manager. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Gets the current manager status.
	 * @param context the context to access application preferences
	 * @return the status of the manager.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Status is read from preferences rather than the instance field, so these static checks
		// see the last value written by setStatus from any instance. A missing key gives UNKNOWN.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				context.getSharedPreferences(
						"com.mivorio.dev628657.app703649.Audio223714.PlaylistManager", //$NON-NLS-1$
						MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) { //$NON-NLS-1$
				String statusName =
						prefs.getString(
								"STATUS", //$NON-NLS-1$
								PlaylistStatus.UNKNOWN.name());
				// The stored string must be the name of a PlaylistStatus constant, as written by
				// setStatus.
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	/** Indicates if the playlist is in the process of loading or expanding its track list.
	 * @param context the context to access application preferences
	 * @return <code>true</code> if the playlist is in the process of loading or
	 * expanding its track list.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	/** Indicates if the playlist is in the process of saving or expanding its track list.
	 * @param context the context to access application preferences
	 * @return <code>true</code> if the playlist is in the process of saving or
	 * expanding its track list.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	/** Indicates if the playlist is in the process of expanding its track list.
	 * @param context the context to access application preferences
	 * @return <code>true</code> if the playlist is in the process of expanding its
	 * track list.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/** Indicates to background operations that they should halt. */
	private volatile boolean cancelled;

	/** The object that loads a playlist from a file or saves it to one. */
	private volatile Playlist.PlaylistLoader loader;
	/** The object that expands a playlist. */
	private volatile Playlist.PlaylistExpander expander;

	/** Constructs the instance. */
	public Audio223714_PlaylistManager() {
		super("Audio223714_PlaylistManager"); //$NON-NLS-1$
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While SAVING, the loader is not marked cancelled, so a save that is underway is never
		// flagged; only a pending or running load is.
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// A cancel is handled here on the main thread because onHandleIntent takes queued
			// intents one at a time; a cancel waiting in that queue could not reach the running
			// operation.
			if (ACTION_CANCEL.equals(action)) {
				// Nothing in this class resets the flag, so every later intent handled by this
				// instance of the service sees it set.
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				// The default of 1000 * 60 * 60 * 24 is 86,400,000 ms, which is 24 hours.
				final long maxAgeMillis =
						intent.getLongExtra(
								EXTRA_MAX_AGE_MILLISECS,
								1000L * 60L * 60L * 24L);
				if (filename != null && !"".equals(filename)) { //$NON-NLS-1$
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after the load. A cancelled load reports
					// CANCELLED_LOADING and leaves the current playlist as it was, even when a
					// playlist was read.
					if (!cancelled &&
							(loader == null || !loader.isCancelled()) &&
							(expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent loaded = new Intent();
								loaded.setAction(BROADCAST_PLAYLIST_LOADED);
								loaded.addCategory(Intent.CATEGORY_DEFAULT);
								// The playlist is stored before the broadcast, so receivers can
								// read it through getCurrentPlaylist.
								setCurrentPlaylist(playlist);
								loaded.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(loaded);
							}
						} else {
							Intent notLoaded = new Intent();
							notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// This carries whatever status loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							notLoaded.putExtra(EXTRA_STATUS, status.name());
							notLoaded.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(notLoaded);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				Playlist currentPlaylist = getCurrentPlaylist();
				String id = null;
				String filename = null;
				// All four IDs default to 0 when the extra is absent. Each one must name a
				// string-array resource.
				int fileResId = 0;
				int titleResId = 0;
				int descResId = 0;
				int typeResId = 0;
				if (currentPlaylist != null) {
					id = currentPlaylist.id;
					fileResId =
							intent.getIntExtra(
									EXTRA_FILES_RES_ID,
									0);
					titleResId =
							intent.getIntExtra(
									EXTRA_TITLES_RES_ID,
									0);
					descResId =
							intent.getIntExtra(
									EXTRA_DESCRIPTIONS_RES_ID,
									0);
					typeResId =
							intent.getIntExtra(
									EXTRA_TRACK_TYPES_RES_ID,
									0);
					filename =
							intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it and
					// reports ERROR_SAVING.
					boolean saveAfterExpanding =
							!"".equals(filename) && //$NON-NLS-1$
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (!cancelled) {
						if (currentPlaylist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander takes the current playlist's id, name and metadata,
								// so the expanded playlist keeps the same identity.
								expander =
										new Playlist.PlaylistExpander(
												currentPlaylist.id,
												currentPlaylist.name);
								if (expander != null) {
									String[] files =
											resources.getStringArray(fileResId);
									String[] titles =
											resources.getStringArray(titleResId);
									String[] descriptions =
											resources.getStringArray(descResId);
									String[] trackTypes =
											resources.getStringArray(typeResId);
									expander.author = currentPlaylist.author;
									expander.imageUrl = currentPlaylist.imageUrl;
									expander.summary = currentPlaylist.summary;
									expander.category = currentPlaylist.category;
									playlist =
											expander
												.expand(files, titles, descriptions, trackTypes)
												.build();
								}
							}
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
					if (expander == null || !expander.isCancelled()) {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								Intent expanded = new Intent();
								expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expanded.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								expanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								sendBroadcast(expanded);
							}
							// The save runs after the EXPANDED broadcast. Receivers see the
							// expansion first, then either SAVED or an error.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, id);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename =
						intent.getStringExtra(EXTRA_FILENAME);
				// This saves whatever playlist is current. A null playlist or a missing filename
				// ends in ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
			}
		}
	}

	/** Loads the playlist from the specified file.
	 * @param filename the name of the file from which to load
	 * @param maxAgeMillis the maximum age of the file, in milliseconds
	 * @return the loaded playlist, or <code>null</code> if it could not be loaded
	 * or is stale
	 */
	private Playlist loadPlaylist(
			final String filename,
			final long maxAgeMillis) {
		Playlist playlist = null;
		// Each load gets its own loader in the field, so onDestroy and a cancel act on the active
		// one.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open, so the time spent opening does not add to the
				// file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed open returns null; a failed one is ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long fileAge = now - loader.timestamp;
					// A max age of zero or less turns the staleness check off. A negative age,
					// meaning a modification time later than now, counts as stale. For example,
					// with a max age of 86,400,000, a file modified 25 hours ago is 90,000,000 ms
					// old and is STALE, so null is returned.
					if (maxAgeMillis > 0 &&
							(fileAge < 0 || fileAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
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

	/** Saves the specified playlist to the specified file.
	 * @param playlist the playlist that is to be saved
	 * @param filename the name of the file to which to save it
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) { //$NON-NLS-1$
			setStatus(PlaylistStatus.SAVING);
			// This replaces the field with a saving loader, which onDestroy leaves alone while the
			// status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent saved = new Intent();
				saved.setAction(BROADCAST_PLAYLIST_SAVED);
				saved.addCategory(Intent.CATEGORY_DEFAULT);
				saved.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(saved);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// This is reached when the input is invalid or save throws.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/** Sets the status of the manager and persists it to the preferences.
	 * @param newStatus the new value of the status.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		// The field is set first so broadcasts carry the new value. commit writes synchronously,
		// so getStatus called elsewhere sees the value at once.
		status = newStatus;
		SharedPreferences prefs =
				getSharedPreferences(
						"com.mivorio.dev628657.app703649.Audio223714.PlaylistManager", //$NON-NLS-1$
						MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name()); //$NON-NLS-1$
				editor.commit();
			}
		}
	}

	/** Broadcasts an error.
	 * @param filename the error filename, or <code>null</code> if none
	 * @param playlistId the error playlist ID, or <code>null</code> if none
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction(BROADCAST_ERROR);
		error.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell which operation failed and how.
		error.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			error.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(error);
	}
}

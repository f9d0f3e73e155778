/*
 * Runs playlist work one request at a time as an IntentService: LOAD reads a named playlist file
 * and checks its age, EXPAND builds a fuller playlist from four string-array resources, and SAVE
 * writes the current playlist back to a file. The working playlist is held in a static field, so
 * it outlives this service instance; LOAD and EXPAND replace it and SAVE reads it. Each step
 * records its status both in a field and in shared preferences, so other components can poll it
 * through the static helpers. Results go out as broadcasts (loaded, not loaded, expanded, saved,
 * error). A CANCEL request is handled in onStartCommand rather than in the queue, so it can stop
 * work that is already running.
 */
package com.mivorio.dev628657.app703649;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev628657.app703649.Playlist.PlaylistExpander;
import com.mivorio.dev628657.app703649.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio223718_PlaylistManager
	extends IntentService
{
	/**
	 * Preferences file that holds only the status string, so getStatus can read it from any
	 * context without a running service.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev628657.app703649.Audio223718.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	private static final String ACTION_LOAD = "com.mivorio.dev628657.app703649.Audio223718.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev628657.app703649.Audio223718.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev628657.app703649.Audio223718.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev628657.app703649.Audio223718.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "com.mivorio.dev628657.app703649.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS = "com.mivorio.dev628657.app703649.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev628657.app703649.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev628657.app703649.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev628657.app703649.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev628657.app703649.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev628657.app703649.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev628657.app703649.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev628657.app703649.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 86400000 ms is 24 hours; LOAD uses it when the intent carries no max-age extra.
	 */
	private static final long MAX_AGE_MILLISECS_DEFAULT = 86400000L;

	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set to true only by a CANCEL request in onStartCommand; nothing here resets it, and LOAD and
	 * EXPAND both check it.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Returns a playlist only when the load was neither cancelled nor failed and the file is
	 * within maxAge; otherwise it returns null and sets STALE, NOT_FOUND or ERROR_LOADING. A
	 * cancelled load leaves the status unchanged so the caller can report it.
	 */
	private Playlist loadPlaylist(String playlistName, long maxAge) {
		Playlist playlist = null;

		// Load the playlist.
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				loader.load(this, playlistName);
				// A cancelled or failed load returns null; a failed one is ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Age of the loaded data measured from the time taken before load(); e.g. a
					// timestamp 10 hours old gives 36,000,000, which is under the 86,400,000
					// default, so the playlist is FRESH.
					long lastModified = now - loader.timestamp;
					// A maxAge of zero or less turns the age check off; a negative age (timestamp
					// later than now) is treated as stale.
					if (maxAge > 0 && (lastModified < 0 || lastModified > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}	// end if
			} catch (FileNotFoundException fnfx) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException iox) {
				iox.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}	// end try
		} // end if

		return playlist;
	}	// end loadPlaylist()

	/**
	 * Needs a non-null playlist and a non-empty name; otherwise, or if save() throws IOException,
	 * the status becomes ERROR_SAVING and an error broadcast is sent. On success it broadcasts
	 * PLAYLIST_SAVED with the file name.
	 */
	private void savePlaylist(Playlist playlist, String playlistName) {
		if (playlist != null && playlistName != null && !"".equals(playlistName)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, playlistName);
				setStatus(PlaylistStatus.SAVED);
				
				Intent intentResponse = new Intent();
				intentResponse.setAction("com.mivorio.dev628657.app703649.Audio223718.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
				intentResponse.putExtra(EXTRA_FILENAME, playlistName);
				Audio223718_PlaylistManager.this.sendBroadcast(intentResponse);
				return;

			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistName, null);
	}	// end savePlaylist()

	/**
	 * The commit() call writes synchronously, so the stored status is updated before any broadcast
	 * that follows it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		// Put the new status in shared preferences as well.
		SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}	// end setStatus(PlaylistStatus)

	/**
	 * Returns UNKNOWN when no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFS_KEY_STATUS)) {
				result = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}	// end if

		return result;
	}	// end getStatus(ContextWrapper)

	/**
	 * The status extra comes from the field, so callers set the status first; the name and id
	 * extras are added only when they are non-null.
	 */
	private void broadcastError(String playlistName, String playlistId) {
		Intent intentResponse = new Intent();
		intentResponse.setAction("com.mivorio.dev628657.app703649.Audio223718.PlaylistManager.broadcast.ERROR");
		intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
		intentResponse.putExtra(EXTRA_STATUS, status.name());
		if (playlistName != null) {
			intentResponse.putExtra(EXTRA_FILENAME, playlistName);
		}
		if (playlistId != null) {
			intentResponse.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}		
		Audio223718_PlaylistManager.this.sendBroadcast(intentResponse);
	}	// end broadcastError()

	/**
	 * These three helpers read the stored status, not the field, so they work from any context.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}	// end isExpanding(ContextWrapper)

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}	// end isLoadingOrExpanding(ContextWrapper)

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}	// end isSavingOrExpanding(ContextWrapper)

	public Audio223718_PlaylistManager() {
		super("Audio223718_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Cancel any loading or expanding still in progress.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action;

		if (intent != null) {
			action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Set the status to LOADING so whoever is monitoring us knows that we're busy.
				setStatus(PlaylistStatus.LOADING);

				// Get the name of the file to load and the max age for it before it's stale.
				String playlistName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS_DEFAULT);

				Playlist playlist = null;
				// A missing or empty name fails at once without touching the loader.
				if (playlistName == null || "".equals(playlistName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistName, null);
				} else {
					playlist = loadPlaylist(playlistName, maxAge);
					// A CANCEL that arrived during the load takes priority over any result, even a
					// loaded playlist.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistName, null);
					} else if ((loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistName, null);
					} else {
						// PLAYLIST_LOADED is sent only after currentPlaylist is replaced, so
						// receivers can fetch the new playlist straight away.
						if (playlist != null) {
							// Tell the world what we've done.
							if (playlist != null) {
								Intent intentResponse = new Intent();
								intentResponse.setAction("com.mivorio.dev628657.app703649.Audio223718.PlaylistManager.broadcast.PLAYLIST_LOADED");
								intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								intentResponse.putExtra(EXTRA_FILENAME, playlistName);
								Audio223718_PlaylistManager.this.sendBroadcast(intentResponse);
							} // end if
						} else {
							// The status extra tells receivers why: STALE, NOT_FOUND or
							// ERROR_LOADING as set by loadPlaylist.
							Intent intentResponse = new Intent();
							intentResponse.setAction("com.mivorio.dev628657.app703649.Audio223718.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
							intentResponse.putExtra(EXTRA_STATUS, status.name());
							intentResponse.putExtra(EXTRA_FILENAME, playlistName);
							Audio223718_PlaylistManager.this.sendBroadcast(intentResponse);
						}	// end if
					}	// end if
				}	// end if/else

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever playlist the last LOAD or EXPAND left in the static
				// field; if none is held, it ends in ERROR_EXPANDING with no id.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String playlistName = intent.getStringExtra(EXTRA_FILENAME);
					// A missing name passes this test, so with autosave requested savePlaylist
					// then reports ERROR_SAVING.
					boolean autosave = !"".equals(playlistName)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					Playlist expandedPlaylist = null;
					// Return here skips the checks below; the status is already
					// CANCELLED_EXPANDING and the error broadcast carries the playlist id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) {
								// Each of the four extras must name a string-array resource; the
								// loaded playlist's author, album, image URL and genre are copied
								// to the expander before expand() runs.
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.author = playlist.author;
								expander.album = playlist.album;
								expander.imageUrl = playlist.imageUrl;
								expander.genre = playlist.genre;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}	// end if
						}	// end if
					}	// end if/else

					// Cancellation seen by the expander wins over a built result, so a cancelled
					// expansion never replaces currentPlaylist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent intentResponse = new Intent();
							intentResponse.setAction("com.mivorio.dev628657.app703649.Audio223718.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							intentResponse.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// so a later SAVE writes the expanded version.
							currentPlaylist = expandedPlaylist;
							intentResponse.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							Audio223718_PlaylistManager.this.sendBroadcast(intentResponse);
						}	// end if
						// Autosave runs only after PLAYLIST_EXPANDED has been sent, so receivers
						// see the expanded broadcast before the saved one or the save error.
						if (autosave) {
							savePlaylist(expandedPlaylist, playlistName);
						}	// end if
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}	// end if/else
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}	// end if/else

			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again and then reads the static playlist, so SAVE works
				// only after a successful LOAD or EXPAND, or after setCurrentPlaylist.
				setStatus(PlaylistStatus.SAVING);
				String playlistName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, playlistName);

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().

			} // end if/else
		} // end if

		return;
	} //end onHandleIntent()

	/**
	 * Intercept onStartCommand() here so we can cancel, if needed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = null;

		// First of all, we need to know if this request was just to cancel.
		if (intent != null) {
			action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a CANCEL
			// reaches the loader and expander even while onHandleIntent is busy with an earlier
			// request.
			if (ACTION_CANCEL.equals(action)) {
				// Well, if that's all they wanted to do, let's do it now.
				cancelled = true;
				if (loader != null) {
					loader.state = PlaylistLoader.LoadState.CANCELLED;
				} //end if

				if (expander != null) {
					expander.cancel();
				} // end if

				// Commit suicide.
				stopSelf();

			} // end if
		} //end if

		// The parent call still queues every intent, CANCEL included; onHandleIntent does nothing
		// for CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}	// end onStartCommand()

}

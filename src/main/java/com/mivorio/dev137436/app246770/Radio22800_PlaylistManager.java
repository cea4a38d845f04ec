/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step's PlaylistStatus is kept in memory and
 * also written to shared preferences, so other components can query progress through readStatus
 * and the is... helpers without a service instance. The static currentPlaylist links the actions:
 * broadcastPlaylist stores each loaded or expanded playlist there, and EXPAND and SAVE read from
 * it. So EXPAND and SAVE need a successful LOAD or a setCurrentPlaylist call first. CANCEL is
 * handled on the main thread in onStartCommand, which sets flags that the worker checks after
 * loading and around expanding.
 */
package com.mivorio.dev137436.app246770;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists
 * in a background thread.
 */
public class Radio22800_PlaylistManager extends IntentService {

	/** Load a saved playlist. */
	private static final String ACTION_LOAD = "com.mivorio.dev137436.app246770.Radio22800.PlaylistManager.action.LOAD";
	/** Save the current playlist. */
	private static final String ACTION_SAVE = "com.mivorio.dev137436.app246770.Radio22800.PlaylistManager.action.SAVE";
	/** Expand the loaded playlist so that the track list is populated. */
	private static final String ACTION_EXPAND = "com.mivorio.dev137436.app246770.Radio22800.PlaylistManager.action.EXPAND";
	/**
	 * Cancel any in-progress loading or expanding and stop the service.
	 */
	private static final String ACTION_CANCEL = "com.mivorio.dev137436.app246770.Radio22800.PlaylistManager.action.CANCEL";

	/** Name of the file to load or save. */
	private static final String EXTRA_FILENAME = "com.mivorio.dev137436.app246770.PlaylistManager.extra.FILENAME";
	/** Maximum accepted age of a loaded playlist; zero or less accepts any age. */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev137436.app246770.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Whether to save the playlist after expanding it. Applies only to the
	 * EXPAND action.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev137436.app246770.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/** ID of the playlist concerned. */
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev137436.app246770.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Extra on NOT_LOADED and ERROR broadcasts that carries the PlaylistStatus name current when
	 * the broadcast is sent.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev137436.app246770.PlaylistManager.extra.STATUS";

	/**
	 * String-array resource IDs read by EXPAND; each defaults to 0 when the extra is absent.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev137436.app246770.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev137436.app246770.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev137436.app246770.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev137436.app246770.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Actions sent through LocalBroadcastManager, so only receivers registered in this app's
	 * process get them.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev137436.app246770.Radio22800.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev137436.app246770.Radio22800.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev137436.app246770.Radio22800.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev137436.app246770.Radio22800.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app246770.Radio22800.PlaylistManager.broadcast.ERROR";

	/**
	 * Preferences file where PREF_STATUS holds the enum name of the latest status.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev137436.app246770.Radio22800.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	protected static final String PREFIX = "com.mivorio.dev137436.app246770.Radio22800.PlaylistManager.";

	/**
	 * Volatile because onStartCommand and onDestroy write these on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistTask loadTask;
	private volatile Playlist.PlaylistExpander expandTask;
	/**
	 * Set by CANCEL and checked after a load and before an expand; nothing shown clears it again.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives one intent and one service instance; written by broadcastPlaylist and
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * In-memory copy of the persisted status; broadcastError and the NOT_LOADED broadcast read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Creates an intent for the LOAD action.
	 * @param	context	Application context
	 * @param	filename	File name to load for current playlist
	 * @return	Intent to start loading
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// Explicit intent aimed at this service, with the action as its only selector.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio22800_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of zero disables the freshness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Radio22800_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio22800_PlaylistManager");
	}

	/**
	 * Returns a boolean indicating whether or not an expanding operation is in
	 * progress.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		// Reads the persisted status, so it works from any context wrapper while the service may
		// not be running.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when the key was never written; Enum.valueOf throws IllegalArgumentException
	 * if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN; // Default value
		final SharedPreferences	settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != settings) {
			if (settings.contains(PREF_STATUS)) {
				status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return(status);
	}

	/**
	 * Returns a boolean indicating whether or not a loading or expanding
	 * operation is in progress.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	public static String getPrefix() {
		return PREFIX;
	}

	/**
	 * Returns a boolean indicating whether or not a saving or expanding
	 * operation is in progress.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio22800_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Records the time before loading and compares it with the saved timestamp. Example: with
	 * maxAgeMillis 86400000 and a timestamp 3600000 ms earlier, age is 3600000, so the playlist is
	 * accepted as FRESH. A timestamp in the future gives a negative age, which is rejected
	 * whenever maxAgeMillis is positive. Returns null for stale, missing, unreadable, cancelled or
	 * errored loads; in the last two cases the status set by the caller is left unchanged.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		this.loadTask = new Playlist.PlaylistTask();
		Playlist playlist = null;
		if (loadTask != null) {
			try {
				long time = System.currentTimeMillis();
				loadTask.load(this, filename);
				if (!loadTask.isCancelled()
						&& loadTask.state != Playlist.PlaylistTask.TaskState.ERROR) {
					// Load successful, check validity
					long age = time - loadTask.timestamp;
					// && binds tighter than ||, so this reads maxAgeMillis <= 0 || (age >= 0 &&
					// age <= maxAgeMillis).
					if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis) {
						playlist = new Playlist(loadTask, this);

						// The status becomes FRESH before AudioService is told, so a status read
						// from that callback already shows it.
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					} else {
						// Playlist is too old
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// Non fatal
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// to map to NOT_FOUND instead of ERROR_LOADING.
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Succeeds only with a non-null playlist and a non-empty filename. Success returns early with
	 * SAVED and a saved broadcast. A rejected argument or an IOException falls through to
	 * ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			this.loadTask = new Playlist.PlaylistTask(playlist);
			if (loadTask == null) {
				return;
			}
			try {
				loadTask.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the field and the preference in step; readers in other components see only the
	 * preference.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(PREF_STATUS, status);
	}

	private void persistStatus(final String pref, final PlaylistStatus value) {
		final SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != settings) {
			final SharedPreferences.Editor editor = settings.edit();
			if (null != editor) {
				editor.putString(pref, value.name());
				// commit writes synchronously, so readStatus called right after setStatus returns
				// the new value.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		// Called when the service is created, before
		// onStartCommand is called
		super.onCreate();
		// Created here, before any intent is handled, because every broadcast helper relies on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel pending loading (unless saving) and expanding operations
		if (this.status != PlaylistStatus.SAVING && this.loadTask != null
				&& (loadTask.state == Playlist.PlaylistTask.TaskState.PENDING || loadTask.state == Playlist.PlaylistTask.TaskState.RUNNING)) {
			loadTask.state = Playlist.PlaylistTask.TaskState.CANCELLED;
		}
		if (this.expandTask != null
				&& (expandTask.state == Playlist.PlaylistExpander.ExpandState.PENDING || expandTask.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
			expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Called on the worker thread for one queued intent at a time; each branch ends with
		// exactly one broadcast.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename != null && !"".equals(filename)) {
					// Load the playlist, accepting it only if it is not older
					// than the maximum age
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);

					// If the loading operation was cancelled, don't do anything
					if (cancelled || loadTask != null && loadTask.isCancelled()
							|| expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
					if (playlist != null) {
						// broadcastPlaylist returns true for any non-null playlist and also makes
						// it currentPlaylist.
						if (broadcastPlaylist(BROADCAST_PLAYLIST_LOADED,
								filename, playlist)) {
							return;
						}
					} else {
						// No usable saved playlist
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
						return;
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// Reached when the filename is null or empty.
				broadcastError(filename, null);
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied once into a local so later changes to the static field do not affect this
				// run.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					// Callers must supply all four IDs: Resources.getStringArray throws
					// Resources.NotFoundException for an ID that does not exist, such as the
					// default 0.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
							0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String savePlaylistInto = intent
							.getStringExtra(EXTRA_FILENAME);
					boolean savePlaylist = false;
					// A null filename passes this check because "".equals(null) is false;
					// savePlaylist then rejects it with ERROR_SAVING.
					if (!"".equals(savePlaylistInto)) {
						savePlaylist = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					Playlist expanded = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else {
						if (playlist != null) {
							Resources res = getResources();
							if (res != null) {
								// The constructor takes the id and title; the other metadata is
								// copied field by field, and tracks come from four parallel
								// arrays.
								expandTask = new Playlist.PlaylistExpander(playlist.id, playlist.title);
								if (expandTask != null) {
									String[] files = res
											.getStringArray(filesResId);
									String[] titles = res
											.getStringArray(titlesResId);
									String[] descriptions = res
											.getStringArray(descriptionsResId);
									String[] trackTypes = res
											.getStringArray(trackTypesResId);
									Playlist.PlaylistExpander expander = expandTask;
									expander.description = playlist.description;
									expander.imageUrl = playlist.imageUrl;
									expander.author = playlist.author;
									expander.category = playlist.category;
									expanded = expander.setTracks(files, titles,
											descriptions, trackTypes).build();
								}
							}
						}
					}
					// Catches a cancel from onStartCommand that arrived while the expander was
					// building.
					if (expandTask != null && expandTask.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (expanded != null) {
						// Order matters: the status is set, AudioService is told, the broadcast
						// replaces currentPlaylist, and only then does the optional save run, so
						// the status ends as SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// Notify the audio service that the playlist has been expanded
						AudioService.onPlaylistExpanded(expanded);
						if (broadcastPlaylist(BROADCAST_PLAYLIST_EXPANDED,
								null, expanded)) {
							if (savePlaylist) {
								savePlaylist(expanded, savePlaylistInto);
							}
							return;
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
					}
					// Send broadcast indicating failure
					broadcastError(null, playlistId);
				} else {
					// No current playlist, so there is nothing to expand and no id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again itself when its arguments are valid.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	/**
	 * Stores the playlist in currentPlaylist before sending, so receivers calling
	 * getCurrentPlaylist get this one. Returns false only for a null playlist.
	 */
	private boolean broadcastPlaylist(String action, String filename,
			Playlist playlist) {
		if (playlist != null) {
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(action);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			Radio22800_PlaylistManager.currentPlaylist = playlist;
			if (filename != null) {
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			}
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
			return true;
		}
		return false;
	}

	/**
	 * Reports whatever status the caller set just before; filename and playlistId are added only
	 * when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Runs on the main thread, so a CANCEL takes effect while the worker is still busy with an
	 * earlier intent. stopSelf leads to onDestroy, which also cancels running tasks.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancellation is handled here so that it takes effect while an
		// intent is still being processed
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loadTask != null) {
					loadTask.state = Playlist.PlaylistTask.TaskState.CANCELLED;
				}
				if (expandTask != null) {
					expandTask.cancel();
				}
				stopSelf();
			}
		}
		// The super call queues the intent for onHandleIntent; a CANCEL intent reaching there does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}

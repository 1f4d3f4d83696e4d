/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Load reads a file into the static
 * loadedPlaylist, expand rebuilds that playlist with tracks listed in string-array resources and
 * may then save it, and save writes loadedPlaylist back to a file. Each step records its
 * PlaylistStatus both in a field and in SharedPreferences, so the static isExpanding-style checks
 * can read it from any Context. Cancel requests are caught in onStartCommand on the main thread
 * and flag the file store and expander, and the worker checks those flags once loading or
 * expanding returns.
 */
package com.garlevex.fulltudj.viralmo;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The status, playlistFile, expander and cancelled fields are volatile because the worker thread
 * running onHandleIntent writes or polls them while onStartCommand and onDestroy touch them on the
 * main thread; loadedPlaylist is static, so it outlives each instance, which IntentService stops
 * once its queue is empty.
 */
public class Audio589222_PlaylistManager extends IntentService {

	/** Keep track of the load/save status. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** Playlist that has been loaded or expanded. */
	private static Playlist loadedPlaylist;

	/** Used to load/save the loadedPlaylist. */
	private volatile Playlist.FileStore playlistFile;

	/** Used to expand the loadedPlaylist with tracks from resources. */
	private volatile Playlist.Expander expander;

	/** Set to true if load/expand/save is cancelled. */
	private volatile boolean cancelled;

	/** Local broadcasts send information about the progress of load/save. */
	private LocalBroadcastManager localBroadcastManager;

	public Audio589222_PlaylistManager() {
		// The name labels the worker thread that IntentService creates.
		super("Audio589222_PlaylistManager");
	}

	/**
	 * Create an Intent to load a playlist.
	 * 
	 * @param context
	 *            a Context in which to load the playlist
	 * @param filename
	 *            the name of the file to load
	 * @return an Intent that will load the playlist
	 */
	static Intent loadIntent(Context context, String filename) {
		Intent intent = new Intent("com.garlevex.fulltudj.viralmo.Audio589222.PlaylistManager.action.LOAD", null,
				context, Audio589222_PlaylistManager.class);
		intent.putExtra("com.garlevex.fulltudj.viralmo.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, which compares ages only
		// when the limit is above 0; an intent lacking this extra gets one day instead.
		intent.putExtra("com.garlevex.fulltudj.viralmo.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Loads a playlist from a file.
	 * 
	 * @param filename
	 *            the filename to load
	 * @param maxAgeMillisecs
	 *            the maximum age in milliseconds for the file; older files will
	 *            be ignored
	 * @return the Playlist (or null if there was a problem)
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistFile = new Playlist.FileStore();
		if (playlistFile != null) {
			try {
				// Taken before open so the file's age is measured from when the load began.
				long now = System.currentTimeMillis();
				playlistFile.open(this, filename);
				// Cancelled or failed loads return null with their status; the caller checks for
				// cancellation afterwards.
				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
					setStatus(playlistFile.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
					return null;
				}
				// Example: now 10,000 and timestamp 4,000 give age 6,000; with a limit of 5,000
				// this is STALE, and a timestamp later than now gives a negative age, which is
				// also STALE.
				long age = now - playlistFile.timestamp;
				if (maxAgeMillisecs > 0
						&& (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				// Status becomes FRESH only after read returns; an IOException from read leaves
				// ERROR_LOADING and a null result instead.
				playlist = playlistFile.read(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent stores the playlist in loadedPlaylist
				// and broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND rather than as an error, and the null
				// result leads onHandleIntent to send PLAYLIST_NOT_LOADED.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null unless read succeeded; callers tell the reason from the status.
		return playlist;
	}

	/**
	 * Get the most recent status of the Playlist operations.
	 * 
	 * @param context
	 *            the Context which may contain a saved status
	 * @return the most recent saved status
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.garlevex.fulltudj.viralmo.Audio589222.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text is not a constant name;
			// setStatus stores name(), which always matches.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Get the prefix of this manager's action and broadcast names.
	 */
	public static String getActionPrefix() {
		// Matches the start of every action and broadcast name used here, but not the extra keys,
		// which lack the Audio589222 segment.
		return "com.garlevex.fulltudj.viralmo.Audio589222.PlaylistManager.";
	}

	/**
	 * Set the loadedPlaylist.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Saves a Playlist to a file.
	 * 
	 * @param playlist
	 *            the Playlist to save (if null, an error is reported)
	 * @param filename
	 *            the filename to save to (if null or empty, an error is
	 *            reported)
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		try {
			// A null playlist, null filename or empty filename skips the write and falls through
			// to ERROR_SAVING and an error broadcast, as does an IOException from write.
			if (playlist != null && filename != null && !"".equals(filename)) {
				setStatus(PlaylistStatus.SAVING);
				playlistFile = new Playlist.FileStore(playlist);
				if (playlistFile != null) {
					playlistFile.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.garlevex.fulltudj.viralmo.Audio589222.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.garlevex.fulltudj.viralmo.PlaylistManager.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(intent);
				}
				// Returning here on success keeps the error status and broadcast below for the
				// failure paths.
				return;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		// No playlist id is sent, so receivers get only the status and, when present, the
		// filename.
		broadcastError(filename, null);
	}

	/**
	 * Set the current status and save it to Shared Preferences.
	 * 
	 * @param status
	 *            the current status
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(
				"com.garlevex.fulltudj.viralmo.Audio589222.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				// commit writes synchronously, so a getStatus call made right afterwards sees the
				// new value.
				edit.commit();
			}
		}
	}

	/**
	 * Sends the ERROR broadcast carrying the current status name, which tells receivers whether
	 * the failure came from a cancel, a load, an expand or a save; filename and playlistId are
	 * added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.garlevex.fulltudj.viralmo.Audio589222.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.garlevex.fulltudj.viralmo.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.garlevex.fulltudj.viralmo.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.garlevex.fulltudj.viralmo.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/** See if the PlaylistManager is busy expanding. */
	static boolean isExpanding(ContextWrapper context) {
		// These checks read the persisted status rather than the field, so they work from any
		// Context without a service instance.
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/** See if the PlaylistManager is busy loading or expanding. */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	/** See if the PlaylistManager is busy saving or expanding. */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts stay inside the app; the manager is obtained here because every send happens
		// later on the worker thread.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A pending or running file store is marked cancelled unless the status is SAVING, so a
		// save in progress is left to finish.
		if (status != PlaylistStatus.SAVING && playlistFile != null
				&& (playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.FileStore.State.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.garlevex.fulltudj.viralmo.Audio589222.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is persisted first so isLoadingOrExpanding reports true while the file
				// is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.garlevex.fulltudj.viralmo.PlaylistManager.extra.FILENAME");
				// defaults to one day
				final long maxAgeMillisecs = intent
						.getLongExtra("com.garlevex.fulltudj.viralmo.PlaylistManager.extra.MAX_AGE_MILLISECS",
								DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Cancellation is checked after the load returns and wins over its result, so a
				// playlist read before a CANCEL arrived is discarded and reported as
				// CANCELLED_LOADING.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction("com.garlevex.fulltudj.viralmo.Audio589222.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The loaded playlist becomes the one that later EXPAND and SAVE intents
						// use.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra("com.garlevex.fulltudj.viralmo.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.garlevex.fulltudj.viralmo.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					return;
				}
				Intent broadcastIntent = new Intent();
				broadcastIntent
						.setAction("com.garlevex.fulltudj.viralmo.Audio589222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status left by loadPlaylist, for example NOT_FOUND or STALE, tells receivers
				// why nothing was loaded.
				broadcastIntent.putExtra("com.garlevex.fulltudj.viralmo.PlaylistManager.extra.STATUS", status.name());
				broadcastIntent.putExtra("com.garlevex.fulltudj.viralmo.PlaylistManager.extra.FILENAME", filename);
				localBroadcastManager.sendBroadcast(broadcastIntent);
				return;
			} else if ("com.garlevex.fulltudj.viralmo.Audio589222.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist loaded = loadedPlaylist;

				// Expanding needs a playlist from an earlier LOAD or setLoadedPlaylist; without
				// one it fails with neither filename nor id in the error.
				if (loaded == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = loaded.id;
				Playlist playlist = null;
				// Each of the four ids must name a string-array resource: getStringArray throws
				// Resources.NotFoundException for any other id, including this 0 default.
				int filesResId = intent.getIntExtra("com.garlevex.fulltudj.viralmo.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.garlevex.fulltudj.viralmo.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra(
						"com.garlevex.fulltudj.viralmo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.garlevex.fulltudj.viralmo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						0);
				String filename = intent.getStringExtra("com.garlevex.fulltudj.viralmo.PlaylistManager.extra.FILENAME");
				// A null filename passes this test, so with the flag set savePlaylist later
				// reports ERROR_SAVING; only an empty string turns saving off.
				boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(
								"com.garlevex.fulltudj.viralmo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loaded.id);
					playlist = null;
					return;
				} else if (loaded != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander is given the loaded playlist's id, title, author, link,
						// description, image URL and owner before the resource tracks are added
						// and build produces the new playlist.
						expander = new Playlist.Expander(loaded.id,
								loaded.title);
						if (expander != null) {
							String files[] = resources.getStringArray(filesResId);
							String titles[] = resources.getStringArray(titlesResId);
							String descriptions[] = resources.getStringArray(descriptionsResId);
							String trackTypes[] = resources.getStringArray(trackTypesResId);
							expander.author = loaded.author;
							expander.link = loaded.link;
							expander.description = loaded.description;
							expander.imageUrl = loaded.imageUrl;
							expander.owner = loaded.owner;
							playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel that reached the expander during addTracks or build discards the
				// result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.garlevex.fulltudj.viralmo.Audio589222.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces loadedPlaylist, so a following SAVE
						// writes the expanded version.
						loadedPlaylist = playlist;
						broadcastIntent.putExtra("com.garlevex.fulltudj.viralmo.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						localBroadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saving runs only after a successful expand and reports through
					// savePlaylist's own broadcasts.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			}
			if ("com.garlevex.fulltudj.viralmo.Audio589222.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever loadedPlaylist holds; if nothing was loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.garlevex.fulltudj.viralmo.PlaylistManager.extra.FILENAME"));
				return;
			}
			// CANCEL needs no work here because onStartCommand has already acted on it on the main
			// thread.
			if ("com.garlevex.fulltudj.viralmo.Audio589222.PlaylistManager.action.CANCEL".equals(action)) {
				return;
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled before the intent is queued: IntentService runs onHandleIntent one intent at
			// a time, so a CANCEL waiting in the queue could not reach a load or expand already
			// running.
			if ("com.garlevex.fulltudj.viralmo.Audio589222.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.FileStore.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels any store or expander still pending
				// or running.
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

}

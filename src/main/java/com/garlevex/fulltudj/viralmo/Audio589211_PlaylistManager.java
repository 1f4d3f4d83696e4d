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
 * A service that loads, expands and saves playlists on a worker thread and
 * reports the results through local broadcasts.
 */
public class Audio589211_PlaylistManager extends IntentService
{
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.Expander playlistExpander;
	private volatile Playlist.FileStore playlistFile;
	private volatile boolean cancelled;
	
	/**
	 * Static, so it is shared across service instances and read through getCurrentPlaylist from
	 * other components.
	 */
	private static Playlist currentPlaylist;
	
	public Audio589211_PlaylistManager()
	{
		super("Audio589211_PlaylistManager");
	}
	
	/**
	 * Creates an intent that starts this service to load the playlist from the
	 * given file, regardless of its age.
	 */
	static Intent createLoadIntent(
		final Context context, final String uri)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio589211_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, uri);
		// A maximum age of 0 disables the age check; without this extra the default of one day
		// applies.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a playlist from the given file if it is not older than the given
	 * maximum age (0 for any age).
	 */
	private Playlist loadPlaylist(String filename, final long maxFileAge)
	{
		playlistFile = new Playlist.FileStore();
		if(playlistFile != null)
		{
			try
			{
				long now = System.currentTimeMillis();
				
				playlistFile.open(this, filename);
				if(playlistFile.isCancelled() || playlistFile.hasFailed())
				{
					setStatus(playlistFile.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
					return null;
				}
				
				// A negative age means the file timestamp lies in the future; it is treated as
				// stale just like an over-age file.
				long fileAge = now - playlistFile.timestamp;
				if(maxFileAge > 0)
				{
					if(fileAge < 0 || fileAge > maxFileAge)
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}
				
				Playlist playlist = playlistFile.read(this);
				setStatus(PlaylistStatus.FRESH);
				
				// The playlist is passed on before onHandleIntent checks for cancellation, so it
				// reaches AudioService even if the load is then reported as cancelled.
				AudioService.onPlaylistLoaded(playlist);
				
				return playlist;
			}
			catch(FileNotFoundException xFileNotFound)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException xIO)
			{
				xIO.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	
	
	/**
	 * Returns the prefix of the actions handled and broadcast by this service.
	 */
	public static String getActionPrefix()
	{
		return "com.garlevex.fulltudj.viralmo.Audio589211.PlaylistManager.";
	}

	/**
	 * Loads a playlist from {@link #EXTRA_FILENAME}; answered by
	 * {@link #ACTION_PLAYLIST_LOADED} or {@link #ACTION_PLAYLIST_NOT_LOADED}.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	
	/**
	 * Expands the current playlist from the given string array resources;
	 * answered by {@link #ACTION_PLAYLIST_EXPANDED}.
	 */
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	/**
	 * Saves the current playlist to {@link #EXTRA_FILENAME}; answered by
	 * {@link #ACTION_PLAYLIST_SAVED}.
	 */
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	
	/**
	 * Cancels the current work of this service.
	 */
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	
	/**
	 * Sent if the playlist was successfully loaded.
	 * Extras: {@link #EXTRA_FILENAME}, {@link #EXTRA_PLAYLIST_ID}.
	 */
	private static final String ACTION_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	
	/**
	 * Sent if no playlist was loaded.
	 * Extras: {@link #EXTRA_STATUS}, {@link #EXTRA_FILENAME}.
	 */
	private static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Sent if the playlist was successfully expanded.
	 * Extras: {@link #EXTRA_PLAYLIST_ID}.
	 */
	private static final String ACTION_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	
	/**
	 * Sent if the playlist was successfully saved.
	 * Extras: {@link #EXTRA_FILENAME}.
	 */
	private static final String ACTION_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * Sent if a request could not be fulfilled.
	 * Extras: {@link #EXTRA_STATUS}, {@link #EXTRA_FILENAME} (optional), {@link #EXTRA_PLAYLIST_ID} (optional).
	 */
	private static final String ACTION_ERROR = getActionPrefix() + "broadcast.ERROR";
	
	/**
	 * The maximum accepted age of the playlist file in milliseconds; 0 accepts any age.
	 * Defaults to one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.garlevex.fulltudj.viralmo.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * The string array resource with the files used for expanding a playlist.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.garlevex.fulltudj.viralmo.PlaylistManager.extra.FILES_RES_ID";
	
	/**
	 * The string array resource with the titles used for expanding a playlist.
	 */
	private static final String EXTRA_TITLES_RES_ID = "com.garlevex.fulltudj.viralmo.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * The string array resource with the track descriptions used for expanding a playlist.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.garlevex.fulltudj.viralmo.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * The string array resource with the track types used for expanding a playlist.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.garlevex.fulltudj.viralmo.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * The ID of the playlist concerned.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.garlevex.fulltudj.viralmo.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * The file name the playlist is loaded from or saved to.
	 */
	private static final String EXTRA_FILENAME = "com.garlevex.fulltudj.viralmo.PlaylistManager.extra.FILENAME";
	
	/**
	 * The name of the {@link PlaylistStatus} at the time of the broadcast.
	 */
	private static final String EXTRA_STATUS = "com.garlevex.fulltudj.viralmo.PlaylistManager.extra.STATUS";
	
	/**
	 * Whether the expanded playlist is saved under {@link #EXTRA_FILENAME}.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.garlevex.fulltudj.viralmo.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * <p>Returns the last known status.</p>
	 */
	static PlaylistStatus getStatus(final ContextWrapper callingContext)
	{
		// The status lives in preferences so that other components, which have no service
		// instance, can read it; an unknown stored name makes valueOf throw
		// IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = callingContext.getSharedPreferences("com.garlevex.fulltudj.viralmo.Audio589211.PlaylistManager", MODE_PRIVATE);
		if(prefs != null)
		{
			if(prefs.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	/**
	 * <p>Returns true if and only if {@link Audio589211_PlaylistManager} is expanding or saving a playlist.</p>
	 */
	static boolean isBusy(final ContextWrapper callingContext)
	{
		PlaylistStatus status = getStatus(callingContext);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * <p>Returns true if and only if {@link Audio589211_PlaylistManager} is expanding a playlist.</p>
	 */
	static boolean isExpanding(final ContextWrapper callingContext)
	{
		return getStatus(callingContext) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * <p>Returns true if and only if {@link Audio589211_PlaylistManager} is loading or expanding a playlist.</p>
	 */
	static boolean isLoading(final ContextWrapper callingContext)
	{
		PlaylistStatus status = getStatus(callingContext);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * <p>Sets the given {@link PlaylistStatus} and stores it in the preferences,
	 * so it can be read by {@link #getStatus(ContextWrapper)}.</p>
	 */
	private void setStatus(final PlaylistStatus newStatus)
	{
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences("com.garlevex.fulltudj.viralmo.Audio589211.PlaylistManager", MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("STATUS", status.name());
				// commit rather than apply, so the status is written before readers on other
				// threads call getStatus.
				editor.commit(); //synchronous
			}
		}
	}
	
	private void broadcastError(final String filename, final String targetPlaylistId)
	{
		final Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status from the preceding setStatus call, so every caller sets the status
		// first.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null)
		{
			errorIntent.putExtra(Audio589211_PlaylistManager.EXTRA_FILENAME, filename);
		}
		if(targetPlaylistId != null)
		{
			errorIntent.putExtra(Audio589211_PlaylistManager.EXTRA_PLAYLIST_ID, targetPlaylistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, final String filename)
	{
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.FileStore(playlist);
		if(playlistFile == null)
		{
			return;
		}
		try
		{
			playlistFile.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent savedIntent = new Intent();
			savedIntent.setAction(ACTION_PLAYLIST_SAVED);
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(savedIntent);
			return;
		}
		catch(IOException xIO)
		{
			xIO.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Cancel any loading or expanding that is still going on; saving is left to finish.
		if(status != PlaylistStatus.SAVING)
		{
			if(playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
			{
				playlistFile.state = Playlist.FileStore.State.CANCELLED;
			}
		}
		if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String intentAction = intent.getAction();
			if(Audio589211_PlaylistManager.ACTION_CANCEL.equals(intentAction))
			{
				// The flag is checked by onHandleIntent after its load and before its expand; this
				// runs on the main thread while a job may still be running on the worker thread.
				cancelled = true;
				// Setting the flag alone does not stop work already running.
				if(playlistFile != null)
				{
					playlistFile.state = Playlist.FileStore.State.CANCELLED;
				}
				if(playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Handles the load, expand and save actions on the worker thread.
	 *
	 * @param intent The intent passed to {@link Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null)
		{
			return;
		}
		final String intentAction = intent.getAction();
		if(Audio589211_PlaylistManager.ACTION_LOAD.equals(intentAction))
		{
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day (86400000 ms) when the extra is missing; createLoadIntent passes
			// 0 to accept any age.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			if(filename != null && !"".equals(filename))
			{
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Cancellation is checked after loading, so a playlist that did load is still
				// reported as cancelled instead of loaded.
				if(cancelled
					|| (playlistFile != null && playlistFile.isCancelled())
					|| (playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if(playlist != null)
				{
					if(playlist != null)
					{
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The current playlist is replaced only after a successful, uncancelled
						// load.
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
				else
				{
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if(Audio589211_PlaylistManager.ACTION_EXPAND.equals(intentAction))
		{
			setStatus(PlaylistStatus.EXPANDING);
			final Playlist loadedPlaylist = currentPlaylist;
			if(loadedPlaylist != null)
			{
				final String targetPlaylistId = loadedPlaylist.id;
				final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int audioItemTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String targetFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test; savePlaylist later rejects it with
				// ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(targetFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist expandedPlaylist;
				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, loadedPlaylist.id);
					expandedPlaylist = null;
					return;
				}
				else if(loadedPlaylist != null)
				{
					final Resources resources = getResources();
					if(resources != null)
					{
						playlistExpander = new Playlist.Expander(loadedPlaylist.id, loadedPlaylist.title);
						if(playlistExpander != null)
						{
							// A missing extra gives resource id 0, and getStringArray then throws
							// Resources.NotFoundException on the worker thread.
							final String[] files = resources.getStringArray(filesResourceId);
							String[] titles = resources.getStringArray(titlesResourceId);
							String[] descriptions = resources.getStringArray(descriptionsResourceId);
							String[] audioItemTypes = resources.getStringArray(audioItemTypesResourceId);
							
							//copy the loaded playlist's details into the playlist expander's fields
							playlistExpander.description = loadedPlaylist.description;
							playlistExpander.imageUrl = loadedPlaylist.imageUrl;
							playlistExpander.author = loadedPlaylist.author;
							playlistExpander.link = loadedPlaylist.link;
							playlistExpander.owner = loadedPlaylist.owner;

							expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, audioItemTypes).build();
						}
						else
						{
							expandedPlaylist = null;
						}
					}
					else
					{
						expandedPlaylist = null;
					}
				}
				else
				{
					expandedPlaylist = null;
				}
				// The expander may be cancelled from the main thread while addTracks runs; that
				// wins over any result that was built.
				if(playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, targetPlaylistId);
					return;
				}
				if(expandedPlaylist != null) //do whatever with the new expanded list
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if(expandedPlaylist != null) //broadcast
					{
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					
					if(saveAfterExpanding)
					{
						// Saving runs only after the EXPANDED broadcast, so listeners see the
						// expansion even if the save then fails.
						savePlaylist(expandedPlaylist, targetFilename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, targetPlaylistId);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		}
		else if(Audio589211_PlaylistManager.ACTION_SAVE.equals(intentAction))
		{
			// savePlaylist sets SAVING again or ERROR_SAVING, so this earlier status is
			// overwritten straight away.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		}
		else if(Audio589211_PlaylistManager.ACTION_CANCEL.equals(intentAction))
		{
		}
	}
}

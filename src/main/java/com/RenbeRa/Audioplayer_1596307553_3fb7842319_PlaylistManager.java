/*
 * Loads, expands and saves one playlist on the IntentService worker thread, and reports each
 * outcome through local broadcasts. Every status change goes both to a volatile field and to
 * private SharedPreferences, so other components can query progress through the static read
 * helpers without binding to the service. The last loaded or expanded playlist sits in a static
 * field that outlives the service: EXPAND builds on it and SAVE writes it, so a LOAD or EXPAND
 * must have set it first. Cancel requests are caught in onStartCommand on the main thread, which
 * marks the loader or expander that is in flight.
 */
package com.RenbeRa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1596307553_3fb7842319_PlaylistManager extends IntentService
{
	/**
	 * Used for saving as well as loading; volatile because onStartCommand and onDestroy read and
	 * mark it on the main thread while the worker thread replaces it.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ACTION_CANCEL sets this, and nothing here clears it, so every later LOAD or EXPAND
	 * handled by the same instance also reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Static, so the playlist stays available to callers after the service stops and to the next
	 * service instance.
	 */
	private static Playlist currentPlaylist;

	private static final String ACTION_PREFIX    = "com.RenbeRa.Audioplayer_1596307553_3fb7842319.PlaylistManager.";
	private static final String ACTION_LOAD      = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND    = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE      = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL    = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PREFIX     = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_ERROR      = BROADCAST_PREFIX + "ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED     = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED   = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED      = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	private static final String EXTRA_FILENAME                   = "com.RenbeRa.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_STATUS                     = "com.RenbeRa.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS          = "com.RenbeRa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID                = "com.RenbeRa.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID               = "com.RenbeRa.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID              = "com.RenbeRa.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID        = "com.RenbeRa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID         = "com.RenbeRa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING       = "com.RenbeRa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Holds only PREF_STATUS, stored as the enum constant's name().
	 */
	private static final String PLAYLIST_MANAGER_PREFS = "com.RenbeRa.Audioplayer_1596307553_3fb7842319.PlaylistManager";
	private static final String PREF_STATUS             = "STATUS";

	public static String getActionPrefix() { return ACTION_PREFIX; }

	public Audioplayer_1596307553_3fb7842319_PlaylistManager()
	{
		super("Audioplayer_1596307553_3fb7842319_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Get a reference to the LocalBroadcastManager.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Reads the persisted status, so a status written before the service stopped stays in effect
	 * until the next setStatus call.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns UNKNOWN when the key is absent; valueOf throws IllegalArgumentException for any
	 * stored string that is not a PlaylistStatus name, though putStatus only ever writes name().
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PREF_STATUS))
			{
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/**
	 * Without the age extra, onHandleIntent would fall back to a one-day limit.
	 */
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1596307553_3fb7842319_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, fileName);
		// A max age of zero disables the staleness check.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}



	/**
	 * Returns null unless the file loads and passes the age check. With maxFileAge 86400000, a
	 * file modified 2 hours ago gives fileAge 7200000, which is FRESH; one modified 25 hours ago
	 * is STALE. A negative age, from a modification time later than now, counts as stale unless
	 * maxFileAge is 0 or less. If the load is cancelled without an error, the status is left as
	 * LOADING and the caller's cancel checks take over.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxFileAge)
	{
		Playlist newPlaylist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null)
		{
			try
			{
				// Taken before load, so time spent loading the file does not add to its age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasError())
				{
					long fileAge = now - playlistLoader.lastModified;
					if (maxFileAge <= 0 || (fileAge >= 0 && fileAge <= maxFileAge))
					{
						// AudioService gets the playlist here, on the worker thread, before the
						// LOADED broadcast is sent.
						newPlaylist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded (newPlaylist); // Set playlist in service.
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistLoader.hasError())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return newPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * commit() writes synchronously, so readStatus in another component sees the new status as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		putStatus(PREF_STATUS, newStatus);
	}

	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	/**
	 * A null playlist or a null or empty name yields ERROR_SAVING; otherwise the status goes
	 * SAVING, then SAVED or ERROR_SAVING, each with a broadcast.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		if (playlist == null || fileName == null || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Assigned to the shared field so that onDestroy sees status SAVING and leaves this writer
		// alone.
		playlistLoader = new Playlist.PlaylistFile(playlist);
		if (playlistLoader == null) return;
		try
		{
			playlistLoader.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(fileName);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	/**
	 * Only a load is marked cancelled while status is SAVING; an expander that is running or
	 * pending is cancelled either way.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
		{
			playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Cancel is handled here because onHandleIntent runs queued requests one at a time, so a
	 * cancel queued behind a long load would only be seen after that load ended. The intent still
	 * goes to super and is queued, where its branch does nothing.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// Interrupt playlist loading and expansion.
				cancelled = true;
				if (playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf ();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is missing; createLoadIntent
				// always sets 0.
				final long maxFileAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				if (fileName == null || "".equals(fileName))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				final Playlist newPlaylist = loadPlaylist(fileName, maxFileAge);
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// playlistExpander is not cleared between requests, so a cancelled expander left
				// from an earlier EXPAND also ends a load here.
				if ((playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}
				if (newPlaylist != null)
				{
					if (newPlaylist != null)
					{
						final Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is set before sending, so receivers that call
						// getCurrentPlaylist get the new playlist.
						setCurrentPlaylist(newPlaylist);
						broadcast.putExtra(EXTRA_FILENAME, fileName);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						localBroadcastManager.sendBroadcast(broadcast);
					}
				}
				else
				{
					// EXTRA_STATUS says why nothing was loaded, for example STALE, NOT_FOUND or
					// ERROR_LOADING.
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					localBroadcastManager.sendBroadcast(broadcast);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist oldPlaylist = getCurrentPlaylist();
				String playlistId = null;
				if (oldPlaylist != null)
				{
					playlistId = oldPlaylist.id;
					// Each of the four ids must name a string-array resource: getStringArray
					// throws Resources.NotFoundException otherwise, and that includes the default
					// of 0.
					final int rFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int rTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int rDescriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int rTrackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename (null) still passes this test, so with the flag set
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpand = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist newPlaylist = null;
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						return;
					}
					else if (oldPlaylist != null)
					{
						final Resources res = getResources();
						if (res != null)
						{
							// The new expander takes the id and title from the current playlist,
							// and the lines below copy the remaining metadata before expand runs.
							playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title); // Create a new expander object.
							if (playlistExpander != null)
							{
								final String[] files = res.getStringArray(rFilesId);
								final String[] titles = res.getStringArray(rTitlesId);
								final String[] descriptions = res.getStringArray(rDescriptionsId);
								final String[] trackTypes = res.getStringArray(rTrackTypesId);
								playlistExpander.description = oldPlaylist.description;
								playlistExpander.language = oldPlaylist.language;
								playlistExpander.category = oldPlaylist.category;
								playlistExpander.version = oldPlaylist.version;
								newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}
					// Checked before the success branch, so a cancelled expansion never replaces
					// the current playlist.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					if (newPlaylist != null) // Playlist expanded successfully.
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded (newPlaylist); // Tell the service the playlist was expanded.
						if (newPlaylist != null)
						{
							final Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(newPlaylist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcast);
						}
						// Saving runs after the EXPANDED broadcast, so the status moves EXPANDED,
						// SAVING, SAVED, and a SAVED broadcast follows.
						if (saveAfterExpand)
						{
							savePlaylist(newPlaylist, fileName);
						}
					}
					else // Error expanding playlist.
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					// There was no current playlist to expand, so the error carries neither a
					// filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again, or ERROR_SAVING when no playlist has been
				// loaded.
				setStatus(PlaylistStatus.SAVING);
				final Playlist thisPlaylist = getCurrentPlaylist();
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(thisPlaylist, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Already handled in onStartCommand.
			}
		}
	}

	private void broadcastPlaylistSaved(String fileName)
	{
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * EXTRA_STATUS comes from the status field, so callers set the status first; the filename and
	 * id extras are added only when they are non-null.
	 */
	private void broadcastError(final String fileName, final String playlistId)
	{
		// Broadcast an error.
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcast);
	}

	private void putStatus(String keyName, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(keyName, status.name());
				editor.commit();
			}
		}
	}
}

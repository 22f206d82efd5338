/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each request's result goes out through local broadcasts, and its progress goes into the status
 * field, which is also written to private SharedPreferences. A load reads a file through a
 * PlaylistFile loader and checks the file's age. An expand builds a new playlist from the current
 * one plus four string-array resources, and can then save it. Both store their result in the
 * static currentPlaylist, which is the playlist that a save writes. A cancel is handled in
 * onStartCommand on the main thread, where it flags and cancels the loader or expander that the
 * worker may be using. The static helpers read the persisted status, so other components can query
 * it.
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

public class Audioplayer_1596264363_a8d70c7783_PlaylistManager extends IntentService
{
	/**
	 * Static, so one playlist is shared by every instance of the service. Expand reads it as its
	 * input, and save writes it; it is replaced only by a successful load or expand, or by
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;
	/**
	 * Holds the PlaylistFile of the latest load or save. It is volatile because onStartCommand and
	 * onDestroy run on the main thread and mark it CANCELLED while the worker thread is still
	 * using it.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand. The worker reads it after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in step with the persisted "STATUS" preference by updateStatus. broadcastError and the
	 * NOT_LOADED broadcast send its name, so it must be updated before either is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// An IntentService subclass for handling asynchronous playlist requests
	// on a separate handler thread.

	public static final String ACTION_PREFIX = "com.RenbeRa.Audioplayer_1596264363_a8d70c7783.PlaylistManager.action.";

	/**
	 * Name of the SharedPreferences file that holds the "STATUS" key, and the base of
	 * getActionPrefix.
	 */
	public static final String PRIVATE_PREFS = "com.RenbeRa.Audioplayer_1596264363_a8d70c7783.PlaylistManager";


	public static final String LOAD_ACTION = ACTION_PREFIX + "LOAD";
	public static final String EXPAND_ACTION = ACTION_PREFIX + "EXPAND";
	public static final String SAVE_ACTION = ACTION_PREFIX + "SAVE";
	public static final String CANCEL_ACTION = ACTION_PREFIX + "CANCEL";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000, which still fits in int arithmetic. It is the max age used
	 * when a LOAD intent carries no max-age extra.
	 */
	public static final long ONE_DAY_IN_MILLISECS = 24 * 60 * 60 * 1000;

	private static final String BROADCAST_PREFIX = "com.RenbeRa.Audioplayer_1596264363_a8d70c7783.PlaylistManager.broadcast.";

	// Broadcasts from the service
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * Extras for broadcasting back to listeners
	 */
	public static final String EXTRA_FILENAME = "com.RenbeRa.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.RenbeRa.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.RenbeRa.PlaylistManager.extra.STATUS";

	/**
	 * Extras for receiving intents at the service
	 */
	public static final String EXTRA_FILES_RES_ID = "com.RenbeRa.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.RenbeRa.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.RenbeRa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.RenbeRa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Read as a long; any value of 0 or less makes loadPlaylist skip the age check.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.RenbeRa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Honoured only when the filename extra is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.RenbeRa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public Audioplayer_1596264363_a8d70c7783_PlaylistManager()
	{
		// The name given to the worker thread.
		super("Audioplayer_1596264363_a8d70c7783_PlaylistManager");
	}

	/**
	 * Creates an intent that asks this service to load the playlist stored in the given file.
	 */
	static Intent createLoadIntent(final Context context, final String filename)
	{
		// Naming this class makes the intent explicit, and the action picks the LOAD branch in
		// onHandleIntent.
		Intent intent = new Intent(LOAD_ACTION, null, context, Audioplayer_1596264363_a8d70c7783_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);

		// A max age of 0 disables the staleness check
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A null intent is ignored.
		if (intent != null)
		{
			final String action = intent.getAction();

			if (LOAD_ACTION.equals(action))
			{
				// Set before the filename is checked, so isLoading reports true for the whole
				// request.
				updateStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLISECS);

				// A missing or empty filename ends the request with ERROR_LOADING. The error
				// broadcast has no filename extra when the name is null.
				if (filename == null || "".equals(filename))
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// loadPlaylist sets the result status itself (FRESH, STALE, NOT_FOUND or
				// ERROR_LOADING), so the broadcasts below can report why it failed.
				final Playlist playlist = loadPlaylist(filename, maxAge);

				// Checked after loadPlaylist returns, so a cancel that arrives during the load
				// throws away even a playlist that was parsed.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					// Cancelled while trying to load
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				else
				{
					if (playlist != null)
					{
						Intent returnIntent = new Intent();
						returnIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The shared playlist is replaced only when parsing produced a playlist.
						currentPlaylist = playlist;
						returnIntent.putExtra(EXTRA_FILENAME, filename);
						returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(returnIntent);
					}
					else
					{
						Intent returnIntent = new Intent();
						returnIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the status loadPlaylist left. For example, a file modified 2
						// days ago, loaded with the default one-day max age, gives age 172,800,000
						// > 86,400,000, which is reported as STALE.
						returnIntent.putExtra(EXTRA_STATUS, status.name());
						returnIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(returnIntent);
					}
				}
			}
			else if (EXPAND_ACTION.equals(action))
			{
				updateStatus(PlaylistStatus.EXPANDING);

				// Taken once, so a setCurrentPlaylist call during the expand does not change the
				// source or the id used in error broadcasts.
				final Playlist originalPlaylist = currentPlaylist;
				Playlist playlist = null;

				if (originalPlaylist != null)
				{
					// The resource ids default to 0 and are passed straight to getStringArray, so
					// callers must supply all four.
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, because "".equals(null) is false;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if (cancelled)
					{
						// Cancelled before expanding; nothing else is reported
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}
					else if (originalPlaylist != null)
					{
						final Resources resources = getResources();

						if (resources != null)
						{
							// A new expander is created for each request and stored in the field,
							// so onStartCommand can cancel it while expand runs.
							expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);

							if (expander != null)
							{
								final String[] files = resources.getStringArray(filesResourceId);
								final String[] titles = resources.getStringArray(titlesResourceId);
								final String[] descriptions = resources.getStringArray(descriptionsResourceId);
								final String[] trackTypes = resources.getStringArray(trackTypesResourceId);

								// Copies the original's metadata, so the expanded playlist keeps
								// its language, category, description and version.
								expander.language = originalPlaylist.language;
								expander.category = originalPlaylist.category;
								expander.description = originalPlaylist.description;
								expander.version = originalPlaylist.version;

								playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
							}
						}
					}

					// Checked after expand returns, so a cancel during expansion discards its
					// result.
					if (expander != null && expander.isCancelled())
					{
						// Cancelled while trying to expand
						updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}
					else
					{
						if (playlist != null)
						{
							// Set before AudioService is notified and the broadcast is sent, so
							// listeners that query getStatus see EXPANDED.
							updateStatus(PlaylistStatus.EXPANDED);

							// Called with the expanded playlist, which currentPlaylist also becomes
							// below.
							AudioService.onPlaylistExpanded(playlist);

							Intent returnIntent = new Intent();
							returnIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							returnIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							returnIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(returnIntent);

							// Saving comes after the EXPANDED broadcast, so that broadcast is sent
							// first; the save then moves the status to SAVING and SAVED, or to
							// ERROR_SAVING.
							if (saveAfterExpanding)
							{
								savePlaylist(playlist, filename);
							}
						}
						else
						{
							updateStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, originalPlaylist.id);
						}
					}
				}
				else
				{
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries only the status.
					updateStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (SAVE_ACTION.equals(action))
			{
				// Set here so that isSaving is true even when savePlaylist rejects its input and
				// changes the status to ERROR_SAVING.
				updateStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves the shared playlist; if it is null or the filename is missing or empty,
				// the result is ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (CANCEL_ACTION.equals(action))
			{
				// Do nothing. This is handled in the onStartCommand method
			}
		}
	}

	/**
	 * Runs on the main thread for every start, before the intent is queued. A cancel therefore
	 * reaches running work at once, while onHandleIntent would see it only after the earlier
	 * intents finish.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// If we get a cancel intent, try to stop our loader, and kill the onHandleIntent invocation
		// if we're running in that
		if (intent != null)
		{
			final String action = intent.getAction();

			if (CANCEL_ACTION.equals(action))
			{
				cancelled = true;

				if (loader != null)
				{
					// The loader is cancelled by setting its state directly, and its isCancelled
					// check in onHandleIntent then reports it.
					loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				// Asks the service to stop no matter which starts are still queued, which leads to
				// onDestroy.
				stopSelf();
			}
		}

		// The superclass queues every intent, including the CANCEL one, which onHandleIntent
		// ignores.
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Reads the persisted status, so callers get the last recorded state even when the service is
	 * not running. It returns UNKNOWN when the key is absent, and valueOf relies on saveStatus
	 * having stored an enum name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(PRIVATE_PREFS, MODE_PRIVATE);

		if (sp != null && sp.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * The common prefix of this service's action and broadcast names.
	 */
	public static String getActionPrefix()
	{
		return PRIVATE_PREFS + ".";
	}

	/**
	 * A convenience method to return true if the service is expanding,
	 * false otherwise.
	 *
	 * @return A value indicating whether the service is expanding
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	/**
	 * A convenience method to return true if the service is loading or expanding,
	 * false otherwise.
	 *
	 * @return A value indicating whether the service is loading or expanding
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A convenience method to return true if the service is saving or expanding,
	 * false otherwise.
	 *
	 * @return A value indicating whether the service is saving or expanding
	 */
	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns null until a load or expand succeeds or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast in this class goes through this instance, so it must exist before
		// onHandleIntent runs, which the service lifecycle ensures.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is left alone while the status is SAVING, so an unfinished save is not marked
	 * cancelled; a running or pending expander is cancelled in every case.
	 */
	@Override
	public void onDestroy()
	{
		// Cancel any load or expand in progress
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isRunning() || loader.isPending()))
			{
				loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, when the load is cancelled, or
	 * when the loader reports an error.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;
		// Replaces the field on each load, so the cancel paths act on this load's loader.
		loader = new Playlist.PlaylistFile();

		if (loader != null)
		{
			try
			{
				// Taken before the file is read, so the age is measured from the start of the
				// request.
				final long now = System.currentTimeMillis();

				// Load the data.

				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasError())
				{
					// Verify that the file's timestamp is still acceptable, if the caller asked to do that
					final long age = now - loader.lastModified;

					// A negative age, from a lastModified in the future, is also STALE unless the
					// check is off. For example, maxAge 86,400,000 and a file modified one hour
					// ago give age 3,600,000, which is accepted.
					if (maxAge <= 0L || !(age < 0L || age > maxAge))
					{
						// Parse the playlist
						result = loader.readPlaylist(this);
						// Set to FRESH even if readPlaylist returned null; onHandleIntent then
						// sends NOT_LOADED with status FRESH.
						updateStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(result);
					}
					else
					{
						updateStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasError())
				{
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException exception)
			{
				// Caught before the general IOException clause, because FileNotFoundException is a
				// subclass of it.
				updateStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException exception)
			{
				exception.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Updates the field and the stored preference together, so getStatus in other components
	 * matches the service's own view.
	 */
	private void updateStatus(PlaylistStatus value)
	{
		status = value;
		saveStatus("STATUS", value);
	}

	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences sp = getSharedPreferences(PRIVATE_PREFS, MODE_PRIVATE);

		if (sp != null)
		{
			SharedPreferences.Editor editor = sp.edit();

			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously on the worker thread, so the value is stored before
				// the broadcast that follows.
				editor.commit();
			}
		}
	}

	/**
	 * The status extra is always sent; the filename and playlist id are added only when they are
	 * not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent resultIntent = new Intent();
		// Create the Done Intent
		resultIntent.setAction(BROADCAST_ERROR);
		resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
		resultIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null)
		{
			resultIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null)
		{
			resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(resultIntent);
	}

	/**
	 * Uses the loader field for the save, so onDestroy's SAVING check leaves it alone. A null
	 * playlist or a null or empty filename goes straight to ERROR_SAVING, and so does an
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean failed = false;

		if (playlist != null && filename != null && !"".equals(filename))
		{
			updateStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistFile(playlist);

			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					updateStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				catch (IOException exception)
				{
					exception.printStackTrace();
					failed = true;
				}
			}
			else
			{
				return;
			}
		}
		else
		{
			failed = true;
		}

		if (failed)
		{
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
}

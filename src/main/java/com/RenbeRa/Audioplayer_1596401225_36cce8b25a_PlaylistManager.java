/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued intent at a
 * time, while a CANCEL request is caught earlier in onStartCommand on the main thread. Every
 * status change goes through setStatus, which keeps it in a volatile field and also commits it to
 * private SharedPreferences, so the static getStatus and is… checks can read it without holding
 * the service. Results go out as local broadcasts, and a loaded or expanded playlist is also
 * stored in the static currentPlaylist. EXPAND and SAVE both read that static field, so a LOAD or
 * a setCurrentPlaylist call must come first, or they end in ERROR_EXPANDING or ERROR_SAVING.
 */
package com.RenbeRa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.RenbeRa.Playlist.PlaylistExpander;
import com.RenbeRa.Playlist.PlaylistFile;
import com.RenbeRa.Playlist.PlaylistFile.FileState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that handles asynchronous requests to load, expand & save playlists.
 */
public class Audioplayer_1596401225_36cce8b25a_PlaylistManager
        extends IntentService
{
	/** The file that holds the playlist */
	private volatile PlaylistFile playlistFile;

	/** The object handling the expansion of the playlist (if any) */
	private volatile PlaylistExpander expander;

	/** Whether the playlist manager service has been cancelled */
	private volatile boolean cancelled;

	/** Mainly used for passing back info about an error to the caller */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set in onCreate, and every broadcast helper sends through it, so the helpers only work once
	 * the service has been created.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The currently opened playlist, shared between this service (worker) thread and the UI thread.
	 *
	 * @see #onHandleIntent(android.content.Intent)
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1596401225_36cce8b25a_PlaylistManager()
	{
		// The string is the name of the worker thread that IntentService creates.
		super("Audioplayer_1596401225_36cce8b25a_PlaylistManager");
	}

	/**
	 * Builds a LOAD request for startService. A max age of 0 turns off the age check in
	 * loadPlaylist, so a file of any age is read; without this extra, onHandleIntent falls back to
	 * 86400000 ms.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// The action is the prefix plus "action.LOAD", the exact string onHandleIntent compares,
		// and the explicit class sends the intent to this service only.
		Intent intent = new Intent(getPrefix() + "action.LOAD", null, context, Audioplayer_1596401225_36cce8b25a_PlaylistManager.class);
		intent.putExtra("com.RenbeRa.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.RenbeRa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Loads the playlist from the given file, unless it is older than maxAgeMillisecs (if positive).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		// Kept in the field so onStartCommand and onDestroy can mark the file CANCELLED while load
		// runs.
		playlistFile = new PlaylistFile();
		Playlist playlist = null;

		if (playlistFile != null)
		{
			try
			{
				// The time is taken before load, so time spent loading doesn't count toward the
				// file's age.
				long timeNow = System.currentTimeMillis();
				playlistFile.load(this, filename);

				// The file is read only if load() left it neither cancelled nor in error. Otherwise
				// null is returned, and an error sets ERROR_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.hasError())
				{
					long age = timeNow - playlistFile.lastModified;

					// A non-positive max age skips the check. With a max age of 86400000 and
					// lastModified 90000000 ms before now, the age is over the limit, so STALE is
					// set and nothing is read; a negative age (file time ahead of the clock) also
					// counts as stale.
					if ((maxAgeMillisecs > 0) && (age < 0 || age > maxAgeMillisecs))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Only this branch gives a non-null result; stale, cancelled or failed
						// loads return null, and onHandleIntent then sends PLAYLIST_NOT_LOADED or
						// an error.
						playlist = playlistFile.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService gets the playlist before onHandleIntent broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistFile.hasError())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to give NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the status last committed by setStatus from the same preferences file, and returns
	 * UNKNOWN when none is stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.RenbeRa.Audioplayer_1596401225_36cce8b25a.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS"))
		{
			// valueOf needs the stored string to be an exact constant name, which saveStatus
			// writes with name().
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Every action and broadcast name is built from this prefix, so senders and receivers must use
	 * it to match.
	 */
	public static String getPrefix()
	{
		return "com.RenbeRa.Audioplayer_1596401225_36cce8b25a.PlaylistManager.";
	}

	/**
	 * Lets a caller supply the playlist that a later EXPAND or SAVE request works on.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName)
	{
		// A null playlist or a null or empty filename goes straight to ERROR_SAVING below.
		if (playlist != null && fileName != null && !"".equals(fileName))
		{
			setStatus(PlaylistStatus.SAVING);

			playlistFile = new PlaylistFile(playlist);

			if (playlistFile == null)
			{
				return;
			}

			try
			{
				playlistFile.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);

				// Returning here keeps the error status and broadcast below for failure paths
				// only.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// Reached on invalid arguments or when save throws an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Updates both the field (read by broadcastError and broadcastNotLoaded) and the stored copy
	 * (read by getStatus), so the two agree.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.RenbeRa.PlaylistManager.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String statusKey, PlaylistStatus status)
	{
		SharedPreferences statusPrefs = getSharedPreferences("com.RenbeRa.Audioplayer_1596401225_36cce8b25a.PlaylistManager", Context.MODE_PRIVATE);

		if (statusPrefs != null)
		{
			SharedPreferences.Editor editor = statusPrefs.edit();

			if (editor != null)
			{
				editor.putString(statusKey, status.name());
				// commit writes synchronously on this worker thread, so a getStatus call made
				// after a later broadcast arrives already sees this status.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so callers must call setStatus first for receivers to learn
	 * which failure happened; the filename and id extras are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(getPrefix() + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.RenbeRa.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
		{
			intent.putExtra("com.RenbeRa.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null)
		{
			intent.putExtra("com.RenbeRa.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * This is just a way to return the playlist to the UI thread in a convenient manner.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Check whether the playlist manager is expanding.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		// The stored value is used, so the answer is the last status committed, even by a service
		// instance that has since stopped.
		PlaylistStatus status = getStatus(contextWrapper);

		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);

		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);

		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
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
		// While status is SAVING the file is left alone, so a write is not interrupted; a load
		// that is running or pending is flagged CANCELLED.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending()))
			{
				playlistFile.state = FileState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			// The expander is cancelled whatever the status.
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// Actions are matched by the full string; a null intent or an unknown action does
			// nothing.
			if ((getPrefix() + "action.LOAD").equals(action))
			{
				// LOADING is stored before the extras are read, so isLoadingOrExpanding is true
				// for the whole request.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.RenbeRa.PlaylistManager.extra.FILENAME");
				// Without this extra, the file may be at most 86400000 ms old.
				final long maxAgeMillisecs = intent.getLongExtra("com.RenbeRa.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// A CANCEL can arrive during loading; if the service flag, the file or the
					// expander shows cancellation, even a playlist that was read is not broadcast.
					if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled()))
					{
						if (playlist != null)
						{
							broadcastLoaded(filename, playlist);
						}
						else
						{
							broadcastNotLoaded(filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if ((getPrefix() + "action.EXPAND").equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Keep shallow copies of params
				Playlist sourcePlaylist = currentPlaylist;
				Playlist expandedPlaylist = null;

				// With no current playlist there is nothing to expand, and the final else reports
				// ERROR_EXPANDING with no filename or id.
				if (sourcePlaylist != null)
				{
					// Captured before expanding, so the error broadcasts sent after expansion name
					// the source playlist.
					final String sourcePlaylistId = sourcePlaylist.id;
					// Each extra is a string-array resource id; the four arrays are read below and
					// passed together to expand.
					final int bareFilesResourceId = intent.getIntExtra("com.RenbeRa.PlaylistManager.extra.FILES_RES_ID", 0);
					final int bareTitlesResourceId = intent.getIntExtra("com.RenbeRa.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int bareDescriptionsResourceId = intent.getIntExtra(
							"com.RenbeRa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int bareTrackTypesResourceId = intent.getIntExtra("com.RenbeRa.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.RenbeRa.PlaylistManager.extra.FILENAME");
					// save is true only when the extra asks for it and the filename is not empty;
					// a null filename passes this test, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra("com.RenbeRa.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					// A CANCEL that arrived before this point stops the request before any
					// resources are read.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					}
					else
					{
						if (sourcePlaylist != null)
						{
							Resources resources = getResources();
							if (resources != null)
							{
								// Kept in the field so onStartCommand and onDestroy can cancel it
								// while expand runs.
								expander = new PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);

								if (expander != null)
								{
									String[] files = resources.getStringArray(bareFilesResourceId);
									String[] titles = resources.getStringArray(bareTitlesResourceId);
									String[] descriptions = resources.getStringArray(bareDescriptionsResourceId);
									String[] trackTypes = resources.getStringArray(bareTrackTypesResourceId);

									// Copy some general props from source playlist
									expander.language = sourcePlaylist.language;
									expander.description = sourcePlaylist.description;
									expander.version = sourcePlaylist.version;
									expander.category = sourcePlaylist.category;
									// A null result from getPlaylist leads to ERROR_EXPANDING
									// below.
									expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
								}
							}
						}
					}

					// Check for cancellation requests again, after expanding
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylistId);
						return;
					}

					if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist, which currentPlaylist also
						// becomes in broadcastExpanded.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						// broadcastExpanded also makes the expanded playlist the new
						// currentPlaylist, so a later SAVE writes it.
						broadcastExpanded(expandedPlaylist);

						if (save)
						{
							// Saving comes after the expansion broadcast, so receivers hear of
							// EXPANDED first and then of PLAYLIST_SAVED or an error.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourcePlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((getPrefix() + "action.SAVE").equals(action))
			{
				// savePlaylist sets SAVING again only when its arguments are valid; setting it
				// here also covers the invalid case before ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever currentPlaylist holds now, whether it came from LOAD, EXPAND or
				// setCurrentPlaylist.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.RenbeRa.PlaylistManager.extra.FILENAME"));
			}
			else if ((getPrefix() + "action.CANCEL").equals(action))
			{
				/* Cancellation is handled in onStartCommand() */
			}
		}
	}

	private void broadcastLoaded(String filename, Playlist playlist)
	{
		Intent intent = new Intent();
		intent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Set before the broadcast is sent, so a receiver calling getCurrentPlaylist gets this
		// playlist.
		currentPlaylist = playlist;

		intent.putExtra("com.RenbeRa.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.RenbeRa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status left by loadPlaylist, such as STALE, NOT_FOUND or ERROR_LOADING, so
		// the receiver can tell why nothing was loaded.
		intent.putExtra("com.RenbeRa.PlaylistManager.extra.STATUS", status.name());

		intent.putExtra("com.RenbeRa.PlaylistManager.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastExpanded(Playlist playlist)
	{
		Intent intent = new Intent();
		intent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// As in broadcastLoaded, the field is updated before sending.
		currentPlaylist = playlist;
		intent.putExtra("com.RenbeRa.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
		// effect while onHandleIntent is still busy with an earlier request.
		if (intent != null && (getPrefix() + "action.CANCEL").equals(intent.getAction()))
		{
			// onHandleIntent checks this flag in LOAD after loading and in EXPAND before
			// expanding.
			cancelled = true;

			if (playlistFile != null)
			{
				// After loadPlaylist returns, onHandleIntent checks isCancelled on the file and
				// reports CANCELLED_LOADING.
				playlistFile.state = FileState.CANCELLED;
			}

			if (expander != null)
			{
				expander.cancel();
			}

			stopSelf();
		}

		// The CANCEL intent still goes to super, which queues it; onHandleIntent then does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
}

/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued request at a
 * time, and reports each outcome through LocalBroadcastManager. A LOAD or EXPAND that succeeds
 * stores its playlist in the static currentPlaylist. EXPAND and SAVE act on that stored playlist,
 * so a LOAD must succeed first. Every step is recorded both in the volatile status field and in
 * SharedPreferences, so the static query helpers can read it without a service instance. CANCEL is
 * acted on in onStartCommand on the main thread, which flags the loader or expander held in the
 * shared fields while the worker thread is still using them.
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

public class Audioplayer_1596267414_9c17b3d0cf_PlaylistManager extends IntentService {


	private LocalBroadcastManager broadcastManager;


	/**
	 * Written on the worker thread by setStatus and read on the main thread by onDestroy, hence
	 * volatile. Error broadcasts send its current name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives each service instance. A successful LOAD or EXPAND sets it, and
	 * EXPAND and SAVE read it.
	 */
	private static Playlist currentPlaylist;


	/**
	 * Held in a field only so that onStartCommand and onDestroy can cancel an expansion that is
	 * running on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Holds the PlaylistFile for whichever load or save is current, so that a CANCEL can reach it.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;

	/**
	 * Set only by a CANCEL. It is checked after a load and before an expansion.
	 */
	private volatile boolean cancelled;


	public Audioplayer_1596267414_9c17b3d0cf_PlaylistManager() {
		super("Audioplayer_1596267414_9c17b3d0cf_PlaylistManager");
	}


	/**
	 * Builds a LOAD request for this service with a max age of 0, so the staleness check in
	 * loadPlaylist is skipped.
	 */
	static Intent createLoadIntent(Context c, String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, c, 
				Audioplayer_1596267414_9c17b3d0cf_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);

		// Zero ages means that we don't care how old the file 
		// is.  We will make no attempt to verify the file's
		// age before loading.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;

	}


	/**
	 * Reads the status persisted by storeStatus and gives UNKNOWN when no status has been stored
	 * yet.
	 */
	static PlaylistStatus readSavedStatus(ContextWrapper wrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences playlistPreferences = wrapper.getSharedPreferences(PREFERENCES, 
				Context.MODE_PRIVATE);

		if (playlistPreferences != null && playlistPreferences.contains(PREF_STATUS)) {

			// The stored string is always an enum name() written by storeStatus, so valueOf finds
			// a matching constant.
			status = PlaylistStatus.valueOf(playlistPreferences.getString(PREF_STATUS, 
					PlaylistStatus.UNKNOWN.name()));

		}

		return status;

	}


	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}


	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}


	@Override
	public void onCreate() {

		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

	}


	/**
	 * A save in progress is left to finish. Only a load that is running or pending is marked
	 * cancelled, and an expansion is cancelled only if it is pending or running.
	 */
	@Override
	public void onDestroy() {

		// Stop the playlist loader
		if (status != PlaylistStatus.SAVING && playlistLoader != null &&
				(playlistLoader.isRunning() || playlistLoader.isPending())) {

			playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;

		}

		// Stop the playlist expander
		if (playlistExpander != null) {

			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}	

		}

		super.onDestroy();

	}


	/**
	 * Runs on the worker thread. Each action sets an in-progress status first, so
	 * isLoadingOrExpanding and the other query helpers see it while the work runs.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// The one-day default (24 * 60 * 60 * 1000 = 86,400,000 ms) applies only when the
				// extra is absent. createLoadIntent always supplies 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						24 * 60 * 60 * 1000);

				if (filename == null || "".equals(filename)) {

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				} else {

					Playlist p = loadPlaylist(filename, maxAgeMillis);

					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even if a playlist was read.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if (playlistExpander != null && playlistExpander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if (p != null) {

						if (p != null) {

							Intent broadcastIntent = new Intent();

							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The playlist is stored before the broadcast is sent, so receivers
							// that call getCurrentPlaylist get the new playlist.
							setCurrentPlaylist(p);

							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);

							broadcastManager.sendBroadcast(broadcastIntent);

						}

					} else {

						// The status set by loadPlaylist goes out as the reason: STALE, NOT_FOUND
						// or ERROR_LOADING.
						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(broadcastIntent);

					}

				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Playlist to expand is *current* playlist, not a new one
				Playlist p = getCurrentPlaylist();

				// EXPAND needs an earlier successful LOAD or EXPAND. Without one, it reports
				// ERROR_EXPANDING with no filename or id.
				if (p == null) {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;

				}

				// The id is kept here because p is replaced by the expansion result and may become
				// null, while error broadcasts still need the original id.
				String playlistID = p.id;

				// All four array resource ids must be supplied. A missing extra yields 0, which is
				// not a valid resource id, so getStringArray throws Resources.NotFoundException.
				int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String saveFilename = intent.getStringExtra(EXTRA_FILENAME);

				boolean bSave = false;

				// Saving after expansion is enabled only by the boolean extra. A null filename
				// passes this test, but savePlaylist then reports ERROR_SAVING.
				if (!"".equals(saveFilename)) {
					bSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}

				if (cancelled) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, p.id);

					return;

				} else if (p != null) {

					Resources resources = getResources();

					if (resources != null) {

						// The expander is assigned to the field before expand() runs, so a CANCEL
						// arriving during expansion can reach it.
						playlistExpander = new Playlist.PlaylistExpander(p.id, p.title);

						if (playlistExpander != null) {

							String[] files = resources.getStringArray(filesResID);
							String[] titles = resources.getStringArray(titlesResID);
							String[] descriptions = resources.getStringArray(descriptionsResID);
							String[] trackTypes = resources.getStringArray(trackTypesResID);

							playlistExpander.language = p.language;
							playlistExpander.category = p.category;
							playlistExpander.description = p.description;
							playlistExpander.version = p.version;

							p = playlistExpander.expand(files, titles, descriptions, 
									trackTypes).getPlaylist();

						} else {

							p = null;

						}

					} else {

						p = null;

					}

				}

				// Cancellation takes precedence over a non-null result, just as it does for LOAD.
				if (playlistExpander != null && playlistExpander.isCancelled()) {

					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);

				} else if (p != null) {

					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(p);

					if (p != null) {

						Intent broadcastIntent = new Intent();

						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Set expanded playlist as the current, active one
						setCurrentPlaylist(p);

						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);

						broadcastManager.sendBroadcast(broadcastIntent);

					}

					// The save runs after the EXPANDED broadcast, and savePlaylist moves the
					// status on to SAVING and then SAVED or ERROR_SAVING.
					if (bSave) {
						savePlaylist(p, saveFilename);
					}

				} else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);

				}

			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				Playlist p = getCurrentPlaylist();

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// With no current playlist, savePlaylist reports ERROR_SAVING together with the
				// filename.
				savePlaylist(p, filename);

			} else if (ACTION_CANCEL.equals(action)) {

				// Cancelling is handled in onStartCommand

			}

		}

	}


	/**
	 * The status is kept in memory and persisted on every change, so the static helpers and other
	 * components agree with the running service.
	 */
	private void setStatus(PlaylistStatus s) {

		status = s;
		storeStatus(PREF_STATUS, s);

	}


	/**
	 * onStartCommand runs on the main thread as each intent arrives, before IntentService queues
	 * it. That lets a CANCEL act while an earlier intent is still being handled.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {

				// Once set, this flag is cleared by nothing in the shown code, so it holds for the
				// rest of this instance's life.
				cancelled = true;

				// Stop the playlist loader
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}

				// Stop the playlist expander
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				stopSelf();

			}

		}

		// The super call still queues the CANCEL intent, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);

	}


	/**
	 * The file is stale when it is older than the limit or its timestamp lies in the future. For
	 * example, with a limit of 86,400,000 ms and a file 90,000,000 ms old, the status is STALE and
	 * the result is null. A cancelled or failed read also returns null; a cancelled one leaves the
	 * status unchanged, a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist p = null;

		// The loader is stored in the field before load() starts, so onStartCommand can mark it
		// CANCELLED while the file is read.
		playlistLoader = new Playlist.PlaylistFile();

		if (playlistLoader != null) {

			try {

				// The time is taken before the read, so the read's own duration does not add to
				// the file's computed age.
				long loadTimeMillis = System.currentTimeMillis();

				playlistLoader.load(this, filename);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasError()) {

					long fileAge = loadTimeMillis - playlistLoader.lastModified;

					// Compare how old the playlist file is
					if (maxAgeMillis > 0 && 
							(fileAge < 0 || fileAge > maxAgeMillis)) {

						setStatus(PlaylistStatus.STALE);

					} else {

						p = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(p);

					}

				} else if (playlistLoader.hasError()) {

					setStatus(PlaylistStatus.ERROR_LOADING);

				}

			} catch (FileNotFoundException e) {

				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to give NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException e) {

				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);

			}

		}

		return p;

	}


	/**
	 * Needs a non-null playlist and a non-empty filename. Otherwise, or if the write throws, the
	 * status becomes ERROR_SAVING and an error broadcast carries the filename.
	 */
	private void savePlaylist(Playlist p, String filename) {

		if (p != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			// Replacing the loader field makes onDestroy see a save, which it deliberately does
			// not cancel.
			playlistLoader = new Playlist.PlaylistFile(p);

			if (playlistLoader != null) {

				try {

					playlistLoader.save(this, filename);

					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);

					// The early return keeps a successful save from reaching the error reporting
					// below.
					return;

				} catch (IOException e) {
					e.printStackTrace();
				}

			} else {

				return;

			}

		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);

	}


	private void broadcastPlaylistSaved(String filename) {

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);

	}


	/**
	 * The broadcast carries the current status, so it must be sent after setStatus has recorded
	 * the reason. The filename and id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistID) {

		Intent broadcastIntent = new Intent();

		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistID != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}

		broadcastManager.sendBroadcast(broadcastIntent);

	}


	/**
	 * commit() writes synchronously, so the new value is stored before the broadcast that follows
	 * it.
	 */
	private void storeStatus(String key, PlaylistStatus status) {

		SharedPreferences playlistPreferences = getSharedPreferences(PREFERENCES, 
				Context.MODE_PRIVATE);

		if (playlistPreferences != null) {

			SharedPreferences.Editor editor = playlistPreferences.edit();

			if (editor != null) {

				editor.putString(key, status.name());
				editor.commit();

			}

		}

	}


	static Playlist getCurrentPlaylist() {

		return currentPlaylist;

	}


	/**
	 * These helpers read the persisted status, not the instance field. They therefore report the
	 * last value stored, even when no service is running.
	 */
	static boolean isExpanding(ContextWrapper wrapper) {
		return (readSavedStatus(wrapper) == PlaylistStatus.EXPANDING);
	}


	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {

		PlaylistStatus status = readSavedStatus(wrapper);

		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);

	}


	static boolean isSavingOrExpanding(ContextWrapper wrapper) {

		PlaylistStatus status = readSavedStatus(wrapper);

		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);

	}


	/**
	 * The action.* strings are requests this service accepts. The broadcast.* strings are the
	 * local broadcasts it sends. The extras use their own prefix.
	 */
	public static final String 
	PREFERENCES = "com.RenbeRa.Audioplayer_1596267414_9c17b3d0cf.PlaylistManager",
	PREF_STATUS = "STATUS",
	ACTION_PREFIX = "com.RenbeRa.Audioplayer_1596267414_9c17b3d0cf.PlaylistManager.",
	ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
	ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
	ACTION_SAVE = ACTION_PREFIX + "action.SAVE", 
	ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",
	ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED", 
	ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED", 
	ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED", 
	ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
	ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR",
	EXTRA_FILENAME = "com.RenbeRa.PlaylistManager.extra.FILENAME", 
	EXTRA_SAVE_AFTER_EXPANDING = "com.RenbeRa.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
	EXTRA_FILES_RES_ID = "com.RenbeRa.PlaylistManager.extra.FILES_RES_ID",
	EXTRA_TITLES_RES_ID = "com.RenbeRa.PlaylistManager.extra.TITLES_RES_ID",
	EXTRA_DESCRIPTIONS_RES_ID = "com.RenbeRa.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
	EXTRA_TRACK_TYPES_RES_ID = "com.RenbeRa.PlaylistManager.extra.TRACK_TYPES_RES_ID",
	EXTRA_PLAYLIST_ID = "com.RenbeRa.PlaylistManager.extra.PLAYLIST_ID",
	EXTRA_STATUS = "com.RenbeRa.PlaylistManager.extra.STATUS",
	EXTRA_MAX_AGE_MILLISECS = "com.RenbeRa.PlaylistManager.extra.MAX_AGE_MILLISECS";


}

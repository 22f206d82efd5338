/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. A load reads a playlist file and rejects
 * it as stale when it is older than a maximum age. An expand rebuilds the current playlist from
 * four string-array resources and can then save it. The playlist that was last loaded or expanded
 * is kept in a static field that other code reads through getCurrentPlaylist. Every status change
 * is also written to private SharedPreferences, so the static is... helpers can check progress
 * without a service instance. ACTION_CANCEL acts at once in onStartCommand on the main thread by
 * flagging the file and expander that the worker may be using.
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

public class Audioplayer_1596303834_f0c8e15e10_PlaylistManager extends IntentService {
	private final static String PREFERENCES_ID = "com.RenbeRa.Audioplayer_1596303834_f0c8e15e10.PlaylistManager";
	private final static String STATUS_PREFERENCE_ID = "STATUS";
    public static final String ACTION_PREFIX = "com.RenbeRa.Audioplayer_1596303834_f0c8e15e10.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.RenbeRa.PlaylistManager.";
	public static final String ACTION_LOAD =  ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND =  ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE =  ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL =  ACTION_PREFIX + "action.CANCEL";
	public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/**
	 * These volatile fields are written by the worker thread and read by onStartCommand and
	 * onDestroy on the main thread, so each thread sees the other's latest value.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Nothing resets this flag, so after one cancel every later load or expand handled by this
	 * service instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Shared by all callers. The broadcast helpers set it just before sending, so a receiver that
	 * calls getCurrentPlaylist sees the playlist the broadcast is about.
	 */
	private static Playlist currentPlaylist;

	public Audioplayer_1596303834_f0c8e15e10_PlaylistManager() {
		super("Audioplayer_1596303834_f0c8e15e10_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1596303834_f0c8e15e10_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so this intent loads the
		// file whatever its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Runs on the worker thread. Intents are queued and handled one after another, so a cancel can
	 * only reach running work through onStartCommand.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, the limit is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
				// Cancellation is checked after the load returns and wins over any result, because
				// onStartCommand can flag the file or the expander while loadPlaylist is still
				// running.
				if (cancelled 
						|| 
						((playlistFile != null) && playlistFile.isCancelled()) 
						|| 
						((playlistExpander != null) && (playlistExpander.isCancelled()))
						) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (loadedPlaylist != null) {
					broadcastPlaylistLoaded(filename, loadedPlaylist, loadedPlaylist.id);
				}
				else {
					// The status extra tells receivers why nothing was loaded. loadPlaylist leaves
					// it as NOT_FOUND, STALE or ERROR_LOADING.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(broadcast);
				}
				return;
			}

			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist basePlaylist = Audioplayer_1596303834_f0c8e15e10_PlaylistManager.getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				if (basePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = basePlaylist.id;
				// Each of these ids is expected to name a string-array resource, since all four
				// are passed to getStringArray. They default to 0 when the extra is missing.
				final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes the empty check here. With the save flag set,
				// savePlaylist then rejects it and reports ERROR_SAVING instead of SAVED.
				boolean shouldSave = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))); 
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, basePlaylist.id);
					return;
				}
				else if (basePlaylist != null) {
					Resources resources = getResources();
					if (resources != null) {
						// The expander is kept in a field rather than a local, so a cancel on the
						// main thread can reach it while expand runs.
						playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
						if (playlistExpander != null) {
							final String[] audioFiles = resources.getStringArray(filesResourceId);
							final String[] audioTitles = resources.getStringArray(titlesResourceId);
							final String[] audioDescriptions = resources.getStringArray(descriptionsResourceId);
							final String[] audioTrackTypes = resources.getStringArray(trackTypesResourceId);
							playlistExpander.category = basePlaylist.category;
							playlistExpander.description = basePlaylist.description;
							playlistExpander.language = basePlaylist.language;
							playlistExpander.version = basePlaylist.version;
							expandedPlaylist = playlistExpander.expand(audioFiles, audioTitles, audioDescriptions, audioTrackTypes).getPlaylist();
						}
					}
				}
				// The expander can be cancelled from the main thread during expand or getPlaylist, so
				// this takes priority over any built playlist.
				if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				else if (expandedPlaylist != null) {
					// EXPANDED is set before any save. When shouldSave is true, savePlaylist then
					// moves the status on to SAVING and then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService and receivers of the broadcast both get the expanded
					// playlist.
					AudioService.onPlaylistExpanded(expandedPlaylist);

					broadcastPlaylistExpanded(expandedPlaylist, expandedPlaylist.id);
					if (shouldSave) {
						savePlaylist(expandedPlaylist, filename);
					}

				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			}

			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist was last loaded or expanded. If there is none,
				// savePlaylist reports ERROR_SAVING.
				final Playlist playlist = Audioplayer_1596303834_f0c8e15e10_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				return;
			}

			// The cancel took effect in onStartCommand, so there is nothing left to do when it
			// reaches the queue.
			if (ACTION_CANCEL.equals(action)) {
				return;
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled. Every broadcast helper depends on it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist loadedPlaylist, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(loadedPlaylist);
		
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastPlaylistExpanded(Playlist expandedPlaylist, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(expandedPlaylist);
		
		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Rejects a null playlist and a null or empty filename up front. On success it broadcasts
	 * PLAYLIST_SAVED, and on IOException it broadcasts an error.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Stored in the field so that onStartCommand and onDestroy can mark this save as
		// cancelled.
		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile == null) {
			return;
		}
		try {
			playlistFile.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// The superclass still queues the intent, including a cancel, for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, an unfinished file is left alone so the save can finish. At
		// any other status, a running or pending file is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistFile != null) && ((playlistFile.isRunning() || playlistFile.isPending()))) {
				playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
		}
		if ((playlistExpander != null) && ((playlistExpander.isRunning()) || (playlistExpander.isPending() ))) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns null when the file is cancelled, has an error, is stale, is missing or fails to
	 * read. In each case except a plain cancel it records the reason in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile == null) {
			return playlist;
		}
		try {
			final long currentTime = System.currentTimeMillis();
			playlistFile.load(this, filename);
			// A cancelled file returns null without a status change. The caller's cancellation
			// check then reports CANCELLED_LOADING.
			if ((playlistFile.isCancelled()) || playlistFile.hasError()) {
				if (playlistFile.hasError()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			} else {
				// currentTime is read before the load, so the time spent loading does not count
				// towards the age.
				final long age = currentTime - playlistFile.lastModified;
				// Example: with a 1 h limit (3,600,000 ms), a file modified 2 h ago has an age of
				// 7,200,000 ms and is stale. A modification time in the future gives a negative
				// age, which is also treated as stale.
				if ((maxAgeMilliseconds > 0) && ((age < 0) || (age > maxAgeMilliseconds))) {
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = playlistFile.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService gets the playlist here. It becomes current only later, when the
				// caller sends the loaded broadcast.
				AudioService.onPlaylistLoaded(playlist);
			}
		}
		catch (FileNotFoundException f) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException x) {
			x.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Every status change is persisted, so the static readers reflect the most recent step.
		persistStatus(STATUS_PREFERENCE_ID, status);
	}

	private void broadcastSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name is always included. The filename and playlist id are added only when
		// they are known.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(broadcast);
	}

	static PlaylistStatus readStatus(ContextWrapper wrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = wrapper.getSharedPreferences(PREFERENCES_ID, Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains(STATUS_PREFERENCE_ID)) {
			// Values are written with name() in persistStatus, so valueOf maps them back to the
			// same constant.
			status = PlaylistStatus.valueOf(preferences.getString(STATUS_PREFERENCE_ID, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		// These helpers read the persisted status rather than the instance field, so they work
		// from any ContextWrapper.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = readStatus(wrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	private void persistStatus(String statusKey, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_ID, Context.MODE_PRIVATE);
		if (preferences == null) {
			return;
		}
		SharedPreferences.Editor editor = preferences.edit();
		if (editor != null) {
			editor.putString(statusKey, status.name());
			// commit writes synchronously, so a reader sees the new status as soon as setStatus
			// returns.
			editor.commit();
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}

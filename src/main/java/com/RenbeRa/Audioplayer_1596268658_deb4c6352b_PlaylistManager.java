/*
 * Runs playlist file work on the IntentService worker thread, one queued intent at a time: loading
 * a playlist file, expanding the loaded playlist with track arrays read from resources, and saving
 * it. Each step writes its PlaylistStatus to the volatile field and to shared preferences, so the
 * static readStatus helpers can report progress to other components without a reference to the
 * service. Results go out as local broadcasts carrying the filename, the playlist id or the status
 * name. A successful load or expansion stores its playlist in the static loadedPlaylist, which
 * EXPAND and SAVE then read, so LOAD must finish before either of them can do useful work. CANCEL
 * is caught in onStartCommand on the main thread so it can interrupt the worker.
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

public class Audioplayer_1596268658_deb4c6352b_PlaylistManager
        extends IntentService {

  private static final String ACTION_PREFIX = "com.RenbeRa.Audioplayer_1596268658_deb4c6352b.PlaylistManager.";
  private static final String EXTRA_PREFIX = "com.RenbeRa.PlaylistManager.extra.";
  private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";

  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

  public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
  static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
  private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
  public static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
  static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

  private static final String STATUS_PREF_NAME = "com.RenbeRa.Audioplayer_1596268658_deb4c6352b.PlaylistManager";
  private static final String STATUS_PREF_KEY = "STATUS";

  /**
   * Used only when a LOAD intent lacks the max-age extra: 86400000 ms is 24 hours.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;

  /**
   * Static, so it outlives a single service instance and is shared with callers of
   * getLoadedPlaylist and setLoadedPlaylist; it is replaced after each successful load and each
   * successful expansion.
   */
  private static Playlist loadedPlaylist;

  /**
   * These volatile fields are written on the worker thread and read or changed from onStartCommand
   * and onDestroy on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistFile loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by a CANCEL intent and never cleared in this class, so once it is set every later LOAD and
   * EXPAND in this instance ends as cancelled.
   */
  private volatile boolean cancelled;

  private LocalBroadcastManager broadcaster;

  public Audioplayer_1596268658_deb4c6352b_PlaylistManager() {
    super(Audioplayer_1596268658_deb4c6352b_PlaylistManager.class.getSimpleName());
  } // Constructor

  static Intent createLoadIntent(
      Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context,
        Audioplayer_1596268658_deb4c6352b_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist, so a file loaded through this
    // intent is read whatever its age.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  } // createLoadIntent

  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistFile();
    if (loader != null) {
      try {
        // The time is taken before load() runs, so the age compares loader.lastModified with the
        // moment the read began.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        // A cancelled or failed read returns null; only a failed one sets a status.
        if (loader.isCancelled() || loader.hasError()) {
          // playlist = null
          if (loader.hasError()) {
            updateStatus(PlaylistStatus.ERROR_LOADING);
          }
        } else {
          // Example: with a max age of 86400000 and a file 90000000 ms old, the age exceeds the
          // limit, the status becomes STALE and null is returned. A negative age, meaning a
          // timestamp later than now, also counts as stale.
          long millisAge = now - loader.lastModified;
          if (maxAgeMillisecs > 0
              && (millisAge < 0 || millisAge > maxAgeMillisecs)) {
            updateStatus(PlaylistStatus.STALE);
          } else {
            // Only a read that passes the age check parses the playlist and reports FRESH; a
            // cancelled or failed read and a stale file leave null.
            playlist = loader.readPlaylist(this);
            updateStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      } catch (FileNotFoundException e) {
        updateStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        updateStatus(PlaylistStatus.ERROR_LOADING);
      }
    } // if
    return playlist;
  } // loadPlaylist

  /**
   * Reads the status persisted by updateStatus and gives UNKNOWN when nothing has been stored yet;
   * the stored string is an enum name written by saveStatus, so valueOf maps it back.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(STATUS_PREF_NAME, MODE_PRIVATE);
    if (prefs != null && prefs.contains(STATUS_PREF_KEY)) {
      status = PlaylistStatus.valueOf(
          prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  } // readStatus

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  } // getActionPrefix

  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  } // setLoadedPlaylist

  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
    // broadcast, without touching any file.
    if (playlist == null || filename == null || "".equals(filename)) {
      updateStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    updateStatus(PlaylistStatus.SAVING);
    // The loader field is replaced by a writer for this playlist, so a CANCEL intent acts on this
    // save rather than on an earlier load.
    loader = new Playlist.PlaylistFile(playlist);
    if (loader != null) {
      try {
        loader.save(this, filename);
        updateStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
      } catch (IOException e) {
        e.printStackTrace();
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  } // savePlaylist

  /**
   * Every status change goes both to the in-memory field, which the broadcasts use, and to shared
   * preferences, which the static readStatus checks use.
   */
  private void updateStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus(STATUS_PREF_KEY, status);
  } // updateStatus

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcaster.sendBroadcast(intent);
  } // broadcastPlaylistSaved

  private void saveStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs =
        getSharedPreferences(STATUS_PREF_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefEditor = prefs.edit();
      if (prefEditor != null) {
        prefEditor.putString(key, status.name());
        // commit() writes synchronously, so a readStatus call made after updateStatus returns sees
        // the new value.
        prefEditor.commit();
      } // if
    } // if
  } // saveStatus

  /**
   * The current status name is always attached, which is how receivers learn whether loading,
   * saving or expanding failed or was cancelled; filename and playlist id are added only when they
   * are not null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(intent);
  } // broadcastError

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  } // getLoadedPlaylist

  static boolean isExpanding(ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  } // isExpanding

  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  } // isLoadingOrExpanding

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  } // isSavingOrExpanding

  @Override
  public void onCreate() {
    super.onCreate();
    // Created here because every broadcast method uses it; the service lifecycle runs onCreate
    // before any onHandleIntent.
    broadcaster = LocalBroadcastManager.getInstance(this);
  } // onCreate

  @Override
  public void onDestroy() {
      // Unless saving, cancel the file operation still in progress.
      // Also cancel an expansion that is underway.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isRunning() || loader.isPending()) ) {
        loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
      }
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  } // onDestroy

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) {
      return;
    }
    final String action = intent.getAction();
    if (ACTION_LOAD.equals(action)) {
        // Load the playlist.
      updateStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      // The 24-hour default applies only when the extra is absent; createLoadIntent always sets 0.
      long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

      if (filename == null || "".equals(filename)) {
        updateStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }

      Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
      // Cancellation is checked after the load, so a CANCEL that arrives mid-read is reported as
      // CANCELLED_LOADING even if loadPlaylist returned a playlist. An expander cancelled earlier
      // in this instance also matches here.
      if (cancelled
          || (loader != null && loader.isCancelled())
          || (expander != null && expander.isCancelled()) ) {
        updateStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      } else if (playlist == null) {
        // Send PLAYLIST_NOT_LOADED broadcast.
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(notLoadedIntent);
      } else {
        // Send PLAYLIST_LOADED broadcast.
        if (playlist != null) {
          Intent loadedIntent = new Intent();
          loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
          loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The playlist is stored before the broadcast is sent, so a receiver calling
          // getLoadedPlaylist sees it.
          loadedPlaylist = playlist;
          loadedIntent.putExtra(EXTRA_FILENAME, filename);
          loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcaster.sendBroadcast(loadedIntent);
        }
      }
    } else if (ACTION_EXPAND.equals(action)) {
        // Expand the loaded playlist.
      updateStatus(PlaylistStatus.EXPANDING);
      Playlist playlist = null;

      // EXPAND works only on a playlist left by an earlier load or expansion; with none it ends as
      // ERROR_EXPANDING.
      Playlist loadedPlaylist = getLoadedPlaylist();
      if (loadedPlaylist == null) {
        updateStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }

      String playlistId = loadedPlaylist.id;

      // Each resource id defaults to 0 when absent; the four arrays are read with getStringArray
      // and passed together to expand().
      int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String saveToFilename = intent.getStringExtra(EXTRA_FILENAME);
      // Saving needs the flag set and a filename other than the empty string. A null filename
      // passes this test and is then refused by savePlaylist with ERROR_SAVING.
      boolean saveAfterExpanding =
          !"".equals(saveToFilename)
          && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

      if (cancelled) {
        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      } else if (loadedPlaylist != null) {
        Resources res = getResources();
        if (res != null) {
          // The expander takes the loaded playlist's id and title, and its description, version,
          // language and category are copied onto it before expand() runs.
          expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
          if (expander != null) {
            String[] filenames = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] desc = res.getStringArray(descResId);
            String[] trackTypes = res.getStringArray(trackTypesResId);
            expander.description = loadedPlaylist.description;
            expander.version = loadedPlaylist.version;
            expander.language = loadedPlaylist.language;
            expander.category = loadedPlaylist.category;
            playlist = expander.expand(filenames, titles, desc, trackTypes).getPlaylist();
          }
        }
      }

      // The expander's own cancel flag, set by CANCEL or onDestroy, takes precedence over any
      // playlist it produced.
      if (expander != null && expander.isCancelled()) {
          // User cancelled expansion.
        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      } else if (playlist != null) {
          // Expansion succeeded.
        updateStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(playlist);
        // Send PLAYLIST_EXPANDED broadcast.
        if (playlist != null) {
          Intent expIntent = new Intent();
          expIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
          expIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The expanded playlist replaces the loaded one before the broadcast, so a later SAVE
          // writes the expanded version.
          Audioplayer_1596268658_deb4c6352b_PlaylistManager.loadedPlaylist = playlist;
          expIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcaster.sendBroadcast(expIntent);
        }

        // Saving runs after the EXPANDED broadcast and sends its own PLAYLIST_SAVED or error
        // broadcast.
        if (saveAfterExpanding) {
          savePlaylist(playlist, saveToFilename);
        }
      } else {
          // Expansion failed.
        updateStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
    } else if (ACTION_SAVE.equals(action)) {
        // Save the loaded playlist to a file.
      updateStatus(PlaylistStatus.SAVING);
      // savePlaylist sets SAVING again once its arguments pass its checks; with no loaded playlist
      // it ends as ERROR_SAVING.
      savePlaylist(getLoadedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
    }
  } // onHandleIntent

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread before the intent is queued, so a cancel reaches the loader and the
    // expander while the worker is still busy with them.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still queued by the superclass, but onHandleIntent has no branch for it
    // and ignores it.
    return super.onStartCommand(intent, flags, startId);
  } // onStartCommand

} // class PlaylistManager

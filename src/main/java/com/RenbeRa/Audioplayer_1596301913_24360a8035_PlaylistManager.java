/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, with
 * the intent's action choosing the job, and reports each outcome through in-process local
 * broadcasts. Each step records a PlaylistStatus both in a field and in private shared
 * preferences, so other components can check progress through the static getStatus helpers without
 * binding to the service. The loaded or expanded playlist is kept in a static field that later
 * expand and save requests work on, so a load (or setCurrentPlaylist) must come before either.
 * Cancel requests are caught in onStartCommand, which flags the running loader and expander and
 * stops the service.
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

public class Audioplayer_1596301913_24360a8035_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = "com.RenbeRa.Audioplayer_1596301913_24360a8035.PlaylistManager.action.LOAD";


    private static final String EXTRA_FILENAME = "com.RenbeRa.PlaylistManager.extra.FILENAME";


    private static final String ACTION_SAVE = "com.RenbeRa.Audioplayer_1596301913_24360a8035.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.RenbeRa.Audioplayer_1596301913_24360a8035.PlaylistManager.action.EXPAND";
    private static final String EXTRA_FILES_RES_ID = "com.RenbeRa.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.RenbeRa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.RenbeRa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.RenbeRa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * This extra is read only when the expand intent's filename is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.RenbeRa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // cancel
    private static final String ACTION_CANCEL = "com.RenbeRa.Audioplayer_1596301913_24360a8035.PlaylistManager.action.CANCEL";

    private static final String EXTRA_STATUS                = "com.RenbeRa.PlaylistManager.extra.STATUS";

    /**
     * Read as a long; a value of 0 turns off the age check in loadPlaylist.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.RenbeRa.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * The status is stored as its enum name under KEY_STATUS in the preference file named below;
     * putStatusPref writes it and getStatus reads it.
     */
    private static final String KEY_STATUS = "STATUS";
    private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.RenbeRa.Audioplayer_1596301913_24360a8035.PlaylistManager";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.RenbeRa.Audioplayer_1596301913_24360a8035.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.RenbeRa.Audioplayer_1596301913_24360a8035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.RenbeRa.Audioplayer_1596301913_24360a8035.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.RenbeRa.Audioplayer_1596301913_24360a8035.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.RenbeRa.Audioplayer_1596301913_24360a8035.PlaylistManager.broadcast.ERROR";

    // Bundle keys for broadcasts

    private static final String EXTRA_PLAYLIST_ID = "com.RenbeRa.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Volatile because onDestroy reads it on the main thread while the worker thread writes it
     * through setStatus; broadcastError and the not-loaded broadcast copy its name, so it must be
     * set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so the playlist outlives each service instance; an IntentService stops itself when
     * its queue empties, so an instance field would be gone before a later expand or save.
     */
    private static Playlist currentPlaylist;
    /**
     * Loader and expander are changed from the main thread in onStartCommand and onDestroy while
     * the worker thread runs them, hence volatile.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent and never reset, so after a cancel every later load or expand
     * handled by this instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;


    // Creates the Intent for loading a playlist
    static Intent createLoadIntent(Context ctx, String filename) {
        // Always stores a max age of 0, so a load started through this intent ignores the file's
        // age.
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1596301913_24360a8035_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    public Audioplayer_1596301913_24360a8035_PlaylistManager() {
        // The name passed to super names the worker thread.
        super("Audioplayer_1596301913_24360a8035_PlaylistManager");
    }

    // Load it from the passed filename.
    // Return the Playlist on success or null for failure.
    private Playlist loadPlaylist(String filename, long maxFileAgeMillisec) {
        Playlist result = null;
        loader = new Playlist.PlaylistFile();
        if(loader == null) {
            return result;
        }
        try {
            // Don't load it if the file is older than the max age, but if the max age is 0, load it unconditionally.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            if(!loader.isCancelled() && !loader.hasError()) {
                long age = now - loader.lastModified;
                // Example: with a max of 60000 and lastModified 90000 ms before now, age is 90000,
                // over the limit, so STALE; a lastModified later than now gives a negative age and
                // is also STALE; a max of 0 skips the check.
                if(maxFileAgeMillisec > 0 && (age < 0 || age > maxFileAgeMillisec)) {
                    // File is too old.
                    setStatus(PlaylistStatus.STALE);
                    return result;
                }
                result = loader.readPlaylist(this);

                setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the new playlist here, before onHandleIntent stores it in
                // currentPlaylist and broadcasts it.
                AudioService.onPlaylistLoaded(result);
            }
            else if(loader.hasError()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }


    /**
     * Reads the stored status rather than an instance field, so it works from any component; it
     * gives UNKNOWN when no status has been written or the preferences are unavailable.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = ctx.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if(settings != null) {
            if(settings.contains(KEY_STATUS)) {
                status = PlaylistStatus.valueOf(settings.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Matches the start of every action and broadcast string above, but not the extra keys, which
     * use a shorter prefix.
     */
    public static String getActionPrefix() {
        return "com.RenbeRa.Audioplayer_1596301913_24360a8035.PlaylistManager.";
    }

    /**
     * Lets callers supply the playlist that a later save or expand will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast; otherwise it writes through a new PlaylistFile wrapper held in loader and ends
     * either SAVED with a saved broadcast or ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistFile(playlist);
        if(loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            // send result broadcast
            broadcastPlaylistSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Every status change goes through here, so the field and the stored preference stay equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPref(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent result = new Intent();
        result.setAction(BROADCAST_PLAYLIST_SAVED);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(result);
    }

    private void putStatusPref(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if(settings == null) {
            return;
        }
        SharedPreferences.Editor ed = settings.edit();
        if(ed == null) {
            return;
        }
        ed.putString(key, status.name());
        // commit writes synchronously, so the new status is stored before the next step broadcasts
        // it or another component reads it.
        ed.commit();
    }

    /**
     * The status extra comes from the current field, so callers set the failure status first; the
     * filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent result = new Intent();
        result.setAction(BROADCAST_ERROR);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            result.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistID != null) {
            result.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcastManager.sendBroadcast(result);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        // These checks read the stored status, so a status left by an earlier instance still
        // counts.
        return (getStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a loader that is still working, unless a save is in progress
        if(status != PlaylistStatus.SAVING && loader != null) {
            if(loader.isRunning() || loader.isPending()) {
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if(expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents arrive here one at a time on the worker thread.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename check so anyone reading the status sees
                // the load at once.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 86400000 ms default applies only when the extra is missing; createLoadIntent
                // always supplies 0.
                long maxFileAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxFileAgeMillisec);
                // Checked after loading because a cancel arriving on the main thread can set these
                // flags while the load runs; an expander cancelled by an earlier job in this
                // instance also counts here.
                if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if(playlist != null) {
                    // send result broadcast
                    if(playlist != null) {
                        Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_LOADED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on success, so a failed load keeps the
                        // previous playlist for later expand or save requests.
                        currentPlaylist = playlist;
                        result.putExtra(EXTRA_FILENAME, filename);
                        result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(result);
                    }
                }
                else {
                    // send result broadcast
                    Intent result = new Intent();
                    result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    result.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status is STALE, NOT_FOUND or ERROR_LOADING.
                    result.putExtra(EXTRA_STATUS, status.name());
                    result.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(result);
                }
            }
            else if(ACTION_EXPAND.equals(action)) {
                // The playlist must be loaded already before we start expanding.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Works on a local copy of the static playlist, so a setCurrentPlaylist call
                // during the expand does not change which playlist is expanded.
                Playlist pl = currentPlaylist;
                String currentPlaylistID;
                if(pl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                else {
                    currentPlaylistID = pl.id;
                }

                // Each id names a string array resource, and the four arrays go to expand in this
                // order; a missing extra gives id 0.
                final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Example: a filename of "" never saves; any other filename saves only when the
                // extra is true; a null filename also reads the extra, and savePlaylist then
                // rejects it with ERROR_SAVING.
                boolean saveAfterExpanding = true;
                if("".equals(filename)) {
                    saveAfterExpanding = false;
                }
                else {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                if(cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pl.id);
                    return;
                }
                else {
                    Resources res = getResources();
                    if(pl != null && res != null) {
                        // The expander starts from the current playlist's id and title and is
                        // given its category, language, version and description.
                        expander = new Playlist.PlaylistExpander(pl.id, pl.title);
                        if(expander != null) {
                            String[] files = res.getStringArray(filesResID);
                            String[] titles = res.getStringArray(titlesResID);
                            String[] descriptions = res.getStringArray(descriptionsResID);
                            String[] trackTypes = res.getStringArray(trackTypesResID);
                            expander.category = pl.category;
                            expander.language = pl.language;
                            expander.version = pl.version;
                            expander.description = pl.description;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
                        }
                    }
                }

                // Checked after expand returns because onStartCommand can cancel the expander
                // while expand runs.
                if(expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistID);
                    return;
                }
                if(playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the expanded playlist. currentPlaylist is switched to
                    // it just below.
                    AudioService.onPlaylistExpanded(playlist);
                    if(playlist != null) {
                        // send result broadcast
                        Intent result = new Intent();
                        result.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        result.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        result.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(result);
                    }
                    // Saving comes after the broadcast, so listeners hear EXPANDED first and then
                    // SAVED or an error from savePlaylist.
                    if(saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistID);
                }
            }
            else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // savePlaylist sets SAVING again and deals with a missing playlist or filename
                // itself.
                savePlaylist(currentPlaylist, filename);
            }
            else if(ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent is delivered, not in the worker queue, so
        // a cancel can reach a job already in progress.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Flag this process for cancellation
            cancelled = true;
            if(loader != null) {
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            // Stop the service
            stopSelf();
        }
        // The cancel intent still goes to super and so is queued, where onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}

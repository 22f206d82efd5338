/*
 * An IntentService that loads a playlist file, expands the current playlist from string-array
 * resources, and saves a playlist, reporting each outcome with LocalBroadcastManager broadcasts.
 * onHandleIntent runs LOAD, EXPAND and SAVE requests one at a time on its worker thread. CANCEL is
 * handled in onStartCommand on the main thread: it sets cancelLoad and cancels the in-flight file
 * or expander, which onHandleIntent checks once the blocking call returns. Every status change
 * goes through setStatus, which keeps the instance field and a SharedPreferences entry in step so
 * the static isLoading, isSaving and isExpanding checks work without a service instance. Loaded or
 * expanded playlists are published through the static sCurrentPlaylist, which EXPAND and SAVE
 * read.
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

public class Audioplayer_1596268106_01daf0589d_PlaylistManager extends IntentService {
    /**
     * LOAD, EXPAND and SAVE are dispatched in onHandleIntent; CANCEL is acted on in
     * onStartCommand.
     */
    private static final String ACTION_LOAD =
            "com.RenbeRa.Audioplayer_1596268106_01daf0589d.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.RenbeRa.Audioplayer_1596268106_01daf0589d.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.RenbeRa.Audioplayer_1596268106_01daf0589d.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.RenbeRa.Audioplayer_1596268106_01daf0589d.PlaylistManager.action.CANCEL";

    /**
     * Result actions, delivered only to receivers registered with LocalBroadcastManager in this
     * process.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.RenbeRa.Audioplayer_1596268106_01daf0589d.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.RenbeRa.Audioplayer_1596268106_01daf0589d.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.RenbeRa.Audioplayer_1596268106_01daf0589d.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.RenbeRa.Audioplayer_1596268106_01daf0589d.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            "com.RenbeRa.Audioplayer_1596268106_01daf0589d.PlaylistManager.broadcast.ERROR";

    /**
     * The extra keys use the shorter "com.RenbeRa.PlaylistManager." prefix, so they do not start
     * with getActionPrefix().
     */
    private static final String EXTRA_FILENAME = "com.RenbeRa.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.RenbeRa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.RenbeRa.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.RenbeRa.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.RenbeRa.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.RenbeRa.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.RenbeRa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.RenbeRa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.RenbeRa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * setStatus mirrors every change into SharedPreferences.
     */
    private volatile PlaylistStatus status;
    /**
     * Static, so it outlives each service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist sCurrentPlaylist;
    /**
     * The PlaylistFile of the current load or save, held in a field so CANCEL and onDestroy on the
     * main thread can mark it CANCELLED.
     */
    private volatile Playlist.PlaylistFile file;
    /**
     * Set just before expand runs so CANCEL and onDestroy can call cancel() on it while it works.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by CANCEL, and nothing in this class resets it, so any LOAD or EXPAND this instance
     * handles afterwards reports a cancellation.
     */
    private volatile boolean cancelLoad;
    /**
     * Assigned in onCreate, which runs before any intent reaches onStartCommand or onHandleIntent.
     */
    private LocalBroadcastManager broadcastManager;


public Audioplayer_1596268106_01daf0589d_PlaylistManager() {
        // IntentService uses this string as the name of its worker thread.
        super("Audioplayer_1596268106_01daf0589d_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1596268106_01daf0589d_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // a max age of 0 accepts the saved playlist however old it is
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Shared prefix of every ACTION_ and BROADCAST_ string, letting a receiver match this
     * service's actions by prefix.
     */
    public static String getActionPrefix() {
        return "com.RenbeRa.Audioplayer_1596268106_01daf0589d.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist p) {
        sCurrentPlaylist = p;
    }

    static Playlist getCurrentPlaylist() {return sCurrentPlaylist;}

    /**
     * These checks read the stored status, not the instance field. Both isLoading and isSaving
     * also return true while EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStoredStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the key was never written. The file name must match saveStatus. A
     * stored string that names no PlaylistStatus constant makes valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences("com.RenbeRa.Audioplayer_1596268106_01daf0589d.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS"))
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
 @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load in progress is marked CANCELLED on destroy, but a file being written during
        // SAVING is left alone so the save can finish.
        if (status != PlaylistStatus.SAVING) {
            if (file != null) {
                if (file.isPending() || file.isRunning())
                    file.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }

        if (expander != null) {
            if (expander.isPending() || expander.isRunning())
                expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL must be handled here because onHandleIntent is still busy with the running
            // request. After the flags are set, stopSelf is called and the intent is still passed
            // on to super.onStartCommand below.
            if (ACTION_CANCEL.equals(action)) {
                cancelLoad = true;
                if (file != null) {
                    file.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to 24*60*60*1000 = 86,400,000 ms (one day).
                // createLoadIntent always passes 0, so this default applies only to intents built
                // elsewhere.
                long oldest = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                if (filename != null && !"".equals(filename)) {
                    final Playlist p = loadPlaylist(filename, oldest);
                    // Cancellation is checked after loadPlaylist returns, so a CANCEL that arrives
                    // mid-load wins even when p is non-null. The status becomes CANCELLED_LOADING
                    // and an ERROR broadcast carries the filename.
                    if (cancelLoad || (file != null && file.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (p != null) {
                        if (p != null) {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast is sent, so receivers can read it
                            // through getCurrentPlaylist.
                            sCurrentPlaylist = p;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, p.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    }
                    else {
                        // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        final Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
                else {
                    // A null or empty filename never touches the file system.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taken as a local snapshot so a later change to sCurrentPlaylist does not affect
                // this expansion.
                Playlist source = sCurrentPlaylist;
                if (source == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = source.id;
                Playlist expanded = null;
                // A missing extra yields 0, which is not a valid resource id, so getStringArray
                // below would throw Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null filename passes this check, so saveAfterExpanding can still be true;
                // savePlaylist then rejects the null name with ERROR_SAVING.
                if (!"".equals(filename))
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // An earlier CANCEL stops the expansion before any resources are read.
                if (cancelLoad) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, source.id);
                    return;
                }
                else if (source != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        expander = new Playlist.PlaylistExpander(source.id, source.title);
                        if (expander != null) {
                            String[] fileUrls = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.description = source.description;
                            expander.version = source.version;
                            expander.language = source.language;
                            expander.category = source.category;
                            expanded = expander.expand(fileUrls, titles, descriptions, trackTypes).getPlaylist();
                        }
                    }
                }
                // Cancellation during expand discards any result, even a non-null one.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    expanded = null;
                }
                else {
                    if (expanded != null) {
                        // Order of steps: status EXPANDED, AudioService notified, sCurrentPlaylist
                        // switched and broadcast sent, then an optional save, which changes status
                        // to SAVING and then SAVED or ERROR_SAVING with its own broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist before sCurrentPlaylist
                        // is switched to it.
                        AudioService.onPlaylistExpanded(expanded);
                        if (expanded != null) {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            sCurrentPlaylist = expanded;
                            i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(i);
                        }
                        if (saveAfterExpanding)
                            savePlaylist(expanded, filename);
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever sCurrentPlaylist holds; if it is null, or the filename is null or
                // empty, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(sCurrentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns a playlist only when the load is neither cancelled nor in error and the file is
     * fresh enough; otherwise it returns null with the status set. Example: oldest = 86,400,000
     * and a file modified 2 hours before loadTime gives age 7,200,000 ≤ oldest, so FRESH. A
     * negative age (timestamp after loadTime) gives STALE unless oldest ≤ 0. If the file was
     * cancelled without error, the status stays LOADING, and the caller's cancel check handles it.
     */
    private Playlist loadPlaylist(String filename, long oldest) {
        file = new Playlist.PlaylistFile();
        Playlist p = null;
        if (file != null) {
            try {
                // Age is measured from before the load starts, so a slow load does not make the
                // file look older.
                long loadTime = System.currentTimeMillis();
                file.load(this, filename);
                if (!file.isCancelled() && !file.hasError()) {
                    long age = loadTime - file.lastModified;
                    if (oldest <= 0 || (age >= 0 && age <= oldest)) {
                        p = file.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
                else if (file.hasError())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            } catch (FileNotFoundException fnf) {
                // Caught before IOException because FileNotFoundException is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }
    /**
     * setStatus runs before the file is created, so onDestroy sees SAVING and leaves this write
     * uncancelled.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            file = new Playlist.PlaylistFile(playlist);
            if (file != null) {
                try {
                    file.save(this, filename);
                    // SAVED is set only when save returns without an IOException; saved stays
                    // false on any caught failure.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    saved = true;
                } catch (IOException io) {
                    io.printStackTrace();
                }

                if (!saved) {
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first so a broadcast sent right after carries the new status even before
     * the preference write completes.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(i);
    }

    /**
     * commit writes synchronously on the worker thread, so the stored status is on disk before the
     * next step of the request runs.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs =
                getSharedPreferences("com.RenbeRa.Audioplayer_1596268106_01daf0589d.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is the current field value, so every caller sets the failure status before
     * calling this. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            i.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(i);
    }
}

/*
 * Runs playlist loading, expanding and saving as a queued background service and reports each
 * outcome through local broadcasts. onHandleIntent dispatches on the intent action to
 * loadPlaylist, to an in-line expand that builds a playlist from four string-array resources, or
 * to savePlaylist. Each step records progress with setStatus, which keeps a field and a
 * shared-preferences entry in step, so the static status queries can answer without the service.
 * The static currentPlaylist is the hand-off point: a successful load or expand sets it, and
 * expand and save read it. A cancel intent is caught in onStartCommand, outside the queue, and
 * flags the loader or expander in use.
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

public class Audioplayer_1596308015_9bf66b3dad_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance and is visible to any caller of
     * getCurrentPlaylist. Only broadcastPlaylistLoaded, broadcastPlaylistExpanded and
     * setCurrentPlaylist write it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onStartCommand and
     * onDestroy read it on the main thread to cancel it. savePlaylist also replaces it, so it
     * points at whichever file job ran last.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The in-memory copy of the persisted status; broadcastError and broadcastPlaylistNotLoaded
     * read it to fill their status extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent in onStartCommand; onHandleIntent checks it after a load and
     * before an expand.
     */
    private volatile boolean cancelled;

    /**
     * Sets the max age to 0L, and loadPlaylist skips the age check when the max age is 0 or less,
     * so a playlist loaded this way is accepted however old its file is.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(getActionPrefix() + getActionLoad(),
            null, context, Audioplayer_1596308015_9bf66b3dad_PlaylistManager.class);
        intent.putExtra(getPlaylistManagerExtraPrefix() + getExtraFilename(), fileName);
        intent.putExtra(getPlaylistManagerExtraPrefix() + getExtraMaxAgeMillisecs(), 0L);
        return intent;
    }

    static public String getActionPrefix() {
        return "com.RenbeRa.Audioplayer_1596308015_9bf66b3dad.PlaylistManager.";
    }

    static private String getBroadcastActionLoaded() {
        return getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    }

    static private String getBroadcastActionNotLoaded() {
        return getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    }

    static private String getBroadcastActionSaved() {
        return getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    }

    static private String getBroadcastActionExpanded() {
        return getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    }

    static private String getBroadcastActionError() {
        return getActionPrefix() + "broadcast.ERROR";
    }

    static private String getPlaylistManagerExtraPrefix() {
        return "com.RenbeRa.PlaylistManager.";
    }

    static private String getExtraFilename() {
        return "extra.FILENAME";
    }

    static private String getExtraMaxAgeMillisecs() {
        return "extra.MAX_AGE_MILLISECS";
    }

    static private String getExtraPlaylistId() {
        return "extra.PLAYLIST_ID";
    }

    static private String getExtraStatus() {
        return "extra.STATUS";
    }

    static private String getActionLoad() {
        return "action.LOAD";
    }

    static private String getActionExpand() {
        return "action.EXPAND";
    }

    static private String getActionSave() {
        return "action.SAVE";
    }

    static private String getActionCancel() {
        return "action.CANCEL";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Reads the status from shared preferences rather than the field, so code holding only a
     * ContextWrapper can see what the service last recorded. It returns UNKNOWN when no status has
     * been written yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(
            "com.RenbeRa.Audioplayer_1596308015_9bf66b3dad.PlaylistManager",
            Context.MODE_PRIVATE);
        if (settings != null && settings.contains(getPreferencesKeyStatus())) {
            s = PlaylistStatus.valueOf(settings.getString(getPreferencesKeyStatus(),
                PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    public Audioplayer_1596308015_9bf66b3dad_PlaylistManager() {
        super("Audioplayer_1596308015_9bf66b3dad_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + getActionLoad()).equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(getPlaylistManagerExtraPrefix()
                    + getExtraFilename());
                // defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(getPlaylistManagerExtraPrefix()
                    + getExtraMaxAgeMillisecs(), 86400000L);
                // A null or empty filename is reported as ERROR_LOADING without creating a loader;
                // the error broadcast then carries no filename extra when it is null.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist p = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after loadPlaylist returns, so a cancelled load
                    // reports CANCELLED_LOADING even if loadPlaylist left the status at LOADING.
                    if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // A null result covers a stale file, a missing file and a load error; the
                        // not-loaded broadcast carries the status that loadPlaylist set, so
                        // receivers can tell these apart.
                        if (p != null) {
                            broadcastPlaylistLoaded(p, filename);
                        } else {
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }
            } else if ((getActionPrefix() + getActionExpand()).equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist p = null;
                // Expanding needs a playlist already set, for example by an earlier load; without
                // one the branch at the end reports ERROR_EXPANDING with no ids.
                Playlist defaultPlaylist = getCurrentPlaylist();
                if (defaultPlaylist != null) {
                    String playlistId = defaultPlaylist.id;
                    // The four resource ids default to 0, which names no resource, so a sender has
                    // to supply each one for getStringArray to succeed.
                    int filesResId =
                        intent.getIntExtra(getPlaylistManagerExtraPrefix() +
                        "extra.FILES_RES_ID", 0);
                    int titlesResId =
                        intent.getIntExtra(getPlaylistManagerExtraPrefix() +
                        "extra.TITLES_RES_ID", 0);
                    int descriptionsResId =
                        intent.getIntExtra(getPlaylistManagerExtraPrefix() +
                        "extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId =
                        intent.getIntExtra(getPlaylistManagerExtraPrefix() +
                        "extra.TRACK_TYPES_RES_ID", 0);
                    String filename =
                        intent.getStringExtra(getPlaylistManagerExtraPrefix() +
                        getExtraFilename());
                    boolean saveAfterExpanding = false;
                    // Saving after expanding is honoured only when a filename extra is present;
                    // savePlaylist then rejects a null or empty filename with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(getPlaylistManagerExtraPrefix() +
                            "extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // A cancel that arrived before this point stops the expand before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, defaultPlaylist.id);
                        return;
                    } else {
                        if (defaultPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander starts with the current playlist's id and title,
                                // and the lines below copy its description, language, category and
                                // version, so the expanded playlist keeps that metadata and gains
                                // tracks from the four arrays.
                                expander = new Playlist.PlaylistExpander(
                                        defaultPlaylist.id, defaultPlaylist.title);
                                if (expander != null) {
                                    String[] trackFilenames =
                                        resources.getStringArray(filesResId);
                                    String[] tracksTitles =
                                        resources.getStringArray(titlesResId);
                                    String[] tracksDescriptions =
                                        resources.getStringArray(descriptionsResId);
                                    String[] tracksTypes =
                                        resources.getStringArray(trackTypesResId);
                                    expander.description = defaultPlaylist.description;
                                    expander.language = defaultPlaylist.language;
                                    expander.category = defaultPlaylist.category;
                                    expander.version = defaultPlaylist.version;
                                    p = expander.expand(trackFilenames, tracksTitles,
                                        tracksDescriptions, tracksTypes).getPlaylist();
                                }
                            }
                        }
                    }
                    // This check runs after building, so a cancel that arrives during expand
                    // still throws away the built playlist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (p != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast, so receivers of the expanded
                        // broadcast can expect the service to hold the new playlist already.
                        AudioService.onPlaylistExpanded(p);
                        broadcastPlaylistExpanded(p);
                        // Saving happens after the expanded broadcast, so a save error arrives as
                        // a separate error broadcast and does not undo EXPANDED.
                        if (saveAfterExpanding)
                            savePlaylist(p, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + getActionSave()).equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(getPlaylistManagerExtraPrefix() +
                    getExtraFilename());
                // Saves whatever playlist is current at this moment; with none, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ((getActionPrefix() + getActionCancel()).equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Setting the loader state to CANCELLED is what loadPlaylist and
                    // onHandleIntent test through isCancelled.
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still handed to the queue; by then onHandleIntent ignores it
        // because no branch matches.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) { // don't cancel saving in progress
            // Only a loader that is running or pending is marked cancelled, so a finished load
            // keeps its state.
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    static private String getPreferencesKeyStatus() {
        return "STATUS";
    }

    /**
     * commit writes synchronously, so a readStatus call made right after setStatus sees the new
     * value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences settings = getSharedPreferences(
            "com.RenbeRa.Audioplayer_1596308015_9bf66b3dad.PlaylistManager",
            Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus s) {
        this.status = s;
        saveStatus(getPreferencesKeyStatus(), s);
    }

    /**
     * The status extra comes from the field, so callers set the failure status first; each caller
     * here does, for example CANCELLED_LOADING before the cancelled-load error.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getBroadcastActionError());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(getPlaylistManagerExtraPrefix() + getExtraStatus(), status.name());
        if (filename != null) {
            intent.putExtra(getPlaylistManagerExtraPrefix() + getExtraFilename(), filename);
        }
        if (playlistId != null) {
            intent.putExtra(getPlaylistManagerExtraPrefix() + getExtraPlaylistId(), playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sets currentPlaylist before sending, so a receiver calling getCurrentPlaylist gets the
     * playlist named in the broadcast.
     */
    private void broadcastPlaylistLoaded(Playlist p, String filename) {
        if (p != null) {
            Intent intent = new Intent();
            intent.setAction(getBroadcastActionLoaded());
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(p);
            intent.putExtra(getPlaylistManagerExtraPrefix() + getExtraFilename(), filename);
            intent.putExtra(getPlaylistManagerExtraPrefix() + getExtraPlaylistId(), p.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(getBroadcastActionSaved());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(getPlaylistManagerExtraPrefix() + getExtraFilename(), filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist p) {
        if (p != null) {
            Intent intent = new Intent();
            intent.setAction(getBroadcastActionExpanded());
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(p);
            intent.putExtra(getPlaylistManagerExtraPrefix() + getExtraPlaylistId(), p.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(getBroadcastActionNotLoaded());
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(getPlaylistManagerExtraPrefix() + getExtraStatus(), status.name());
        intent.putExtra(getPlaylistManagerExtraPrefix() + getExtraFilename(), filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns a playlist only when the file loads without error or cancellation and passes the age
     * check; every other path returns null after recording a status, except a cancel without an
     * error, which leaves the status as LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist p = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // now is read before load, so the time spent loading the file does not count
                // toward its age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    long age = now - loader.lastModified;
                    // Example: with now at 10,000 and lastModified at 4,000, age is 6,000, which
                    // passes any max age of 6,000 or more; a lastModified of 12,000 gives age
                    // -2,000, which is stale whenever the max age is positive.
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        p = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(p);
                    }  else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Replaces loader with a file built from the playlist, so a cancel intent during the save
     * targets this file, while onDestroy leaves it alone because the status is SAVING.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(p);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
}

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

/** <p>Manages audio {@link Playlist}s. Can load an audio playlist in a background thread,
 * expand a playlist in the background, or save a playlist in the background.
 * When complete, broadcast the result.</p>
 *
 * <p>To load a playlist call {@link #startService(android.content.Intent)}
 * with the following data:</p>
 *
 * <ul><li>action: {@link #ACTION_LOAD}</li>
 * <li>extra: {@link #EXTRA_FILENAME}: A string containing the filename</li>
 * <li>extra: {@link #EXTRA_MAX_AGE_MILLISECS}: Optional. A long containing
 * the maximum age in milliseconds that the file may have in order to
 * activate. The default is {@link #DEFAULT_MAX_FILE_AGE_MILLISECS}.
 * A value of zero or less means no limit.</li></ul>
 *
 * <p>To expand a playlist call {@link #startService(android.content.Intent)}
 * with the data:</p>
 *
 * <ul><li>action: {@link #ACTION_EXPAND}</li>
 * <li>extras: the resources to expand</li>
 *
 * <li>extra: {@link #EXTRA_FILES_RES_ID}: A resource identifier of a string
 * array of filenames.</li>
 * <li>extra: {@link #EXTRA_TITLES_RES_ID}: A resource identifier of a
 * string array of titles.</li>
 * <li>extra: {@link #EXTRA_DESCRIPTIONS_RES_ID}: A resource identifier of a
 * string array of descriptions.</li>
 * <li>extra: {@link #EXTRA_TRACK_TYPES_RES_ID}: A resource identifier of a
 * string array of track types.</li>
 *
 * <li>extra: {@link #EXTRA_SAVE_AFTER_EXPANDING}: Optional. A boolean
 * indicating whether the playlist should be saved after expanding it.</li>
 * <li>extra: {@link #EXTRA_FILENAME}: If
 * {@link #EXTRA_SAVE_AFTER_EXPANDING} is set to true, then this must be
 * provided to indicate where to save the output file.</li>
 * </ul>
 *
 * <p>To save a playlist call {@link #startService(android.content.Intent)}
 * with the data:</p>
 *
 * <ul><li>action: {@link #ACTION_SAVE}</li>
 * <li>extra: {@link #EXTRA_FILENAME}: A string containing the filename
 * where the playlist should be saved</li></ul>
 *
 * <p>To cancel any outstanding operation, call
 * {@link #startService(android.content.Intent)} with the data:</p>
 *
 * <ul><li>action: {@link #ACTION_CANCEL}</li></ul>
 *
 *
 * <p>When a playlist has been loaded the manager broadcasts an Intent:</p>
 *
 * <ul><li>action: {@link #BROADCAST_PLAYLIST_LOADED}</li>
 * <li>extra: {@link #EXTRA_FILENAME}: A string containing the filename</li>
 * <li>extra: {@link #EXTRA_PLAYLIST_ID}: A string containing the ID
 * of the loaded playlist.</li></ul>
 *
 * <p>When an existing playlist file has <i>not</i> been loaded, the manager
 * broadcasts an Intent:</p>
 *
 * <ul><li>action: {@link #BROADCAST_PLAYLIST_NOT_LOADED}</li>
 * <li>extra: {@link #EXTRA_FILENAME}: A string containing the filename</li>
 * <li>extra: {@link #EXTRA_STATUS}: A string of a constant from the
 * {@link PlaylistStatus} enum.
 * Will be one of
 * <ul><li>{@link PlaylistStatus#STALE}
 * if the maximum age for playlist activation was exceeded.
 * See {@link #EXTRA_MAX_AGE_MILLISECS} for more information</li>
 * <li>{@link PlaylistStatus#NOT_FOUND} if the file was not found</li>
 * <li>or {@link PlaylistStatus#ERROR_LOADING},
 * if another error has occurred</li>
 * <li>and possibly other values.</li></ul></li></ul>
 *
 * <p>When a playlist has been expanded the manager broadcasts an Intent:</p>
 *
 * <ul><li>action: {@link #BROADCAST_PLAYLIST_EXPANDED}</li>
 * <li>extra: {@link #EXTRA_PLAYLIST_ID}: A string containing the ID of the
 * expanded playlist</li></ul>
 *
 * <p>When a playlist has been saved the manager broadcasts an Intent:</p>
 *
 * <ul><li>action: {@link #BROADCAST_PLAYLIST_SAVED}</li>
 * <li>extra: {@link #EXTRA_FILENAME}: A string containing the filename</li></ul>
 *
 * <p>When an error has occurred either loading, expanding, or saving the
 * manager broadcasts an Intent:</p>
 *
 * <ul><li>action: {@link #BROADCAST_ERROR}</li>
 * <li>extra: {@link #EXTRA_STATUS}: A string of a constant from the
 * {@link PlaylistStatus} enum. Will be one of
 * {@link PlaylistStatus#ERROR_LOADING},
 * {@link PlaylistStatus#CANCELLED_LOADING},
 * {@link PlaylistStatus#CANCELLED_EXPANDING},
 * {@link PlaylistStatus#ERROR_EXPANDING}, or {@link PlaylistStatus#ERROR_SAVING}</li>
 * <li>extra: {@link #EXTRA_FILENAME}: Optional. A string containing
 * the filename that was being loaded or saved</li>
 * <li>extra: {@link #EXTRA_PLAYLIST_ID}: Optional. A string containing the ID
 * of the playlist that was being expanded.</li></ul>
 *
 * <p>Query {@link #isLoading(android.content.ContextWrapper)},
 * {@link #isExpanding(android.content.ContextWrapper)},
 * or {@link #isSaving(android.content.ContextWrapper)} to find out whether
 * it is currently busy.</p>
 */
public class Audioplayer_1596302958_251daf98d7_PlaylistManager extends IntentService
{
    /**
     * Shared-preferences file holding the last status, so the static isLoading, isExpanding and
     * isSaving queries can read it from any component without a service instance.
     */
    private static final String PREFS = "com.RenbeRa.Audioplayer_1596302958_251daf98d7.PlaylistManager";

    //*
    //* Constants
    //*

    /*
     * Defaults
     */

    /** The default maximum age for activating a cached playlist file
     * (86.4 million milliseconds = 24 hours) */
    private static final long DEFAULT_MAX_FILE_AGE_MILLISECS = 86400000;


    //*
    //* Playlist triggers
    //*

    /** Load an audio playlist in a background thread.
     * Upon completion send a broadcast either with
     * {@link #BROADCAST_PLAYLIST_LOADED} or
     * {@link #BROADCAST_PLAYLIST_NOT_LOADED}.
     * See {@link #createLoadIntent(android.content.Context, String)}. */
    public static final String ACTION_LOAD = getPrefix() + "action.LOAD";

    /** Expand an audio playlist in a background thread.
     * Upon completion send a broadcast with {@link #BROADCAST_PLAYLIST_EXPANDED}
     * or {@link #BROADCAST_ERROR}. */
    public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";

    /** Save a {@link Playlist} in a background thread.
     * Upon completion send a broadcast either with
     * {@link #BROADCAST_PLAYLIST_SAVED} or
     * {@link #BROADCAST_ERROR}. */
    public static final String ACTION_SAVE = getPrefix() + "action.SAVE";

    /** Cancel a playlist loading, expanding or saving operation. */
    public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";


    //*
    //* Playlist status broadcasts
    //*

    /** Broadcast the successful loading of a {@link Playlist}. */
    public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";

    /** Broadcast the unsuccessful loading of a playlist. */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

    /** Broadcast the successful expansion of a {@link Playlist}. */
    public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /** Broadcast the successful saving of a {@link Playlist}. */
    public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";

    /** Broadcast an unsuccessful or cancelled loading, expanding or saving operation. */
    public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";


    //*
    //* Intent extras
    //*

    /** A string extra of the file to load, or of the file to save to. */
    public static final String EXTRA_FILENAME = "com.RenbeRa.PlaylistManager.extra.FILENAME";

    /** The optional maximum age in milliseconds for activating a cached
     * audio playlist file.
     * If the file is older than the value, it won't be activated.
     * The default is {@link #DEFAULT_MAX_FILE_AGE_MILLISECS} (24 hours).
     * If the value is zero or less, there is no limit on the age of the file. */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.RenbeRa.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /** The resource ID of the filenames to expand. Required for expanding. */
    public static final String EXTRA_FILES_RES_ID = "com.RenbeRa.PlaylistManager.extra.FILES_RES_ID";

    /** The resource ID of the track titles, used for expanding. */
    public static final String EXTRA_TITLES_RES_ID = "com.RenbeRa.PlaylistManager.extra.TITLES_RES_ID";

    /** The resource ID of the track descriptions, used for expanding. */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.RenbeRa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    /** The resource ID of the track types, used for expanding. */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.RenbeRa.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /** <p>An optional boolean extra of whether to save the playlist after expanding:</p>
     * <ul><li>If true, a {@link #EXTRA_FILENAME} extra must be provided too</li>
     * <li>If the playlist was saved, a broadcast will be sent with
     * {@link #BROADCAST_PLAYLIST_SAVED}</li></ul> */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.RenbeRa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** A broadcast extra that indicates the current status of the playlist
     * manager. Will be one of the values of {@link PlaylistStatus}. */
    public static final String EXTRA_STATUS = "com.RenbeRa.PlaylistManager.extra.STATUS";

    /** A broadcast extra that contains the ID of the {@link Playlist}
     * that was loaded or expanded. */
    public static final String EXTRA_PLAYLIST_ID = "com.RenbeRa.PlaylistManager.extra.PLAYLIST_ID";


    //*
    //* Member variables
    //*

    /** The current playlist. For variable to be globally accessible.
     * It may be a playlist for loading, expanding, or playing. */
    private static Playlist currentPlaylist;

    /** File loader. */
    private volatile Playlist.PlaylistFile fileLoader;

    /** Playlist expander. */
    private volatile Playlist.PlaylistExpander expander;

    /** Broadcast manager. Sends local broadcasts within the application. */
    private LocalBroadcastManager broadcastManager;

    /** The current status of the playlist manager. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Has this task been cancelled yet? */
    private volatile boolean cancelled;


    //*
    //* Constructors
    //*

    public Audioplayer_1596302958_251daf98d7_PlaylistManager()
    {
        // Name of the IntentService worker thread; intents are handled on it one at a time, in
        // arrival order.
        super("Audioplayer_1596302958_251daf98d7_PlaylistManager");
    }

    //*
    //* Static methods
    //*

    /**
     * Creates an {@link Intent} for loading a playlist.
     * Call {@link #startService(android.content.Intent)} to use it.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD,
                                         null,
                                         context,
                                         Audioplayer_1596302958_251daf98d7_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0L means no age limit, so intents built here never get the 24-hour default.
        // That default applies only when the extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    //*
    //* Instance methods
    //*

    /** Loads an audio playlist from the specified file.
     *
     * @param filename The name of the file to load.
     * @param maxAgeMilliSecs The maximum age in milliseconds that the file
     * may have to be activated. A value of zero or less means no limit.
     * @return The loaded playlist, or null if it was not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist result = null;
        PlaylistStatus errorCode;
        // Kept in a field, not a local, so onStartCommand and onDestroy can mark it CANCELLED
        // while the load is running.
        fileLoader = new Playlist.PlaylistFile();
        if (fileLoader != null)
        {
            try
            {
                // Taken before loading, so the time spent reading the file does not count toward
                // its age.
                final long now = System.currentTimeMillis();

                // Try to load the file first
                fileLoader.load(this, filename);

                // Check that the playlist file was not cancelled
                if (fileLoader.isCancelled() || fileLoader.hasError())
                {
                    // A failed load stores ERROR_LOADING; onHandleIntent then checks the cancel
                    // flags and reports either CANCELLED_LOADING or BROADCAST_PLAYLIST_NOT_LOADED.
                    if (fileLoader.hasError())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }

                // Check the file age
                if ( maxAgeMilliSecs > 0)
                {
                    // Example: with the 24-hour default of 86,400,000 ms, a file modified
                    // 90,000,000 ms before now is STALE. A negative age means a modification time
                    // in the future, and it is also treated as STALE.
                    long fileAge = now - fileLoader.lastModified;
                    if (fileAge < 0 || fileAge > maxAgeMilliSecs)
                    {
                        setStatus(PlaylistStatus.STALE); // return null result
                        return result;
                    }
                }

                // Convert the file to a playlist
                result = fileLoader.readPlaylist(this);
                // FRESH is stored before the audio service is told, so a status query made from
                // that callback already sees the loaded state.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
                return result;

            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // before the IOException one or NOT_FOUND is never reported.
                errorCode = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException ex)
            {
                ex.printStackTrace();
                errorCode = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(errorCode);
        }
        return result;
    }


    /** Reads either the status of the current operation or the most recent operation.
     * @param context The current context.
     * @return The current status of the playlist manager. */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant, so renaming an enum constant breaks values already saved on the device.
            result = PlaylistStatus.valueOf(statusName);
        }
        return result;
    }

    /**
     * Get the prefix of the action and broadcast names.
     */
    public static String getPrefix()
    {
        // The action and broadcast constants call this during class initialization, so it must not
        // read any static field. Extras use a different, shorter prefix.
        return "com.RenbeRa.Audioplayer_1596302958_251daf98d7.PlaylistManager.";
    }

    /** Sets the playlist that is currently selected to be expanded or saved. */
    static void setCurrentPlaylist(Playlist list)
    {
        // Static and shared by all threads; ACTION_EXPAND and ACTION_SAVE read it when they are
        // handled, not when they are queued.
        currentPlaylist = list;
    }

    /** Saves a playlist to disk.
     * @param playlist The playlist to save
     * @param filename The filename to save the playlist to.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null or empty filename or a null playlist reports ERROR_SAVING. The error broadcast
        // carries the filename only if it is non-null.
        if (playlist == null || filename == null || "".equals(filename))
        {
            // If no playlist or filename provided
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Stored in the field so onDestroy can see it; onDestroy skips cancelling the loader while
        // the status is SAVING.
        fileLoader = new Playlist.PlaylistFile(playlist);
        if (fileLoader == null)
        {
            return;
        }

        try
        {
            fileLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            // Returns here so a successful save never reaches the error path below.
            return;
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets both the in-memory status used in broadcasts and the persisted copy read by readStatus.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        saveStatus("STATUS", newStatus);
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
     * commit() writes synchronously, so a readStatus call right after setStatus returns the new
     * value. Blocking is acceptable here because this runs on the worker thread.
     */
    private void saveStatus(String name, PlaylistStatus value)
    {
        final SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(name, value.name());
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers must call setStatus with the error code
     * before calling this.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /** Gets the playlist that was last loaded, expanded or set. */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }


    /** Is a playlist being expanded currently?
     * @param context The context requesting the status, such as the current activity.
     * @return True if a playlist is being expanded in the background. */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }


    /** Is a playlist being loaded currently?
     * @param context The context requesting the status, such as the current activity.
     * @return True if a playlist is being loaded or expanded in the background. */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Is a playlist being saved currently? EXPANDING counts too, because an expand with
     * EXTRA_SAVE_AFTER_EXPANDING ends in savePlaylist.
     */
    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    //*
    //* Override methods
    //*

    @Override
    public void onCreate()
    {
        super.onCreate();
        // All broadcast helpers use this, so none of them may run before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save in progress is left to finish; only a load or an expansion is cancelled when the
     * service is destroyed.
     */
    @Override
    public void onDestroy()
    {
        // Notify the file loader to stop loading
        if (status != PlaylistStatus.SAVING)
        {
            if (fileLoader != null && (fileLoader.isRunning() || fileLoader.isPending()))
            {
                fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }

        // Notify the playlist expander to stop expanding
        if (expander != null && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     *
     * @param intent the startService() intent.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService can pass a null intent when it is restarted after its process was killed.
        if (intent == null)
        {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action))
        {
            // Set status
            setStatus(PlaylistStatus.LOADING);

            // Get intent arguments
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Absent extra means the 24-hour default; an explicit value of zero or less disables
            // the age check.
            final long maxFileAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_FILE_AGE_MILLISECS);

            // Check data
            if (filename == null || "".equals(filename))
            {
                // ERROR_LOADING is stored before broadcastError, which reads the status field.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename,null);
                return;
            }

            Playlist result = loadPlaylist(filename, maxFileAgeMillisecs);

            // Return if cancelled
            if (cancelled || (fileLoader != null && fileLoader.isCancelled())
                        ||   (expander != null && expander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename,null);
                return;
            }

            // Broadcast result if successful
            if (result != null)
            {
                // Double-check that result is not null
                if (result != null)
                {
                    final Intent intentLoaded = new Intent();
                    intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                    intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                    // Update static variable for reading by other threads
                    currentPlaylist = result;

                    // Send broadcast message
                    intentLoaded.putExtra(EXTRA_FILENAME, filename);
                    intentLoaded.putExtra(EXTRA_PLAYLIST_ID, result.id);
                    broadcastManager.sendBroadcast(intentLoaded);
                }
            // Broadcast that the loading did not execute
            } else {
                final Intent intentNotLoaded = new Intent();
                intentNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries STALE, NOT_FOUND or ERROR_LOADING, whichever loadPlaylist stored.
                intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
                intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intentNotLoaded);
            }
        } else if (ACTION_EXPAND.equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);

            // Work on a local reference to the current playlist
            final Playlist srcList = currentPlaylist;
            if (srcList == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = srcList.id;
            Playlist result = null;

            // Get intent arguments
            final int resId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns saving off. A missing one does not, and savePlaylist then
            // reports ERROR_SAVING.
            final boolean saveAfterExpanding = (!"".equals(saveFilename))
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // Check that the 'cancelled' boolean was not set at the last second
            if (cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, srcList.id);
                return;
            }
            // Expand the specified list
            else if (srcList != null)
            {
                final Resources res = getResources();
                if (res != null)
                {
                    // Create an expander
                    expander = new Playlist.PlaylistExpander(srcList.id, srcList.title);
                    if (expander != null)
                    {
                        // Load resources
                        final String[] files = res.getStringArray(resId);
                        final String[] titles = res.getStringArray(titlesRes);
                        final String[] descriptions = res.getStringArray(descriptionsRes);
                        final String[] trackTypes = res.getStringArray(trackTypesRes);
                        // The expanded playlist inherits these metadata fields from the source
                        // playlist.
                        expander.description = srcList.description;
                        expander.language = srcList.language;
                        expander.category = srcList.category;
                        expander.version = srcList.version;

                        // Expand files and titles
                        result = expander
                                .expand(files, titles, descriptions, trackTypes)
                                .getPlaylist();
                    }
                }
            } // End expanding

            // Broadcast result

            // If the expanding operation was cancelled
            if (expander != null && expander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);

            // If the expansion succeeded
            } else if (result != null)
            {
                setStatus(PlaylistStatus.EXPANDED);

                // Pass the expanded playlist to the audio service
                AudioService.onPlaylistExpanded(result);

                // Double-check that result is not null
                if (result != null)
                {
                    final Intent intentExpanded = new Intent();
                    intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);

                    // Update static variable for reading by other threads
                    currentPlaylist = result;

                    // Send broadcast message
                    intentExpanded.putExtra(EXTRA_PLAYLIST_ID, result.id);
                    broadcastManager.sendBroadcast(intentExpanded);
                }
                // Save the playlist to disk
                if (saveAfterExpanding)
                {
                    // Runs after the expanded broadcast; the status then moves from EXPANDED to
                    // SAVING and on to SAVED or ERROR_SAVING.
                    savePlaylist(result, saveFilename);
                }

            } else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if (ACTION_SAVE.equals(action))
        {
            setStatus(PlaylistStatus.SAVING);

            // Get intent arguments
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Save playlist
            savePlaylist(currentPlaylist, filename);

        } else if (ACTION_CANCEL.equals(action))
        {
            // Cancelling is handled in onStartCommand
        }

    }

    /**
     * Runs on the main thread as soon as the intent arrives, not after earlier intents finish.
     * That is why cancelling happens here instead of in onHandleIntent. stopSelf() destroys the
     * service, and intents still queued are dropped.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // If this was a cancelling instruction, then stop it
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (fileLoader != null)
            {
                fileLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
            if (expander != null)
            {
                expander.cancel();
            }
            stopSelf();
        }

        // The cancel intent is still queued, where onHandleIntent treats it as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}

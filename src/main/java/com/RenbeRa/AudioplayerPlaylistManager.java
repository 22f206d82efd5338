/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each result is reported as a local broadcast. Each step is recorded as a PlaylistStatus, both in
 * a field and in shared preferences, so the static helpers can read it from other components. A
 * loaded or expanded playlist is cached in the static lastPlaylist, and expand and save work only
 * on that cache, so a load or setCurrentPlaylist must come first. A cancel request arrives through
 * onStartCommand on the main thread and sets flags that the worker checks between steps.
 */
package com.RenbeRa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class AudioplayerPlaylistManager extends IntentService {

	/**
	 * Serves both as the root of action and broadcast names and as the shared-preferences file
	 * name that holds the status.
	 */
	private static final String NAMES_PREFIX = "com.RenbeRa.Audioplayer_1596303325_10fced520e.PlaylistManager";
	private static final String EXTRAS_PREFIX = "com.RenbeRa.PlaylistManager";
	private static final String LOAD_ACTION = NAMES_PREFIX+".action.LOAD";
	private static final String SAVE_ACTION = NAMES_PREFIX+".action.SAVE";
	private static final String EXPAND_ACTION = NAMES_PREFIX+".action.EXPAND";
	private static final String CANCEL_ACTION = NAMES_PREFIX+".action.CANCEL";
	private static final String LOAD_BROADCAST = NAMES_PREFIX+".broadcast.PLAYLIST_LOADED";
	private static final String SAVE_BROADCAST = NAMES_PREFIX+".broadcast.PLAYLIST_SAVED";
	private static final String EXPAND_BROADCAST = NAMES_PREFIX+".broadcast.PLAYLIST_EXPANDED";
	private static final String NOT_LOADED_BROADCAST = NAMES_PREFIX+".broadcast.PLAYLIST_NOT_LOADED";
	private static final String ERROR_BROADCAST = NAMES_PREFIX+".broadcast.ERROR";
	private static final String EXTRA_FILENAME = EXTRAS_PREFIX+".extra.FILENAME";
	private static final String EXTRA_STATUS = EXTRAS_PREFIX+".extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRAS_PREFIX+".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID = EXTRAS_PREFIX+".extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRAS_PREFIX+".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRAS_PREFIX+".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS_PREFIX+".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAS_PREFIX+".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS_PREFIX+".extra.SAVE_AFTER_EXPANDING";
	private static final String STATUS_PREF = "STATUS";

	/**
	 * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile fileTask;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the cached playlist outlives a single service instance and is shared by load,
	 * expand, save and the static accessors.
	 */
	private static Playlist lastPlaylist;
	
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    
	public AudioplayerPlaylistManager() {
		super("Audioplayer_1596303325_10fced520e_PlaylistManager");
	}    
    
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish when the service is destroyed, while a pending or
		// running load is marked cancelled.
		if (status != PlaylistStatus.SAVING && fileTask != null && (fileTask.isRunning() || fileTask.isPending())) {
			fileTask.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is acted on here because onStartCommand runs at once on the main thread, whereas
		// onHandleIntent would queue it behind the work it is meant to stop.
		if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
			cancelled = true;
			if (fileTask != null) {
				fileTask.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent ignores it when it reaches that
		// branch.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
		    if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
		    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
		    	// The default is 86,400,000 ms, but createLoadIntent always puts 0, which turns
		    	// the age check off.
		    	final long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);// 24 hours
		        handleLoadFile(filename, maxAgeInMillisecs);
		    } 
		    else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Get the cached master playlist
		    	Playlist expandedPlaylist = null;
		    	// Read once into a local, so a concurrent setCurrentPlaylist cannot swap the
		    	// master during expansion.
		    	final Playlist masterPlaylist = lastPlaylist;
		    	String masterPlaylistId = null;
		    	if (masterPlaylist != null) {
			    	masterPlaylistId = masterPlaylist.id;
			    	// Get the parameters from the intent
			    	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			    	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			    	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			    	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			    	String filename = intent.getStringExtra(EXTRA_FILENAME);
			    	boolean saveOnFinished = false;
			    	// An empty filename disables saving after expansion; a null filename gets past
			    	// this check, and savePlaylist then reports ERROR_SAVING.
			    	if (!"".equals(filename)) {
			    		saveOnFinished = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			    	}
					// The check comes before the resource arrays are read, so a cancel that
					// arrived earlier skips the whole expansion.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, masterPlaylist.id);
						return;
					}
					else if (masterPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
				    		expander = new Playlist.PlaylistExpander(masterPlaylist.id, masterPlaylist.title);
				    		if (expander != null) {
				    			String[] files = res.getStringArray(filesResId);
				    			String[] titles = res.getStringArray(titlesResId);
				    			String[] descriptions = res.getStringArray(descriptionsResId);
				    			String[] trackTypes = res.getStringArray(trackTypesResId);
				    			expander.language = masterPlaylist.language;
				    			expander.version = masterPlaylist.version;
				    			expander.description = masterPlaylist.description;
				    			expander.category = masterPlaylist.category;
				    			// The four resource arrays are passed as parallel lists, and the
				    			// expanded playlist takes the master's id and title plus the
				    			// metadata copied above.
				    			expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).getPlaylist();
				    		}
						}
					}
					// If the expansion was cancelled, do no saving or broadcasting of the result
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, masterPlaylistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is given the expanded playlist, not the master one.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							// Cache the expanded playlist
					        Intent broadcastIntent = new Intent();
					        broadcastIntent.setAction(EXPAND_BROADCAST);
				        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        	// The expanded playlist replaces the master in the cache, so a later
				        	// SAVE writes it and a later EXPAND starts from it.
				        	lastPlaylist = expandedPlaylist;
				        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					        broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save happens after EXPANDED has been broadcast, so listeners hear of
						// the expansion before the save finishes.
						if (saveOnFinished) {
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, masterPlaylistId);
					}
					
		    	}
		    	else {
		    		// No cached master playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
		    	}
		    	
		    }
		    else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
		    	// SAVE writes whatever playlist is cached; if nothing is cached, savePlaylist
		    	// reports ERROR_SAVING.
		    	final Playlist playlist = lastPlaylist;
		    	final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	
		    	savePlaylist(playlist, filename);
		    }
		    else if (CANCEL_ACTION.equals(action)) {
		    	// Cancelling is handled in onStartCommand
		    }
		}
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(LOAD_ACTION, null, context, AudioplayerPlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist read the file whatever its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null or empty filename, or an IOException all end at ERROR_SAVING
		// with an error broadcast that carries the filename.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			fileTask = new Playlist.PlaylistFile(playlist);

			if (fileTask == null) {
				return;
			}
			try {
				fileTask.save(this, filename);
				// The status is set before the broadcast, so receivers that read the stored status
				// see SAVED.
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/*
	 * Loads the playlist from the given file. If maxAgeInMillisecs is positive and the
	 * file is older than that (or dated in the future), the playlist is not loaded
	 * and the status is set to STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs) {
		Playlist playlist = null;
		fileTask = new Playlist.PlaylistFile();
		if (fileTask != null) {
			try {
				// The age is measured from the time just before loading starts, so the time spent
				// loading does not count toward it.
				long startTime = System.currentTimeMillis();
				fileTask.load(this, filename);
				// A cancelled task without an error returns null and leaves the status at LOADING;
				// handleLoadFile then reports the cancellation.
				if (fileTask.isCancelled() || fileTask.hasError()) {
					if (fileTask.hasError()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}
				else {
					long fileTime = fileTask.lastModified;
					long ageInMillisecs = startTime - fileTime;
					// Example: with a max age of 86,400,000 ms, a file modified 90,000,000 ms
					// earlier is STALE, and so is one with a future timestamp (negative age); with
					// a max age of 0 or less, the file is always read.
					if (maxAgeInMillisecs <= 0 || (!(ageInMillisecs < 0) && !(ageInMillisecs > maxAgeInMillisecs))) {
						playlist = fileTask.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);								
						// Set the cached instance in AudioService
						AudioService.onPlaylistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);								
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
    private void handleLoadFile(String filename, long maxAgeInMillisecs) {
        
    	if (filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_LOADING);
			broadcastError(filename, null);
            return;
        }

    	Playlist playlist = loadPlaylist(filename, maxAgeInMillisecs);

		// Checked after loading so that a cancel arriving mid-load discards even a successfully
		// read playlist without caching it.
		if (cancelled || (fileTask != null && fileTask.isCancelled()) || (expander != null && expander.isCancelled())) {
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(filename, null);
			return;
		}

        if (playlist != null) {
            // Broadcast that the file has been loaded
        	if (playlist != null) {
	            Intent intent = new Intent();
	            intent.setAction(LOAD_BROADCAST);
	        	intent.addCategory(Intent.CATEGORY_DEFAULT);
	        	// The cache is updated only when a playlist was actually read.
	        	lastPlaylist = playlist;
	        	intent.putExtra(EXTRA_FILENAME, filename);
	        	intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	            broadcastManager.sendBroadcast(intent);
        	}
        }
        else {
            // Broadcast that nothing could be loaded
            Intent intent = new Intent();
            intent.setAction(NOT_LOADED_BROADCAST);
        	intent.addCategory(Intent.CATEGORY_DEFAULT);
        	// Listeners learn why nothing was loaded from the status name, such as STALE,
        	// NOT_FOUND or ERROR_LOADING.
        	intent.putExtra(EXTRA_STATUS, status.name());
        	intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(SAVE_BROADCAST);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status is taken from the field, so callers must call setStatus before this to report the
     * right cause.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
        broadcastManager.sendBroadcast(intent);
    }

	/**
	 * The field serves this instance, and the stored copy lets other components read the status
	 * through readStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS_PREF, status);
	}
	
	private void saveStatus(String key, PlaylistStatus statusEnum) {
    	SharedPreferences settings = getSharedPreferences(NAMES_PREFIX, Context.MODE_PRIVATE); 
    	if (settings != null) {
    		SharedPreferences.Editor editor = settings.edit();
	        if (editor != null) {
	        	editor.putString(key, statusEnum.name());
	        	// commit writes synchronously, so the status is stored before the next step, such
	        	// as a broadcast, runs.
	        	editor.commit();
	        }
    	}
    }
	
	/**
	 * These helpers read the stored status rather than the field, because callers have no service
	 * instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus statusResult = PlaylistStatus.UNKNOWN;
    	SharedPreferences settings = context.getSharedPreferences(NAMES_PREFIX, Context.MODE_PRIVATE); 
    	if (settings != null) {
	        if (settings.contains(STATUS_PREF)) {
	        	// The fallback default is never used here, since the key's presence is checked
	        	// first.
	        	statusResult = PlaylistStatus.valueOf(settings.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
	        }
    	}
    	return statusResult;
    }
	
	/**
	 * Lets other code seed the cache so that EXPAND or SAVE can run without a prior LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return lastPlaylist;
	}
	
	public static String getPrefix() {
		// The trailing dot lets callers append names directly after the shared prefix.
		return NAMES_PREFIX + ".";
	}
}

/*
 * Runs playlist loading, expanding and saving as queued work on the IntentService worker thread,
 * and reports each outcome through local broadcasts. LOAD reads a playlist file, checks its age
 * and stores the result in the static currentPlaylist. EXPAND builds a new playlist on top of that
 * current playlist from string-array resources, and can save it afterwards; SAVE writes the
 * current playlist to a file. Every step goes through setStatus, which also stores the status in
 * shared preferences so the static helpers can query it from any context. A cancel arrives on the
 * main thread through onStartCommand, and the worker checks for it between steps.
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

public class Audioplayer_1596265683_21e80c62fb_PlaylistManager extends IntentService 
{
	// intent actions
	private static final String ACTION_LOAD = "com.RenbeRa.Audioplayer_1596265683_21e80c62fb.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.RenbeRa.Audioplayer_1596265683_21e80c62fb.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.RenbeRa.Audioplayer_1596265683_21e80c62fb.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.RenbeRa.Audioplayer_1596265683_21e80c62fb.PlaylistManager.action.CANCEL";

	// broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = "com.RenbeRa.Audioplayer_1596265683_21e80c62fb.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.RenbeRa.Audioplayer_1596265683_21e80c62fb.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.RenbeRa.Audioplayer_1596265683_21e80c62fb.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.RenbeRa.Audioplayer_1596265683_21e80c62fb.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "com.RenbeRa.Audioplayer_1596265683_21e80c62fb.PlaylistManager.broadcast.ERROR";

	// intent extras
	private static final String EXTRA_FILENAME = "com.RenbeRa.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.RenbeRa.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.RenbeRa.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.RenbeRa.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.RenbeRa.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.RenbeRa.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.RenbeRa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.RenbeRa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.RenbeRa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// shared preferences
	private static final String PLAYLISTMANAGER_PREF_FILE = "com.RenbeRa.Audioplayer_1596265683_21e80c62fb.PlaylistManager";
	/**
	 * Key under which putStatus stores the enum constant's name; getStatus reads the same key.
	 */
	private static final String PREF_KEY_STATUS = "STATUS";

	// members
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * These volatile fields are written on the main thread in onStartCommand and onDestroy and
	 * read on the worker thread in onHandleIntent, so a cancel becomes visible to the worker
	 * between steps.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set when a CANCEL arrives and cleared nowhere in this class, so any later LOAD or EXPAND
	 * handled by the same instance also ends as cancelled.
	 */
	private volatile boolean cancelRequested;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service instance; EXPAND and SAVE act on whatever LOAD,
	 * EXPAND or setCurrentPlaylist left here.
	 */
	private static Playlist currentPlaylist;

	// constructor
	public Audioplayer_1596265683_21e80c62fb_PlaylistManager() 
	{
		super("Audioplayer_1596265683_21e80c62fb_PlaylistManager");
	}

	// lifecycle methods
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override  
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// CANCEL is handled here because IntentService runs intents one at a time on its worker,
		// so a cancel queued there would only be seen after the running load or expand had
		// finished. The intent is still passed to super below and reaches onHandleIntent, which
		// matches no branch for it.
		if(intent != null && ACTION_CANCEL.equals(intent.getAction())){
			cancelRequested = true;
			if(playlistLoader != null){
				playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;			
			}
			if(playlistExpander != null){
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}	
	
	@Override
	public void onDestroy() {
		// Unless the playlist is being saved, stop any loading that is in progress.
		// Any expanding that is in progress is always stopped.
		if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()) ) {
			playlistLoader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())){
			playlistExpander.cancel();
		}
		super.onDestroy();		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set first so isLoadingOrExpanding reports true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age is one day
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// A missing or empty filename fails before any file access; sendError reads the
				// status field, so ERROR_LOADING must be set before it is called.
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
					return;
				}
				
				// Load the playlist - null if it is missing, too old, could not be read or the load was cancelled.
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				
				// Checked before the null test because a cancelled load also returns null while
				// the status is still LOADING; this reports it as CANCELLED_LOADING instead of
				// sending a NOT_LOADED broadcast.
				if(cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()) ){
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename, null);
					return;
				}
				
				if(playlist != null)
				{
					// playlist has been loaded - send a broadcast to inform the player it has been loaded.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast goes out so a receiver calling
					// getCurrentPlaylist already sees the new playlist.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);	
					broadcastManager.sendBroadcast(broadcast);
				}
				else
				{
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);					
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Holds whatever loadPlaylist left: NOT_FOUND, STALE or ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);	
					broadcastManager.sendBroadcast(broadcast);
				}				
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				
				
				if(playlist != null)
				{
					playlistId = playlist.id;
					// An absent resource extra yields 0, so callers are expected to supply all
					// four ids.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					
					// Saving needs a filename that is not empty and SAVE_AFTER_EXPANDING set to
					// true; the extra defaults to false.
					boolean savePlaylist = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before expansion began skips the resource work
					// entirely.
					if(cancelRequested)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlist.id);	
						return;
					}
					else
					{
						expandedPlaylist = expandPlaylist(playlist,
																	filesResId, 
																	titlesResId,
																	descriptionsResId,
																	trackTypesResId);
					}
					
					// expandPlaylist returns null for both cancel and failure, so the expander is
					// checked here to tell CANCELLED_EXPANDING apart from ERROR_EXPANDING.
					if(playlistExpander != null && playlistExpander.isCancelled()){
 						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlistId);	
						return;						
					}
					
					if(expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist; currentPlaylist is
						// swapped to it below.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if(expandedPlaylist != null){
							// tell any clients that the playlist has been expanded.
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);					
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);	
							broadcastManager.sendBroadcast(broadcast);
						}
						if(savePlaylist)
						{
							// Runs within this same intent, so the status moves from EXPANDED to
							// SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else // playlist not expanded
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						sendError(null, playlistId);					
					}
				}
				else
				{
					// EXPAND without a current playlist, for example before any successful LOAD,
					// sends an error broadcast with neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);	
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before savePlaylist checks its arguments, so a null playlist or
				// empty filename still ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, the file is missing or it can't be
	 * read. Cancel leaves the status unchanged; failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		playlistLoader = new Playlist.PlaylistFile();
		
		if(playlistLoader != null){
			try {
				// The clock is read before the file is loaded, so age is measured from when this
				// load began.
				final long currentTimeMillisecs = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// On a loader error the status becomes ERROR_LOADING here; a cancel returns null
				// with the status still LOADING, for onHandleIntent to turn into
				// CANCELLED_LOADING.
				if(playlistLoader.hasError())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if(playlistLoader.isCancelled() || playlistLoader.hasError()) // if the load was cancelled or it failed, return null
					return null;
				
				// Example: with the one-day default of 86400000 ms, a file last modified 90000000
				// ms ago is stale, and a lastModified later than now gives a negative age, which
				// is also stale. A maxAgeMillisecs of 0 or less, as createLoadIntent sends, skips
				// the check.
				long age = currentTimeMillisecs - playlistLoader.lastModified;
				if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)){ // determine if the playlist is stale
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				// load was successful and playlist is not too old, return it
				Playlist playlist = playlistLoader.readPlaylist(this);
				// FRESH is set and AudioService is notified before the playlist is returned for
				// onHandleIntent to store as currentPlaylist.
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			} 
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}

	/**
	 * Builds a new playlist from four parallel string arrays. It keeps the description, language,
	 * category and version, and returns null on failure or cancel.
	 */
	private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) 
	{
		Playlist expandedPlaylist = null;
		Resources res = getResources();
		
		if(res != null)
		{
			// Only the id and title go to the constructor; the other four fields are copied below,
			// before expand runs.
			playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
			
			if(playlistExpander != null)
			{
				// get resources.
				String[] files = res.getStringArray(filesResId); 
				String[] titles = res.getStringArray(titlesResId);
				String[] descriptions = res.getStringArray(descriptionsResId);
				String[] trackTypes = res.getStringArray(trackTypesResId);
			
				// copy the playlist's fields and expand it.
				playlistExpander.description = playlist.description;
				playlistExpander.language = playlist.language;
				playlistExpander.category = playlist.category;
				playlistExpander.version = playlist.version;
				expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).getPlaylist();
				
				if(expandedPlaylist == null || playlistExpander.isCancelled())
					return null; // error expanding playlist or cancelled
			}
		}
		// playlist has been expanded, return the new playlist.
		return expandedPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) 
	{
		if(playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// playlistLoader now refers to this save, so a CANCEL arriving during the save sets
			// this file's state to CANCELLED.
			playlistLoader = new Playlist.PlaylistFile(playlist);
			
			if(playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					sendPlaylistSaved(filename);
					return;
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached both for invalid arguments and for an IOException from save; the success path
		// returns above.
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
	}
	
	private void setStatus(PlaylistStatus newStatus)
	{
		// The field serves this instance; the preference copy lets the static getStatus answer
		// from another component.
		status = newStatus;
		putStatus(PREF_KEY_STATUS, newStatus);
	}
	
	private void putStatus(String tag, PlaylistStatus status) 
	{
		SharedPreferences prefs = getSharedPreferences(PLAYLISTMANAGER_PREF_FILE, Context.MODE_PRIVATE);
		if(prefs != null){
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null){
				editor.putString(tag, status.name());
				// commit writes synchronously, so the stored status is up to date before the next
				// step or broadcast.
				editor.commit();
			}
		}
	}
		
	private void sendPlaylistSaved(String filename) {
	
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void sendError(String filename, String playlistId) 
	{ 
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);					
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field when the broadcast is sent, which is why each caller
		// sets the failure status first.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if(filename != null){
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null){
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLISTMANAGER_PREF_FILE, Context.MODE_PRIVATE);
		
		// Without a stored key the result stays UNKNOWN; putStatus only ever stores a constant's
		// name, which valueOf needs.
		if(prefs != null && prefs.contains(PREF_KEY_STATUS)){
			status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context){
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);

	}

	static boolean isSavingOrExpanding(ContextWrapper context){
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);

	}
	
	static boolean isExpanding(ContextWrapper context){
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1596265683_21e80c62fb_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so a load started by this
		// intent never reports STALE.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	// prefix of this service's actions and broadcasts
	public static String getIntentPrefix() {
		// Matches the start of each action and broadcast string, but not the extra keys or the
		// preference file name.
		return "com.RenbeRa.Audioplayer_1596265683_21e80c62fb.PlaylistManager.";
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets other components replace the playlist that EXPAND and SAVE work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}

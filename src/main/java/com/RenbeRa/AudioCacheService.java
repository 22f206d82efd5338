package com.RenbeRa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Audio Cache Service
public class AudioCacheService extends Service implements CacheStatusListener {
	/**
	 * Shared by every service instance and outlives onDestroy. putCache creates it lazily as a
	 * ConcurrentHashMap, so it is null until the first registration.
	 */
	private static Map<String,AudioCacheMap> caches; // caches by file name
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Raised once per startForegroundNotification call and lowered in decrementForeground. The
	 * foreground state ends when it reaches zero.
	 */
	private int foregroundCount;
	private String currentFile = "";
	private String savingFile;
	private String loadingFile;
	LocalBroadcastManager broadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver; // listen for updates to other caches
	/**
	 * Null whenever no download is pending. removePendingDownload releases the set once it
	 * empties.
	 */
	private Set<String> pendingDownloads;
	private String pendingFile = "";
	private CacheStatusListener.CacheStatusCallback statusCallback;

	private AudioCacheMap.CacheDeleteCallback deleteCallback = new AudioCacheMap.CacheDeleteCallback() {
		@Override
		public final void onDeleted(final String fromURI, String filePath, boolean deleted) {
			if(deleted) {
				broadcastDeleted(fromURI, filePath);
			} else {
				broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};

	private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteCallback); // current cache

	private CacheStatusListener.CacheStatusCallback cacheStatusCallback = new CacheStatusListener.CacheStatusCallback() {
		@Override
		public final void onStatusChanged(String fromURI, CacheItem.Status status) {
			// Update last change time to force write to disk
			touchLastChangeTime();
			// Broadcast status change for cache item
			Intent intent = new Intent();
			// The item URI travels under the FILE extra and the status as its enum name.
			intent.setAction("com.RenbeRa.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.RenbeRa.extra.STATUS", status.name());
			intent.putExtra("com.RenbeRa.extra.FILE", fromURI);
			broadcastManager.sendBroadcast(intent);
			// Call external listener if there is one
			if(statusCallback != null) {
				statusCallback.onStatusChanged(fromURI,status);
			}
		}
	};

	/**
	 * Passed as the first constructor argument to every AudioCacheMap this service creates.
	 */
	static int defaultCacheSize()
	{
		return 1024;
	}

	private void touchLastChangeTime()
	{
		lastChangeTime = System.currentTimeMillis();
	}

	private void touchLastSaveTime()
	{
		lastSaveTime = System.currentTimeMillis();
	}

	private NotificationCompat.Builder getNotificationBuilder()
	{
		if(notificationBuilder == null) {
			// Package notification builder
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);

		}
		return notificationBuilder;
	}

	private boolean hasPendingChanges()
	{
		// Both times start at 0, so a fresh service has nothing to save. A change and a save in
		// the same millisecond count as saved.
		return (lastChangeTime > lastSaveTime);
	}

	final boolean isPending(String fromURI)
	{
		// Null-safe on both the set and the URI, so it is false while nothing is pending.
		return ((pendingDownloads != null) && (fromURI != null) && pendingDownloads.contains(fromURI));
	}

	private void addPendingDownload(String fromURI)
	{
		if(pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(fromURI);
	}

	
	private void removePendingDownload(String fromURI)
	{
		if(pendingDownloads != null)
		{
			pendingDownloads.remove(fromURI);
			// release the set if it is empty
			if(pendingDownloads.isEmpty()) {
				pendingDownloads = null;
			}
		}
	}

	private void startForegroundNotification(Notification notification)
	{
		// startForeground with the same id only updates the notification, but the count still
		// rises on each call.
		++foregroundCount;
		startForeground(R.id.audio_download_notification, notification);
	}

	private void saveIfChanged()
	{
		if(hasPendingChanges()) {
			saveCache(currentFile);
		}
	}

	private void saveCache(String filename)
	{
		startSaver(filename, cache);
	}

	// Load the cache for the new file, possibly merging with the old cache
	private void switchCache(String newFile, boolean merge)
	{
		// Make sure cache exists
		AudioCacheMap newCache = getCache(newFile);
		// With no registered cache, a new empty one replaces the current cache even when merge is
		// true. The loader then fills it, and its LOADED broadcast finds this same map again.
		if(newCache == null) {
			// set up a default cache
			cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
			cache.statusCallback = cacheStatusCallback;
			// put it in the global cache collection
			putCache(newFile,cache);
			// start loader to load the new cache
			startLoader(newFile);
		} else {
			// Update the listeners
			newCache.deleteCallback = deleteCallback;
			newCache.statusCallback = cacheStatusCallback;
			// Do the merge
			if(merge && (cache != null) && (newCache != cache)) {
				newCache.mergeFrom(cache);
			}
			// Replace current cache
			cache = newCache;
		}
		// Set the current file - do this last
		currentFile = newFile;
	}

	final void startLoader(String filename)
	{
		// Check whether loader is already running on this file
		if((filename == null) || (filename.length() <= 0) || filename.equals(loadingFile)) return;
		// Start separate cache load thread
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.RenbeRa.extra.FILENAME", filename);
		loadingFile = filename;
		startService(intent);
		// Remove pending file once its load has started
		if(filename.equals(pendingFile)) pendingFile = "";
	}

	private void startSaver(String filename, AudioCacheMap cache)
	{
		// Check whether a save is already running on this file
		if(filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFile)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			putCache(filename,cache);
			intent.putExtra("com.RenbeRa.extra.FILENAME", filename);
			savingFile = filename;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.RenbeRa.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.RenbeRa.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.RenbeRa.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.RenbeRa.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromURI, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.RenbeRa.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.RenbeRa.extra.FROM_URI", fromURI);
		intent.putExtra("com.RenbeRa.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromURI, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.RenbeRa.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.RenbeRa.extra.FROM_URI", fromURI);
		intent.putExtra("com.RenbeRa.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String fromURI, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.RenbeRa.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.RenbeRa.extra.FROM_URI", fromURI);
		intent.putExtra("com.RenbeRa.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.RenbeRa.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// FILE is sent empty so listeners reading it get a string rather than null.
		intent.putExtra("com.RenbeRa.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String file, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.RenbeRa.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.RenbeRa.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.RenbeRa.extra.FILE", file);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns false and changes nothing when the filename is missing, equals the current file, or
	 * has no registered cache. Otherwise the current cache is merged into the loaded one, and the
	 * result becomes the current cache under the current file name. The old file is then deleted,
	 * marked not found and dropped from the collection. The result is true once past those checks,
	 * without waiting for the asynchronous delete.
	 */
	static boolean mergeAndDelete(AudioCacheService service, String filename)
	{
		// Do nothing if filename is missing or same as current
		if((filename == null) || (filename.length() <= 0) || filename.equals(service.currentFile)) {
			return false;
		}
		AudioCacheMap cache = getCache(filename);
		// Don't do anything if there's no cache
		if(cache == null) return false;
		// Do the merge
		if(cache != null) {
			// Assign the callbacks
			cache.deleteCallback = service.deleteCallback;
			cache.statusCallback = service.cacheStatusCallback;
			if((cache != service.cache) && (service.cache != null)) {
				cache.mergeFrom(service.cache);
			}
			// Make this the current cache
			service.cache = cache;
			// Register it under the current file
			putCache(service.currentFile,service.cache);
		}
		// Delete the file/cache after marking it deleted
		File file = service.getFileStreamPath(filename);
		String path = file.getAbsolutePath();
		boolean deleted = true;
		if(file.exists()) {
			new FileDeleter(new FileDeleter.FileDeleteCallback() {
				@Override
				public final void onResult(boolean deleted) {
					// Nothing to do on completion
				}
			}).execute(new String[]{path});
		}
		// Marked before the collection entry is removed, so requestLoad will not ask for this file
		// again.
		markNotFound(service,filename);
		// Remove the cache when done using it
		if((filename != null) && (filename.length() > 0) && (caches != null)) {
			caches.remove(filename);
		}
		return deleted;
	}

	private static void markNotFound(Context context, String filename)
	{
		// Remember that file is not in cache
		if((filename != null) && (filename.length() > 0)) {
			SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if(settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if(editor != null) {
					// The same key format is read by requestLoad. Both must use the
					// "AudioCacheService" preferences and the "notfound_" prefix.
					final String setting = "notfound_" + filename;
					editor.putBoolean(setting, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * An empty or null filename is ignored. A null cache removes the entry.
	 */
	public static void putCache(String filename, AudioCacheMap cache)
	{
		// Valid filenames only!
		if((filename != null) && (filename.length() > 0)) {
			if(caches == null) {
				// New thread-safe map
				caches = new ConcurrentHashMap<String,AudioCacheMap>();
			}
			if(caches != null) {
				if(cache != null) {
					caches.put(filename,cache);
				} else {
					caches.remove(filename);
				}
			}
		}
	}

	public static AudioCacheMap getCache(String filename)
	{
		// Valid filenames only!
		return ((filename != null) && (filename.length() > 0) && (caches != null)) ? caches.get(filename) : null;
	}

	/**
	 * filename must not be null. Setting the same file again does nothing. For the first file, the
	 * items gathered so far are merged into that file's cache. Otherwise the current cache is
	 * registered and saved under its old name before switching without a merge.
	 */
	public final void setCurrentFile(String filename)
	{
		if(filename.length() > 0) {
			if(cache != null) {
				if(filename.equals(currentFile)) return;
				if((currentFile == null) || (currentFile.length() <= 0)) {
					// No current file yet: keep the existing cache contents
					switchCache(filename,true);
					return;
				}
				// Save any changes to the current cache
				putCache(currentFile, cache);
				saveCache(currentFile);
			}
			switchCache(filename,false);
		}
	}

	public final void setItemLocked(String fromURI, boolean locked)
	{
		if(cache != null) cache.setLocked(fromURI, locked);
	}

	public final void setItemStatus(String fromURI, CacheItem.Status status)
	{
		if(cache != null) cache.setStatus(fromURI, status);
	}

	public final void setItemSize(String fromURI, int size)
	{
		if(cache != null) cache.setSize(fromURI, size);
	}

	public final void setItemSizeAndStatus(String fromURI, int size, CacheItem.Status status)
	{
		if(cache != null) cache.setSizeAndStatus(fromURI, size, status);
	}

	public final CacheItem getCacheItem(String fromURI)
	{
		// CacheItem.empty() stands in for any lookup while no cache is set.
		return (cache != null) ? cache.getItem(fromURI) : CacheItem.empty();
	}

	// Return the path where the cache writes downloaded files
	public final String getCacheDirectory()
	{
		String directory = "";
		if(cache != null) {
			directory = cache.getDirectory();
		}
		return directory;
	}

	/**
	 * For "/music/a.mp3" it returns "a.mp3", and for "C:\x\b.mp3" it returns "b.mp3". '/' is tried
	 * first, so a mixed path splits at its last '/'. A path with no separator comes back whole,
	 * and null gives "".
	 */
	static String getFileName(String path) {
		String name = "";
		if(path != null) {
			int s = path.lastIndexOf('/');
			if(s < 0) {
				s = path.lastIndexOf('\\');
			}
			if(s >= 0) {
				name = path.substring(s + 1);
			} else {
				name = path;
			}
		}
		return name;
	}

	/**
	 * Does nothing unless filename, fromURI and path are all non-empty.
	 */
	static void sendSetDownloaded(AudioCacheService service, String filename, String fromURI, String path, Intent intent) {
		// Only start the cache updater if valid file parameters given
		if ((filename != null) && !filename.isEmpty() &&
				(fromURI != null) && !fromURI.isEmpty() &&
				(path != null) && !path.isEmpty()) {
			// Use an intent to force full cache update through update service
			final Intent updaterIntent =
					new Intent("com.RenbeRa.AudioCacheUpdater.action.SET_DOWNLOADED", null,
							service.getApplicationContext(), AudioCacheUpdater.class);
			if (intent != null) {
				// Copy extras from source to this one
				updaterIntent.putExtras(intent.getExtras());
			}
			updaterIntent.putExtra("com.RenbeRa.extra.AUDIO_CACHE_FILENAME", filename);
			// Add downloaded item key and path
			updaterIntent.putExtra("com.RenbeRa.extra.KEY", fromURI);
			updaterIntent.putExtra("com.RenbeRa.extra.PATH", path);
			ContextCompat.startForegroundService(service, updaterIntent);
		}
	}

	/**
	 * filename must not be null. A file once marked not found is never requested again. The loader
	 * is told to merge and delete, so its LOADED broadcast goes through mergeAndDelete instead of
	 * switchCache. loadingFile is not set for these requests.
	 */
	public final void requestLoad(String filename)
	{
	    // Only requests from valid filenames are processed
		final boolean valid = (filename.length() > 0);
		boolean loadable = valid;
		// If valid filename given, check whether it's a loadable file, i.e. has not been marked
		if(valid && (filename.length() > 0)) {
			SharedPreferences settings = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if(settings != null) {
				final String notfound = "notfound_" + filename;
				// If flag is set, file is not found; don't attempt to load
				final boolean isNotFound = settings.getBoolean(notfound, false);
				loadable = !isNotFound;
			}
		}
		// Don't do anything if the file is currently marked as not found
		if (loadable && !filename.equals(currentFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.RenbeRa.extra.FILENAME", filename);
			intent.putExtra("com.RenbeRa.extra.MERGE_AND_DELETE", true);
			startService(intent);
		}
	}

	public final boolean hasItem(String fromURI)
	{
		return (cache != null) ? cache.hasItem(fromURI) : false;
	}

	public final boolean isCached(String fromURI)
	{
		return (cache != null) ? cache.isCached(fromURI) : false;
	}

	public final String getItemPath(String fromURI)
	{
		return (cache != null) ? cache.getItemPath(fromURI) : "";
	}

	public final String getItemDownloadPath(String fromURI)
	{
		return (cache != null) ? cache.getItemDownloadPath(fromURI) : "";
	}

	public final boolean queueDownload(String fromURI)
	{
		return download(fromURI, false, false, null);
	}

	/**
	 * Only a call that queues a download raises foregroundCount; downloader or updater broadcasts
	 * for items that are current or pending lower it.
	 */
	public final boolean download(String fromURI, boolean forceOverwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		// Don't attempt to queue download if one is already active
		if(isPending(fromURI)) return true;
		final boolean queued = (cache != null) && (fromURI != null) && (fromURI.length() > 0);
		if(queued) {
			// Don't actually download if it's already in cache and overwrite not forced
			if(!forceOverwrite && cache.isCached(fromURI)) {
				final String path = cache.getItemPath(fromURI);
				final File file = new File(path);
				if(file.exists()) {
					// Set file status ready
					cache.setStatus(fromURI, CacheItem.Status.READY);
					// Broadcast notice file is already in cache
					broadcastAlreadyInCache(fromURI, path);
					return true;
				}
			}
			// Don't attempt to queue a download when network is unavailable
			if(!NetworkUtil.isNetworkAvailable()) {
				// Returns false with the item status unchanged
				return false;
			}
			// Mark the item queued
			cache.setStatus(fromURI, CacheItem.Status.QUEUED);
			// Start the downloader
			// Make sure the path the file will be downloaded to exists
			File filedir = new File(cache.getDirectory());
			filedir.mkdirs();
			// Generate download path
			String newpath = cache.generateDownloadPath(fromURI);
			// Set before the intent is built, because TO_PATH is read back through getItemPath.
			cache.setDownloadPath(fromURI,newpath);
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.RenbeRa.extra.FROM_URI", fromURI);
			intent.putExtra("com.RenbeRa.extra.TO_PATH", cache.getItemPath(fromURI));
			intent.putExtra("com.RenbeRa.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.RenbeRa.extra.AUTOPLAY", autoplay);
			// Remember which calling cache file this is intended for
			intent.putExtra("com.RenbeRa.extra.AUDIO_CACHE_FILENAME", currentFile);
			// Pass the current time as well so we can compare answers with one another
			intent.putExtra("com.RenbeRa.extra.TIMESTAMP", System.currentTimeMillis());
			if(autoplayIntent != null) {
				intent.putExtra("com.RenbeRa.extra.AUTOPLAY_INTENT", autoplayIntent);
			}
			// Not forcing overwrite
			intent.putExtra("com.RenbeRa.extra.OVERWRITE", false);
			// Reject audio urls that return html text only
			ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
			unacceptableMimeTypes.add("text/html");
			intent.putStringArrayListExtra("com.RenbeRa.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
			startForegroundNotification(getNotificationBuilder().setContentText("").build());
			startService(intent);
			// Queued
			addPendingDownload(fromURI);
		}
		return queued;
	}

	/**
	 * Returns false when the network is unavailable, even though the delete is local. After a
	 * delete, or when the file is already gone, the item is unlocked and set READY.
	 */
	public final boolean deleteCache(final String fromURI)
	{
		final boolean queued = (cache != null) && (fromURI != null) && (fromURI.length() > 0) &&
				NetworkUtil.isNetworkAvailable() && cache.isCached(fromURI);
		if(queued) {
			// Delete the cached file and listen for result of operation
			final String path = cache.getItemPath(fromURI);
			if((path != null) && (path.length() > 0)) {
				if(new File(path).exists()) {
					new FileDeleter(new FileDeleter.FileDeleteCallback() {
						@Override
						public final void onResult(boolean deleted) {
							if(deleted) {
								// Mark cache item 'unlocked'
								cache.setLocked(fromURI,false);
								// Set file status ready
								cache.setStatus(fromURI, CacheItem.Status.READY);
								broadcastDeleted(fromURI, path);
							} else {
								broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(new String[]{path});
				} else {
					// Deleted already, so mark this 'unlocked'
					cache.setLocked(fromURI,false);
					// Set file status ready
					cache.setStatus(fromURI, CacheItem.Status.READY);
				}
			}
		}
		return queued;
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. Pending state and foregroundCount change
	 * when the CANCELLED broadcast arrives, not here.
	 */
	public final void cancelDownload(String fromURI)
	{
		final boolean valid = (cache != null) && (fromURI != null) && (fromURI.length() > 0);
		if(valid) {
			CacheItem.Status status = cache.getStatus(fromURI);
			final boolean queued = (status == CacheItem.Status.QUEUED) || (status == CacheItem.Status.DOWNLOADING);
			// Only attempt to cancel downloads that are queued or downloading
			if (queued) {
				// Call FileDownloader via intent to cancel
				Intent intent = new Intent("com.RenbeRa.FileDownloader.action.CANCEL", null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.RenbeRa.extra.FROM_URI", fromURI);
				// Pass the current time so we can compare answers
				intent.putExtra("com.RenbeRa.extra.TIMESTAMP", System.currentTimeMillis());
				// Remember which calling cache file this is intended for
				intent.putExtra("com.RenbeRa.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(intent);
			}
		}
	}

	/* Superclass overrides */
	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new binder wrapping this instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Get localbroadcast manager instance
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Set notification channel option for API levels 26 and up
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The id "audio_cache" must match the one used by getNotificationBuilder. Low
			// importance and secret lockscreen visibility keep the download status quiet.
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// The cache field is initialised before cacheStatusCallback in field order, so the status
		// callback can only be attached here. A fresh instance always reaches this with a non-null
		// cache from its field initialiser.
		if(cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
			cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
		}
		cache.statusCallback = cacheStatusCallback;
		// Only register receiver if it's not already registered
		if (downloaderReceiver == null) {
			// Set up dynamic BroadcastReceiver first so we can handle broadcasts from downloader
			IntentFilter filter = new IntentFilter("com.RenbeRa.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.RenbeRa.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.RenbeRa.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.RenbeRa.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.RenbeRa.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}
		// Only register receiver if it's not already registered
		if (saverReceiver == null) {
			// Set up dynamic BroadcastReceiver to handle broadcasts from saver
			IntentFilter filter = new IntentFilter("com.RenbeRa.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.RenbeRa.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.RenbeRa.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Reset on registration so a leftover name cannot block startSaver.
				savingFile = "";
			}
		}
		// Only register receiver if it's not already registered
		if (loaderReceiver == null) {
			// Set up dynamic BroadcastReceiver to handle broadcasts from loader
			IntentFilter filter = new IntentFilter("com.RenbeRa.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.RenbeRa.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.RenbeRa.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.RenbeRa.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}
		// Only register receiver if it's not already registered
		if (updaterReceiver == null) {
			// Set up dynamic BroadcastReceiver to handle broadcasts from updater
			IntentFilter filter = new IntentFilter("com.RenbeRa.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.RenbeRa.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.RenbeRa.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start intent must carry an action. START_NOT_STICKY keeps the system from
		// restarting the service with a null intent after the process is killed.
		String action = intent.getAction();
		if (action.equals("com.RenbeRa.AudioCache.action.START")) {
			// No action needed
		} else if(action.equals("com.RenbeRa.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.RenbeRa.extra.FILENAME");
			// An empty or missing filename falls back to the current file.
			if(filename == null || filename.length() == 0) filename = currentFile;
			final boolean onlyIfChanged = intent.getBooleanExtra("com.RenbeRa.extra.ONLY_IF_CHANGED",false);
			// With ONLY_IF_CHANGED, the save runs only when a change is newer than the last save.
			if(!onlyIfChanged || hasPendingChanges()) {
				saveCache(filename);
			}
		} else if(action.equals("com.RenbeRa.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.RenbeRa.extra.FILENAME");
			if(filename == null || filename.length() == 0) filename = currentFile;
			startLoader(filename);
		} else if(action.equals("com.RenbeRa.AudioCache.action.SET_ITEM")) {
			// No action needed
		} else if(action.equals("com.RenbeRa.AudioCache.action.DOWNLOAD")) {
			String fromURI = intent.getStringExtra("com.RenbeRa.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.RenbeRa.extra.OVERWRITE",false);
			final boolean autoplay = intent.getBooleanExtra("com.RenbeRa.extra.AUTOPLAY",false);
			final PendingIntent autoplayIntent = intent.getParcelableExtra("com.RenbeRa.extra.AUTOPLAY_INTENT");
			download(fromURI, overwrite, autoplay, autoplayIntent);
		} else if(action.equals("com.RenbeRa.AudioCache.action.DELETE")) {
			String fromURI = intent.getStringExtra("com.RenbeRa.extra.FROM_URI");
			deleteCache(fromURI);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind on later binds.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered before the final save, so this instance no longer handles the
		// saver's reply.
		if(downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if(loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if(updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Save changes to cache if not saved anytime after last change
		saveIfChanged();
		// The map can stay in the static collection after this service is gone, so its callbacks
		// into this instance are cleared.
		if(cache != null) {
			cache.statusCallback = null;
			cache.deleteCallback = null;
		}
		cache = null;
		super.onDestroy();
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String broadcast = intent.getAction();
			// Test caller's filename for association with the current cache
			final String callerfilename = intent.getStringExtra("com.RenbeRa.extra.AUDIO_CACHE_FILENAME");
			final boolean isCurrent = (callerfilename != null) && callerfilename.equals(currentFile);
			if("com.RenbeRa.FileDownloader.broadcast.DOWNLOADING".equals(broadcast)) {
				final String fromURI = intent.getStringExtra("com.RenbeRa.extra.FROM_URI");
				final boolean valid = (fromURI != null) && (fromURI.length() > 0);
				// Only listen for changes to files in this cache or the current one
				if(valid && (isCurrent || cache.hasItem(fromURI))) {
					final String path = intent.getStringExtra("com.RenbeRa.extra.TO_PATH");
					// Change status to 'downloading'
					cache.setStatus(fromURI, CacheItem.Status.DOWNLOADING);
					addPendingDownload(fromURI);
					// Send an AudioCache broadcast
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.RenbeRa.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.RenbeRa.extra.FROM_URI", fromURI);
					downloadingIntent.putExtra("com.RenbeRa.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(downloadingIntent);
				}
			}
			if("com.RenbeRa.FileDownloader.broadcast.DOWNLOADED".equals(broadcast)) {
				final String fromURI = intent.getStringExtra("com.RenbeRa.extra.FROM_URI");
				final boolean valid = (fromURI != null) && (fromURI.length() > 0);
				// Only handle broadcasts for audio files
				if(valid) {
					if (isCurrent || cache.hasItem(fromURI)) {
						final String path = intent.getStringExtra("com.RenbeRa.extra.TO_PATH");
						// Mark cache item 'Locked'
						cache.setLocked(fromURI, true);
						// Change status to 'downloaded'
						cache.setStatus(fromURI, CacheItem.Status.DOWNLOADED);
						// For autoplay requests, send the pending intent
						if (intent.getBooleanExtra("com.RenbeRa.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent =
									intent.getParcelableExtra("com.RenbeRa.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
									// Ignore a cancelled autoplay intent
								}
							}
						}
						// Only downloads this service counted lower foregroundCount: those for the
						// current file or still pending.
						boolean ours = isCurrent;
						if (isCurrent || isPending(fromURI)) ours = true;
						// Remove this from the list of pending downloads
						removePendingDownload(fromURI);
						broadcastDownloaded(fromURI, path);
						if (ours) decrementForeground();
					}
					// Downloads for other cache files are passed on to the cache updater
					if (!isCurrent) {
						final String path = intent.getStringExtra("com.RenbeRa.extra.TO_PATH");
						AudioCacheService.sendSetDownloaded(AudioCacheService.this, callerfilename, fromURI, path, intent);
					}
				}
			}
			if("com.RenbeRa.FileDownloader.broadcast.PROGRESS".equals(broadcast)) {
				final String fromURI = intent.getStringExtra("com.RenbeRa.extra.FROM_URI");
				final boolean valid = (fromURI != null) && (fromURI.length() > 0);
				// Only listen for changes to files in this cache or the current one
				if(valid && (isCurrent || cache.hasItem(fromURI))) {
					long current = intent.getLongExtra("com.RenbeRa.extra.PROGRESS_BYTES",0);
					long max = intent.getLongExtra("com.RenbeRa.extra.TOTAL_BYTES",0);
					String filepath = intent.getStringExtra("com.RenbeRa.extra.TO_PATH");
					String filename = "";
					if(filepath != null) {
						filename = getFileName(filepath);
					}
					Notification notification =
							getNotificationBuilder()
									.setContentText(filename)
									.setProgress((int)max,(int)current,false)
									.build();

					// Uses the foreground notification's id, so the progress replaces that
					// notification in place.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			if("com.RenbeRa.FileDownloader.broadcast.CANCELLED".equals(broadcast)) {
				final String fromURI = intent.getStringExtra("com.RenbeRa.extra.FROM_URI");
				final boolean valid = (fromURI != null) && (fromURI.length() > 0);
				// Only listen for changes to files in this cache or the current one
				if(valid && (isCurrent || cache.hasItem(fromURI))) {
					// Change status to 'cancelled'
					cache.setStatus(fromURI, CacheItem.Status.CANCELLED);
					// Ensure this download is no longer pending
					if(isCurrent || isPending(fromURI)) {
						removePendingDownload(fromURI);
						decrementForeground();
					}
				}
			}
			if("com.RenbeRa.FileDownloader.broadcast.ERROR".equals(broadcast)) {
				final String fromURI = intent.getStringExtra("com.RenbeRa.extra.FROM_URI");
				final boolean valid = (fromURI != null) && (fromURI.length() > 0);
				// Only listen for changes to files in this cache or the current one
				if(valid && (isCurrent || cache.hasItem(fromURI))) {
					// Change status to 'error'
					cache.setStatus(fromURI, CacheItem.Status.ERROR);
					// Check whether there's an error message
					final String message = intent.getStringExtra("com.RenbeRa.extra.ERROR_MESSAGE");
					// Send cache broadcast for error
					if((message != null) && (message.length() > 0)) {
						broadcastErrorMessage(fromURI, message);
					} else {
						broadcastError();
					}
					// Ensure this download is no longer pending
					if(isCurrent || isPending(fromURI)) {
						removePendingDownload(fromURI);
						decrementForeground();
					}
				}
			}
		}
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String broadcast = intent.getAction();
			// Updater notifies us when a download for another cache file has been recorded
			if("com.RenbeRa.AudioCacheUpdater.broadcast.SAVED".equals(broadcast)) {
				// Get the key
				final String key = intent.getStringExtra("com.RenbeRa.extra.KEY");
				if ((key != null) && (key.length() > 0)) {
					final String path = intent.getStringExtra("com.RenbeRa.extra.PATH");
					// For autoplay requests, send the pending intent
					if (intent.getBooleanExtra("com.RenbeRa.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent =
								intent.getParcelableExtra("com.RenbeRa.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// Ignore a cancelled autoplay intent
							}
						}
					}
					// DOWNLOADED is broadcast either way. foregroundCount is lowered only for a
					// key this service still has pending.
					if (isPending(key)) {
						// Remove this from the list of pending downloads
						removePendingDownload(key);
						// Send AudioCache broadcast
						broadcastDownloaded(key, path);
						// Decrement pending download count
						decrementForeground();
					} else {
						// Send AudioCache broadcast
						broadcastDownloaded(key, path);
					}
				}
			} else if("com.RenbeRa.AudioCacheUpdater.broadcast.CANCELLED".equals(broadcast)) {
				// Get the key
				final String key = intent.getStringExtra("com.RenbeRa.extra.KEY");
				if(key != null && key.length() > 0) {
					// Check whether download is pending
					final boolean ours = ((pendingDownloads != null) && pendingDownloads.contains(key));
					if (ours) {
						// Remove this from the list of pending downloads
						removePendingDownload(key);
						// Decrement pending download count
						decrementForeground();
					}
				}
			}  else if("com.RenbeRa.AudioCacheUpdater.broadcast.ERROR".equals(broadcast)) {
				// Get the key
				final String key = intent.getStringExtra("com.RenbeRa.extra.KEY");
				if(key != null && key.length() > 0) {
					// Check whether download is pending
					final boolean ours = (pendingDownloads != null) && pendingDownloads.contains(key);
					if (ours) {
						// Remove this from the list of pending downloads
						removePendingDownload(key);
						// Decrement pending download count
						decrementForeground();
					}
				}
			}
		}
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String broadcast = intent.getAction();
			if("com.RenbeRa.AudioCacheSaver.broadcast.SAVED".equals(broadcast)) {
				// Notify sender that a save completed, and resume pending load, if there is one
				final String filename = intent.getStringExtra("com.RenbeRa.extra.FILENAME");
				// Replies for a file other than savingFile are ignored. Only a successful save
				// moves lastSaveTime forward.
				if((filename != null) && filename.equals(savingFile)) {
					touchLastSaveTime();
					Intent recvIntent = new Intent();
					recvIntent.setAction("com.RenbeRa.AudioCache.broadcast.SAVED");
					recvIntent.addCategory(Intent.CATEGORY_DEFAULT);
					recvIntent.putExtra("com.RenbeRa.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(recvIntent);
					savingFile = "";
					// Resume loading pending file
					if ((pendingFile == null) || (pendingFile.length() <= 0)) return;
					startLoader(pendingFile);
					pendingFile = "";
				}
			} else if("com.RenbeRa.AudioCacheSaver.broadcast.CANCELLED".equals(broadcast)) {
				// Notify sender that save was cancelled, and resume pending load, if there is one
				final String filename = intent.getStringExtra("com.RenbeRa.extra.FILENAME");
				if((filename != null) && filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";
					// Resume loading pending file
					if ((pendingFile == null) || (pendingFile.length() <= 0)) return;
					startLoader(pendingFile);
					pendingFile = "";
				}
			} else if("com.RenbeRa.AudioCacheSaver.broadcast.ERROR".equals(broadcast)) {
				// Notify sender that save failed, and resume pending load, if there is one
				final String filename = intent.getStringExtra("com.RenbeRa.extra.FILENAME");
				if((filename != null) && filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					// Resume loading pending file
					if ((pendingFile == null) || (pendingFile.length() <= 0)) return;
					startLoader(pendingFile);
					pendingFile = "";
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String broadcast = intent.getAction();
			if("com.RenbeRa.AudioCacheLoader.broadcast.LOADED".equals(broadcast)) {
				// Notify current caller that a load completed
				final String filename = intent.getStringExtra("com.RenbeRa.extra.FILENAME");
				if((filename != null) && (filename.length() > 0)) {
					// Set only for loads started by requestLoad. After a merge the change time is
					// touched so the next saveIfChanged writes the merged cache.
					if(intent.getBooleanExtra("com.RenbeRa.extra.MERGE_AND_DELETE",false)) {
						if(mergeAndDelete(AudioCacheService.this,filename)) {
							touchLastChangeTime();
							broadcastLoaded(filename);
						}
					} else {
						// Don't broadcast if file is not the current caller's anymore
						if (filename.equals(currentFile)) {
							switchCache(filename, true);
							// If this file is the pending one, remove from pending
							if (filename.equals(pendingFile)) pendingFile = "";
							// Touch the last change time
							touchLastChangeTime();
							// Broadcast finished loading
							broadcastLoaded(filename);
							loadingFile = "";
						}
					}
				}
			} else if("com.RenbeRa.AudioCacheLoader.broadcast.CANCELLED".equals(broadcast)) {
				final String filename = intent.getStringExtra("com.RenbeRa.extra.FILENAME");
				if((filename != null) && filename.equals(loadingFile)) {
					broadcastCancelled(filename);
					loadingFile = "";
				}
			} else if("com.RenbeRa.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(broadcast)) {
				final String filename = intent.getStringExtra("com.RenbeRa.extra.FILENAME");
				if(intent.getBooleanExtra("com.RenbeRa.extra.MERGE_AND_DELETE",false)) {
					// A missing file for a merge request is remembered so it is not requested
					// again. No error is broadcast for it.
					markNotFound(AudioCacheService.this,filename);
				} else if((filename != null) && filename.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			} else if("com.RenbeRa.AudioCacheLoader.broadcast.ERROR".equals(broadcast)) {
				final String filename = intent.getStringExtra("com.RenbeRa.extra.FILENAME");
				// Loader errors for merge requests produce no broadcast.
				if(!intent.getBooleanExtra("com.RenbeRa.extra.MERGE_AND_DELETE",false) &&
						(filename != null) && filename.equals(loadingFile)) {
					broadcastError();
					loadingFile = "";
				}
			}
		}
	}

	// Decrement the pending download count; when it reaches zero,
	// save changes to cache and release foreground service
	private void decrementForeground()
	{
		--foregroundCount;
		// Clamped at zero, so extra decrements cannot leave a negative count for the next
		// download. The cache is saved before stopForeground(true), which also removes the
		// download notification.
		if(foregroundCount <= 0) {
			foregroundCount = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}
}

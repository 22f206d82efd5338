/*
 * Requests run on the worker thread one at a time, in the foreground with the saver's notification
 * from arrival until each request ends. For SET_DOWNLOADED it finds or loads the map for the named
 * cache file and changes the item. It then writes the file back at once, so the record is kept on
 * disk even when no other code saves that map.
 */
package com.RenbeRa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

/**
 * Records a download made for a cache file other than the service's current one: SET_DOWNLOADED
 * marks the KEY downloaded at PATH, locked, in the map of AUDIO_CACHE_FILENAME (read from its file
 * and registered when no map is), saves that file, and answers SAVED (or ERROR) with the request's
 * extras. Started as a foreground service, it is in the foreground while it works.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Android requires startForeground soon after startForegroundService
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if("com.RenbeRa.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			final String filename = intent.getStringExtra("com.RenbeRa.extra.AUDIO_CACHE_FILENAME");
			final String key = intent.getStringExtra("com.RenbeRa.extra.KEY");
			final File file = getFileStreamPath(filename);
			String outcome = "SAVED";
			try {
				AudioCacheMap cache = AudioCacheService.getCache(filename);
				if(cache == null) {
					cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
					// Unlike the loader, a missing file is no error here: the map starts empty and
					// writeTo creates the file.
					if(file.exists()) cache.readFrom(file);
					// Reached only when readFrom did not throw, so a failed read leaves no map
					// registered and the request answers ERROR.
					AudioCacheService.putCache(filename, cache);
				}
				// Creates the item when missing; as the item being added it survives the eviction
				// this may cause among other unlocked items.
				cache.setDownloadPath(key, intent.getStringExtra("com.RenbeRa.extra.PATH"));
				cache.setLocked(key, true);
				cache.setStatus(key, CacheItem.Status.DOWNLOADED);
				cache.writeTo(file);
			} catch(IOException | JSONException e) {
				outcome = "ERROR";
			}
			// The request carries KEY and PATH among its extras
			Intent answer = new Intent("com.RenbeRa.AudioCacheUpdater.broadcast." + outcome);
			answer.addCategory(Intent.CATEGORY_DEFAULT);
			answer.putExtras(intent);
			LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
		}
		// Runs for every intent, including one with another action.
		stopForeground(true);
	}
}

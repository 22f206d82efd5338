/*
 * Each load request runs on the service's worker thread, one at a time. The request takes the map
 * already registered under the file name, or builds an empty one, and adds the saved items to it.
 * It registers that map only after a successful read, then broadcasts the outcome so receivers
 * learn which file was loaded and whether to merge and delete.
 */
package com.RenbeRa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files directory into the map registered under its name,
 * creating and registering one when none is, and answers LOADED, FILE_NOT_FOUND or ERROR with the
 * FILENAME and the MERGE_AND_DELETE flag of the request.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String filename = intent.getStringExtra("com.RenbeRa.extra.FILENAME");
		String outcome = "LOADED";
		try {
			// A registered map keeps its own items, because readFrom adds only URLs it lacks, so
			// in-memory changes win over the file.
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if(cache == null) {
				// The new map has no delete callback, so its evictions delete files but report to
				// no one.
				cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			}
			cache.readFrom(getFileStreamPath(filename));
			AudioCacheService.putCache(filename, cache);
		} catch(FileNotFoundException e) {
			// FileNotFoundException extends IOException, so it must be caught first; a map built
			// above is then never registered.
			outcome = "FILE_NOT_FOUND";
		} catch(IOException | JSONException e) {
			outcome = "ERROR";
		}
		Intent answer = new Intent("com.RenbeRa.AudioCacheLoader.broadcast." + outcome);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtra("com.RenbeRa.extra.FILENAME", filename);
		// The flag defaults to false when the request did not carry it.
		answer.putExtra("com.RenbeRa.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.RenbeRa.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}
}

/*
 * Save requests run on the worker thread one at a time. When each request arrives, the service
 * first enters the foreground with the shared saving notification. The request then writes the
 * registered map to its file, leaves the foreground and broadcasts the outcome with the file name.
 * The map's own lock keeps this write apart from the updater's writes to the same map.
 */
package com.RenbeRa;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's files directory and answers
 * SAVED, or ERROR when there is no such map or the write fails. Started as a foreground service,
 * it is in the foreground while it works.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	/** The notification shown while the saver or the updater writes a cache file. */
	static Notification savingNotification(Context context)
	{
		// The channel is the one AudioCacheService creates before starting either service.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_saving_cache))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOngoing(true)
				.setShowWhen(false)
				.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Android requires startForeground soon after startForegroundService
		startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
		// The base class queues the intent for onHandleIntent on its worker thread.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		final String filename = intent.getStringExtra("com.RenbeRa.extra.FILENAME");
		// Without a registered map nothing is written, so an existing file keeps its content.
		final AudioCacheMap cache = AudioCacheService.getCache(filename);
		String outcome = "ERROR";
		if(cache != null) {
			try {
				cache.writeTo(getFileStreamPath(filename));
				outcome = "SAVED";
			} catch(IOException e) {
				// Answered with ERROR
			}
		}
		// Passing true also removes the notification.
		stopForeground(true);
		Intent answer = new Intent("com.RenbeRa.AudioCacheSaver.broadcast." + outcome);
		answer.addCategory(Intent.CATEGORY_DEFAULT);
		answer.putExtra("com.RenbeRa.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}
}

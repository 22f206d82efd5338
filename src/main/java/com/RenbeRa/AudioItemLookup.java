/*
 * The cached path is read on the caller's thread; the file checks and all callbacks then run on a
 * new thread, never on the caller's.
 */
package com.RenbeRa;

import android.net.Uri;

import java.io.File;

/**
 * Finds where a track's audio can be read: the audio cache's copy when the cache has it, else
 * the track's own local file, else nothing (a remote URL that is not in the cache).
 */
final class AudioItemLookup
{
	/** No location to look up. */
	static final int NO_LOCATION = -1;

	/** The local or cached file is gone. */
	static final int FILE_NOT_FOUND = -3;

	interface ItemCallback
	{
		void onResult(AudioItemResult result);

		void onFailure(String reason, int status);
	}

	private AudioItemLookup()
	{
	}

	/**
	 * Looks the item up off the main thread. The callback always ends with onResult; a failure
	 * is reported first with onFailure, and then onResult(null).
	 */
	static void lookup(AudioCacheService cache, final AudioItem item, final ItemCallback callback)
	{
		final String location = item.location;
		// The cache is asked here, on the caller's thread, where it is used
		final String cachedPath = (cache != null && location != null && cache.isCached(location))
				? cache.getItemPath(location) : null;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// An empty or missing location is reported with the track's title as the reason.
				if (location == null || location.length() == 0)
				{
					callback.onFailure(item.title, NO_LOCATION);
					callback.onResult(null);
					return;
				}
				String path = cachedPath;
				if (path == null)
				{
					final Uri uri = Uri.parse(location);
					final String scheme = uri.getScheme();
					path = (scheme == null || "file".equals(scheme)) ? uri.getPath() : "";
				}
				// The check also covers cached paths, whose file may have been deleted since it
				// was recorded.
				if (path.length() > 0 && !new File(path).exists())
				{
					callback.onFailure(path, FILE_NOT_FOUND);
					callback.onResult(null);
					return;
				}
				callback.onResult(new AudioItemResult(path));
			}
		}, "AudioItemLookup").start();
	}
}

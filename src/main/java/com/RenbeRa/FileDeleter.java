/*
 * Each execute call handles any number of paths on one background thread.
 */
package com.RenbeRa;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells its callback on the main thread whether every
 * file was deleted.
 */
public class FileDeleter extends AsyncTask<String,Void,Boolean>
{
	public interface FileDeleteCallback
	{
		void onResult(boolean deleted);
	}

	private final FileDeleteCallback callback;

	public FileDeleter(FileDeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean deleted = true;
		for(String path : paths) {
			// The non-short-circuit &= still tries every path after a failure: "a" failing and "b"
			// succeeding gives false, while no paths at all gives true.
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		callback.onResult(deleted);
	}
}

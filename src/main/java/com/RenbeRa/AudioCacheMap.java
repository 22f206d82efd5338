/*
 * Items live in a LinkedHashMap kept in access order, so every get moves an item to the end and
 * eviction walks from the front. Both ways of adding items end in evict: obtain for one URL and
 * put for a JSON array. Items go to and from disk as a JSON array through toJson, readFrom,
 * writeTo and mergeFrom. Reading and merging build their JSON before taking this map's lock.
 */
package com.RenbeRa;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: {@link CacheItem}s keyed by the track's URL, at most the size given to the
 * constructor. Adding an item past that size evicts the least recently used unlocked item and
 * deletes its file. Locked items are never evicted. The service, its helper services and the
 * saver's worker threads all use a map, so every access is synchronized.
 */
public class AudioCacheMap
{
	/** Told of each file deleted by an eviction, and whether the delete succeeded. */
	public interface CacheDeleteCallback
	{
		void onDeleted(String fromURI, String filePath, boolean deleted);
	}

	/** A map that holds nothing, to compare against. */
	public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap(0, null);

	public CacheDeleteCallback deleteCallback;
	/** Told each time an item's status changes. */
	public CacheStatusListener.CacheStatusCallback statusCallback;
	/**
	 * Locked items are not counted out, so when every other item is locked the map stays above
	 * this size.
	 */
	private final int maxSize;
	/** In access order: the least recently used item comes first. */
	private final LinkedHashMap<String,CacheItem> items = new LinkedHashMap<String,CacheItem>(16, 0.75f, true);

	public AudioCacheMap(int maxSize, CacheDeleteCallback deleteCallback)
	{
		this.maxSize = maxSize;
		this.deleteCallback = deleteCallback;
	}

	/**
	 * The folder downloads go in. Android sets java.io.tmpdir to the app's own cache directory.
	 */
	public String getDirectory()
	{
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
	}

	/**
	 * A path in {@link #getDirectory()} that only this URL gets: a UUID made from the URL, then the
	 * URL's own file name, so the user can still tell the file.
	 */
	public String generateDownloadPath(String fromURI)
	{
		// Drops the query and fragment, then replaces each character other than letters, digits,
		// dot, underscore and dash, so a name "my song.mp3" becomes "my_song.mp3".
		String name = AudioCacheService.getFileName(fromURI.replaceAll("[?#].*$", "")).replaceAll("[^A-Za-z0-9._-]", "_");
		// Keeps only the last 64 characters, so a 100-character name loses its first 36 and keeps
		// its extension.
		name = name.substring(Math.max(0, name.length() - 64));
		// nameUUIDFromBytes gives the same UUID for the same URL on every call, so repeated calls
		// return the same path, and URLs sharing a file name differ by their UUID.
		return new File(getDirectory(), UUID.nameUUIDFromBytes(fromURI.getBytes()) + "_" + name).getAbsolutePath();
	}

	public synchronized void setDownloadPath(String fromURI, String path)
	{
		obtain(fromURI).path = path;
	}

	/** The path recorded for the item, or "" when none is. */
	public synchronized String getItemPath(String fromURI)
	{
		// A get counts as an access, so even this read moves the item to the most recently used
		// end.
		CacheItem item = items.get(fromURI);
		return (item != null) ? item.path : "";
	}

	/** The path recorded for the item, or else where a download of it would go. */
	public synchronized String getItemDownloadPath(String fromURI)
	{
		String path = getItemPath(fromURI);
		return (path.length() > 0) ? path : generateDownloadPath(fromURI);
	}

	/** A locked item is one downloaded and kept in the cache. */
	public synchronized boolean isCached(String fromURI)
	{
		CacheItem item = items.get(fromURI);
		return (item != null) && item.locked;
	}

	public synchronized boolean hasItem(String fromURI)
	{
		// containsKey is not an access, so unlike the getters it leaves the eviction order alone.
		return items.containsKey(fromURI);
	}

	/** The item itself, or {@link CacheItem#empty()} when the map has none for the URL. */
	public synchronized CacheItem getItem(String fromURI)
	{
		CacheItem item = items.get(fromURI);
		return (item != null) ? item : CacheItem.empty();
	}

	public synchronized CacheItem.Status getStatus(String fromURI)
	{
		return getItem(fromURI).status;
	}

	/** Creates the item when missing; tells statusCallback when the status changes. */
	public synchronized void setStatus(String fromURI, CacheItem.Status status)
	{
		// A missing item is created with status READY, so setting READY on it creates it without
		// calling statusCallback.
		CacheItem item = obtain(fromURI);
		if(item.status != status) {
			item.status = status;
			if(statusCallback != null) statusCallback.onStatusChanged(fromURI, status);
		}
	}

	public synchronized void setLocked(String fromURI, boolean locked)
	{
		obtain(fromURI).locked = locked;
	}

	public synchronized void setSize(String fromURI, int size)
	{
		obtain(fromURI).size = size;
	}

	public synchronized void setSizeAndStatus(String fromURI, int size, CacheItem.Status status)
	{
		setSize(fromURI, size);
		setStatus(fromURI, status);
	}

	/** Copies every item of other into this map, replacing this map's item for the same URL. */
	public void mergeFrom(AudioCacheMap other)
	{
		JSONArray json;
		// The two locks are taken one after the other, never nested, so this thread never holds
		// both maps' locks at once.
		synchronized(other) {
			json = other.toJson();
		}
		synchronized(this) {
			try {
				// Each copied item comes from fromJson, so later changes in other do not reach
				// this map.
				put(json, true);
			} catch(JSONException e) {
				// toJson wrote every field that put reads
				throw new IllegalStateException(e);
			}
		}
	}

	/** Adds the items in the file that this map does not hold yet. */
	void readFrom(File file) throws IOException, JSONException
	{
		// A missing file throws FileNotFoundException here, before anything is read.
		InputStream in = new FileInputStream(file);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[8192];
			int n;
			while((n = in.read(buffer)) >= 0) bytes.write(buffer, 0, n);
		} finally {
			in.close();
		}
		// Parsed outside the lock, so other threads keep using the map while the file is read.
		JSONArray json = new JSONArray(bytes.toString("UTF-8"));
		synchronized(this) {
			put(json, false);
		}
	}

	/**
	 * Writes the items, least recently used first, as a JSON array. Holding the lock keeps the
	 * saver and the updater from writing the same map's file at once.
	 */
	synchronized void writeTo(File file) throws IOException
	{
		String json = toJson().toString();
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(json.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	private JSONArray toJson()
	{
		JSONArray json = new JSONArray();
		try {
			// Iterating entrySet is not an access, so writing leaves the order alone and the file
			// lists the least recently used item first.
			for(Map.Entry<String,CacheItem> entry : items.entrySet()) {
				json.put(entry.getValue().toJson(entry.getKey()));
			}
		} catch(JSONException e) {
			// Thrown only for non-finite numbers, and an item holds none
			throw new IllegalStateException(e);
		}
		return json;
	}

	private void put(JSONArray json, boolean replace) throws JSONException
	{
		for(int i = 0; i < json.length(); ++i) {
			String fromURI = json.getJSONObject(i).getString("uri");
			// New items are put in file order, so a map read from its own file gets their eviction
			// order back.
			if(replace || !items.containsKey(fromURI)) {
				items.put(fromURI, CacheItem.fromJson(json.getJSONObject(i)));
			}
		}
		// With no item to keep, any unlocked item, new or old, may go, eldest first.
		evict(null);
	}

	private CacheItem obtain(String fromURI)
	{
		CacheItem item = items.get(fromURI);
		if(item == null) {
			item = new CacheItem();
			items.put(fromURI, item);
			// The new item is passed as keep, so its own insertion never evicts it.
			evict(item);
		}
		return item;
	}

	/** Evicts unlocked items other than keep, least recently used first, while over the size. */
	private void evict(CacheItem keep)
	{
		Iterator<Map.Entry<String,CacheItem>> entries = items.entrySet().iterator();
		// Stops once the size is back to maxSize or the iterator runs out. For example, with
		// maxSize 2 and unlocked A then B, adding C removes A and the loop ends at two items.
		while((items.size() > maxSize) && entries.hasNext()) {
			Map.Entry<String,CacheItem> entry = entries.next();
			CacheItem item = entry.getValue();
			if(!item.locked && (item != keep)) {
				entries.remove();
				File file = new File(item.path);
				// Only an item that has a path whose file still exists causes a delete and a
				// callback, so an item evicted before any download is dropped silently.
				if((item.path.length() > 0) && file.exists()) {
					boolean deleted = file.delete();
					if(deleteCallback != null) deleteCallback.onDeleted(entry.getKey(), item.path, deleted);
				}
			}
		}
	}
}

/*
 * One track's record, converted to and from the JSON object AudioCacheMap writes per item under
 * the keys uri, path, status, locked and size.
 */
package com.RenbeRa;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One track in an {@link AudioCacheMap}: where its download is, its status, its size, and whether
 * it is locked (downloaded and kept in the cache, so never evicted).
 */
public class CacheItem
{
	public enum Status
	{
		/** Nothing is going on: not downloaded, deleted, or found already in the cache. */
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	public Status status = Status.READY;
	public boolean locked;
	public int size;
	/** Where the download is written, or "" before one is queued. */
	public String path = "";

	/** A new item with nothing recorded, standing in for a track the cache does not hold. */
	public static CacheItem empty()
	{
		// A fresh instance on each call, held by no map, so changing it affects no cache.
		return new CacheItem();
	}

	JSONObject toJson(String fromURI) throws JSONException
	{
		return new JSONObject().put("uri", fromURI).put("path", path).put("status", status.name())
				.put("locked", locked).put("size", size);
	}

	static CacheItem fromJson(JSONObject json) throws JSONException
	{
		CacheItem item = new CacheItem();
		item.path = json.getString("path");
		// For a name outside Status, valueOf throws IllegalArgumentException, not JSONException.
		item.status = Status.valueOf(json.getString("status"));
		item.locked = json.getBoolean("locked");
		item.size = json.getInt("size");
		return item;
	}
}

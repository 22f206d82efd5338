/*
 * Declares no methods itself; a map reports each status change through the nested callback held in
 * its statusCallback field.
 */
package com.RenbeRa;

/**
 * Implemented by the audio cache service, which hands its {@link CacheStatusCallback} to every
 * {@link AudioCacheMap} it uses.
 */
public interface CacheStatusListener
{
	/** Told the new status each time a cache item's status changes. */
	interface CacheStatusCallback
	{
		void onStatusChanged(String fromURI, CacheItem.Status status);
	}
}

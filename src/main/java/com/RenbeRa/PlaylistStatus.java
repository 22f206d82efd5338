/*
 * Lists the load, expand and save phases of a playlist with their outcomes, plus UNKNOWN; saving
 * has no cancelled outcome.
 */
package com.RenbeRa;

/**
 * The status of the playlist manager, as broadcast and as persisted for its status queries.
 */
public enum PlaylistStatus
{
	UNKNOWN,
	LOADING,
	/** A playlist was loaded. */
	FRESH,
	/** The playlist file was older than the maximum age. */
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}

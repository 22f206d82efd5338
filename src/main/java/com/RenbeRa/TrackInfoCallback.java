/*
 * A single-method callback, so a lambda can receive a track's info.
 */
package com.RenbeRa;

/**
 * Receives the track info read for a track, or null when it has none.
 */
interface TrackInfoCallback
{
	void onTrackInfo(TrackInfo trackInfo);
}

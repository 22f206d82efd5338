/*
 * Holds the artist, album and year read from a track's audio as an immutable value.
 */
package com.RenbeRa;

/**
 * The metadata read from a track's audio.
 */
final class TrackInfo
{
	final String artist;
	final String album;
	final String year;

	TrackInfo(String artist, String album, String year)
	{
		this.artist = artist;
		this.album = album;
		this.year = year;
	}
}

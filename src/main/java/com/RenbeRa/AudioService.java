/*
 * The class only stores the playlist: both callbacks set the same volatile field, so the latest
 * call from any thread wins.
 */
package com.RenbeRa;

/**
 * Told by the playlist manager about the playlists it loads and expands; keeps the last one.
 */
public class AudioService
{
	/** The playlist this service was last told about. */
	private static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist list)
	{
		playlist = list;
	}

	static void onPlaylistExpanded(Playlist list)
	{
		playlist = list;
	}
}

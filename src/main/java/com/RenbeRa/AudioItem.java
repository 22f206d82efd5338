/*
 * A plain holder of a track's text and of where its audio is; the player shows title and passes
 * location to the lookup and to the cache actions.
 */
package com.RenbeRa;

/**
 * A track of a {@link Playlist}.
 */
public class AudioItem
{
	public String title;
	public String description;
	/** Where the track's audio is: a URL or a local path. */
	public String location;
	/** The track's type, such as "audio/mpeg". */
	public String trackType;

	public AudioItem(String title, String description, String location, String trackType)
	{
		this.title = title;
		this.description = description;
		this.location = location;
		this.trackType = trackType;
	}
}

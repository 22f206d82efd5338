/*
 * A holder passed from the lookup to the player's result handling.
 */
package com.RenbeRa;

/**
 * Where a track's audio can be read: a local path, or empty when there is none to read.
 */
final class AudioItemResult
{
	final String path;

	AudioItemResult(String path)
	{
		this.path = path;
	}
}

/*
 * Copies a track-info result into the player: title and location come from the item, while artist,
 * album and year come from the track info. It then refreshes the display, marks the info as ready,
 * hides progress and shows dialog 2.
 */
package com.RenbeRa;

final class TrackInfoHandler implements TrackInfoCallback
{
	final Audioplayer_1596302958_251daf98d7 outer;
	final AudioItem item;

	TrackInfoHandler(Audioplayer_1596302958_251daf98d7 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.outer.removeDialog(3);
		Audioplayer_1596302958_251daf98d7.clearTrackInfo(this.outer);

		this.outer.trackTitle = item.title;
		// A null trackInfo leaves artist, album and year empty instead of null.
		if (trackInfo != null) {
			this.outer.trackArtist = trackInfo.artist;
			this.outer.trackAlbum = trackInfo.album;
			this.outer.trackYear = trackInfo.year;
		} else {
			this.outer.trackArtist = "";
			this.outer.trackAlbum = "";
			this.outer.trackYear = "";
		}
		this.outer.trackComment = "";
		this.outer.trackDescription = item.location;

		Audioplayer_1596302958_251daf98d7.refreshDisplay(this.outer);
		this.outer.trackInfoReady = true;
		Audioplayer_1596302958_251daf98d7.hideProgress(this.outer);
		this.outer.showDialog(2);
	}
}

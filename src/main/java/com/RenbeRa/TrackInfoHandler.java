package com.RenbeRa;

/**
 * Fills the player's info fields, removes dialog 3 and shows dialog 2. Title and location always
 * come from the item.
 */
final class TrackInfoHandler implements TrackInfoCallback
{
	final Audioplayer_1596267414_9c17b3d0cf outer;
	final AudioItem item;

	TrackInfoHandler(Audioplayer_1596267414_9c17b3d0cf outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.outer.removeDialog(3);
		Audioplayer_1596267414_9c17b3d0cf.access$5300(this.outer);

		this.outer.infoTitle = item.title;
		// A null trackInfo leaves artist, album and genre empty instead of null.
		if (trackInfo != null) {
			this.outer.infoArtist = trackInfo.artist;
			this.outer.infoAlbum = trackInfo.album;
			this.outer.infoGenre = trackInfo.genre;
		} else {
			this.outer.infoArtist = "";
			this.outer.infoAlbum = "";
			this.outer.infoGenre = "";
		}
		this.outer.infoComment = "";
		this.outer.infoLocation = item.location;

		Audioplayer_1596267414_9c17b3d0cf.access$5100(this.outer);
		this.outer.trackInfoReady = true;
		Audioplayer_1596267414_9c17b3d0cf.access$5500(this.outer);
		this.outer.showDialog(2);
	}
}

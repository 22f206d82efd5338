package com.RenbeRa;

/**
 * Fills the owner's info fields from a track lookup and then shows dialog 2.
 */
final class Audioplayer_1596308015_9bf66b3dad$17
	implements TrackInfoListener
{

	Audioplayer_1596308015_9bf66b3dad$17(Audioplayer_1596308015_9bf66b3dad this$0, final AudioItem item)
	{
		owner = this$0;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		owner.removeDialog(3);
		Audioplayer_1596308015_9bf66b3dad.access$5300(owner);
		owner.infoTitle = item.title;
		if(trackInfo != null)
		{
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoGenre = trackInfo.genre;
		} else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoLocation = item.location;
		
		Audioplayer_1596308015_9bf66b3dad.access$5100(owner);
		// Set before showDialog so the dialog sees the fields as ready.
		owner.trackInfoReady = true;
        Audioplayer_1596308015_9bf66b3dad.access$5500(owner);
        owner.showDialog(2);
	}

	private final Audioplayer_1596308015_9bf66b3dad owner;
	private final AudioItem item;
	
}

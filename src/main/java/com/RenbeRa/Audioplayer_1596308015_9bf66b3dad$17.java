/*
 * Handles track info when it arrives: removes dialog 3, clears the owner's track fields, then
 * fills them from the item and the info. It then refreshes the display, marks the info ready,
 * hides the progress indicator and shows dialog 2.
 */
package com.RenbeRa;

final class Audioplayer_1596308015_9bf66b3dad$17
	implements TrackInfoCallback
{

	Audioplayer_1596308015_9bf66b3dad$17(Audioplayer_1596302958_251daf98d7 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		Audioplayer_1596302958_251daf98d7.clearTrackInfo(owner);
		owner.trackTitle = item.title;
		// A null result gives empty strings rather than nulls for artist, album and year.
		if(trackInfo != null)
		{
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackComment = "";
		// The description always comes from the item's location, whatever the info holds.
		owner.trackDescription = item.location;
		
		Audioplayer_1596302958_251daf98d7.refreshDisplay(owner);
		owner.trackInfoReady = true;
        Audioplayer_1596302958_251daf98d7.hideProgress(owner);
        owner.showDialog(2);
	}

	private final Audioplayer_1596302958_251daf98d7 owner;
	private final AudioItem item;
	
}

/*
 * Runnable that fills the owner's track fields from the item alone, leaving artist, album, year
 * and comment blank. It hides progress before refreshing the display, then marks the info ready
 * and shows dialog 2.
 */
package com.RenbeRa;

final class Audioplayer_1596308015_9bf66b3dad$18
	implements Runnable
{

	Audioplayer_1596308015_9bf66b3dad$18(Audioplayer_1596302958_251daf98d7 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audioplayer_1596302958_251daf98d7.clearTrackInfo(owner);
		Audioplayer_1596302958_251daf98d7.hideProgress(owner);
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackComment = "";
		owner.trackDescription = item.location;
		Audioplayer_1596302958_251daf98d7.refreshDisplay(owner);
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}

	private final Audioplayer_1596302958_251daf98d7 owner;
	private final AudioItem item;
	
}

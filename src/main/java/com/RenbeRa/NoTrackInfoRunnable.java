/*
 * Fills the player's track fields when no track details exist: the item's title, its location as
 * the description, and every other field empty. It removes dialog 3, refreshes the display, marks
 * track info as ready and shows dialog 2.
 */
package com.RenbeRa;

final class NoTrackInfoRunnable implements Runnable
{
	final Audioplayer_1596302958_251daf98d7 outer;
	final AudioItem item;

	NoTrackInfoRunnable(Audioplayer_1596302958_251daf98d7 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Audioplayer_1596302958_251daf98d7.clearTrackInfo(this.outer);
		Audioplayer_1596302958_251daf98d7.hideProgress(this.outer);
		this.outer.trackTitle = item.title;
		this.outer.trackArtist = "";
		this.outer.trackAlbum = "";
		this.outer.trackYear = "";
		this.outer.trackComment = "";
		this.outer.trackDescription = item.location;
		
		Audioplayer_1596302958_251daf98d7.refreshDisplay(this.outer);
		this.outer.trackInfoReady = true;
		this.outer.showDialog(2);
	}
}

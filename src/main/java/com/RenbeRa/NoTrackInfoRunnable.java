package com.RenbeRa;

/**
 * Fallback when no track info exists. Only title and location come from the item, the other fields
 * are empty, and dialog 2 is still shown.
 */
final class NoTrackInfoRunnable implements Runnable
{
	final Audioplayer_1596267414_9c17b3d0cf outer;
	final AudioItem item;

	NoTrackInfoRunnable(Audioplayer_1596267414_9c17b3d0cf outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Audioplayer_1596267414_9c17b3d0cf.access$5300(this.outer);
		Audioplayer_1596267414_9c17b3d0cf.access$5500(this.outer);
		this.outer.infoTitle = item.title;
		this.outer.infoArtist = "";
		this.outer.infoAlbum = "";
		this.outer.infoGenre = "";
		this.outer.infoComment = "";
		this.outer.infoLocation = item.location;
		
		Audioplayer_1596267414_9c17b3d0cf.access$5100(this.outer);
		this.outer.trackInfoReady = true;
		this.outer.showDialog(2);
	}
}

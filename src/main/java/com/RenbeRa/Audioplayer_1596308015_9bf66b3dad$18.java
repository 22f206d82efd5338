package com.RenbeRa;

/**
 * Shows dialog 2 with only title and location; every other info field is left empty.
 */
final class Audioplayer_1596308015_9bf66b3dad$18
	implements Runnable
{

	Audioplayer_1596308015_9bf66b3dad$18(Audioplayer_1596308015_9bf66b3dad this$0, final AudioItem item)
	{
		owner = this$0;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audioplayer_1596308015_9bf66b3dad.access$5300(owner);
		Audioplayer_1596308015_9bf66b3dad.access$5500(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoLocation = item.location;
		Audioplayer_1596308015_9bf66b3dad.access$5100(owner);
		// Set before showDialog so the dialog sees the fields as ready.
		owner.trackInfoReady = true;
		owner.showDialog(2);
	}

	private final Audioplayer_1596308015_9bf66b3dad owner;
	private final AudioItem item;
	
}

package com.RenbeRa;

/**
 * Fallback that shows the item with only its title and source, the same result as a null trackInfo
 * in the lookup callback.
 */
final class Audioplayer_1596401225_36cce8b25a$18 implements Runnable {
	
	final Audioplayer_1596401225_36cce8b25a activity;
	final AudioItem item;

	Audioplayer_1596401225_36cce8b25a$18(Audioplayer_1596401225_36cce8b25a activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.cancelTrackInfoTimeout();
		// The request is released before the fields are filled here.
		this.activity.releaseTrackInfoRequest();
		this.activity.infoTitle = this.item.title;
		this.activity.infoArtist = "";
		this.activity.infoAlbum = "";
		this.activity.infoDetails = "";
		this.activity.infoComment = "";
		this.activity.infoSource = this.item.source;
		this.activity.updateTrackInfo();
		this.activity.trackInfoLoaded = true;
		this.activity.showDialog(2);
	}
}

package com.RenbeRa;

final class Audioplayer_1596401225_36cce8b25a$17 implements TrackInfoListener {
	
	final Audioplayer_1596401225_36cce8b25a activity;
	final AudioItem item;

	Audioplayer_1596401225_36cce8b25a$17(Audioplayer_1596401225_36cce8b25a activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// A null trackInfo still shows the dialog, with artist, album and details blank. The
		// comment is always cleared, and title and source always come from the item.
		this.activity.removeDialog(3);
		this.activity.cancelTrackInfoTimeout();
		this.activity.infoTitle = this.item.title;
		if (trackInfo != null) {	
			this.activity.infoArtist = trackInfo.artist;
			this.activity.infoAlbum = trackInfo.album;
			this.activity.infoDetails = trackInfo.details;
		} else {
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoDetails = "";
		}
		activity.infoComment = "";
		activity.infoSource = this.item.source;
		activity.updateTrackInfo();
		// Marked loaded before the request is released.
		activity.trackInfoLoaded = true;
		activity.releaseTrackInfoRequest();
		activity.showDialog(2);
	}
}

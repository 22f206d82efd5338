package com.RenbeRa;

final class Audioplayer_1596401225_36cce8b25a$17 implements TrackInfoCallback {
	
	final Audioplayer_1596302958_251daf98d7 activity;
	final AudioItem item;

	Audioplayer_1596401225_36cce8b25a$17(Audioplayer_1596302958_251daf98d7 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// A null trackInfo still shows the dialog, with artist, album and year blank. The
		// comment is always cleared, and title and description always come from the item.
		this.activity.removeDialog(3);
		Audioplayer_1596302958_251daf98d7.clearTrackInfo(this.activity);
		this.activity.trackTitle = this.item.title;
		if (trackInfo != null) {	
			this.activity.trackArtist = trackInfo.artist;
			this.activity.trackAlbum = trackInfo.album;
			this.activity.trackYear = trackInfo.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackComment = "";
		activity.trackDescription = this.item.description;
		Audioplayer_1596302958_251daf98d7.refreshDisplay(activity);
		// Marked ready before the progress is hidden.
		activity.trackInfoReady = true;
		Audioplayer_1596302958_251daf98d7.hideProgress(activity);
		activity.showDialog(2);
	}
}

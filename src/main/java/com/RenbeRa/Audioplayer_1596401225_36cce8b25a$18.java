package com.RenbeRa;

/**
 * Fallback that shows the item with only its title and description, the same result as a null trackInfo
 * in the lookup callback.
 */
final class Audioplayer_1596401225_36cce8b25a$18 implements Runnable {
	
	final Audioplayer_1596302958_251daf98d7 activity;
	final AudioItem item;

	Audioplayer_1596401225_36cce8b25a$18(Audioplayer_1596302958_251daf98d7 activity, AudioItem item) {
			this.activity = activity;
			this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Audioplayer_1596302958_251daf98d7.clearTrackInfo(this.activity);
		// Progress is hidden before the fields are filled here.
		Audioplayer_1596302958_251daf98d7.hideProgress(this.activity);
		this.activity.trackTitle = this.item.title;
		this.activity.trackArtist = "";
		this.activity.trackAlbum = "";
		this.activity.trackYear = "";
		this.activity.trackComment = "";
		this.activity.trackDescription = this.item.description;
		Audioplayer_1596302958_251daf98d7.refreshDisplay(this.activity);
		this.activity.trackInfoReady = true;
		this.activity.showDialog(2);
	}
}

package com.RenbeRa;

final class Audioplayer_1596268106_01daf0589d$17 implements TrackInfoCallback {

	final Audioplayer_1596302958_251daf98d7 this$0;
	final com.RenbeRa.AudioItem val$a;

	Audioplayer_1596268106_01daf0589d$17(Audioplayer_1596302958_251daf98d7 this$0,
			final com.RenbeRa.AudioItem val$a) {
		this.this$0 = this$0;
		this.val$a = val$a;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		this$0.removeDialog(3);
		Audioplayer_1596302958_251daf98d7.clearTrackInfo(this$0);

		this$0.trackTitle = val$a.title;

		// A missing trackInfo leaves empty strings, not null, in the info fields. The title and
		// location always come from val$a.
		if (trackInfo != null) {

			this$0.trackArtist = trackInfo.artist;
			this$0.trackAlbum = trackInfo.album;
			this$0.trackYear = trackInfo.year;

		} else {

			this$0.trackArtist = "";
			this$0.trackAlbum = "";
			this$0.trackYear = "";

		}

		this$0.trackComment = "";
		this$0.trackDescription = val$a.location;

		Audioplayer_1596302958_251daf98d7.refreshDisplay(this$0);

		this$0.trackInfoReady = true;

		Audioplayer_1596302958_251daf98d7.hideProgress(this$0);

		this$0.showDialog(2);
	}

}

package com.RenbeRa;

final class Audioplayer_1596268106_01daf0589d$18 implements Runnable {

	final Audioplayer_1596302958_251daf98d7 this$0;
	final com.RenbeRa.AudioItem val$a;

	Audioplayer_1596268106_01daf0589d$18(Audioplayer_1596302958_251daf98d7 this$0,
			final com.RenbeRa.AudioItem val$a) {
		this.this$0 = this$0;
		this.val$a = val$a;
	}

	@Override
	public final void run() {

		this$0.removeDialog(3);
		Audioplayer_1596302958_251daf98d7.clearTrackInfo(this$0);

		// Unlike $17, hideProgress is called here before the info fields are set.
		Audioplayer_1596302958_251daf98d7.hideProgress(this$0);

		this$0.trackTitle = val$a.title;
		// With no track info, artist, album, year and comment are all emptied. Only the title and
		// location come from val$a.
		this$0.trackArtist = "";
		this$0.trackAlbum = "";
		this$0.trackYear = "";
		this$0.trackComment = "";
		this$0.trackDescription = val$a.location;

		Audioplayer_1596302958_251daf98d7.refreshDisplay(this$0);

		this$0.trackInfoReady = true;

		this$0.showDialog(2);
	}

}

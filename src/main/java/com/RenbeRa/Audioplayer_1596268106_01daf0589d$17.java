package com.RenbeRa;

final class Audioplayer_1596268106_01daf0589d$17 implements TrackInfoListener {

	final Audioplayer_1596268106_01daf0589d this$0;
	final com.RenbeRa.AudioItem val$a;

	Audioplayer_1596268106_01daf0589d$17(Audioplayer_1596268106_01daf0589d this$0,
			final com.RenbeRa.AudioItem val$a) {
		this.this$0 = this$0;
		this.val$a = val$a;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		this$0.removeDialog(3);
		Audioplayer_1596268106_01daf0589d.access$5300(this$0);

		this$0.infoTitle = val$a.title;

		// A missing trackInfo leaves empty strings, not null, in the info fields. The title and
		// location always come from val$a.
		if (trackInfo != null) {

			this$0.infoArtist = trackInfo.artist;
			this$0.infoAlbum = trackInfo.album;
			this$0.infoYear = trackInfo.year;

		} else {

			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoYear = "";

		}

		this$0.infoComment = "";
		this$0.infoLocation = val$a.location;

		Audioplayer_1596268106_01daf0589d.access$5100(this$0);

		this$0.infoDialogShown = true;

		Audioplayer_1596268106_01daf0589d.access$5500(this$0);

		this$0.showDialog(2);
	}

}

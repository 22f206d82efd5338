package com.RenbeRa;

final class Audioplayer_1596268106_01daf0589d$18 implements Runnable {

	final Audioplayer_1596268106_01daf0589d this$0;
	final com.RenbeRa.AudioItem val$a;

	Audioplayer_1596268106_01daf0589d$18(Audioplayer_1596268106_01daf0589d this$0,
			final com.RenbeRa.AudioItem val$a) {
		this.this$0 = this$0;
		this.val$a = val$a;
	}

	@Override
	public final void run() {

		this$0.removeDialog(3);
		Audioplayer_1596268106_01daf0589d.access$5300(this$0);

		// Unlike $17, access$5500 is called here before the info fields are set.
		Audioplayer_1596268106_01daf0589d.access$5500(this$0);

		this$0.infoTitle = val$a.title;
		// With no track info, artist, album, year and comment are all emptied. Only the title and
		// location come from val$a.
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoComment = "";
		this$0.infoLocation = val$a.location;

		Audioplayer_1596268106_01daf0589d.access$5100(this$0);

		this$0.infoDialogShown = true;

		this$0.showDialog(2);
	}

}

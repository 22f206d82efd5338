package com.RenbeRa;

final class Audioplayer_1596268106_01daf0589d$18 implements Runnable {

	final Audioplayer_1596302958_251daf98d7 owner;
	final AudioItem item;

	Audioplayer_1596268106_01daf0589d$18(Audioplayer_1596302958_251daf98d7 owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {

		owner.removeDialog(3);
		Audioplayer_1596302958_251daf98d7.clearTrackInfo(owner);

		// Unlike $17, hideProgress is called here before the info fields are set.
		Audioplayer_1596302958_251daf98d7.hideProgress(owner);

		owner.trackTitle = item.title;
		// With no track info, artist, album, year and comment are all emptied. Only the title and
		// location come from the item.
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackComment = "";
		owner.trackDescription = item.location;

		Audioplayer_1596302958_251daf98d7.refreshDisplay(owner);

		owner.trackInfoReady = true;

		owner.showDialog(2);
	}

}

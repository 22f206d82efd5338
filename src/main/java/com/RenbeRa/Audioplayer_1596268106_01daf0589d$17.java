package com.RenbeRa;

final class Audioplayer_1596268106_01daf0589d$17 implements TrackInfoCallback {

	final Audioplayer_1596302958_251daf98d7 owner;
	final AudioItem item;

	Audioplayer_1596268106_01daf0589d$17(Audioplayer_1596302958_251daf98d7 owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		owner.removeDialog(3);
		Audioplayer_1596302958_251daf98d7.clearTrackInfo(owner);

		owner.trackTitle = item.title;

		// A missing trackInfo leaves empty strings, not null, in the info fields. The title and
		// location always come from the item.
		if (trackInfo != null) {

			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;

		} else {

			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";

		}

		owner.trackComment = "";
		owner.trackDescription = item.location;

		Audioplayer_1596302958_251daf98d7.refreshDisplay(owner);

		owner.trackInfoReady = true;

		Audioplayer_1596302958_251daf98d7.hideProgress(owner);

		owner.showDialog(2);
	}

}

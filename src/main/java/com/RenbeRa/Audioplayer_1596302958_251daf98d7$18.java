/*
 * Fills the owner's track fields from the item alone, with artist, album, year and comment left
 * empty, then refreshes the display, marks the info ready and shows dialog 2; here progress is
 * hidden before the fields are set.
 */
package com.RenbeRa;

final class Audioplayer_1596302958_251daf98d7$18 implements Runnable {
	final Audioplayer_1596302958_251daf98d7 owner;
	final AudioItem item;
	
	Audioplayer_1596302958_251daf98d7$18(Audioplayer_1596302958_251daf98d7 owner, AudioItem item) {
		this.owner = owner; this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audioplayer_1596302958_251daf98d7.clearTrackInfo(owner);

		Audioplayer_1596302958_251daf98d7.hideProgress(owner);

		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackComment = "";
		owner.trackDescription = item.description;

		Audioplayer_1596302958_251daf98d7.refreshDisplay(owner);

		owner.trackInfoReady = true;

		owner.showDialog(2);
	}
}

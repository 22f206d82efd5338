/*
 * Fills the owner's track fields after a track info lookup: title and description come from the
 * item, and artist, album and year come from the info, or are empty strings when it is null. It
 * then refreshes the display, marks the info ready, hides progress and shows dialog 2.
 */
package com.RenbeRa;

final class Audioplayer_1596302958_251daf98d7$17 implements TrackInfoCallback {
	final Audioplayer_1596302958_251daf98d7 owner;
	final AudioItem item;
	
	Audioplayer_1596302958_251daf98d7$17(Audioplayer_1596302958_251daf98d7 owner, AudioItem item) {
		this.owner = owner; this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audioplayer_1596302958_251daf98d7.clearTrackInfo(owner);

		owner.trackTitle = item.title;

		if(trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		}
		else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}

		owner.trackComment = "";
		owner.trackDescription = item.description;

		Audioplayer_1596302958_251daf98d7.refreshDisplay(owner);

		owner.trackInfoReady = true;

		Audioplayer_1596302958_251daf98d7.hideProgress(owner);
		owner.showDialog(2);
	}
}

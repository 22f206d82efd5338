package com.RenbeRa;

final class Audioplayer_1596307553_3fb7842319$17 implements TrackInfoCallback {
	final AudioItem item;
	final Audioplayer_1596302958_251daf98d7 player;

	Audioplayer_1596307553_3fb7842319$17(Audioplayer_1596302958_251daf98d7 audioplayer, AudioItem audioItem) {
		player = audioplayer;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// A null trackInfo blanks year, artist and album. trackInfoReady is set only after the
		// display has been updated, and dialog 3 is removed before dialog 2 is shown.
		player.removeDialog(3);
		Audioplayer_1596302958_251daf98d7.clearTrackInfo(player);
		player.trackTitle = item.title;
		if (trackInfo != null) {
			player.trackYear = trackInfo.year;
			player.trackArtist = trackInfo.artist;
			player.trackAlbum = trackInfo.album;
		} else {
			player.trackAlbum = player.trackArtist = player.trackYear = "";
		}
		player.trackComment = "";
		player.trackDescription = item.description;
		Audioplayer_1596302958_251daf98d7.refreshDisplay(player);
		player.trackInfoReady = true;
		Audioplayer_1596302958_251daf98d7.hideProgress(player);
		player.showDialog(2);
	}
}

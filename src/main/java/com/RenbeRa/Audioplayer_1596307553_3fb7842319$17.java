package com.RenbeRa;

final class Audioplayer_1596307553_3fb7842319$17 implements TrackInfoListener {
	final AudioItem item;
	final Audioplayer_1596307553_3fb7842319 player;

	Audioplayer_1596307553_3fb7842319$17(Audioplayer_1596307553_3fb7842319 audioplayer, AudioItem audioItem) {
		player = audioplayer;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// A null trackInfo blanks title, artist and album. trackInfoLoaded is set only after the
		// display has been updated, and dialog 3 is removed before dialog 2 is shown.
		player.removeDialog(3);
		player.clearTrackState();
		player.trackPath = item.path;
		if (trackInfo != null) {
			player.trackTitle = trackInfo.title;
			player.trackArtist = trackInfo.artist;
			player.trackAlbum = trackInfo.album;
		} else {
			player.trackAlbum = player.trackArtist = player.trackTitle = "";
		}
		player.trackComment = "";
		player.trackDescription = item.description;
		player.updateDisplay();
		player.trackInfoLoaded = true;
		player.resetPlayback();
		player.showDialog(2);
	}
}

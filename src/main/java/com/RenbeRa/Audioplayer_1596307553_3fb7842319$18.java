package com.RenbeRa;

final class Audioplayer_1596307553_3fb7842319$18 implements Runnable {
	final AudioItem item;
	final Audioplayer_1596307553_3fb7842319 player;

	Audioplayer_1596307553_3fb7842319$18(Audioplayer_1596307553_3fb7842319 audioplayer, AudioItem audioItem) {
		player = audioplayer;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Same end state as the TrackInfoListener with no track info, except playback is reset
		// before the path is set.
		player.removeDialog(3);
		player.clearTrackState();
		player.resetPlayback();
		player.trackPath = item.path;
		player.trackAlbum = player.trackArtist = player.trackTitle = player.trackComment = "";
		player.trackDescription = item.description;
		player.updateDisplay();
		player.trackInfoLoaded = true;
		player.showDialog(2);
	}
}

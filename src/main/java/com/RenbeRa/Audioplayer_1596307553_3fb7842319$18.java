package com.RenbeRa;

final class Audioplayer_1596307553_3fb7842319$18 implements Runnable {
	final AudioItem item;
	final Audioplayer_1596302958_251daf98d7 player;

	Audioplayer_1596307553_3fb7842319$18(Audioplayer_1596302958_251daf98d7 audioplayer, AudioItem audioItem) {
		player = audioplayer;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Same end state as the TrackInfoCallback with no track info, except progress is hidden
		// before the title is set.
		player.removeDialog(3);
		Audioplayer_1596302958_251daf98d7.clearTrackInfo(player);
		Audioplayer_1596302958_251daf98d7.hideProgress(player);
		player.trackTitle = item.title;
		player.trackAlbum = player.trackArtist = player.trackYear = player.trackComment = "";
		player.trackDescription = item.description;
		Audioplayer_1596302958_251daf98d7.refreshDisplay(player);
		player.trackInfoReady = true;
		player.showDialog(2);
	}
}

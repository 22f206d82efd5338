package com.RenbeRa;

final class Audioplayer_1596307553_3fb7842319$16 implements TrackLookup.ItemCallback {
	final AudioItem item;
	final Audioplayer_1596307553_3fb7842319 player;

	Audioplayer_1596307553_3fb7842319$16(Audioplayer_1596307553_3fb7842319 audioplayer, AudioItem audioItem) {
		player = audioplayer;
		item = audioItem;
	}

	@Override
	public final void onLookupResult(LookupResult lookupResult) {
		player.handleLookupResult(item, lookupResult);
	}

	@Override
	public final void onLookupError(String s, int i) {
		// Only codes -3 and -1 store the message in lookupError. Every other code is ignored.
		if (i == -3 || i == -1) {
			player.lookupError = s;
		}
	}
}

/*
 * Callback for one AudioItemLookup. It passes the player and item it was built with, together with
 * the result, to the player's static handleItemResult, and on failure it may store the reason in
 * the player's errorMessage.
 */
package com.RenbeRa;

final class Audioplayer_1596307553_3fb7842319$16 implements AudioItemLookup.ItemCallback {
	final AudioItem item;
	final Audioplayer_1596302958_251daf98d7 player;

	Audioplayer_1596307553_3fb7842319$16(Audioplayer_1596302958_251daf98d7 audioplayer, AudioItem audioItem) {
		player = audioplayer;
		item = audioItem;
	}

	@Override
	public final void onResult(AudioItemResult lookupResult) {
		Audioplayer_1596302958_251daf98d7.handleItemResult(player, item, lookupResult);
	}

	@Override
	public final void onFailure(String reason, int status) {
		// Only codes -3 and -1 store the message in errorMessage. Every other code is ignored.
		if (status == AudioItemLookup.FILE_NOT_FOUND || status == AudioItemLookup.NO_LOCATION) {
			player.errorMessage = reason;
		}
	}
}

/*
 * Runnable that removes the player's dialog 3 and shows a long toast saying that track info could
 * not be fetched.
 */
package com.RenbeRa;

import android.widget.Toast;

final class Audioplayer_1596307553_3fb7842319$19 implements Runnable {
	final Audioplayer_1596302958_251daf98d7 player;

	Audioplayer_1596307553_3fb7842319$19(Audioplayer_1596302958_251daf98d7 audioplayer) {
		player = audioplayer;
	}

	@Override
	public final void run() {
		player.removeDialog(3);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

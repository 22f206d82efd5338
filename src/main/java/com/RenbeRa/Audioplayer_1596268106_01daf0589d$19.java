/*
 * Removes the owner's dialog 3, then shows a long Toast saying track info could not be obtained.
 */
package com.RenbeRa;

import android.widget.Toast;

final class Audioplayer_1596268106_01daf0589d$19 implements Runnable {

	final Audioplayer_1596302958_251daf98d7 owner;

	Audioplayer_1596268106_01daf0589d$19(Audioplayer_1596302958_251daf98d7 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {

		owner.removeDialog(3);

		Toast.makeText(owner, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}

}

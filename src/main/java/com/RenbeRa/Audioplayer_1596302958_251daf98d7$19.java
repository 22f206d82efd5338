/*
 * Removes dialog 3 and shows a long toast saying the track info could not be fetched, leaving the
 * track fields unchanged.
 */
package com.RenbeRa;

import android.widget.Toast;

final class Audioplayer_1596302958_251daf98d7$19 implements Runnable {
	final Audioplayer_1596302958_251daf98d7 owner;
	
	Audioplayer_1596302958_251daf98d7$19(Audioplayer_1596302958_251daf98d7 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}

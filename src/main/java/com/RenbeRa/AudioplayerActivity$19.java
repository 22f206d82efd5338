/*
 * Dismisses dialog 3 on the outer activity and shows a long toast saying track info could not be
 * fetched.
 */
package com.RenbeRa;

import android.widget.Toast;

final class AudioplayerActivity$19 implements Runnable {
    final Audioplayer_1596302958_251daf98d7 outer;

    AudioplayerActivity$19(Audioplayer_1596302958_251daf98d7 outer) {
        this.outer = outer;
    }

    @Override
	public final void run() {
        outer.removeDialog(3);

        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

package com.RenbeRa;

import android.widget.Toast;

final class Audioplayer_1596268106_01daf0589d$19 implements Runnable {

	final Audioplayer_1596302958_251daf98d7 this$0;

	Audioplayer_1596268106_01daf0589d$19(Audioplayer_1596302958_251daf98d7 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {

		// Only dialog 3 is removed. The info fields are left as they were and dialog 2 is not
		// shown.
		this$0.removeDialog(3);

		Toast.makeText(this$0, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}

}

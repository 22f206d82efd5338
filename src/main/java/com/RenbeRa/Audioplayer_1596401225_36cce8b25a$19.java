package com.RenbeRa;

import android.widget.Toast;

final class Audioplayer_1596401225_36cce8b25a$19 implements Runnable {

	final Audioplayer_1596302958_251daf98d7 activity;

	Audioplayer_1596401225_36cce8b25a$19(Audioplayer_1596302958_251daf98d7 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Unlike the other handlers, this neither sets trackInfoReady nor hides the progress.
		this.activity.removeDialog(3);

		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}

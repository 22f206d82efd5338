/*
 * Removes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.RenbeRa;

import android.widget.Toast;

final class Audioplayer_1596265683_21e80c62fb$19 implements Runnable
{

	final Audioplayer_1596302958_251daf98d7 outer;

	Audioplayer_1596265683_21e80c62fb$19 (Audioplayer_1596302958_251daf98d7 activity)
	{
		outer = activity;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}// run()

}

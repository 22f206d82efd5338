/*
 * Removes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
package com.RenbeRa;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
	final Audioplayer_1596302958_251daf98d7 outer;

	TrackInfoErrorRunnable(Audioplayer_1596302958_251daf98d7 outer)
	{
		this.outer = outer;
	}
	
	@Override
	public final void run()
	{
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

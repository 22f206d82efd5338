/*
 * Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.RenbeRa;

import android.widget.Toast;

final class Audioplayer_1596308015_9bf66b3dad$19
	implements Runnable
{

	Audioplayer_1596308015_9bf66b3dad$19(Audioplayer_1596302958_251daf98d7 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audioplayer_1596302958_251daf98d7 owner;
}

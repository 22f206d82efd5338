/*
 * Closes the dialog with ID 3 and shows a long toast saying the track info could not be fetched.
 */
package com.RenbeRa;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable
{
    final Audioplayer_1596302958_251daf98d7 owner;

    TrackInfoFailureRunnable(Audioplayer_1596302958_251daf98d7 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

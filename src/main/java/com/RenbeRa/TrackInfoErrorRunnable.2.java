package com.RenbeRa;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast; dialog 2 is not opened.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audioplayer_1596268658_deb4c6352b owner;

    TrackInfoErrorRunnable(Audioplayer_1596268658_deb4c6352b owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

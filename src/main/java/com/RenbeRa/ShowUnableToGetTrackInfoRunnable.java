package com.RenbeRa;

import android.widget.Toast;

/** Results in a Toast message iff showing track info failed. */
final class ShowUnableToGetTrackInfoRunnable implements Runnable {
  final Audioplayer_1596302958_251daf98d7 owner;

  ShowUnableToGetTrackInfoRunnable(Audioplayer_1596302958_251daf98d7 owner) {
    this.owner = owner;
  } // Constructor

  @Override
  public final void run() {
    // Dialog 3 is dismissed first so it does not remain showing behind the toast.
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  } // run

} // ShowUnableToGetTrackInfoRunnable

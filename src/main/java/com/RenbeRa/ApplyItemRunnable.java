package com.RenbeRa;

final class ApplyItemRunnable implements Runnable {
  final Audioplayer_1596302958_251daf98d7 owner;
  final AudioItem item;

  ApplyItemRunnable(Audioplayer_1596302958_251daf98d7 owner,
      AudioItem item) {
    this.owner = owner;
    this.item = item;
  } // Constructor

  @Override
  public final void run() {
    // This fills the same fields as TrackInfoLoadCallback but without lookup data. Progress is
    // hidden before the fields are filled.
    owner.removeDialog(3);
    Audioplayer_1596302958_251daf98d7.clearTrackInfo(owner);
    Audioplayer_1596302958_251daf98d7.hideProgress(owner);

    owner.trackTitle = item.title;

    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackYear = "";

    owner.trackComment = "";

    owner.trackDescription = item.description;

    Audioplayer_1596302958_251daf98d7.refreshDisplay(owner);
    owner.trackInfoReady = true;
    owner.showDialog(2);
  } // run

} // ApplyItemRunnable

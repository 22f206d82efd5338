package com.RenbeRa;

final class ApplyItemRunnable implements Runnable {
  final Audioplayer_1596301913_24360a8035 owner;
  final AudioItem item;

  ApplyItemRunnable(Audioplayer_1596301913_24360a8035 owner,
      AudioItem item) {
    this.owner = owner;
    this.item = item;
  } // Constructor

  @Override
  public final void run() {
    // This fills the same fields as TrackInfoLoadCallback but without lookup data. The lookup is
    // stopped before the fields are filled.
    owner.removeDialog(3);
    owner.resetTrackInfo();
    owner.stopTrackInfoLookup();

    owner.infoTitle = item.title;

    owner.infoArtist = "";
    owner.infoAlbum = "";
    owner.infoYear = "";

    owner.infoTrackNumber = "";

    owner.infoDescription = item.description;

    owner.updateTrackInfo();
    owner.trackInfoReady = true;
    owner.showDialog(2);
  } // run

} // ApplyItemRunnable

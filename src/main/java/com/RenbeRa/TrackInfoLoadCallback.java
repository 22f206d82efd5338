package com.RenbeRa;

final class TrackInfoLoadCallback implements TrackInfoCallback {
  final Audioplayer_1596301913_24360a8035 owner;
  final AudioItem item;

  TrackInfoLoadCallback(Audioplayer_1596301913_24360a8035 owner,
      AudioItem item) {
    this.owner = owner;
    this.item = item;
  } // Constructor

  @Override
  public final void onTrackInfoResult(TrackInfo trackInfo) {
    // Dialog 3 is removed before dialog 2 is shown. A null trackInfo leaves artist, album and year
    // empty rather than stale.
    owner.removeDialog(3);
    owner.resetTrackInfo();
    owner.infoTitle = item.title;
    if (trackInfo != null) {
      owner.infoArtist = trackInfo.artist;
      owner.infoAlbum = trackInfo.album;
      owner.infoYear = trackInfo.year;
    } else {
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoYear = "";
    }
    owner.infoTrackNumber = "";
    owner.infoDescription = item.description;
    owner.updateTrackInfo();
    // The ready flag is set before stopTrackInfoLookup() runs.
    owner.trackInfoReady = true;
    owner.stopTrackInfoLookup();
    owner.showDialog(2);
  } // onTrackInfoResult

} // TrackInfoLoadCallback

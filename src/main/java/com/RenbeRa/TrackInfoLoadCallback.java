/*
 * Fills the owner's track fields once track info arrives: title and description come from the
 * item, artist, album and year from the TrackInfo; then the display is refreshed, trackInfoReady
 * is set and dialog 2 is shown.
 */
package com.RenbeRa;

final class TrackInfoLoadCallback implements TrackInfoCallback {
  final Audioplayer_1596302958_251daf98d7 owner;
  final AudioItem item;

  TrackInfoLoadCallback(Audioplayer_1596302958_251daf98d7 owner,
      AudioItem item) {
    this.owner = owner;
    this.item = item;
  } // Constructor

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(3);
    Audioplayer_1596302958_251daf98d7.clearTrackInfo(owner);
    owner.trackTitle = item.title;
    if (trackInfo != null) {
      owner.trackArtist = trackInfo.artist;
      owner.trackAlbum = trackInfo.album;
      owner.trackYear = trackInfo.year;
    } else {
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackYear = "";
    }
    owner.trackComment = "";
    owner.trackDescription = item.description;
    Audioplayer_1596302958_251daf98d7.refreshDisplay(owner);
    // The ready flag is set before hideProgress() runs.
    owner.trackInfoReady = true;
    Audioplayer_1596302958_251daf98d7.hideProgress(owner);
    owner.showDialog(2);
  } // onTrackInfo

} // TrackInfoLoadCallback

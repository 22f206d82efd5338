package com.RenbeRa;

final class TrackInfoReceiver implements TrackInfoCallback {
    final Audioplayer_1596302958_251daf98d7 owner;
    final AudioItem item;

    TrackInfoReceiver(Audioplayer_1596302958_251daf98d7 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Replaces dialog 3 with dialog 2. When trackInfo is null, artist, album and year become
        // empty strings rather than null.
        owner.removeDialog(3);
        Audioplayer_1596302958_251daf98d7.clearTrackInfo(owner);
        owner.trackTitle = item.title;
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        }
        else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackComment = "";
        owner.trackDescription = item.description;
        Audioplayer_1596302958_251daf98d7.refreshDisplay(owner);
        owner.trackInfoReady = true;
        // Here hideProgress runs after the fields are applied; DefaultTrackInfoRunnable calls it
        // before.
        Audioplayer_1596302958_251daf98d7.hideProgress(owner);
        owner.showDialog(2);
    }
}

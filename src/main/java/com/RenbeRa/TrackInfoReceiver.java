package com.RenbeRa;

final class TrackInfoReceiver implements TrackInfoListener {
    final Audioplayer_1596268658_deb4c6352b owner;
    final AudioItem item;

    TrackInfoReceiver(Audioplayer_1596268658_deb4c6352b owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Replaces dialog 3 with dialog 2. When trackInfo is null, artist, album and genre become
        // empty strings rather than null.
        owner.removeDialog(3);
        Audioplayer_1596268658_deb4c6352b.clearDialogState(owner);
        owner.trackTitle = item.title;
        if (trackInfo != null) {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackGenre = trackInfo.genre;
        }
        else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        owner.trackComment = "";
        owner.trackUrl = item.url;
        Audioplayer_1596268658_deb4c6352b.applyTrackFields(owner);
        owner.showingTrackInfo = true;
        // Here prepareDialog runs after the fields are applied; DefaultTrackInfoRunnable calls it
        // before.
        Audioplayer_1596268658_deb4c6352b.prepareDialog(owner);
        owner.showDialog(2);
    }
}

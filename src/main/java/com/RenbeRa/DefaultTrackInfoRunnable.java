package com.RenbeRa;

/**
 * Shows dialog 2 using only the item's title and URL, with artist, album, genre and comment
 * blanked.
 */
final class DefaultTrackInfoRunnable implements Runnable {
    final Audioplayer_1596268658_deb4c6352b owner;
    final AudioItem item;

    DefaultTrackInfoRunnable(Audioplayer_1596268658_deb4c6352b owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer_1596268658_deb4c6352b.clearDialogState(owner);
        // Called before the fields are set, unlike in TrackInfoReceiver.
        Audioplayer_1596268658_deb4c6352b.prepareDialog(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackUrl = item.url;
        Audioplayer_1596268658_deb4c6352b.applyTrackFields(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}

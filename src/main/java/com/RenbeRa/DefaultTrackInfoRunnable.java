/*
 * A Runnable that removes dialog 3, clears and refills the owner's track fields from the item,
 * hides progress and refreshes the display, then shows dialog 2.
 */
package com.RenbeRa;

/**
 * Shows dialog 2 using only the item's title and description, with artist, album, year and comment
 * blanked.
 */
final class DefaultTrackInfoRunnable implements Runnable {
    final Audioplayer_1596302958_251daf98d7 owner;
    final AudioItem item;

    DefaultTrackInfoRunnable(Audioplayer_1596302958_251daf98d7 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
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
        // Set before showDialog so the dialog sees the fields as ready when it is built.
        owner.trackInfoReady = true;
        owner.showDialog(2);
    }
}

/*
 * Receives fetched track info, closes dialog 3, fills the owner's track fields from the audio item
 * plus the fetched artist, album and year, refreshes the display, marks the info ready and shows
 * dialog 2.
 */
package com.RenbeRa;

final class TrackInfoLoadListener implements TrackInfoCallback
{
    final Audioplayer_1596302958_251daf98d7 owner;
    final AudioItem audioItem;

    TrackInfoLoadListener(Audioplayer_1596302958_251daf98d7 owner, AudioItem audioItem)
    {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Close loading dialog
        owner.removeDialog(3);

        Audioplayer_1596302958_251daf98d7.clearTrackInfo(owner);
        
        // Get track info
        owner.trackTitle = this.audioItem.title;
        // A null trackInfo still leads to the dialog: the title and description come from the
        // audio item, and artist, album and year become empty strings.
        if (trackInfo != null)
        {
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;
            owner.trackYear = trackInfo.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        owner.trackComment = "";
        owner.trackDescription = this.audioItem.description;

        Audioplayer_1596302958_251daf98d7.refreshDisplay(owner);

        // Cue display
        owner.trackInfoReady = true;

        Audioplayer_1596302958_251daf98d7.hideProgress(owner);
        owner.showDialog(2);
    }
}

package com.RenbeRa;

/**
 * Fills the owner's track-info fields for one audio item and shows the info dialog.
 */
final class TrackInfoLoadListener implements TrackInfoListener
{
    final Audioplayer_1596303325_10fced520e owner;
    final AudioItem audioItem;

    TrackInfoLoadListener(Audioplayer_1596303325_10fced520e owner, AudioItem audioItem)
    {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Close loading dialog
        owner.removeDialog(3);

        owner.cancelTrackInfoLookup();
        
        // Get track info
        owner.infoTitle = this.audioItem.title;
        if (trackInfo != null)
        {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        } else {
            // Without track info these fields are cleared, so values from a previously shown item
            // do not remain.
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoComment = "";
        owner.infoFileName = this.audioItem.fileName;

        // Called only after every info field is set, because it uses all of them.
        owner.formatTrackInfo();

        // Cue display
        owner.trackInfoReady = true;

        owner.updateTrackInfoViews();
        owner.showDialog(2);
    }
}

package com.RenbeRa;

/**
 * Shows track info built only from the audio item's own title and filename, with the other fields
 * cleared.
 */
final class ShowTrackInfoRunnable implements Runnable
{
    final Audioplayer_1596303325_10fced520e owner;
    final AudioItem audioItem;

    ShowTrackInfoRunnable(Audioplayer_1596303325_10fced520e owner, AudioItem audioItem)
    {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        // Close loading dialog
        owner.removeDialog(3);

        owner.cancelTrackInfoLookup();

        owner.updateTrackInfoViews();

        // Fill in track info from the audio item only
        owner.infoTitle = audioItem.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoFileName = audioItem.fileName;

        // Called only after every info field is set, because it uses all of them.
        owner.formatTrackInfo();

        // Cue display
        owner.trackInfoReady = true;

        // Show dialog
        owner.showDialog(2);
    }
}

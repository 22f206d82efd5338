package com.RenbeRa;

/**
 * Shows track info built only from the audio item's own title and description, with the other fields
 * cleared.
 */
final class ShowTrackInfoRunnable implements Runnable
{
    final Audioplayer_1596302958_251daf98d7 owner;
    final AudioItem audioItem;

    ShowTrackInfoRunnable(Audioplayer_1596302958_251daf98d7 owner, AudioItem audioItem)
    {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        // Close loading dialog
        owner.removeDialog(3);

        Audioplayer_1596302958_251daf98d7.clearTrackInfo(owner);

        Audioplayer_1596302958_251daf98d7.hideProgress(owner);

        // Fill in track info from the audio item only
        owner.trackTitle = audioItem.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackComment = "";
        owner.trackDescription = audioItem.description;

        // Called only after every info field is set, because it uses all of them.
        Audioplayer_1596302958_251daf98d7.refreshDisplay(owner);

        // Cue display
        owner.trackInfoReady = true;

        // Show dialog
        owner.showDialog(2);
    }
}

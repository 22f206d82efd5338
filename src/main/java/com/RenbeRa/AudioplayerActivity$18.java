/*
 * Runs when no track info is available for an item. It fills the outer activity's track fields
 * from the item's title and description alone, leaves the rest blank, refreshes the display and
 * shows dialog 2.
 */
package com.RenbeRa;

final class AudioplayerActivity$18 implements Runnable {
    final Audioplayer_1596302958_251daf98d7 outer;
    final AudioItem item;

    AudioplayerActivity$18(Audioplayer_1596302958_251daf98d7 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
	public final void run() {
        // no track info available
        outer.removeDialog(3);

        // The progress indicator is hidden before the fields are filled, unlike the TrackInfo
        // callback, which hides it after refreshing.
        Audioplayer_1596302958_251daf98d7.clearTrackInfo(outer);

		Audioplayer_1596302958_251daf98d7.hideProgress(outer);
        
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackComment = "";
        outer.trackDescription = item.description;
		Audioplayer_1596302958_251daf98d7.refreshDisplay(outer);

		// The flag is set even though only the title and description are known.
		outer.trackInfoReady = true;        

		outer.showDialog(2);
    }
}

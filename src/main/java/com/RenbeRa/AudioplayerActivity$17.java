/*
 * Fills the outer activity's track fields when track info arrives for an item and then shows the
 * details. It dismisses dialog 3, clears the old info, and takes the title and description from
 * the AudioItem. Artist, album and year come from the TrackInfo when one is given. It then
 * refreshes the display, marks the info ready, hides the progress indicator and shows dialog 2.
 */
package com.RenbeRa;

final class AudioplayerActivity$17 implements TrackInfoCallback {
    final Audioplayer_1596302958_251daf98d7 outer;
    final AudioItem item;

    AudioplayerActivity$17(Audioplayer_1596302958_251daf98d7 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
	public final void onTrackInfo(TrackInfo trackInfo) {
    	
        outer.removeDialog(3);
        
        // The fields are assigned after clearTrackInfo, so these values are the ones
        // refreshDisplay sees.
        Audioplayer_1596302958_251daf98d7.clearTrackInfo(outer);
        outer.trackTitle = item.title;
        // A null trackInfo leaves artist, album and year empty rather than keeping the previous
        // track's values.
        if (trackInfo != null) {
        	outer.trackArtist = trackInfo.artist;
        	outer.trackAlbum = trackInfo.album;
        	outer.trackYear = trackInfo.year;
        }
        else {
	        outer.trackArtist = "";
	        outer.trackAlbum = "";
	        outer.trackYear = "";
        }
        // The comment is always blank here, even when a TrackInfo is given.
        outer.trackComment = "";
        outer.trackDescription = item.description;
        Audioplayer_1596302958_251daf98d7.refreshDisplay(outer);

		// The ready flag is set only after refreshDisplay has run with the new fields.
		outer.trackInfoReady = true;

		Audioplayer_1596302958_251daf98d7.hideProgress(outer);
        
        outer.showDialog(2);
    	
    }
}

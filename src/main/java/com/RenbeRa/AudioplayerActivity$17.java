package com.RenbeRa;

final class AudioplayerActivity$17 implements TrackInfoCallback {
    final AudioplayerActivity outer;
    final AudioItem item;

    AudioplayerActivity$17(AudioplayerActivity this$0, AudioItem item) {
        outer = this$0;
        this.item = item;
    }

    @Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
    	
        // Dialog 3 is removed before the track fields are filled.
        outer.removeDialog(3);
        
        AudioplayerActivity.access$5300(outer);
        outer.trackTitle = item.title;
        // A null trackInfo leaves artist, album and genre empty rather than keeping the previous
        // track's values.
        if (trackInfo != null) {
        	outer.trackArtist = trackInfo.artist;
        	outer.trackAlbum = trackInfo.album;
        	outer.trackGenre = trackInfo.genre;
        }
        else {
	        outer.trackArtist = "";
	        outer.trackAlbum = "";
	        outer.trackGenre = "";
        }
        outer.trackComment = "";
        outer.trackDescription = item.description;
        AudioplayerActivity.access$5100(outer);

		outer.showingTrackInfo = true;

		AudioplayerActivity.access$5500(outer);
        
        // Shown only after every field is set.
        outer.showDialog(2);
    	
    }
}

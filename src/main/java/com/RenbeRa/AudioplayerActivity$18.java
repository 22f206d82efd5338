package com.RenbeRa;

final class AudioplayerActivity$18 implements Runnable {
    final AudioplayerActivity outer;
    final AudioItem item;

    AudioplayerActivity$18(AudioplayerActivity this$0, AudioItem item) {
        outer = this$0;
        this.item = item;
    }

    @Override
	public final void run() {
        // no track info available
        outer.removeDialog(3);

        AudioplayerActivity.access$5300(outer);

		AudioplayerActivity.access$5500(outer);
        
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackDescription = item.description;
		AudioplayerActivity.access$5100(outer);

		outer.showingTrackInfo = true;        

		// Shown only after every field is set.
		outer.showDialog(2);
    }
}

package com.RenbeRa;

/**
 * Fallback that shows only title and description. Unlike the TrackInfoCallback path, hideProgress
 * runs before trackInfoReady is set.
 */
final class Audioplayer_1596265683_21e80c62fb$18 implements Runnable
{

	final Audioplayer_1596302958_251daf98d7 outer;
	final AudioItem item;

	Audioplayer_1596265683_21e80c62fb$18 (Audioplayer_1596302958_251daf98d7 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audioplayer_1596302958_251daf98d7.clearTrackInfo(outer);
		Audioplayer_1596302958_251daf98d7.hideProgress(outer);
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackComment = "";
		outer.trackDescription = item.description;
		Audioplayer_1596302958_251daf98d7.refreshDisplay(outer);
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}// run()

}

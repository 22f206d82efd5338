package com.RenbeRa;

/**
 * Fallback that shows only title and description. Unlike the TrackInfoCallback path, access$5500
 * runs before trackInfoReady is set.
 */
final class Audioplayer_1596265683_21e80c62fb$18 implements Runnable
{

	final Audioplayer_1596265683_21e80c62fb outer;
	final AudioItem item;

	Audioplayer_1596265683_21e80c62fb$18 (Audioplayer_1596265683_21e80c62fb activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audioplayer_1596265683_21e80c62fb.access$5300(outer);
		Audioplayer_1596265683_21e80c62fb.access$5500(outer);
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackDescription = item.description;
		Audioplayer_1596265683_21e80c62fb.access$5100(outer);
		outer.trackInfoReady = true;
		outer.showDialog(2);
	}// run()

}

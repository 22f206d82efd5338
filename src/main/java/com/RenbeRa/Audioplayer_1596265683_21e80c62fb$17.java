/*
 * Fills the activity's track fields when track info arrives. The title and description come from
 * the AudioItem, and artist, album and year come from the info, or are blank when it is null. It
 * then refreshes the display, marks the info ready, hides progress and swaps dialog 3 for dialog
 * 2.
 */
package com.RenbeRa;

final class Audioplayer_1596265683_21e80c62fb$17 implements TrackInfoCallback
{

	final Audioplayer_1596302958_251daf98d7 outer;
	final AudioItem item;

	Audioplayer_1596265683_21e80c62fb$17 (Audioplayer_1596302958_251daf98d7 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		Audioplayer_1596302958_251daf98d7.clearTrackInfo(outer);
		outer.trackTitle = item.title;
		if (trackInfo != null)
		{
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackYear = trackInfo.year;
		}// if (trackInfo != null)
		else
		{
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}// else
		outer.trackComment = "";
		outer.trackDescription = item.description;
		Audioplayer_1596302958_251daf98d7.refreshDisplay(outer);
		// Set after refreshDisplay and before the progress is hidden and dialog 2 is shown.
		outer.trackInfoReady = true;
		Audioplayer_1596302958_251daf98d7.hideProgress(outer);
		outer.showDialog(2);
	}// onTrackInfo(TrackInfo trackInfo)

}

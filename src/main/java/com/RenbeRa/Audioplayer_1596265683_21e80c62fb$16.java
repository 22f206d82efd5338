/*
 * Item lookup callback bound to one activity and one AudioItem. On success it passes the result to
 * the activity's static handleItemResult. On failure it may store the reason in the activity's
 * errorMessage, and it does nothing else.
 */
package com.RenbeRa;

final class Audioplayer_1596265683_21e80c62fb$16 implements AudioItemLookup.ItemCallback
{
	final Audioplayer_1596302958_251daf98d7 outer;
	final AudioItem item;

	Audioplayer_1596265683_21e80c62fb$16 (Audioplayer_1596302958_251daf98d7 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(AudioItemResult audioItemResult)
	{
		Audioplayer_1596302958_251daf98d7.handleItemResult(outer, item, audioItemResult);
	}// onResult(AudioItemResult audioItemResult)

	@Override
	public final void onFailure(String reason, int status)
	{
		// Only error codes -3 and -1 keep their message
		if (status == AudioItemLookup.FILE_NOT_FOUND || status == AudioItemLookup.NO_LOCATION)
		{
			outer.errorMessage = reason;
		}
	}// onFailure(String reason, int status)

}

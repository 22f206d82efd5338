package com.RenbeRa;

final class Audioplayer_1596265683_21e80c62fb$16 implements AudioItemRequest.ItemCallback
{
	final Audioplayer_1596265683_21e80c62fb outer;
	final AudioItem item;

	Audioplayer_1596265683_21e80c62fb$16 (Audioplayer_1596265683_21e80c62fb activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onSuccess(AudioItemResult audioItemResult)
	{
		Audioplayer_1596265683_21e80c62fb.access$3300(outer, item, audioItemResult);
	}// onSuccess(AudioItemResult audioItemResult)

	@Override
	public final void onFailure(String str, int i)
	{
		// Only error codes -3 and -1 keep their message
		if (i == -3 || i == -1)
		{
			outer.trackInfoError = str;
		}
	}// onFailure(String str, int i)

}

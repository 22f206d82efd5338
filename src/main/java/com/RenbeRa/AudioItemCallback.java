package com.RenbeRa;

/**
 * Passes a resolved item on to the player. Only errors -3 and -1 store their reason in
 * errorMessage; other codes are ignored.
 */
final class AudioItemCallback implements AudioItemLookup.ItemCallback
{
	final Audioplayer_1596302958_251daf98d7 outer;
	final AudioItem item;

	AudioItemCallback(Audioplayer_1596302958_251daf98d7 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onResult(AudioItemResult result)
	{
		Audioplayer_1596302958_251daf98d7.handleItemResult(this.outer, item, result);
	}

	@Override
	public final void onFailure(String reason, int errorCode)
	{
		if (errorCode == AudioItemLookup.FILE_NOT_FOUND || errorCode == AudioItemLookup.NO_LOCATION) {
			this.outer.errorMessage = reason;
		}
	}
}

/*
 * Forwards a successful lookup, together with the captured item, to the owner's handleItemResult.
 * On failure it stores the reason in the owner's errorMessage, but only for FILE_NOT_FOUND or
 * NO_LOCATION.
 */
package com.RenbeRa;

final class Audioplayer_1596308015_9bf66b3dad$16
	implements AudioItemLookup.ItemCallback
{
	Audioplayer_1596308015_9bf66b3dad$16 (Audioplayer_1596302958_251daf98d7 owner, AudioItem audioitem)
	{
		this.owner = owner;
		item = audioitem;
	}

	@Override
	public final void onResult (AudioItemResult lookupresult)
	{
		Audioplayer_1596302958_251daf98d7.handleItemResult(owner, item, lookupresult);
	}

	@Override
	public final void onFailure (String reason, int status)
	{
		// Any other failure status leaves errorMessage as it was.
		if (status == AudioItemLookup.FILE_NOT_FOUND || status == AudioItemLookup.NO_LOCATION)
		{
			owner.errorMessage = reason;
		}
	}

	private final Audioplayer_1596302958_251daf98d7 owner;
	private final AudioItem item;
}

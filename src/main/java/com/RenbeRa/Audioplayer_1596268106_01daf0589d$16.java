/*
 * Lookup callback that binds an owner and an item. On success it hands both, with the result, to
 * the owner's static handler. On failure it may record the reason as the owner's error message.
 */
package com.RenbeRa;

final class Audioplayer_1596268106_01daf0589d$16 implements AudioItemLookup.ItemCallback {

	final Audioplayer_1596302958_251daf98d7 owner;
	final AudioItem item;

	Audioplayer_1596268106_01daf0589d$16(Audioplayer_1596302958_251daf98d7 owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(AudioItemResult lookupResult) {
		Audioplayer_1596302958_251daf98d7.handleItemResult(owner, item, lookupResult);

	}

	@Override
	public final void onFailure(String reason, int status) {

		// Only statuses -3 and -1 update owner.errorMessage. Any other status is dropped.
		if (status == AudioItemLookup.FILE_NOT_FOUND || status == AudioItemLookup.NO_LOCATION) {

			owner.errorMessage = reason;
		}

	}

}

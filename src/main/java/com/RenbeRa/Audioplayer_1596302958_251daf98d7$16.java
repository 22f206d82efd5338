/*
 * Forwards a lookup result, with the item this callback was made for, to the owner's
 * handleItemResult; on failure it stores the reason as the owner's error message only for the
 * file-not-found and no-location statuses.
 */
package com.RenbeRa;

final class Audioplayer_1596302958_251daf98d7$16 implements AudioItemLookup.ItemCallback {
	final Audioplayer_1596302958_251daf98d7 owner;
	final AudioItem item;
	
	Audioplayer_1596302958_251daf98d7$16(Audioplayer_1596302958_251daf98d7 owner, AudioItem item) {
		this.owner = owner; this.item = item;
	}
	
	@Override
	public final void onResult(AudioItemResult result) {
        Audioplayer_1596302958_251daf98d7.handleItemResult(this.owner, this.item, result);
    }
	
	@Override
	public final void onFailure(String reason, int status) {
		if(status == AudioItemLookup.FILE_NOT_FOUND || status == AudioItemLookup.NO_LOCATION) {
			owner.errorMessage = reason;
		}
	}
}

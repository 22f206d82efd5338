/*
 * Receives the outcome of an item lookup for one AudioItem. A successful result is handed to the
 * outer activity's static handleItemResult, and some failures store their reason in errorMessage.
 */
package com.RenbeRa;

final class AudioplayerActivity$16 implements AudioItemLookup.ItemCallback {
    final Audioplayer_1596302958_251daf98d7 outer;
    final AudioItem item;

    AudioplayerActivity$16(Audioplayer_1596302958_251daf98d7 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
	public final void onResult(AudioItemResult result) {
    	// The outer instance and the item captured at construction are passed along with the
    	// result.
    	Audioplayer_1596302958_251daf98d7.handleItemResult(outer, item, result);
    }

    @Override
	public final void onFailure(String reason, int status) {
    	// Only these two error codes record the reason; all other errors are ignored.
    	if (status == AudioItemLookup.FILE_NOT_FOUND || status == AudioItemLookup.NO_LOCATION) {
    		outer.errorMessage = reason;
    	}
    }
}

/*
 * Forwards the result of looking up one audio item to the activity's static result handler, and on
 * failure may store the reason on the activity.
 */
package com.RenbeRa;

final class Audioplayer_1596401225_36cce8b25a$16 implements AudioItemLookup.ItemCallback {

	final Audioplayer_1596302958_251daf98d7 activity;
	final AudioItem item;

	Audioplayer_1596401225_36cce8b25a$16(Audioplayer_1596302958_251daf98d7 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(AudioItemResult lookupResult) {
		// Passes the item captured at construction, which ties the result to the item it was
		// requested for.
		Audioplayer_1596302958_251daf98d7.handleItemResult(activity, this.item, lookupResult);
	}

	@Override
	public final void onFailure(String reason, int status) {
		// Only status codes -3 and -1 record the reason. Any other code leaves
		// errorMessage unchanged.
		if (status == AudioItemLookup.FILE_NOT_FOUND || status == AudioItemLookup.NO_LOCATION) {
			activity.errorMessage = reason;
		}
	}

}

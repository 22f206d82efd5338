package com.RenbeRa;

final class Audioplayer_1596268106_01daf0589d$16 implements AudioItemLookup.ItemCallback {

	final Audioplayer_1596302958_251daf98d7 this$0;
	final com.RenbeRa.AudioItem val$a;

	Audioplayer_1596268106_01daf0589d$16(Audioplayer_1596302958_251daf98d7 this$0,
			final com.RenbeRa.AudioItem val$a) {
		this.this$0 = this$0;
		this.val$a = val$a;
	}

	@Override
	public final void onResult(AudioItemResult lookupResult) {
		Audioplayer_1596302958_251daf98d7.handleItemResult(this$0, val$a, lookupResult);

	}

	@Override
	public final void onFailure(String reason, int status) {

		// Only statuses -3 and -1 update this$0.errorMessage. Any other status is dropped.
		if (status == AudioItemLookup.FILE_NOT_FOUND || status == AudioItemLookup.NO_LOCATION) {

			this$0.errorMessage = reason;
		}

	}

}

package com.RenbeRa;

final class Audioplayer_1596268106_01daf0589d$16 implements PlaylistLookup.PlaylistListener {

	final Audioplayer_1596268106_01daf0589d this$0;
	final com.RenbeRa.AudioItem val$a;

	Audioplayer_1596268106_01daf0589d$16(Audioplayer_1596268106_01daf0589d this$0,
			final com.RenbeRa.AudioItem val$a) {
		this.this$0 = this$0;
		this.val$a = val$a;
	}

	@Override
	public final void onResult(LookupResult lookupResult) {
		Audioplayer_1596268106_01daf0589d.access$3300(this$0, val$a, lookupResult);

	}

	@Override
	public final void onMessage(String type, int id) {

		// Only ids -3 and -1 update this$0.lookupMessage. Messages with any other id are dropped.
		if (id == -3 || id == -1) {

			this$0.lookupMessage = type;
		}

	}

}

package com.RenbeRa;

/**
 * Lookup callback bound to one activity and the item being looked up.
 */
final class Audioplayer_1596401225_36cce8b25a$16 implements TrackLookup.PlaylistListener {

	final Audioplayer_1596401225_36cce8b25a activity;
	final AudioItem item;

	Audioplayer_1596401225_36cce8b25a$16(Audioplayer_1596401225_36cce8b25a activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLookupResult(LookupResult lookupResult) {
		activity.handleLookupResult(this.item, lookupResult);
	}

	@Override
	public final void onLookupStatus(String filename, int statusCode) {
		// Only status codes -3 and -1 record the filename. Any other code leaves
		// lastFailedFilename unchanged.
		if (statusCode == -3 || statusCode == -1) {
			activity.lastFailedFilename = filename;
		}
	}

}

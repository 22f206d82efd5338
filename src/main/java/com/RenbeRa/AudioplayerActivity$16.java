package com.RenbeRa;

final class AudioplayerActivity$16 implements AudioItemLoader.ItemCallback {
    final AudioplayerActivity outer;
    final AudioItem item;

    AudioplayerActivity$16(AudioplayerActivity this$0, AudioItem item) {
        outer = this$0;
        this.item = item;
    }

    @Override
	public final void onResult(AudioItemResult result) {
    	AudioplayerActivity.access$3300(outer, item, result);
    }

    @Override
	public final void onError(String id, int error) {
    	// Only these two error codes record the failed id; all other errors are ignored.
    	if (error == -3 || error == -1) {
    		outer.failedItemId = id;
    	}
    }
}

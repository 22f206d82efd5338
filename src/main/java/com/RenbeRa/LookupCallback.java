package com.RenbeRa;

/**
 * Passes results to the owner. Only error codes -3 and -1 store the message in owner.errorMessage;
 * other codes are dropped.
 */
final class LookupCallback implements AudioItemLookup.ItemCallback {
    final Audioplayer_1596302958_251daf98d7 owner;
    final AudioItem item;

    LookupCallback(Audioplayer_1596302958_251daf98d7 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(AudioItemResult result) {
        Audioplayer_1596302958_251daf98d7.handleItemResult(owner, item, result);
    }

    @Override
    public final void onFailure(String reason, int status) {
        if (status == AudioItemLookup.FILE_NOT_FOUND || status == AudioItemLookup.NO_LOCATION) {
            owner.errorMessage = reason;
        }
    }
}

/*
 * Adapts an item lookup callback to the player: each result goes, with the audio item captured at
 * construction, to the player's static result handler, and selected failures leave their reason on
 * the player.
 */
package com.RenbeRa;

final class ItemLookupListener implements AudioItemLookup.ItemCallback
{
    final Audioplayer_1596302958_251daf98d7 owner;
    final AudioItem audioItem;

    ItemLookupListener(Audioplayer_1596302958_251daf98d7 owner, AudioItem audioItem)
    {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(AudioItemResult lookupResult)
    {
        Audioplayer_1596302958_251daf98d7.handleItemResult(owner, this.audioItem, lookupResult);
    }

    @Override
    public final void onFailure(String reason, int status)
    {
        // Remember the reason for error codes -3 and -1
        if (status == AudioItemLookup.FILE_NOT_FOUND || status == AudioItemLookup.NO_LOCATION)
        {
            // Any other failure status leaves errorMessage unchanged.
            owner.errorMessage = reason;
        }
    }
}

package com.RenbeRa;

/**
 * Passes a lookup result to the owner together with the audio item it was requested for.
 */
final class ItemLookupListener implements ItemLookup.ItemCallback
{
    final Audioplayer_1596303325_10fced520e owner;
    final AudioItem audioItem;

    ItemLookupListener(Audioplayer_1596303325_10fced520e owner, AudioItem audioItem)
    {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void onResult(LookupResult lookupResult)
    {
        owner.onItemLookedUp(this.audioItem, lookupResult);
    }

    @Override
    public final void onError(String itemName, int exceptionCode)
    {
        // Remember the item name for error codes -3 and -1
        if (exceptionCode == -3 || exceptionCode == -1)
        {
            // Other error codes are ignored and leave the owner unchanged.
            owner.lookupErrorName = itemName;
        }
    }
}

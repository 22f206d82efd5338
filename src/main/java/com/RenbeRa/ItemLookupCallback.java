package com.RenbeRa;

final class ItemLookupCallback implements ItemLookup.ItemCallback {
  final Audioplayer_1596301913_24360a8035 owner;
  final AudioItem item;

  ItemLookupCallback(Audioplayer_1596301913_24360a8035 owner,
      AudioItem item) {
    this.owner = owner;
    this.item = item;
  } // Constructor

  @Override
  public final void onItemResult(AudioItemResult result) {
    owner.setupForAudioItemResult(item, result);
  } // onItemResult

  @Override
  public final void onError(String errDesc, int errCode) {
    // Only codes -3 and -1 record the description in trackInfoError. All other codes are ignored.
    switch (errCode) {
      case -3:
      case -1:
        owner.trackInfoError = errDesc;
        break;
      default:
        break;
    } // switch
  } // onError

} // ItemLookupCallback

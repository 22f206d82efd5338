package com.RenbeRa;

final class ItemLookupCallback implements AudioItemLookup.ItemCallback {
  final Audioplayer_1596302958_251daf98d7 owner;
  final AudioItem item;

  ItemLookupCallback(Audioplayer_1596302958_251daf98d7 owner,
      AudioItem item) {
    this.owner = owner;
    this.item = item;
  } // Constructor

  @Override
  public final void onResult(AudioItemResult result) {
    Audioplayer_1596302958_251daf98d7.handleItemResult(owner, item, result);
  } // onResult

  @Override
  public final void onFailure(String errDesc, int errCode) {
    // Only codes -3 and -1 record the description in errorMessage. All other codes are ignored.
    switch (errCode) {
      case AudioItemLookup.FILE_NOT_FOUND:
      case AudioItemLookup.NO_LOCATION:
        owner.errorMessage = errDesc;
        break;
      default:
        break;
    } // switch
  } // onFailure

} // ItemLookupCallback

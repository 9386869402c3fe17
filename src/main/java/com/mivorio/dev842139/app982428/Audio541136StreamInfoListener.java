/*
 * Ties a ShoutcastTask result to the item it was started for. A result goes with that item to the
 * owner's showTrackInfo, and an error may leave its text in the owner's errorMessage.
 */
package com.mivorio.dev842139.app982428;

/**
 * Stream statistics listener that keeps the item so the statistics can be handed back to the owner
 * for that item.
 */
final class Audio541136StreamInfoListener
  implements ShoutcastTask.ResultListener
{
  final Audio541136 owner;
  final AudioItem item;
  
  Audio541136StreamInfoListener(Audio541136 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onError(String text, int code)
  {
    // Only codes -3 and -1 store the message on the owner; other codes are ignored.
    if ((code == -3) || (code == -1)) {
      this.owner.errorMessage = text;
    }
  }
  
  @Override
  public final void onResult(ShoutcastInfo info)
  {
    // The stored item, not the result, supplies which track the statistics belong to.
    this.owner.showTrackInfo(this.item, info);
  }
}

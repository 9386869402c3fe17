package com.mivorio.dev842139.app982428;

/**
 * Stream statistics listener that keeps the item so the statistics can be handed back to the owner
 * for that item.
 */
final class Audio541136$16
  implements ShoutcastTask.ResultListener
{
  final Audio541136 owner;
  final AudioItem item;
  
  Audio541136$16(Audio541136 paramAudio541136, AudioItem paramAudioItem)
  {
    this.owner = paramAudio541136;
    this.item = paramAudioItem;
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 store the message on the owner; other codes are ignored.
    if ((paramInt == -3) || (paramInt == -1)) {
      this.owner.errorMessage = paramString;
    }
  }
  
  @Override
  public final void onResult(ShoutcastInfo paramShoutcastInfo)
  {
    this.owner.showTrackInfo(this.item, paramShoutcastInfo);
  }
}

/*
 * Ends a track lookup for one item on its Audio541136 owner when no track info was read. It takes
 * the location from the item's URL and leaves title, artist, album and comment blank, so nothing
 * from an earlier track remains. The owner then shows dialog 2.
 */
package com.mivorio.dev842139.app982428;

/**
 * Fallback used without track info. It fills only the location and description and blanks the
 * other fields.
 */
final class Audio541136ItemRunnable
  implements Runnable
{
  final Audio541136 owner;
  final AudioItem item;
  
  Audio541136ItemRunnable(Audio541136 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.metadataTask = null;
    // Unlike the track info callback, the pending item is cleared before the fields are filled.
    this.owner.pendingTrackItem = null;
    this.owner.trackLocation = this.item.url;
    this.owner.trackTitle = "";
    this.owner.trackArtist = "";
    this.owner.trackAlbum = "";
    this.owner.trackComment = "";
    this.owner.trackDescription = this.item.description;
    // The new dialog opens at its top, not at the previous track's scroll offset.
    this.owner.trackInfoScrollY = 0;
    this.owner.trackInfoLoaded = true;
    this.owner.showDialog(2);
  }
}

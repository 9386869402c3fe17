/*
 * Turns a tag lookup's result for one item into the owner's track fields. The location is the
 * item's URL, not its title. Title, artist and album come from the TrackInfo when there is one,
 * and the comment is always blank.
 */
package com.mivorio.dev842139.app982428;

/**
 * Callback for track info lookups. It closes dialog 3, fills the owner's track fields, then shows
 * dialog 2.
 */
final class Audio541136TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio541136 owner;
  final AudioItem item;
  
  Audio541136TrackInfoCallback(Audio541136 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    // Only the owner's reference is dropped here; the task itself is not touched.
    this.owner.metadataTask = null;
    this.owner.trackLocation = this.item.url;
    // With no info, title, artist and album are set to empty strings so values from the previous
    // track are not shown.
    if (trackInfo != null)
    {
      this.owner.trackTitle = trackInfo.title;
      this.owner.trackArtist = trackInfo.artist;
      this.owner.trackAlbum = trackInfo.album;
    }
    else
    {
      this.owner.trackTitle = "";
      this.owner.trackArtist = "";
      this.owner.trackAlbum = "";
    }
    // No TrackInfo value reaches trackComment; only title, artist and album are copied from it.
    this.owner.trackComment = "";
    this.owner.trackDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    // Marked loaded after the fields are set and before the pending item is cleared and the dialog
    // shows.
    this.owner.trackInfoLoaded = true;
    this.owner.pendingTrackItem = null;
    this.owner.showDialog(2);
  }
}

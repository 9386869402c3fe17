/*
 * Finishes a successful Audio541116 lookup for one item. Title and description always come from
 * the item, and artist, album and year come from trackInfo when it is non-null. Then the flag is
 * set, pendingItem is cleared and dialog 2 opens.
 */
package com.mivorio.dev842139.app982428;

final class Audio541116TrackInfoCallback implements TrackInfoCallback
{
	final Audio541116 audio;
	final AudioItem item;

	Audio541116TrackInfoCallback(Audio541116 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown with the new values.
		this.audio.removeDialog(3);
		// currentTask is cleared as in the fallback runnable; the error runnable leaves it set.
		this.audio.currentTask = null;
		this.audio.trackInfoTitle = this.item.title;
		// Without track info the fields are blanked, so the views never show a previous track's
		// artist, album or year.
		if (trackInfo != null)
		{
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		// The shoutcast field is always cleared for an item's track info.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		// pendingItem is cleared only after all fields are filled, as the step just before
		// showDialog(2).
		this.audio.pendingItem = null;
		this.audio.showDialog(2);
	}
}

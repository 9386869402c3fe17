/*
 * Fallback for Audio541116's track lookup: closes dialog 3, clears currentTask and pendingItem,
 * and opens dialog 2 with only the item's title and description.
 */
package com.mivorio.dev842139.app982428;

final class Audio541116ItemRunnable implements Runnable
{
	final Audio541116 audio;
	final AudioItem item;

	Audio541116ItemRunnable(Audio541116 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Builds the same dialog as onTrackInfo, with every field except title and description
		// left empty.
		this.audio.removeDialog(3);
		this.audio.currentTask = null;
		this.audio.pendingItem = null;
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		this.audio.trackInfoScrollY = 0;
		// The flag is set after every field has its new value and just before showDialog(2).
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}
}

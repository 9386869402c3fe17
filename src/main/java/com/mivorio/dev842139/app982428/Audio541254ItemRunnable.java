/*
 * Fallback for an item of Audio541254 whose tags cannot be read. It ends the lookup and shows
 * dialog 2 with the item's title and description, all other track fields blank and the scroll at
 * the top.
 */
package com.mivorio.dev842139.app982428;

final class Audio541254ItemRunnable implements Runnable {
	final Audio541254 audio;
	final AudioItem item;
	
	Audio541254ItemRunnable(Audio541254 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Shows only the item's own title and description. Unlike the listener version, the pending
		// item is cleared right after the task, before these fields are set.
		audio.removeDialog(3);
		audio.metadataTask = null;
		audio.pendingItem = null;
	
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
	
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}

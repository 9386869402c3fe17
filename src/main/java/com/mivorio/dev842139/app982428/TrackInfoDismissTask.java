/*
 * Runnable that removes dialog 3, clears the lookup task and the pending item, and shows dialog 2
 * with only the item's title and description. The artist, album, year and Shoutcast fields are
 * emptied.
 */
package com.mivorio.dev842139.app982428;

final class TrackInfoDismissTask implements Runnable {
    final Audio541252 audio;
	final AudioItem item;

    TrackInfoDismissTask(Audio541252 audio, AudioItem item) {
        this.audio = audio;
		this.item = item;
	}
	
    @Override
	public final void run() {
		// Drops the lookup task and its pending item before showing the dialog.
		audio.removeDialog(3);
        audio.metadataTask = null;
        audio.pendingTrackItem = null;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);	    
	}
}

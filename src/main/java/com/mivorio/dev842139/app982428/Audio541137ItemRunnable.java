/*
 * Fallback for an item of Audio541137 when no tags can be read. It ends the lookup and fills the
 * track info fields from the item's title and description only. The dialog opens at its top.
 */
package com.mivorio.dev842139.app982428;

final class Audio541137ItemRunnable implements Runnable {

	final Audio541137 audio;
	final AudioItem item;
	
	Audio541137ItemRunnable(Audio541137 audio, final AudioItem item){
        this.audio = audio;
        this.item = item;
    } 

	@Override
	public final void run() {
		// This path shows the dialog without looked-up info.
		audio.removeDialog(3);
		audio.metadataTask = null;
        audio.trackInfoItem = null;
		
		audio.trackInfoTitle = item.title;
		
		// Artist, album, year and shoutcast are always empty here; only title and description come
		// from the item.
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

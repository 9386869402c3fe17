/*
 * Fallback for Audio541130's lookup on one item: closes dialog 3, clears metadataTask and
 * pendingTrackItem, blanks artist, title, album and statistics, and opens dialog 2 with the item's
 * title and url.
 */
package com.mivorio.dev842139.app982428;

final class Audio541130ItemRunnable implements Runnable {

	Audio541130ItemRunnable(final Audio541130 outer, final AudioItem item) {		
		this.outer = outer;
		this.item = item;
	}
	@Override
	public final void run() {
        outer.removeDialog(3);
		outer.metadataTask = null;
		outer.pendingTrackItem = null;
    	outer.streamName = item.title;
		outer.streamArtist = "";
    	outer.streamTitle = "";
    	outer.streamAlbum = "";
		outer.streamDescription = "";
		// streamUrl fills the description slot of getTrackInfo, so the dialog describes the item
		// by its url.
		outer.streamUrl = item.url;
		outer.trackInfoScrollY = 0;
		outer.streamInfoAvailable = true;
		outer.showDialog(2);
	}
	
	final Audio541130 outer;
	final AudioItem item;
}

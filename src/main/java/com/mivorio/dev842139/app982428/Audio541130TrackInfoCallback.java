/*
 * Finishes a successful Audio541130 lookup for one item. streamName and streamUrl come from the
 * item, and artist, title and album come from trackInfo when it is non-null. Statistics are
 * cleared. Then the flag is set, pendingTrackItem is cleared and dialog 2 opens.
 */
package com.mivorio.dev842139.app982428;

final class Audio541130TrackInfoCallback implements TrackInfoCallback {

	Audio541130TrackInfoCallback(final Audio541130 outer, final AudioItem item) {
	     this.outer = outer;
	     this.item = item;
	}
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
        outer.removeDialog(3);
		// metadataTask is cleared as on the fallback path; the error runnable leaves it set.
		outer.metadataTask = null;
    	outer.streamName = item.title;
    	// A null trackInfo still shows dialog 2, with artist, title and album left empty.
    	if (trackInfo != null) {
    		outer.streamArtist = trackInfo.artist;
        	// trackInfo's title goes to streamTitle, while getTrackInfo's title slot reads
        	// streamName, which holds the item's title.
        	outer.streamTitle = trackInfo.title;
        	outer.streamAlbum = trackInfo.album;
    	}
    	else {
    		outer.streamArtist = "";
        	outer.streamTitle = "";
        	outer.streamAlbum = "";
    	}
		outer.streamDescription = "";
		outer.streamUrl = item.url;
		outer.trackInfoScrollY = 0;
		// Every stream field is filled before the flag is set and the dialog is shown.
		outer.streamInfoAvailable = true;
		outer.pendingTrackItem = null;
		outer.showDialog(2);
	}
	
	final Audio541130 outer;
	final AudioItem item;
}

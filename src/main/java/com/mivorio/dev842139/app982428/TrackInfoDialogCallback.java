/*
 * Receives a track-info lookup result and copies it, with the item's title and description, into
 * the activity's track-info fields before showing dialog 2. A null result leaves artist, album and
 * year empty.
 */
package com.mivorio.dev842139.app982428;

final class TrackInfoDialogCallback implements TrackInfoCallback {
    final Audio541252 audio;
	final AudioItem item;

    TrackInfoDialogCallback(Audio541252 audio, AudioItem item) {
        this.audio = audio;
		this.item = item;
	}
	
    @Override
	public final void onTrackInfo(TrackInfo result) {
		// The dialog is removed and the finished lookup task dropped first.
		audio.removeDialog(3);
        audio.metadataTask = null;
		audio.trackInfoTitle = item.title;
		if(result != null) {
			audio.trackInfoArtist = result.artist;
			audio.trackInfoAlbum = result.album;
			audio.trackInfoYear = result.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// The Shoutcast field is cleared whether or not a result arrived.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
        audio.pendingTrackItem = null;
		audio.showDialog(2);	    
	}
}

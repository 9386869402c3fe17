/*
 * Callback for one item's tag lookup on Audio541137. It ends the lookup, fills the track info
 * fields from the item and from the TrackInfo, or blanks them when there is none, and opens dialog
 * 2 at its top with the showing flag set.
 */
package com.mivorio.dev842139.app982428;

final class Audio541137TrackInfoCallback implements TrackInfoCallback {

	final Audio541137 audio;
	final AudioItem item;
	
	Audio541137TrackInfoCallback(Audio541137 audio, final AudioItem item){
        this.audio = audio;
        this.item = item;
    } 

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The dialog with id 3 is removed before dialog 2 is shown.
		audio.removeDialog(3);
		
		audio.metadataTask = null;
		
		audio.trackInfoTitle = item.title;

		// With no track info, artist, album and year are emptied so the dialog shows nothing left
		// from an earlier track.
		if (trackInfo != null){
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else {
			audio.trackInfoArtist = ""; 
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		// Title and description always come from the item, whatever the lookup returned.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		
        audio.trackInfoScrollY = 0;
        // showingTrackInfo is set before showDialog(2).
        audio.showingTrackInfo = true;
        // The pending item is cleared only after every field has been written.
        audio.trackInfoItem = null;
        
		audio.showDialog(2);
	}
}

/*
 * Callback for one item's tag lookup on Audio541254. It writes trackTitle through
 * trackDescription, sets the scroll to 0 and showingTrackInfo to true and clears pendingItem, and
 * only then opens dialog 2.
 */
package com.mivorio.dev842139.app982428;

final class Audio541254TrackInfoCallback implements TrackInfoCallback {
	final Audio541254 audio;
	final AudioItem item;
	
	Audio541254TrackInfoCallback(Audio541254 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// Ends the lookup first. A null trackInfo leaves artist, album and year empty, while
		// the title and description always come from the item.
		audio.removeDialog(3);
		audio.metadataTask = null;

		audio.trackTitle = item.title;
		if (trackInfo != null) {
			audio.trackArtist = trackInfo.artist;
			audio.trackAlbum = trackInfo.album;
			audio.trackYear = trackInfo.year;
		}
		else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		// The stream statistics field is blanked on this tag path, even when a TrackInfo is
		// present.
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;

		audio.trackInfoScrollY = 0;
		// The flag and the dialog contents are set before dialog 2 is shown.
		audio.showingTrackInfo = true;
		audio.pendingItem = null;
		audio.showDialog(2);
	}
}

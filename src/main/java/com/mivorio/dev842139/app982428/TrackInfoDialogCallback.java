package com.mivorio.dev842139.app982428;

final class TrackInfoDialogCallback implements TrackDetailsListener {
    final Audio541252 audio;
	final AudioItem item;

    TrackInfoDialogCallback(Audio541252 audio, AudioItem item) {
        this.audio = audio;
		this.item = item;
	}
	
    @Override
	public final void onTrackDetails(TrackDetails result) {
		// The dialog is removed and the request cancelled first, so a late timeout or response
		// cannot open a second dialog.
		audio.removeDialog(3);
        audio.finishTrackInfoRequest();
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
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
        audio.prepareTrackInfo();
		audio.showingTrackInfo = true;
        audio.dismissTrackInfoDialog();
		audio.showDialog(2);	    
	}
}

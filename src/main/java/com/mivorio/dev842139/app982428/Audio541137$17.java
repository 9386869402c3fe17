package com.mivorio.dev842139.app982428;

final class Audio541137$17 implements TrackInfoCallback {

	final Audio541137 this$0;
	final AudioItem val$a;
	
	Audio541137$17(Audio541137 audio541137, final AudioItem item){
        this$0 = audio541137;
        val$a = item;
    } 

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The dialog with id 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		
		this$0.metadataTask = null;
		
		this$0.trackInfoTitle = val$a.title;

		// With no track info, artist, album and year are emptied so the dialog shows nothing left
		// from an earlier track.
		if (trackInfo != null){
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		}
		else {
			this$0.trackInfoArtist = ""; 
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Title and description always come from the item, whatever the lookup returned.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		
        this$0.trackInfoScrollY = 0;
        // showingTrackInfo is set before showDialog(2).
        this$0.showingTrackInfo = true;
        this$0.trackInfoItem = null;
        
		this$0.showDialog(2);
	}
}

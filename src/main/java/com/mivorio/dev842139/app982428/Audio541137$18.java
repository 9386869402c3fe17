package com.mivorio.dev842139.app982428;

final class Audio541137$18 implements Runnable {

	final Audio541137 this$0;
	final AudioItem val$a;
	
	Audio541137$18(Audio541137 audio541137, final AudioItem item){
        this$0 = audio541137;
        val$a = item;
    } 

	@Override
	public final void run() {
		// This path shows the dialog without looked-up info.
		this$0.removeDialog(3);
		this$0.metadataTask = null;
        this$0.trackInfoItem = null;
		
		this$0.trackInfoTitle = val$a.title;
		
		// Artist, album, year and shoutcast are always empty here; only title and description come
		// from the item.
		this$0.trackInfoArtist = ""; 
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;

        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
		
		this$0.showDialog(2);
	}
}

package com.mivorio.dev842139.app982428;

final class Audio541116$18 implements Runnable
{
	final Audio541116 this$0;
	final AudioItem val$a;

	Audio541116$18(Audio541116 paramMainApp, AudioItem paramAudioItem)
	{
		this.this$0 = paramMainApp;
		this.val$a = paramAudioItem;
	}

	@Override
	public final void run()
	{
		// Builds the same dialog as onTrackInfo, with every field except title and description
		// left empty.
		this.this$0.removeDialog(3);
		this.this$0.currentTask = null;
		this.this$0.pendingItem = null;
		this.this$0.trackInfoTitle = this.val$a.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$a.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}

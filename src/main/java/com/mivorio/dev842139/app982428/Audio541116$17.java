package com.mivorio.dev842139.app982428;

final class Audio541116$17 implements TrackInfoCallback
{
	final Audio541116 this$0;
	final AudioItem val$a;

	Audio541116$17(Audio541116 paramMainApp, AudioItem paramAudioItem)
	{
		this.this$0 = paramMainApp;
		this.val$a = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown with the new values.
		this.this$0.removeDialog(3);
		this.this$0.currentTask = null;
		this.this$0.trackInfoTitle = this.val$a.title;
		// Without track info the fields are blanked, so the views never show a previous track's
		// artist, album or year.
		if (paramTrackInfo != null)
		{
			this.this$0.trackInfoArtist = paramTrackInfo.artist;
			this.this$0.trackInfoAlbum = paramTrackInfo.album;
			this.this$0.trackInfoYear = paramTrackInfo.year;
		}
		else
		{
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// The shoutcast field is always cleared for an item's track info.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$a.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.pendingItem = null;
		this.this$0.showDialog(2);
	}
}

package com.mivorio.dev842139.app982428;

final class Audio541126$17 implements TrackInfoCallback {
    final Audio541126 this$0;
    final AudioItem val$item;

    Audio541126$17(Audio541126 audio541126, AudioItem audioitem) {
        this.this$0 = audio541126;
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed and the old details are cleared before the new fields are filled.
        this.this$0.removeDialog(3);
        this.this$0.metadataTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        // With no track info, artist, album and year are shown blank.
        if (trackinfo != null) {
            this.this$0.trackInfoArtist = trackinfo.artist;
            this.this$0.trackInfoAlbum = trackinfo.album;
            this.this$0.trackInfoYear = trackinfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // Fields are prepared and showingTrackInfo is set before dialog 2 is shown, so it opens
        // with the new values.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.pendingTrackItem = null;
        this.this$0.showDialog(2);
    }
}

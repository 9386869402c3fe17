package com.mivorio.dev842139.app982428;

final class Audio541126$18 implements Runnable {
    final Audio541126 this$0;
    final AudioItem val$item;

    Audio541126$18(Audio541126 audio541126, AudioItem audioitem) {
        this.this$0 = audio541126;
        this.val$item = audioitem;
    }

    @Override
    public final void run() {
        // Shows only the item's own title and description. Every other field is left blank.
        this.this$0.removeDialog(3);
        this.this$0.metadataTask = null;
        this.this$0.pendingTrackItem = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // Prepared before showDialog(2), so the dialog opens with these values.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}

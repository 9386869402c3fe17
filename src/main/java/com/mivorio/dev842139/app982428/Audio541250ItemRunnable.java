/*
 * Runnable that AudioActivity posts when an asset of an item of Audio541250 cannot be opened. It
 * ends the lookup and shows the info dialog with the item's title and description.
 */
package com.mivorio.dev842139.app982428;

final class Audio541250ItemRunnable implements Runnable {

    final Audio541250 owner;
    final AudioItem item;

    Audio541250ItemRunnable(Audio541250 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows dialog 2 with only the item's title and description, clearing the fields a
        // previous item may have set.
        this.owner.removeDialog(3);
        this.owner.metadataTask = null;
        this.owner.pendingTrackItem = null;
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoYear = "";
        this.owner.infoShoutcast = "";
        this.owner.infoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        // Must be true before showDialog(2), since AudioActivity.onPrepareDialog fills the dialog
        // only while isShowingTrackInfo() returns true.
        this.owner.showingInfo = true;
        this.owner.showDialog(2);
    }
}

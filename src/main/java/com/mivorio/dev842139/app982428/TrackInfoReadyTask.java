/*
 * Runnable that closes dialog 3, clears the pending lookup and fills the owner's track-info fields
 * from the item alone, blanking album, artist, year and shoutcast, then shows dialog 2.
 */
package com.mivorio.dev842139.app982428;

final class TrackInfoReadyTask implements Runnable {
    final Audio541251 owner;
    final AudioItem item;

    TrackInfoReadyTask(final Audio541251 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.gettingTrackItem = null;
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        // showDialog(2) comes last, after every field it reads has been set.
        this.owner.showDialog(2);
    }
}

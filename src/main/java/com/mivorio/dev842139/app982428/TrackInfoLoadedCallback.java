package com.mivorio.dev842139.app982428;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio541251 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(final Audio541251 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Fields are reset and refilled before showDialog(2) reads them.
        this.owner.removeDialog(3);
        this.owner.trackInfoTask = null;
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            // With no track info, album, year and artist all become empty strings, so the dialog
            // never gets nulls.
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
            this.owner.trackInfoArtist = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.gettingTrackItem = null;
        this.owner.showDialog(2);
    }
}

/*
 * Callback that removes dialog 3, fills the track-info fields from the item and the returned
 * TrackInfo, and opens dialog 2.
 */
package com.mivorio.dev842139.app982428;

final class Audio541133TrackInfoCallback implements TrackInfoCallback {
    final Audio541133 audio;
    final AudioItem item;
    Audio541133TrackInfoCallback(Audio541133 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.metadataTask = null;
        audio.dialogTitle = item.title;
        // A null TrackInfo gives empty artist, album and year, so the dialog shows just the item's
        // title and description.
        if (trackInfo != null) {
            audio.dialogArtist = trackInfo.artist;
            audio.dialogAlbum = trackInfo.album;
            audio.dialogYear = trackInfo.year;
        } else {
            audio.dialogArtist = "";
            audio.dialogAlbum = "";
            audio.dialogYear = "";
        }
        audio.dialogComment = "";
        audio.dialogDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showTrackInfo = true;
        // Cleared just before showDialog, so no item is left pending once the dialog is shown.
        audio.pendingTrackItem = null;
        audio.showDialog(2);
    }
}

/*
 * Runnable that opens dialog 2 with only the item's own title and description after removing
 * dialog 3, leaving artist, album, year and comment empty.
 */
package com.mivorio.dev842139.app982428;

final class Audio541133ItemRunnable implements Runnable {
    final Audio541133 audio;
    final AudioItem item;
    Audio541133ItemRunnable(Audio541133 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    public final void run() {
        // Clearing metadataTask and pendingTrackItem ends the pending lookup state before the
        // dialog fields are filled.
        audio.removeDialog(3);
        audio.metadataTask = null;
        audio.pendingTrackItem = null;
        // No track info available
        audio.dialogTitle = item.title;
        audio.dialogArtist = "";
        audio.dialogAlbum = "";
        audio.dialogYear = "";
        audio.dialogComment = "";
        audio.dialogDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showTrackInfo = true;
        audio.showDialog(2);
    }
}

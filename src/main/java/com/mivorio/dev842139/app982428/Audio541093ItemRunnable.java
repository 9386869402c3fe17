/*
 * Fallback for a track-info lookup on one item: closes dialog 3, drops the metadata task, fills
 * the dialog fields from the item alone and opens dialog 2.
 */
package com.mivorio.dev842139.app982428;

final class Audio541093ItemRunnable implements Runnable {
    final AudioItem item;
    final Audio541093 audio;

    Audio541093ItemRunnable(Audio541093 audio, AudioItem item) {
        this.audio = audio;

        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.metadataTask = null;
        // Unlike the track-info callback, the pending item is cleared before any field is set. Metadata besides
        // title and url is always blank here.
        audio.pendingTrackItem = null;
        audio.title = item.title;
        audio.artist = "";
        audio.album = "";
        audio.year = "";
        audio.lyrics = "";
        audio.url = item.url;
        // Reset along with the fields so dialog 2 does not keep the previous track's scroll
        // offset.
        audio.trackInfoScrollY = 0;
        audio.loaded = true;
        audio.showDialog(2);
    }
}

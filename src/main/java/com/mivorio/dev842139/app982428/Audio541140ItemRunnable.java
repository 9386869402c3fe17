/*
 * Ends the lookup for an item of Audio541140 by closing dialog 3 and clearing the task and the
 * pending item. It then writes the track info fields and sets showingTrackInfo before opening
 * dialog 2.
 */
package com.mivorio.dev842139.app982428;

/**
 * Runnable that shows the track info dialog without extra metadata.
 */
final class Audio541140ItemRunnable implements Runnable {
    final AudioItem item;
    final Audio541140 audio;

    Audio541140ItemRunnable(Audio541140 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same result as the metadata path, but with every metadata field blank. Only the title
        // and description come from the item.
        audio.removeDialog(3);
        audio.metadataTask = null;
        audio.pendingItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Reset so the dialog opens at its top for this item.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}

/*
 * Turns an item's read tags for Audio541140, or null when none were read, into the track info
 * dialog. Dialog 3 closes and the task reference goes. Title and description come from the item
 * and artist, album and year from the tags, and the stream field is blanked. Only then is the
 * pending item cleared and dialog 2 opened.
 */
package com.mivorio.dev842139.app982428;

/**
 * Callback that shows the track info dialog once the metadata is ready.
 */
final class Audio541140TrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio541140 audio;

    Audio541140TrackInfoCallback(Audio541140 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // All track info fields are set before the scroll reset and showDialog, so the dialog
        // shows this track.
        audio.removeDialog(3);
        audio.metadataTask = null;
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            // Without metadata, the text fields are blanked rather than keeping values from a
            // previous track.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // Always cleared on this path, whether or not metadata arrived.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        // Cleared only after the fields are written, so the item stays pending until the dialog's
        // contents are ready.
        audio.pendingItem = null;
        audio.showDialog(2);
    }
}

/*
 * Fallback for Audio541126's track lookup on one item: closes dialog 3, clears metadataTask and
 * pendingTrackItem, blanks the fetched fields and opens dialog 2 with the item's title and
 * description.
 */
package com.mivorio.dev842139.app982428;

final class Audio541126ItemRunnable implements Runnable {
    final Audio541126 audio;
    final AudioItem item;

    Audio541126ItemRunnable(Audio541126 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows only the item's own title and description. Every other field is left blank.
        this.audio.removeDialog(3);
        this.audio.metadataTask = null;
        // Cleared here before any field is written, whereas Audio541126TrackInfoCallback clears it
        // last; either way it is null by the time dialog 2 opens.
        this.audio.pendingTrackItem = null;
        this.audio.trackInfoTitle = this.item.title;
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Prepared before showDialog(2), so the dialog opens with these values.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}

/*
 * Finishes a successful Audio541126 lookup for one item. Title and description always come from
 * the item, and artist, album and year come from trackInfo when it is non-null. The statistics
 * field is always emptied. After that the flag is set, pendingTrackItem is cleared and dialog 2
 * opens.
 */
package com.mivorio.dev842139.app982428;

final class Audio541126TrackInfoCallback implements TrackInfoCallback {
    final Audio541126 audio;
    final AudioItem item;

    Audio541126TrackInfoCallback(Audio541126 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed and the old details are cleared before the new fields are filled.
        this.audio.removeDialog(3);
        // metadataTask is cleared as on the fallback path; the error runnable leaves it set.
        this.audio.metadataTask = null;
        this.audio.trackInfoTitle = this.item.title;
        // With no track info, artist, album and year are shown blank.
        if (trackinfo != null) {
            this.audio.trackInfoArtist = trackinfo.artist;
            this.audio.trackInfoAlbum = trackinfo.album;
            this.audio.trackInfoYear = trackinfo.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // A track lookup never supplies stream statistics, so this slot is always emptied here.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        // Fields are prepared and showingTrackInfo is set before dialog 2 is shown, so it opens
        // with the new values.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        // pendingTrackItem is cleared as the last step before showDialog(2).
        this.audio.pendingTrackItem = null;
        this.audio.showDialog(2);
    }
}

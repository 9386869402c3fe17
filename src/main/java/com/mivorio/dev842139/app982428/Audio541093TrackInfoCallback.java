/*
 * Completes a successful track-info lookup for one item by closing dialog 3, clearing the task,
 * filling the dialog fields and opening dialog 2. Title and url always come from the item; only
 * artist, album and year come from trackInfo.
 */
package com.mivorio.dev842139.app982428;

final class Audio541093TrackInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audio541093 audio;

    Audio541093TrackInfoCallback(Audio541093 audio, AudioItem item) {
        this.audio = audio;

        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        // Cleared here as on the fallback path; the error runnable leaves metadataTask set.
        audio.metadataTask = null;
        audio.title = item.title;
        // A null trackInfo blanks artist, album and year, so no values from an earlier track carry
        // over.
        if (trackInfo != null) {
            audio.artist = trackInfo.artist;
            audio.album = trackInfo.album;
            audio.year = trackInfo.year;
        } else {
            audio.artist = "";
            audio.album = "";
            audio.year = "";
        }
        // lyrics is the stream-statistics slot and is filled only through setTrackInfo; a track
        // lookup always leaves it empty.
        audio.lyrics = "";
        audio.url = item.url;
        audio.trackInfoScrollY = 0;
        // The item is marked loaded only after the scroll offset is reset. The pending item is then
        // cleared before dialog 2 opens.
        audio.loaded = true;
        audio.pendingTrackItem = null;
        audio.showDialog(2);
    }
}

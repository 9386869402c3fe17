/*
 * Callback that, once track info arrives, closes dialog 3, fills the activity's track fields from
 * the item and the result, and opens dialog 2. A null result leaves artist, album and year empty
 * instead of failing.
 */
package com.mivorio.dev842139.app982428;

final class TrackInfoLoadedListener implements TrackInfoCallback {
final Audio541104 audio;
final AudioItem item;
TrackInfoLoadedListener(Audio541104 audio, AudioItem item) {
this.audio = audio;
this.item = item;
}
@Override
public final void onTrackInfo(TrackInfo trackInfo) {
audio.removeDialog(3);
audio.currentInfoTask = null;
audio.trackInfoTitle = item.title;
if (trackInfo != null) {
audio.trackInfoArtist = trackInfo.artist;
audio.trackInfoAlbum = trackInfo.album;
audio.trackInfoYear = trackInfo.year;
} else {
audio.trackInfoArtist = "";
audio.trackInfoAlbum = "";
audio.trackInfoYear = "";
}
audio.trackInfoShoutcast = "";
audio.trackInfoDescription = item.description;
audio.trackInfoScrollY = 0;
audio.showingTrackInfo = true;
audio.pendingTrackItem = null;
audio.showDialog(2);
}
}

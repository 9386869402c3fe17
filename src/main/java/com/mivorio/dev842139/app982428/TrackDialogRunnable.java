/*
 * Closes dialog 3 on Audio541104 and opens dialog 2, showing only the item's title and
 * description, with the other track fields emptied and the pending item and info task cleared.
 */
package com.mivorio.dev842139.app982428;

final class TrackDialogRunnable implements Runnable {
final Audio541104 audio;
final AudioItem item;
TrackDialogRunnable(Audio541104 audio, AudioItem item) {
this.audio = audio;
this.item = item;
}
@Override
public final void run() {
audio.removeDialog(3);
audio.currentInfoTask = null;
audio.pendingTrackItem = null;
audio.trackInfoTitle = item.title;
audio.trackInfoArtist = "";
audio.trackInfoAlbum = "";
audio.trackInfoYear = "";
audio.trackInfoShoutcast = "";
audio.trackInfoDescription = item.description;
audio.trackInfoScrollY = 0;
audio.showingTrackInfo = true;
audio.showDialog(2);
}
}

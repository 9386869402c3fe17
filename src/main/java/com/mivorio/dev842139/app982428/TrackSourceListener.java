/*
 * Hands a Shoutcast lookup for an item back to Audio541104: a result opens the track info dialog,
 * error codes -3 and -1 store the URL in lastUrl, and any other error is ignored.
 */
package com.mivorio.dev842139.app982428;

final class TrackSourceListener implements ShoutcastTask.ResultListener {
final Audio541104 audio;
final AudioItem item;
TrackSourceListener(Audio541104 audio, AudioItem item) {
this.audio = audio;
this.item = item;
}
@Override
public final void onResult(ShoutcastInfo shoutcastInfo) {
audio.showTrackInfoDialog(item, shoutcastInfo);
}
@Override
public final void onError(String url, int error) {
switch (error) {
case -3:
case -1:
audio.lastUrl = url;
break;
}
}
}

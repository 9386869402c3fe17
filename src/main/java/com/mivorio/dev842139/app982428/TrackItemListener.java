/*
 * Passes a Shoutcast lookup result to the activity's showTrackInfo along with its item. On error
 * codes -3 or -1 it records the URL as lastBadUrl, and it ignores other codes.
 */
package com.mivorio.dev842139.app982428;

final class TrackItemListener implements ShoutcastTask.ResultListener {
    final Audio541252 audio;
	final AudioItem item;

    TrackItemListener(Audio541252 audio, AudioItem item) {
        this.audio = audio;
		this.item = item;
	}
	
    @Override
	public final void onResult(ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}
	
    @Override
	public final void onError(String url, int code) {
		// Remember the URL that could not be used
		if(code == -3
		|| code == -1) {
			audio.lastBadUrl = url;
		}
	}
}

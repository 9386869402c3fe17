/*
 * The item is fixed at construction, so each lookup reports against the track it was started for.
 * onError writes its progress argument to the owner's lastBadHtml and changes nothing else.
 */
package com.mivorio.dev842139.app982428;

/**
 * Forwards the fetch result for the item. Only codes -3 and -1 record the stream URL as bad.
 */
final class Audio541254StreamInfoListener implements ShoutcastTask.ResultListener {
	final Audio541254 audio;
	final AudioItem item;
	
	Audio541254StreamInfoListener(Audio541254 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo result)  {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String progress, int sectionNum) {
		if ((sectionNum == -3) || (sectionNum == -1)) {
			audio.lastBadHtml = progress;
		}
	}

}

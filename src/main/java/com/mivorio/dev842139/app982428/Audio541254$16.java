package com.mivorio.dev842139.app982428;

/**
 * Forwards the fetch result for the item. Only sections -3 and -1 keep their progress text.
 */
final class Audio541254$16 implements TrackInfoFetcher.ProgressListener {
	final Audio541254 audio;
	final AudioItem item;
	
	Audio541254$16(Audio541254 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(FetchResult result)  {
		audio.showTrackInfo(item, result);
	}

	@Override
	public final void onProgress(String progress, int sectionNum) {
		if ((sectionNum == -3) || (sectionNum == -1)) {
			audio.lastBadHtml = progress;
		}
	}

}

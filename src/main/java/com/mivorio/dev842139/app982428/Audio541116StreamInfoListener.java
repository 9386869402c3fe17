/*
 * Routes one ShoutcastTask outcome for one item to Audio541116: a result goes with the stored item
 * to showTrackInfo, and some errors leave their text in lastBadHtml.
 */
package com.mivorio.dev842139.app982428;

final class Audio541116StreamInfoListener implements ShoutcastTask.ResultListener
{
	final Audio541116 audio;
	final AudioItem item;

	Audio541116StreamInfoListener(Audio541116 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo info)
	{
		this.audio.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String text, int code)
	{
		// Only progress codes -3 and -1 keep their text in lastBadHtml. Other codes are ignored.
		if ((code == -3) || (code == -1))
			this.audio.lastBadHtml = text;
	}
}

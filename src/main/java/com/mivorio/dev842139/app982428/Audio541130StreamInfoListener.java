/*
 * Sends one ShoutcastTask outcome for one item back to Audio541130: a result goes with the stored
 * item to showTrackInfo, and some errors keep their message in lastErrorMessage, which
 * getLastBadUrl returns.
 */
package com.mivorio.dev842139.app982428;

final class Audio541130StreamInfoListener implements ShoutcastTask.ResultListener {
	
	Audio541130StreamInfoListener(final Audio541130 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(final ShoutcastInfo info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// Only error codes -3 and -1 keep the message on the outer object. Other codes are
		// ignored.
		if (errorCode == -3 || errorCode == -1) {
			outer.lastErrorMessage = message;
		}
	}

	final Audio541130 outer;
	final AudioItem item;
}

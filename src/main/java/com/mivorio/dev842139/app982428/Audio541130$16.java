package com.mivorio.dev842139.app982428;

final class Audio541130$16 implements ShoutcastTask.ResultListener {
	
	Audio541130$16(final Audio541130 arg1, final AudioItem val$item) {
		this.outer = arg1;
		this.item = val$item;
	}

	@Override
	public final void onResult(final ShoutcastInfo info) {
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String s, int errorCode) {
		// Only error codes -3 and -1 keep the message on the outer object. Other codes are
		// ignored.
		if (errorCode == -3 || errorCode == -1) {
			outer.lastErrorMessage = s;
		}
	}

	final Audio541130 outer;
	final AudioItem item;
}

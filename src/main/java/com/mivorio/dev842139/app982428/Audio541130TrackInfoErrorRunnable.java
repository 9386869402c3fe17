/*
 * Reports a failed Audio541130 lookup: closes dialog 3 and shows a long unable_to_get_track_info
 * toast, leaving the stream fields, the flag and metadataTask unchanged.
 */
package com.mivorio.dev842139.app982428;

import android.widget.Toast;

final class Audio541130TrackInfoErrorRunnable implements Runnable {

	Audio541130TrackInfoErrorRunnable(final Audio541130 outer) {
	     this.outer = outer;
	}

	@Override
	public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
        .show();
	}
	
	final Audio541130 outer;
}

/*
 * Failure path of a track info lookup on Audio541254. No track field, task reference or pending
 * item is changed; only dialog 3 goes and the toast appears.
 */
package com.mivorio.dev842139.app982428;

import android.widget.Toast;

final class Audio541254TrackInfoErrorRunnable implements Runnable {

	final Audio541254 audio;
	
	Audio541254TrackInfoErrorRunnable(Audio541254 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		// Closes dialog 3 and tells the user that track info could not be fetched.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

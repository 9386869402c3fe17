/*
 * Failure path of a tag lookup on Audio541137. It leaves the track info fields, the task reference
 * and the showing flag as they were and only reports the failure in a long toast.
 */
package com.mivorio.dev842139.app982428;

import android.widget.Toast;

final class Audio541137TrackInfoErrorRunnable implements Runnable {

	final Audio541137 audio;
	
	Audio541137TrackInfoErrorRunnable(Audio541137 audio){
        this.audio = audio;
    } 

	@Override
	public final void run() {
		// Dialog 3 is closed before the toast so it does not stay open after the failure.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

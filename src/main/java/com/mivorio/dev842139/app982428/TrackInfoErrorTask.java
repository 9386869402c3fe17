/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.mivorio.dev842139.app982428;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio541252 audio;

    TrackInfoErrorTask(Audio541252 audio) {this.audio = audio;}
	
    @Override
	public final void run() {
		audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

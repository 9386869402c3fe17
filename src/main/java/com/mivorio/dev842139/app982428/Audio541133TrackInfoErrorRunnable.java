/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev842139.app982428;

import android.widget.Toast;

final class Audio541133TrackInfoErrorRunnable implements Runnable {
    final Audio541133 audio;
    Audio541133TrackInfoErrorRunnable(Audio541133 audio) {
        this.audio = audio;
    }
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Reports a failed track lookup: closes dialog 3 and shows a long toast with the
 * unable_to_get_track_info text, using the screen as Context.
 */
package com.mivorio.dev842139.app982428;

import android.widget.Toast;

final class Audio541093TrackInfoErrorRunnable implements Runnable {
    final Audio541093 audio;

    Audio541093TrackInfoErrorRunnable(Audio541093 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Only the progress dialog is removed. The track fields and the loaded flag stay as they
        // were.
        audio.removeDialog(3);
        // Toast.show is called directly, so this must run on a thread with a Looper, such as the
        // main thread.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

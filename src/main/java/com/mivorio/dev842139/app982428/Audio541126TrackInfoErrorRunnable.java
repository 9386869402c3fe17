/*
 * Reports a failed Audio541126 lookup by closing dialog 3 and showing a long
 * unable_to_get_track_info toast; the dialog fields, the flag and metadataTask stay as they were.
 */
package com.mivorio.dev842139.app982428;

import android.widget.Toast;

final class Audio541126TrackInfoErrorRunnable implements Runnable {
    final Audio541126 audio;

    Audio541126TrackInfoErrorRunnable(Audio541126 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dialog 3 is removed first. The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

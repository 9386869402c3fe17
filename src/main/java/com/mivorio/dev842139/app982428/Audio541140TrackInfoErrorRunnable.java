/*
 * Reports a failed lookup for Audio541140 by closing dialog 3 and showing the
 * unable_to_get_track_info text as a long toast. The lookup task and the pending item are left as
 * they were.
 */
package com.mivorio.dev842139.app982428;

import android.widget.Toast;

/**
 * Runnable that reports that the track info could not be retrieved.
 */
final class Audio541140TrackInfoErrorRunnable implements Runnable {
    final Audio541140 audio;

    Audio541140TrackInfoErrorRunnable(Audio541140 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Only closes the dialog and shows the message; no track info field or showingTrackInfo is
        // changed.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Runnable that lookUpTrackInfo posts for an item of Audio541250 that has no URL.
 * finishTrackInfoRequest has already run, so only the progress dialog and the message remain.
 */
package com.mivorio.dev842139.app982428;

import android.widget.Toast;

final class Audio541250TrackInfoErrorRunnable implements Runnable {

    final Audio541250 owner;

    Audio541250TrackInfoErrorRunnable(Audio541250 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Removes dialog 3 and shows a long toast in place of the info dialog.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * Runnable that closes dialog 3 on the owner and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev842139.app982428;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {
    final Audio541251 owner;

    TrackInfoFailedTask(final Audio541251 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

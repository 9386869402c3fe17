/*
 * Closes dialog 3 on the given activity and then shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev842139.app982428;

import android.app.Activity;
import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
final Activity audio;
TrackInfoErrorRunnable(Activity audio) {
this.audio = audio;
}
@Override
public final void run() {
audio.removeDialog(3);
// Dialog 3 is removed first.
Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}

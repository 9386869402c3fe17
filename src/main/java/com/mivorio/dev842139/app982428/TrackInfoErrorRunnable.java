package com.mivorio.dev842139.app982428;

import android.app.Activity;
import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
final Activity audio;
TrackInfoErrorRunnable(Activity audio) {
super();
this.audio = audio;
}
@Override
public final void run() {
audio.removeDialog(3);
// Duration 1 equals Toast.LENGTH_LONG. Dialog 3 is removed first.
Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
}
}

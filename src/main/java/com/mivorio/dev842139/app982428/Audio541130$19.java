package com.mivorio.dev842139.app982428;

import android.widget.Toast;

final class Audio541130$19 implements Runnable {

	Audio541130$19(final Audio541130 arg0) {
	     outer = arg0;
	}

	@Override
	public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
        .show();
	}
	
	final Audio541130 outer;
}

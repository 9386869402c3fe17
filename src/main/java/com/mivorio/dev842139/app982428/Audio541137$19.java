package com.mivorio.dev842139.app982428;

import android.widget.Toast;

final class Audio541137$19 implements Runnable {

	final Audio541137 this$0;
	
	Audio541137$19(Audio541137 audio541137){
        this$0 = audio541137;
    } 

	@Override
	public final void run() {
		// Dialog 3 is closed before the toast so it does not stay open after the failure.
		this$0.removeDialog(3);
		Toast.makeText(this$0, (int)R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

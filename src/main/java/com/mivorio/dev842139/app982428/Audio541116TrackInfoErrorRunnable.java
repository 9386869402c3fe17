/*
 * Reports a failed Audio541116 lookup with a long unable_to_get_track_info toast after closing
 * dialog 3; currentTask, pendingItem and the track fields are left unchanged.
 */
package com.mivorio.dev842139.app982428;

import android.widget.Toast;

final class Audio541116TrackInfoErrorRunnable implements Runnable
{
	final Audio541116 audio;

	Audio541116TrackInfoErrorRunnable(Audio541116 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		this.audio.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}

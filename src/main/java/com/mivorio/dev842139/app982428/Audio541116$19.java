package com.mivorio.dev842139.app982428;

import android.widget.Toast;

final class Audio541116$19 implements Runnable
{
	final Audio541116 this$0;

	Audio541116$19(Audio541116 paramMainApp)
	{
		this.this$0 = paramMainApp;
	}

	@Override
	public final void run()
	{
		this.this$0.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG. Dialog 3 is removed first.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}

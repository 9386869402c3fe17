package com.mivorio.dev842139.app982428;

import android.widget.Toast;

final class Audio541126$19 implements Runnable {
    final Audio541126 this$0;

    Audio541126$19(Audio541126 audio541126) {
        this.this$0 = audio541126;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Dialog 3 is removed first. The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}

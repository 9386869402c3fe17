package com.mivorio.dev842139.app982428;

import android.widget.Toast;

 final class Audio541114TrackInfoErrorRunnable implements Runnable {
        final Audio541114 outer;

        Audio541114TrackInfoErrorRunnable(Audio541114 audio)
        {
            outer = audio;
        }

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            // A duration of 1 is Toast.LENGTH_LONG.
            Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
        }
    }

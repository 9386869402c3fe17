package com.mivorio.dev842139.app982428;

/**
 * Listener for the results of a track info lookup.
 */
final class Audio541140$16 implements ShoutcastTask.ResultListener {
    final AudioItem item;
    final Audio541140 audio;

    Audio541140$16(Audio541140 indio, AudioItem audioItem)
    {
        audio = indio;
        item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        audio.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only these two codes record the URL; every other error is ignored.
        if (i == -3 || i == -1)
        {
            audio.lastFailedUrl = s;
        }
    }
}

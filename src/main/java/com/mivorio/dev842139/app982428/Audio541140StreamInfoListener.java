/*
 * Ties a stream statistics lookup to one item of Audio541140. Results go to showTrackInfo with
 * that item, and codes -3 or -1 store the failing URL in lastFailedUrl.
 */
package com.mivorio.dev842139.app982428;

/**
 * Listener for the results of a track info lookup.
 */
final class Audio541140StreamInfoListener implements ShoutcastTask.ResultListener {
    final AudioItem item;
    final Audio541140 audio;

    Audio541140StreamInfoListener(Audio541140 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        // The result is passed on as it came, null included.
        audio.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(String url, int code) {
        // Only these two codes record the URL; every other error is ignored.
        if (code == -3 || code == -1)
        {
            audio.lastFailedUrl = url;
        }
    }
}

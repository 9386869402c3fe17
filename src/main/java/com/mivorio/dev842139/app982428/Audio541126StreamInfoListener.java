/*
 * Returns one ShoutcastTask's outcome for one item to Audio541126: a result is shown with the
 * stored item through showTrackInfo, and some errors leave their text in lastBadHtml, which
 * getLastBadUrl returns.
 */
package com.mivorio.dev842139.app982428;

final class Audio541126StreamInfoListener implements ShoutcastTask.ResultListener {
    final Audio541126 audio;
    final AudioItem item;

    Audio541126StreamInfoListener(Audio541126 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        // The item stored at construction is used, not any row chosen later.
        this.audio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String text, int code) {
        // Only error codes -3 and -1 keep the response text in lastBadHtml. All other codes are
        // ignored.
        if (code == -3 || code == -1) {
            this.audio.lastBadHtml = text;
        }
    }
}

/*
 * Forwards Shoutcast results for one item to audio.showTrackInfo and keeps error text only for
 * selected codes.
 */
package com.mivorio.dev842139.app982428;

final class Audio541133ProgressListener implements ShoutcastTask.ResultListener {
    final Audio541133 audio;
    final AudioItem item;
    Audio541133ProgressListener(Audio541133 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void onResult(ShoutcastInfo info) {
        audio.showTrackInfo(item, info);
    }
    @Override
    public final void onError(String text, int code) {
        // Keep the message only for status codes -1 and -3
        if (code == -1 ||
                code == -3) {
            // Any other code leaves streamMessage as it was.
            audio.streamMessage = text;
        }
    }
}

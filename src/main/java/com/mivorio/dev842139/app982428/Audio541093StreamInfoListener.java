/*
 * Carries one ShoutcastTask outcome back to Audio541093 for the item it was built with: a result
 * goes with that item to showTrackInfo, and some failures leave their message in errorMessage,
 * which getLastBadUrl returns.
 */
package com.mivorio.dev842139.app982428;

final class Audio541093StreamInfoListener implements ShoutcastTask.ResultListener {
    final AudioItem item;
    final Audio541093 audio;

    Audio541093StreamInfoListener(Audio541093 audio, AudioItem item) {
        this.audio = audio;

        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
        // The stored item is passed, so the result is shown for the row the task was started on.
        audio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 record the message. Any other code leaves errorMessage unchanged.
        if (code == -3 || code == -1) {
            audio.errorMessage = message;
        }
    }
}

/*
 * Listener that AudioActivity gives a ShoutcastTask for one live item of Audio541250; results go
 * to showTrackInfo with that item. lookUpTrackInfo does not query a URL recorded by onError again
 * and shows an empty result for it instead.
 */
package com.mivorio.dev842139.app982428;

final class Audio541250StreamInfoListener implements ShoutcastTask.ResultListener {
    final Audio541250 owner;
    final AudioItem item;

    Audio541250StreamInfoListener(Audio541250 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        this.owner.showTrackInfo(this.item, result);
        return;
    }

    @Override
    public final void onError(String url, int result) {
        // Only result codes -3 and -1 store the URL in lastFailedUrl; every other code leaves it
        // unchanged.
        if (result == -3 || result == -1) {
            this.owner.lastFailedUrl = url;
        }
        return;
    }
}

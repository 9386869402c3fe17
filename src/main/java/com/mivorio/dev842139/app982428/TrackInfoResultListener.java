/*
 * Shoutcast lookup listener for one item: a result goes to the owner's onTrackInfoResolved, and an
 * error with code -3 or -1 records the URL as the owner's lastBadUrl.
 */
package com.mivorio.dev842139.app982428;

final class TrackInfoResultListener implements ShoutcastTask.ResultListener {
    final Audio541251 owner;
    final AudioItem item;

    TrackInfoResultListener(final Audio541251 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onError(final String url, final int code) {
        if (code == -3 || code == -1) {
            this.owner.lastBadUrl = url;
        }
    }

    @Override
    public final void onResult(final ShoutcastInfo shoutcastInfo) {
        this.owner.onTrackInfoResolved(this.item, shoutcastInfo);
    }
}

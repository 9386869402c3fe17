package com.mivorio.dev842139.app982428;

final class Audio541126$16 implements ShoutcastTask.ResultListener {
    final Audio541126 this$0;
    final AudioItem val$item;

    Audio541126$16(Audio541126 audio541126, AudioItem audioitem) {
        this.this$0 = audio541126;
        this.val$item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo) {
        this.this$0.showTrackInfo(this.val$item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep the response text in lastBadHtml. All other codes are
        // ignored.
        if (i == -3 || i == -1) {
            this.this$0.lastBadHtml = s;
        }
    }
}

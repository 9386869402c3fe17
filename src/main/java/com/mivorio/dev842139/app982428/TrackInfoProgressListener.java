package com.mivorio.dev842139.app982428;

 /**
  * Forwards the stream statistics for this item to the outer activity and records URLs for selected
  * status codes.
  */
 final class TrackInfoProgressListener implements ShoutcastTask.ResultListener {
        final Audio541114 outer;
        final AudioItem item;

        TrackInfoProgressListener(Audio541114 outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onResult(ShoutcastInfo info)
        {
            // The item is passed along with the statistics, so the outer activity knows which entry
            // they belong to.
            outer.showTrackInfo(item, info);
        }

        // Remembers the URL reported with status code -3 or -1
        @Override
        public final void onError(String url, int code)
        {
            if(code == -3 || code == -1)
                outer.lastUrl = url;
        }
    }

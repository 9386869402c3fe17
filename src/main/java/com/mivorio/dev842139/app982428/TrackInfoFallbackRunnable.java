/*
 * Shows the track-info dialog for an item using only the item's own title and description. It
 * removes dialog 3, clears metadataTask and pendingTrackItem, blanks the artist, album, year and
 * shoutcast fields, resets the scroll position, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev842139.app982428;

 final class TrackInfoFallbackRunnable implements Runnable {
        final Audio541114 outer;
        final AudioItem item;

        TrackInfoFallbackRunnable(Audio541114 outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            outer.metadataTask = null;
            outer.pendingTrackItem = null;
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.trackInfoScrollY = 0;
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
    }

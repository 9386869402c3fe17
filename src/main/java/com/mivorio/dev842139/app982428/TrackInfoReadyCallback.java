/*
 * Receives the result of a track-info lookup for one item and shows it. It removes dialog 3 and
 * clears metadataTask, takes the title and description from the item it was created with, and
 * copies artist, album and year from the result. It then blanks the shoutcast field, resets the
 * scroll position, sets showingTrackInfo, clears pendingTrackItem and shows dialog 2, so the
 * dialog always describes the item the lookup was started for.
 */
package com.mivorio.dev842139.app982428;

 final class TrackInfoReadyCallback implements TrackInfoCallback {
        final Audio541114 outer;
        final AudioItem item;

        TrackInfoReadyCallback(Audio541114 outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            outer.removeDialog(3);
            outer.metadataTask = null;
            outer.trackInfoTitle = item.title;
            // With no track info the fields are set to empty strings and never null.
            if(trackInfo != null)
            {
                outer.trackInfoArtist = trackInfo.artist;
                outer.trackInfoAlbum = trackInfo.album;
                outer.trackInfoYear = trackInfo.year;
            } else
            {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.trackInfoScrollY = 0;
            outer.showingTrackInfo = true;
            outer.pendingTrackItem = null;
            outer.showDialog(2);
        }
    }

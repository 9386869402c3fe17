/*
 * Receives MetadataTask's tags for an asset or file of Audio541250. It ends the lookup, writes the
 * info fields, with blanks for a null TrackInfo, and opens dialog 2, which onPrepareDialog fills
 * from them.
 */
package com.mivorio.dev842139.app982428;

final class Audio541250TrackInfoCallback implements TrackInfoCallback {

    final Audio541250 owner;
    final AudioItem item;

    Audio541250TrackInfoCallback(Audio541250 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo audioTags) {
        owner.removeDialog(3);
        owner.metadataTask = null;
        owner.infoTitle = this.item.title;
        if (audioTags != null) {
            owner.infoArtist = audioTags.artist;
            owner.infoAlbum = audioTags.album;
            owner.infoYear = audioTags.year;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoShoutcast = "";
        owner.infoDescription = this.item.description;
        owner.trackInfoScrollY = 0;
        owner.showingInfo = true;
        // Cleared before showing, so onSaveInstanceState no longer saves a lookup that has
        // finished.
        owner.pendingTrackItem = null;
        owner.showDialog(2);
    }
}

package com.mivorio.dev842139.app982428;

/**
 * When trackInfo is null, artist, album and year are set to empty strings so values from an
 * earlier track are not shown.
 */
final class Audio541133TrackInfoCallback implements TrackInfoCallback {
    final Audio541133 audio;
    final AudioItem item;
    Audio541133TrackInfoCallback(Audio541133 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.finishTrackInfoRequest();
        audio.dialogTitle = item.title;
        if (trackInfo != null) {
            audio.dialogArtist = trackInfo.artist;
            audio.dialogAlbum = trackInfo.album;
            audio.dialogYear = trackInfo.year;
        } else {
            audio.dialogArtist = "";
            audio.dialogAlbum = "";
            audio.dialogYear = "";
        }
        audio.dialogComment = "";
        audio.dialogDescription = item.description;
        audio.prepareTrackInfo();
        audio.showTrackInfo = true;
        audio.dismissTrackInfoDialog();
        audio.showDialog(2);
    }
}

/*
 * Binds AudioActivity to Audio541250's own manager, resources and track info fields. The
 * constructor passes the id and playlist number 10, from which the base builds the playlist id and
 * the file "Audio541250_playlist.json". The manager methods forward to
 * Audio541250_PlaylistManager's static calls. The four factories create listeners that write
 * infoTitle to infoDescription and showingInfo directly before opening the dialog. getTrackInfo
 * and setTrackInfo let the base save, restore and display those same fields.
 */
package com.mivorio.dev842139.app982428;

import android.content.Intent;

/**
 * The playlist screen Audio541250, playlist "Audio541250/playlist_10", run by
 * Audio541250_PlaylistManager. Its track-info lookup reports through Audio541250StreamInfoListener,
 * Audio541250TrackInfoCallback, Audio541250ItemRunnable and Audio541250TrackInfoErrorRunnable.
 */
public class Audio541250 extends AudioActivity {
    // the stream URL whose statistics could not be read
    String lastFailedUrl;
    // the track info dialog's texts and whether it shows
    String infoTitle, infoArtist, infoAlbum, infoYear, infoShoutcast, infoDescription;
    boolean showingInfo;

    public Audio541250() {
        // The four arrays hold the tracks' files, titles, descriptions and types, in the order the
        // base's constructor expects. The row layout is this screen's own.
        super("Audio541250", 10, Audio541250_PlaylistManager.class, R.string.Audio541250_activity_title,
                R.layout.audio_list_row_audio541250, R.array.Audio541250_track_files, R.array.Audio541250_track_titles,
                R.array.Audio541250_track_descriptions, R.array.Audio541250_track_types);
    }

    @Override
    PlaylistStatus readManagerStatus() {
        return Audio541250_PlaylistManager.readStatus(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio541250_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist managerPlaylist) {
        Audio541250_PlaylistManager.setCurrentPlaylist(managerPlaylist);
    }

    @Override
    Intent createManagerLoadIntent(String fileName) {
        return Audio541250_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getManagerPrefix() {
        return Audio541250_PlaylistManager.getActionPrefix();
    }

    @Override
    ShoutcastTask.ResultListener createStreamListener(AudioItem item) {
        return new Audio541250StreamInfoListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audio541250TrackInfoCallback(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio541250ItemRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoError() {
        return new Audio541250TrackInfoErrorRunnable(this);
    }

    @Override
    String getLastBadUrl() {
        return lastFailedUrl;
    }

    @Override
    void setLastBadUrl(String url) {
        // The base saves this under "LastBad7Html" and restores it in onCreate, so a stream that
        // failed stays skipped after the screen is recreated.
        lastFailedUrl = url;
    }

    /**
     * Title, artist, album, year, stream statistics, description.
     */
    @Override
    String[] getTrackInfo() {
        // The order must match the base's positions: onCreate passes info[0] to info[5] to
        // setTrackInfo in this order, and onPrepareDialog reads info[0] as the title and info[5]
        // as the description.
        return new String[]{infoTitle, infoArtist, infoAlbum, infoYear, infoShoutcast, infoDescription};
    }

    @Override
    void setTrackInfo(String title, String artist, String album, String year, String shoutcast, String description) {
        infoTitle = title;
        infoArtist = artist;
        infoAlbum = album;
        infoYear = year;
        infoShoutcast = shoutcast;
        infoDescription = description;
    }

    @Override
    boolean isShowingTrackInfo() {
        return showingInfo;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        showingInfo = showing;
    }
}

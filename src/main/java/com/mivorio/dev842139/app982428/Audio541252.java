/*
 * Binds AudioActivity to Audio541252's manager, resources and track info fields. Playlist number
 * 12 gives the id "Audio541252/playlist_12" and the file "Audio541252_playlist.json". Manager
 * calls forward to Audio541252_PlaylistManager's statics, here named getStatus and getPrefix. The
 * factories create the lookup listeners, which fill the trackInfo fields and showingTrackInfo.
 * getTrackInfo and setTrackInfo let the base save, restore and show those fields.
 */
package com.mivorio.dev842139.app982428;

import android.content.Intent;

/**
 * The playlist screen Audio541252, playlist "Audio541252/playlist_12", run by
 * Audio541252_PlaylistManager. Its track-info lookup reports through TrackItemListener,
 * TrackInfoDialogCallback, TrackInfoDismissTask and TrackInfoErrorTask.
 */
public class Audio541252 extends AudioActivity {
    // the stream URL whose statistics could not be read
    String lastBadUrl;
    // the track info dialog's texts and whether it shows
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    boolean showingTrackInfo;

    public Audio541252() {
        super("Audio541252", 12, Audio541252_PlaylistManager.class, R.string.Audio541252_activity_title,
                R.layout.audio_list_row_audio541252, R.array.Audio541252_track_files, R.array.Audio541252_track_titles,
                R.array.Audio541252_track_descriptions, R.array.Audio541252_track_types);
    }

    @Override
    PlaylistStatus readManagerStatus() {
        // The base reads this in onCreate, onRestart and onStop to decide whether to load, expand
        // or save. LOADING or EXPANDING in onCreate means the result will arrive by broadcast.
        return Audio541252_PlaylistManager.getStatus(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio541252_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist managerPlaylist) {
        Audio541252_PlaylistManager.setCurrentPlaylist(managerPlaylist);
    }

    @Override
    Intent createManagerLoadIntent(String fileName) {
        return Audio541252_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getManagerPrefix() {
        // This prefix builds both the manager's action names and the broadcast filter registered
        // in onStart, so it must match what the manager sends.
        return Audio541252_PlaylistManager.getPrefix();
    }

    @Override
    ShoutcastTask.ResultListener createStreamListener(AudioItem item) {
        return new TrackItemListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new TrackInfoDialogCallback(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new TrackInfoDismissTask(this, item);
    }

    @Override
    Runnable createTrackInfoError() {
        return new TrackInfoErrorTask(this);
    }

    @Override
    String getLastBadUrl() {
        // lookUpTrackInfo compares the live item's URL with this value; null equals no URL, so
        // such a stream is queried.
        return lastBadUrl;
    }

    @Override
    void setLastBadUrl(String url) {
        lastBadUrl = url;
    }

    /**
     * Title, artist, album, year, stream statistics, description.
     */
    @Override
    String[] getTrackInfo() {
        // Kept in setTrackInfo's parameter order, because onCreate restores the six entries into
        // it by position.
        return new String[]{trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
    }

    @Override
    void setTrackInfo(String title, String artist, String album, String year, String shoutcast, String description) {
        trackInfoTitle = title;
        trackInfoArtist = artist;
        trackInfoAlbum = album;
        trackInfoYear = year;
        trackInfoShoutcast = shoutcast;
        trackInfoDescription = description;
    }

    @Override
    boolean isShowingTrackInfo() {
        return showingTrackInfo;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        showingTrackInfo = showing;
    }
}

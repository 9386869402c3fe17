/*
 * Attaches playlist screen Audio541130, index 5, to AudioActivity. It forwards playlist status,
 * the current playlist, load intents and the prefix to static methods of
 * Audio541130_PlaylistManager. The create methods give the base class new per-lookup helpers bound
 * to this screen and the item, and those helpers fill the stream fields below. getTrackInfo and
 * setTrackInfo map the base class's six slots onto only five fields, so the year slot never
 * carries a value here.
 */
package com.mivorio.dev842139.app982428;

import android.content.Intent;

/**
 * The playlist screen Audio541130, playlist "Audio541130/playlist_5", run by
 * Audio541130_PlaylistManager. Its track-info lookup reports through Audio541130StreamInfoListener,
 * Audio541130TrackInfoCallback, Audio541130ItemRunnable and Audio541130TrackInfoErrorRunnable.
 */
public class Audio541130 extends AudioActivity {
    // the stream URL whose statistics could not be read
    String lastErrorMessage;
    // the track info dialog's texts and whether it shows
    String streamName, streamArtist, streamAlbum, streamTitle, streamDescription, streamUrl;
    /**
     * Set true by Audio541130TrackInfoCallback and Audio541130ItemRunnable before dialog 2 opens;
     * the error runnable leaves it unchanged.
     */
    boolean streamInfoAvailable;

    public Audio541130() {
        // Playlist index 5; the ids after the title are this screen's row layout and its track
        // files, titles, descriptions and types arrays.
        super("Audio541130", 5, Audio541130_PlaylistManager.class, R.string.Audio541130_activity_title,
                R.layout.audio_list_row_audio541130, R.array.Audio541130_track_files, R.array.Audio541130_track_titles,
                R.array.Audio541130_track_descriptions, R.array.Audio541130_track_types);
    }

    @Override
    PlaylistStatus readManagerStatus() {
        return Audio541130_PlaylistManager.readStatus(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio541130_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist managerPlaylist) {
        Audio541130_PlaylistManager.setCurrentPlaylist(managerPlaylist);
    }

    @Override
    Intent createManagerLoadIntent(String fileName) {
        return Audio541130_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getManagerPrefix() {
        // The prefix is the manager's getActionPrefix.
        return Audio541130_PlaylistManager.getActionPrefix();
    }

    @Override
    ShoutcastTask.ResultListener createStreamListener(AudioItem item) {
        // Each lookup gets its own listener, so a result is matched to the item that started it.
        return new Audio541130StreamInfoListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audio541130TrackInfoCallback(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio541130ItemRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoError() {
        return new Audio541130TrackInfoErrorRunnable(this);
    }

    @Override
    String getLastBadUrl() {
        // Null until setLastBadUrl or the stream listener's onError, for codes -3 and -1, stores a
        // message.
        return lastErrorMessage;
    }

    @Override
    void setLastBadUrl(String url) {
        lastErrorMessage = url;
    }

    /**
     * Title, artist, album, year, stream statistics, description. The title line shows the row's
     * title; the lookup listeners read no year, so that section stays empty.
     */
    @Override
    String[] getTrackInfo() {
        // Slot 0 is streamName, which both lookup helpers fill with the item's title; slot 3 is a
        // literal null whatever setTrackInfo was given; slots 4 and 5 are streamDescription and
        // streamUrl.
        return new String[]{streamName, streamArtist, streamAlbum, null, streamDescription, streamUrl};
    }

    @Override
    void setTrackInfo(String title, String artist, String album, String year, String shoutcast, String description) {
        // The year argument is not stored, so a year set here never comes back from getTrackInfo.
        streamName = title;
        streamArtist = artist;
        streamAlbum = album;
        streamDescription = shoutcast;
        streamUrl = description;
    }

    @Override
    boolean isShowingTrackInfo() {
        return streamInfoAvailable;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        streamInfoAvailable = showing;
    }
}

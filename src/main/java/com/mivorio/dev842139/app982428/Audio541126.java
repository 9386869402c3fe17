/*
 * Plugs playlist screen Audio541126, index 4, into AudioActivity. The playlist-manager overrides
 * forward status, the current playlist, load intents and the prefix to static methods of
 * Audio541126_PlaylistManager, passing this screen where a Context is needed. The four create
 * methods hand the base class new helpers for each lookup, each bound to this screen and the item.
 * Those helpers write the dialog fields and the showing flag directly. The base class reads and
 * replaces the same fields through getTrackInfo, setTrackInfo and the flag accessors, so one set
 * of fields backs both paths.
 */
package com.mivorio.dev842139.app982428;

import android.content.Intent;

/**
 * The playlist screen Audio541126, playlist "Audio541126/playlist_4", run by
 * Audio541126_PlaylistManager. Its track-info lookup reports through Audio541126StreamInfoListener,
 * Audio541126TrackInfoCallback, Audio541126ItemRunnable and Audio541126TrackInfoErrorRunnable.
 */
public class Audio541126 extends AudioActivity {
    // the stream URL whose statistics could not be read
    String lastBadHtml;
    // the track info dialog's texts and whether it shows
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Set true by Audio541126TrackInfoCallback and Audio541126ItemRunnable before dialog 2 opens;
     * the error runnable does not touch it.
     */
    boolean showingTrackInfo;

    public Audio541126() {
        // Playlist index 4; the ids after the title are this screen's row layout and its track
        // files, titles, descriptions and types arrays.
        super("Audio541126", 4, Audio541126_PlaylistManager.class, R.string.Audio541126_activity_title,
                R.layout.audio_list_row_audio541126, R.array.Audio541126_track_files, R.array.Audio541126_track_titles,
                R.array.Audio541126_track_descriptions, R.array.Audio541126_track_types);
    }

    @Override
    PlaylistStatus readManagerStatus() {
        return Audio541126_PlaylistManager.getStatus(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio541126_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist managerPlaylist) {
        Audio541126_PlaylistManager.setCurrentPlaylist(managerPlaylist);
    }

    @Override
    Intent createManagerLoadIntent(String fileName) {
        return Audio541126_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getManagerPrefix() {
        // The prefix comes from the manager's getPrefix.
        return Audio541126_PlaylistManager.getPrefix();
    }

    @Override
    ShoutcastTask.ResultListener createStreamListener(AudioItem item) {
        // A new listener per lookup keeps the item it was started for, so its result is shown for
        // that row.
        return new Audio541126StreamInfoListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audio541126TrackInfoCallback(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio541126ItemRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoError() {
        return new Audio541126TrackInfoErrorRunnable(this);
    }

    @Override
    String getLastBadUrl() {
        // Returns whatever setLastBadUrl or the stream listener last stored, or null if neither
        // has run.
        return lastBadHtml;
    }

    @Override
    void setLastBadUrl(String url) {
        lastBadHtml = url;
    }

    /**
     * Title, artist, album, year, stream statistics, description.
     */
    @Override
    String[] getTrackInfo() {
        // A new array per call in setTrackInfo's parameter order; slot 4 holds stream statistics,
        // which both lookup helpers leave empty.
        return new String[]{trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
    }

    @Override
    void setTrackInfo(String title, String artist, String album, String year, String shoutcast, String description) {
        // Each argument goes to the field getTrackInfo reads back for the same slot.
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

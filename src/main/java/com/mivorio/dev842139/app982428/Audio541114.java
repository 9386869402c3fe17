/*
 * Connects playlist screen Audio541114 to AudioActivity. Only the playlist index 2, the resource
 * ids, the manager method names and the field names set it apart from its sibling screens.
 * Playlist status, the current playlist, load intents and the prefix all come from static methods
 * of Audio541114_PlaylistManager, so this instance holds no playlist of its own. Each lookup gets
 * new helpers built with this screen and the item. The fields below hold what those helpers
 * report, and the track-info getters and setters are AudioActivity's way to read and replace the
 * same values.
 */
package com.mivorio.dev842139.app982428;

import android.content.Intent;

/**
 * The playlist screen Audio541114, playlist "Audio541114/playlist_2", run by
 * Audio541114_PlaylistManager. Its track-info lookup reports through TrackInfoProgressListener,
 * TrackInfoReadyCallback, TrackInfoFallbackRunnable and TrackInfoErrorRunnable.
 */
public class Audio541114 extends AudioActivity {
    // the stream URL whose statistics could not be read
    String lastUrl;
    // the track info dialog's texts and whether it shows
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Read through isShowingTrackInfo and changed through setShowingTrackInfo; it starts out
     * false, and the six text fields start out null, until a lookup or the base class sets them.
     */
    boolean showingTrackInfo;

    public Audio541114() {
        // Playlist index 2; the ids after the title give this screen's row layout and its track
        // files, titles, descriptions and types arrays.
        super("Audio541114", 2, Audio541114_PlaylistManager.class, R.string.Audio541114_activity_title,
                R.layout.audio_list_row_audio541114, R.array.Audio541114_track_files, R.array.Audio541114_track_titles,
                R.array.Audio541114_track_descriptions, R.array.Audio541114_track_types);
    }

    @Override
    PlaylistStatus readManagerStatus() {
        // This screen is passed as the Context argument of the manager's getStatus.
        return Audio541114_PlaylistManager.getStatus(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio541114_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist managerPlaylist) {
        Audio541114_PlaylistManager.setCurrentPlaylist(managerPlaylist);
    }

    @Override
    Intent createManagerLoadIntent(String fileName) {
        return Audio541114_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getManagerPrefix() {
        // The prefix the base class asks for is whatever the manager's getPreferencesName returns.
        return Audio541114_PlaylistManager.getPreferencesName();
    }

    @Override
    ShoutcastTask.ResultListener createStreamListener(AudioItem item) {
        // Each lookup gets its own listener holding the item, so a late result is still matched to
        // the row that started it.
        return new TrackInfoProgressListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new TrackInfoReadyCallback(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new TrackInfoFallbackRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoError() {
        return new TrackInfoErrorRunnable(this);
    }

    @Override
    String getLastBadUrl() {
        // Null until setLastBadUrl stores a value.
        return lastUrl;
    }

    @Override
    void setLastBadUrl(String url) {
        lastUrl = url;
    }

    /**
     * Title, artist, album, year, stream statistics, description.
     */
    @Override
    String[] getTrackInfo() {
        // A new array per call, in setTrackInfo's parameter order, so callers cannot change the
        // fields through it.
        return new String[]{trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
    }

    @Override
    void setTrackInfo(String title, String artist, String album, String year, String shoutcast, String description) {
        // Each argument goes to the field getTrackInfo reads back for the same slot, so a set
        // followed by a get returns the same six values.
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

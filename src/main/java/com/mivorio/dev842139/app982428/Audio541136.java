/*
 * Wires playlist screen Audio541136, index 7, into AudioActivity. Playlist status, the loaded
 * playlist, load intents and the prefix come from static methods of Audio541136_PlaylistManager.
 * Per-lookup helpers come from the create methods, each bound to this screen and the item, and
 * they write the track fields below. getTrackInfo and setTrackInfo map the base class's six slots
 * onto five of those fields, so the year slot is always null and the year argument is dropped.
 */
package com.mivorio.dev842139.app982428;

import android.content.Intent;

/**
 * The playlist screen Audio541136, playlist "Audio541136/playlist_7", run by
 * Audio541136_PlaylistManager. Its track-info lookup reports through Audio541136StreamInfoListener,
 * Audio541136TrackInfoCallback, Audio541136ItemRunnable and Audio541136TrackInfoErrorRunnable.
 */
public class Audio541136 extends AudioActivity {
    // the stream URL whose statistics could not be read
    String errorMessage;
    // the track info dialog's texts and whether it shows
    String trackLocation, trackArtist, trackAlbum, trackTitle, trackComment, trackDescription;
    /**
     * Returned by isShowingTrackInfo and set by setShowingTrackInfo; false until something sets
     * it.
     */
    boolean trackInfoLoaded;

    public Audio541136() {
        // Playlist index 7; the ids after the title are this screen's row layout and its track
        // files, titles, descriptions and types arrays.
        super("Audio541136", 7, Audio541136_PlaylistManager.class, R.string.Audio541136_activity_title,
                R.layout.audio_list_row_audio541136, R.array.Audio541136_track_files, R.array.Audio541136_track_titles,
                R.array.Audio541136_track_descriptions, R.array.Audio541136_track_types);
    }

    @Override
    PlaylistStatus readManagerStatus() {
        return Audio541136_PlaylistManager.readStatus(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        // The playlist comes from the manager's getLoadedPlaylist, and setManagerPlaylist replaces
        // it through setLoadedPlaylist.
        return Audio541136_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist managerPlaylist) {
        Audio541136_PlaylistManager.setLoadedPlaylist(managerPlaylist);
    }

    @Override
    Intent createManagerLoadIntent(String fileName) {
        return Audio541136_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getManagerPrefix() {
        // The prefix is the manager's getPrefix.
        return Audio541136_PlaylistManager.getPrefix();
    }

    @Override
    ShoutcastTask.ResultListener createStreamListener(AudioItem item) {
        // A new listener per lookup keeps the item it was started for.
        return new Audio541136StreamInfoListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audio541136TrackInfoCallback(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio541136ItemRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoError() {
        return new Audio541136TrackInfoErrorRunnable(this);
    }

    @Override
    String getLastBadUrl() {
        // Null until setLastBadUrl or a listener stores a message.
        return errorMessage;
    }

    @Override
    void setLastBadUrl(String url) {
        errorMessage = url;
    }

    /**
     * Title, artist, album, year, stream statistics, description. The title line shows the tag's
     * title, not the track's location; the lookup listeners read no year, so that section stays empty.
     */
    @Override
    String[] getTrackInfo() {
        // A new array per call: trackTitle, trackArtist, trackAlbum, a literal null, trackComment
        // for stream statistics and trackDescription.
        return new String[]{trackTitle, trackArtist, trackAlbum, null, trackComment, trackDescription};
    }

    @Override
    void setTrackInfo(String title, String artist, String album, String year, String shoutcast, String description) {
        // The year argument is not stored, so getTrackInfo never returns it.
        trackTitle = title;
        trackArtist = artist;
        trackAlbum = album;
        trackComment = shoutcast;
        trackDescription = description;
    }

    @Override
    boolean isShowingTrackInfo() {
        return trackInfoLoaded;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        trackInfoLoaded = showing;
    }
}

/*
 * Connects playlist screen Audio541133, index 6, to AudioActivity. The playlist overrides forward
 * status, the current playlist, load intents and the prefix to static methods of
 * Audio541133_PlaylistManager, passing this screen where a Context is needed. For each lookup the
 * create methods return new helpers bound to this screen and the item. The result listener here is
 * Audio541133ProgressListener. The dialog fields and flag below are what the base class reads and
 * replaces through getTrackInfo, setTrackInfo and the flag accessors.
 */
package com.mivorio.dev842139.app982428;

import android.content.Intent;

/**
 * The playlist screen Audio541133, playlist "Audio541133/playlist_6", run by
 * Audio541133_PlaylistManager. Its track-info lookup reports through Audio541133ProgressListener,
 * Audio541133TrackInfoCallback, Audio541133ItemRunnable and Audio541133TrackInfoErrorRunnable.
 */
public class Audio541133 extends AudioActivity {
    // the stream URL whose statistics could not be read
    String streamMessage;
    // the track info dialog's texts and whether it shows
    String dialogTitle, dialogArtist, dialogAlbum, dialogYear, dialogComment, dialogDescription;
    /**
     * Reported by isShowingTrackInfo and changed by setShowingTrackInfo; false until something
     * sets it.
     */
    boolean showTrackInfo;

    public Audio541133() {
        // Playlist index 6; the ids after the title are this screen's row layout and its track
        // files, titles, descriptions and types arrays.
        super("Audio541133", 6, Audio541133_PlaylistManager.class, R.string.Audio541133_activity_title,
                R.layout.audio_list_row_audio541133, R.array.Audio541133_track_files, R.array.Audio541133_track_titles,
                R.array.Audio541133_track_descriptions, R.array.Audio541133_track_types);
    }

    @Override
    PlaylistStatus readManagerStatus() {
        // This screen is passed as the Context argument of the manager's readStatus.
        return Audio541133_PlaylistManager.readStatus(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio541133_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist managerPlaylist) {
        Audio541133_PlaylistManager.setCurrentPlaylist(managerPlaylist);
    }

    @Override
    Intent createManagerLoadIntent(String fileName) {
        return Audio541133_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    String getManagerPrefix() {
        // The prefix is the manager's getActionPrefix.
        return Audio541133_PlaylistManager.getActionPrefix();
    }

    @Override
    ShoutcastTask.ResultListener createStreamListener(AudioItem item) {
        // Each lookup gets a new Audio541133ProgressListener holding the item, so its result stays
        // tied to that row.
        return new Audio541133ProgressListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audio541133TrackInfoCallback(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio541133ItemRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoError() {
        return new Audio541133TrackInfoErrorRunnable(this);
    }

    @Override
    String getLastBadUrl() {
        // Null until setLastBadUrl stores a value.
        return streamMessage;
    }

    @Override
    void setLastBadUrl(String url) {
        streamMessage = url;
    }

    /**
     * Title, artist, album, year, stream statistics, description.
     */
    @Override
    String[] getTrackInfo() {
        // A new array per call; dialogComment fills the stream-statistics slot and
        // dialogDescription the description slot.
        return new String[]{dialogTitle, dialogArtist, dialogAlbum, dialogYear, dialogComment, dialogDescription};
    }

    @Override
    void setTrackInfo(String title, String artist, String album, String year, String shoutcast, String description) {
        // Each argument goes to the field getTrackInfo reads back for the same slot, so all six
        // values survive a set followed by a get.
        dialogTitle = title;
        dialogArtist = artist;
        dialogAlbum = album;
        dialogYear = year;
        dialogComment = shoutcast;
        dialogDescription = description;
    }

    @Override
    boolean isShowingTrackInfo() {
        return showTrackInfo;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        showTrackInfo = showing;
    }
}

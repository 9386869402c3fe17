/*
 * Binds one playlist screen to AudioActivity. The constructor passes this screen's name, playlist
 * index and resource ids, and the manager overrides forward playlist status, the cached playlist,
 * load intents and the prefix to static methods of Audio541093_PlaylistManager. For each
 * track-info lookup the create methods return a new helper built with this screen and the item,
 * and those helpers write straight into the package-private fields declared here. getTrackInfo,
 * setTrackInfo and the showing-flag pair are the base class's view of the same fields, so they are
 * state shared by this screen, its four helpers and AudioActivity.
 */
package com.mivorio.dev842139.app982428;

import android.content.Intent;

/**
 * The playlist screen Audio541093, playlist "Audio541093/playlist_0", run by
 * Audio541093_PlaylistManager. Its track-info lookup reports through Audio541093StreamInfoListener,
 * Audio541093TrackInfoCallback, Audio541093ItemRunnable and Audio541093TrackInfoErrorRunnable.
 */
public class Audio541093 extends AudioActivity {
    // the stream URL whose statistics could not be read
    String errorMessage;
    // the track info dialog's texts and whether it shows
    String title, artist, album, year, lyrics, url;
    /**
     * Set true by Audio541093TrackInfoCallback and Audio541093ItemRunnable just before dialog 2
     * opens; Audio541093TrackInfoErrorRunnable leaves it as it was.
     */
    boolean loaded;

    public Audio541093() {
        // The second argument is this screen's playlist index, 0 here; the ids after the title
        // name its row layout and its track files, titles, descriptions and types arrays.
        super("Audio541093", 0, Audio541093_PlaylistManager.class, R.string.Audio541093_activity_title,
                R.layout.audio_list_row_audio541093, R.array.Audio541093_track_files, R.array.Audio541093_track_titles,
                R.array.Audio541093_track_descriptions, R.array.Audio541093_track_types);
    }

    @Override
    PlaylistStatus readManagerStatus() {
        return Audio541093_PlaylistManager.readStatus(this);
    }

    @Override
    Playlist getManagerPlaylist() {
        return Audio541093_PlaylistManager.getCachedPlaylist();
    }

    @Override
    void setManagerPlaylist(Playlist managerPlaylist) {
        Audio541093_PlaylistManager.setCachedPlaylist(managerPlaylist);
    }

    @Override
    Intent createManagerLoadIntent(String fileName) {
        return Audio541093_PlaylistManager.buildLoadIntent(this, fileName);
    }

    @Override
    String getManagerPrefix() {
        return Audio541093_PlaylistManager.getActionPrefix();
    }

    @Override
    ShoutcastTask.ResultListener createStreamListener(AudioItem item) {
        // A new listener per call keeps each ShoutcastTask's result tied to the item it was
        // started for, even when another row is looked up afterwards.
        return new Audio541093StreamInfoListener(this, item);
    }

    @Override
    TrackInfoCallback createTrackInfoCallback(AudioItem item) {
        return new Audio541093TrackInfoCallback(this, item);
    }

    @Override
    Runnable createTrackInfoFallback(AudioItem item) {
        return new Audio541093ItemRunnable(this, item);
    }

    @Override
    Runnable createTrackInfoError() {
        return new Audio541093TrackInfoErrorRunnable(this);
    }

    @Override
    String getLastBadUrl() {
        // Null until setLastBadUrl or the stream listener's onError, for codes -3 and -1, stores a
        // message.
        return errorMessage;
    }

    @Override
    void setLastBadUrl(String url) {
        errorMessage = url;
    }

    /**
     * Title, artist, album, year, stream statistics, description.
     */
    @Override
    String[] getTrackInfo() {
        // A new array is built on every call, so changing it does not touch the fields; lyrics
        // fills the stream-statistics slot and url the description slot.
        return new String[]{title, artist, album, year, lyrics, url};
    }

    @Override
    void setTrackInfo(String title, String artist, String album, String year, String shoutcast, String description) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
        // The statistics value goes to lyrics and the description to url, the same fields
        // getTrackInfo reads back for those slots, so a set followed by a get returns the same six
        // values.
        lyrics = shoutcast;
        url = description;
    }

    @Override
    boolean isShowingTrackInfo() {
        return loaded;
    }

    @Override
    void setShowingTrackInfo(boolean showing) {
        loaded = showing;
    }
}

/*
 * Control runs one way through this class. play and startCurrentTrack take the playlist's current
 * item, choose where it plays from, create a fresh MediaPlayer and prepare it asynchronously;
 * onPrepared starts it, and onCompletion either advances the playlist or stops. Every state change
 * goes through setState, which copies the state into the playlist, broadcasts it and rebuilds the
 * notification. The static callbacks from playlist managers are posted to the main thread, where
 * they reach the instance kept in runningService. An offline copy's position is stored in its
 * cache map on pause, stop and completion, and read back in onPrepared.
 */
package com.mivorio.dev842139.app982428;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: asset tracks from the playlist's asset folder,
 * remote files and live streams from their URL, or a file from the offline copy its screen's cache
 * keeps, at the position kept for it. Bound by the playlist screens (through
 * {@link AudioBinder}) and started with the actions of its getters. It keeps the shared playlist's
 * current index and playback state, follows its repeat and shuffle modes, and reports through
 * local broadcasts (category DEFAULT). While a track plays it runs in the foreground with a
 * notification that leads back to the playlist's screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    /**
     * Preparing lasts from setDataSource until onPrepared; only Playing and Paused mean the player
     * holds a prepared track.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.mivorio.dev842139.app982428.";
    public static final String ACTION_START = PREFIX + "audio.action.START";
    public static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    public static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    public static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    public static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    public static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";

    public static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = PREFIX + "extra.STATE";
    public static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    public static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    static final String CHANNEL_ID = "audio_playback";
    static final int NOTIFICATION_ID = 541001;

    /**
     * Carries the playlist managers' worker-thread callbacks over to the main thread, where the
     * service's fields are used.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** The running instance, for the playlist managers' static calls; main thread only. */
    private static AudioService runningService;

    /** Start offset in the playlist for {@link #setAutoPlay}. */
    public int startIndex;

    /**
     * The shared instance handed in by setPlaylist; the service writes its current index and its
     * playback state.
     */
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /** The cache whose kept copy the current track plays from; null when it plays from its source. */
    private AudioCacheMap offlineCache;
    /**
     * Mirrored into playlist.playbackState by setState and setPlaylist.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private LocalBroadcastManager broadcaster;

    /** A PLAY that waits for its playlist to be loaded by a playlist manager. */
    private String pendingPlaylistId;
    /**
     * -1 stands for the current track when the waiting PLAY goes ahead, as play treats it.
     */
    private int pendingTrackIndex = -1;

    /**
     * Called by a playlist manager on its worker thread when it has read a saved playlist. A PLAY
     * that waits for this playlist (see {@link #EXTRA_PLAYLIST_LOAD_INTENT}) now starts.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                // A load of another playlist, or one arriving after play cleared the pending id,
                // is ignored.
                if (service != null && playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                    // play clears the pending id, so a second load of the same playlist does not
                    // restart the track.
                    service.setPlaylist(playlist);
                    service.play(service.pendingTrackIndex);
                }
            }
        });
    }

    /**
     * Called by a playlist manager on its worker thread with the playlist as it was before it was
     * expanded. A service that holds that playlist without playing it lets it go, so the screen
     * hands over the expanded one when it next connects.
     */
    public static void onPlaylistExpanded(final Playlist oldPlaylist) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = runningService;
                // Compared by instance, not by id; a playing or paused service keeps the old
                // playlist.
                if (service != null && service.playlist != null && service.playlist.isSameInstance(oldPlaylist)
                        && service.state == PlaybackState.Stopped) {
                    service.playlist = null;
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so callbacks posted from now on find this instance.
        runningService = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android O, and low importance keeps the playback
        // notification from making sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance.
        return new AudioBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart with a null intent only returns.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // Deferred only when the request names a playlist other than the one held and brings a
            // way to load it; otherwise the held playlist plays, or an error is sent when there is
            // none.
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Play once the playlist manager has loaded this playlist (onPlaylistLoaded).
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    // The playlist manager started by this intent calls onPlaylistLoaded when it
                    // is done.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                    sendError(getString(R.string.audio_error_no_playlist));
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // When advance returns false, the current track is left as it is.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                startCurrentTrack();
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                // previous returns nothing, so unlike NEXT the current track is always restarted.
                playlist.previous();
                startCurrentTrack();
            }
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Clears the static reference only if it still points to this instance.
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    /**
     * The action getters return the fixed ACTION_ constants, for intents aimed at this service.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Keeps this very instance; playback goes on until another track is asked for. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // The newly held playlist at once takes the service's present state.
            playlist.playbackState = state;
        }
    }

    /** With true, a stopped service starts playing its playlist at {@link #startIndex}. */
    public void setAutoPlay(boolean autoPlay) {
        // Does nothing while a track is preparing, playing or paused, so autoplay never restarts a
        // track.
        if (autoPlay && playlist != null && state == PlaybackState.Stopped) {
            play(startIndex);
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** A track is loaded (preparing, playing or paused). */
    public boolean hasTrack() {
        return state != PlaybackState.Stopped && currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Title of the loaded track, or "". */
    public String getTrackTitle() {
        return currentItem == null || currentItem.title == null ? "" : currentItem.title;
    }

    /** The track is played from the network rather than from the app's assets or an offline copy. */
    public boolean isStreaming() {
        // Asset tracks and offline copies both count as local.
        return currentItem != null && currentItem.isRemote() && offlineCache == null;
    }

    /** Position in ms, -1 when unknown. */
    public int getPosition() {
        // Position and duration are read only in Playing or Paused, where the player is prepared;
        // during Preparing both are -1.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Duration in ms, -1 when unknown (also for live streams). */
    public int getDuration() {
        if (!isPrepared() || currentItem.source.isLive()) {
            return -1;
        }
        int duration = player.getDuration();
        // A duration of 0 or less from the player also gives -1.
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int millis) {
        if (isPrepared()) {
            // A seek made while stopped or preparing is dropped; a completed seek is broadcast by
            // onSeekComplete.
            player.seekTo(millis);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // No setter here; the mode is only read from the playlist.
        return playlist == null ? Playlist.ShuffleMode.SEQUENTIAL : playlist.shuffleMode;
    }

    /**
     * Plays the track at index. The paused current track resumes; an index of -1 resumes or
     * starts the current track (the first without one). A PLAY still waiting for its playlist
     * is dropped, so a load that comes later does not start it over this one.
     */
    private void play(int index) {
        // Cleared first, so a later onPlaylistLoaded cannot override this request, even when this
        // call fails below.
        pendingPlaylistId = null;
        if (playlist == null || playlist.size() == 0) {
            sendError(getString(R.string.audio_error_no_playlist));
            return;
        }
        if (index == -1) {
            // If the current index 3 is valid, -1 plays track 3; with no valid current index it
            // plays track 0.
            index = playlist.isValidIndex(playlist.currentIndex()) ? playlist.currentIndex() : 0;
        }
        if (!playlist.isValidIndex(index)) {
            // An index out of range is ignored without an error broadcast.
            return;
        }
        // The item check makes sure the paused player still holds the track at that index;
        // otherwise the track is prepared anew. A track that is already playing and is asked for
        // again restarts.
        if (state == PlaybackState.Paused && index == playlist.currentIndex()
                && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        playlist.setCurrentIndex(index);
        startCurrentTrack();
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            // The position is stored before the state changes, so a kept copy resumes from here
            // next time.
            player.pause();
            keepOfflinePosition(player.getCurrentPosition());
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        // Only a prepared player has a position to keep.
        if (isPrepared()) {
            keepOfflinePosition(player.getCurrentPosition());
        }
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        sendNowPlayingText("");
        // The service ends itself; a screen still bound to it keeps it alive until it unbinds.
        stopSelf();
    }

    /** Prepares the playlist's current track; it starts playing once prepared. */
    private void startCurrentTrack() {
        AudioItem item = playlist.currentItem();
        if (item == null) {
            return;
        }
        // Each track gets a new MediaPlayer, and the old one is released first.
        releasePlayer();
        currentItem = item;
        // Each screen's cache index is registered under "<screen>_cache.dat", the screen being the
        // playlist's folder.
        offlineCache = AudioCacheService.getCacheMap(playlist.folder + "_cache.dat");
        // The kept copy is used only for a non-asset track that its cache marks as kept and whose
        // file exists; otherwise the track plays from its source.
        if (item.isAsset() || offlineCache == null || !offlineCache.isCached(item.url)
                || !new File(offlineCache.getPath(item.url)).isFile()) {
            offlineCache = null;
        }
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (item.isAsset()) {
                // Asset names are resolved inside the playlist's folder: folder "a" with url
                // "t.mp3" opens "a/t.mp3", and an empty or null folder opens the url as it is.
                String name = playlist.folder == null || playlist.folder.isEmpty() ? item.url : playlist.folder + "/" + item.url;
                AssetFileDescriptor descriptor = getAssets().openFd(name);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    // The descriptor is closed whether or not setDataSource succeeds.
                    descriptor.close();
                }
            } else {
                player.setDataSource(offlineCache != null ? offlineCache.getPath(item.url) : item.url);
            }
            // Preparing is set and announced before prepareAsync, so listeners and the
            // notification show the new track while it loads.
            setState(PlaybackState.Preparing);
            broadcaster.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
            sendNowPlayingText(getTrackTitle());
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            currentItem = null;
            setState(PlaybackState.Stopped);
            sendError(getString(R.string.audio_error_playing, item.title));
        }
    }

    /** The kept copy of the current track starts at this position on its next play. */
    private void keepOfflinePosition(int position) {
        // The track URL is the cache key; when there is no offline copy, nothing is stored.
        if (offlineCache != null) {
            offlineCache.setProgress(currentItem.url, position);
        }
    }

    /** The player holds a prepared track: it plays or is paused. */
    private boolean isPrepared() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // A stored position above 0 is sought to before the player starts; the seek fires
        // onSeekComplete, which broadcasts the position.
        int keptPosition = offlineCache != null ? offlineCache.getItem(currentItem.url).progress : 0;
        if (keptPosition > 0) {
            mediaPlayer.seekTo(keptPosition);
        }
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // A kept copy played to its end starts from the beginning next time.
        keepOfflinePosition(0);
        // With the cache dropped here, a stop that follows cannot overwrite the stored 0 with the
        // end position.
        offlineCache = null;
        // advance decides whether another track follows; when it returns false, the service stops
        // and leaves the foreground.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            startCurrentTrack();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // The title is read before currentItem is cleared, so the message can name the track.
        String title = getTrackTitle();
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        sendError(getString(R.string.audio_error_playing, title));
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion for it.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, mediaPlayer.getCurrentPosition());
        broadcaster.sendBroadcast(intent);
    }

    private void setState(PlaybackState newState) {
        // The field is set first because updateNotification reads it.
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // This service always sends player type 0.
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcaster.sendBroadcast(intent);
        updateNotification();
    }

    private void sendNowPlayingText(String text) {
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcaster.sendBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /** Foreground with a notification while a track is loaded; none when stopped. */
    private void updateNotification() {
        // stopForeground(true) also removes the notification.
        if (state == PlaybackState.Stopped || currentItem == null) {
            stopForeground(true);
            return;
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_black_24dp)
                .setContentTitle(getTrackTitle())
                .setContentText(getString(state == PlaybackState.Paused ? R.string.audio_paused : R.string.audio_playing))
                .setOnlyAlertOnce(true)
                .setOngoing(state != PlaybackState.Paused);
        // Tapping reopens the playlist's screen by class name; SINGLE_TOP reuses that screen when
        // it is on top, and fromNotification marks where the request came from.
        if (playlist != null && playlist.className != null) {
            Intent screen = new Intent().setClassName(this, playlist.className)
                    .putExtra(EXTRA_FROM_NOTIFICATION, true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, screen,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        // Sends PAUSE unless paused, and PLAY when paused; a PLAY without an index reaches play
        // with -1 and resumes the current track.
        Intent pauseOrPlay = new Intent(state == PlaybackState.Paused ? ACTION_PLAY : ACTION_PAUSE, null, this, AudioService.class);
        builder.addAction(state == PlaybackState.Paused ? R.drawable.ic_play_black_24dp : R.drawable.ic_pause_black_24dp,
                getString(state == PlaybackState.Paused ? R.string.audio_play : R.string.audio_pause),
                PendingIntent.getService(this, 1, pauseOrPlay, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // Request code 2 here and 1 for the pause or play button keep the two service
        // PendingIntents apart.
        builder.addAction(R.drawable.ic_stop_black_24dp, getString(R.string.audio_stop),
                PendingIntent.getService(this, 2, new Intent(ACTION_STOP, null, this, AudioService.class),
                        PendingIntent.FLAG_IMMUTABLE));
        // Repeated calls replace the same notification through its fixed id.
        startForeground(NOTIFICATION_ID, builder.build());
    }
}

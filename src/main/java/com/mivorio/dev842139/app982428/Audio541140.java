/*
 * Shows one playlist in a RecyclerView and drives a bound AudioService for playback and an
 * AudioCacheService for downloaded copies of remote tracks. onCreate either builds the playlist
 * from resource arrays at once or, when the tracks are expandable, asks
 * Audio541140_PlaylistManager to load or expand it; the result comes back as a local broadcast and
 * is taken from the manager's static current playlist. onStart binds both services and registers
 * three local-broadcast receivers, and onStop undoes all of that, so service updates reach the
 * controls only between the two calls. Transport buttons, shuffle and repeat go to the service by
 * startService intents or direct calls, and the modes are kept in a private SharedPreferences
 * file. Row context menus set ringtones through permission steps, share track text, fetch metadata
 * into a dialog, or manage cached downloads.
 */
package com.mivorio.dev842139.app982428;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Is its own click listener for the transport buttons and mode indicators, and takes row clicks
 * and context-menu building from PlaylistAdapter, so one activity holds all playback state that
 * the list rows and the control bar share.
 */
public class Audio541140 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Mirrors the service's local broadcasts onto the seek bar, time text, title and play/pause
     * buttons. Each broadcast is dropped at once unless the service's playlist is the same as this
     * screen's, so a different playlist playing elsewhere leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev842139.app982428.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev842139.app982428.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app982428.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaybackState constant and NullPointerException when the STATE extra is missing,
                // so the sender must always include a valid state name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        // seekBar is nulled in onStop and reassigned in updatePlaybackUi, so a
                        // stop broadcast can arrive while it is null; it is looked up again here
                        // before being reset to the start.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // statusText holds whatever setTrackTitle last showed. After a stop the
                        // title is blanked, except when it already reads the "no track" text,
                        // which is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Re-reads title, duration and position from the service and restarts the
                        // progress updater, which then keeps the seek bar moving once a second
                        // while the service reports playing.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Pause shows the play button and starts blinking the elapsed time; the
                    // Stopped, Playing and Preparing cases each stop the blink, which also leaves
                    // the time text visible.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every handled state change redraws all rows so the adapter can reflect the new
                // state; recyclerView is assigned in onCreate and assumed non-null here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app982428.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position broadcasts are applied only while a seek bar is cached, so between
                    // onStop and the next updatePlaybackUi they are dropped; a missing extra moves
                    // the bar to 0.
                    int currentPosition = intent.getIntExtra("com.mivorio.dev842139.app982428.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    String timeString = TimeFormat.format(currentPosition);
                    setCurrentTime(timeString);
                }
            } else if ("com.mivorio.dev842139.app982428.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev842139.app982428.extra.NOW_PLAYING_TEXT");
                // A missing or empty text falls back to the "no track" string. A non-empty text is
                // blanked instead when the service is stopped and the title already shows
                // something other than "no track".
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // Don't display the "now playing" text once the player has
                    // stopped and the status text shows something other than "No track"
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.mivorio.dev842139.app982428.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev842139.app982428.broadcast.ERROR".equals(action)) {
                // An error message replaces the title text and statusText until the next title
                // update; a broadcast without a message changes nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app982428.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app982428.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev842139.app982428.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the answers to the load, expand and save requests sent to
     * Audio541140_PlaylistManager. The playlist itself does not travel in the intent: the receiver
     * reads it from the manager's static getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app982428.Audio541140.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // True when the service exists and has either no playlist or one that is the same
                // as this screen's. It is worked out before the playlist field is replaced, so it
                // compares the service with the old list.
                boolean syncAudioService = !(audioService == null ||
                                (audioService.getPlaylist() != null &&
                                 !audioService.getPlaylist().isSameAs(playlist)));
                // Modes are captured before the loaded playlist replaces the field and are then
                // copied onto it, so the saved preferences win over any modes stored with the
                // playlist file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio541140_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlayerToPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // A loaded playlist is written back at once; the expanded branch below does
                    // not save, because expandPlaylist already asks the manager to save after
                    // expanding.
                    savePlaylist();
                    if (syncAudioService) {
                        audioService.setPlaylist(playlist);
                        // Each setPlaylist call in this class is followed by resetting startIndex
                        // to 0.
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    // The receiver's Paused case fires only on a state change, so a session
                    // already paused on this list restarts its blinking time here after the
                    // reload.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app982428.Audio541140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that it could not load, the list is rebuilt by
                // expanding from the resource arrays; that request later answers with
                // PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev842139.app982428.Audio541140.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncAudioService = !(audioService == null ||
                                (audioService.getPlaylist() != null &&
                                 !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Audio541140_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlayerToPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (syncAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh spinner stops whether or not the manager produced a playlist, so an
                // empty result does not leave it running.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev842139.app982428.Audio541140.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev842139.app982428.Audio541140.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant. Only
                    // ERROR_EXPANDING stops the spinner; other error statuses leave the refresh
                    // action as it was.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

        /**
         * Carries the service's current track onto a newly loaded playlist, then hands that
         * playlist to the service. Both call sites pass the field itself, so the parameter and
         * Audio541140.this.playlist are the same object. A service playlist that neither matches
         * nor is the same as it makes the method return before setPlaylist, leaving the service
         * untouched.
         */
        private void syncPlayerToPlaylist(Playlist playlist) {
            if (audioService != null && playlist != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null) {
                    Playlist.prepare();
                    if (!p.matches(Audio541140.this.playlist)) {
                        if (!p.isSameAs(playlist)) {
                            return;
                        }
                        // The service's own index is kept when it still points at the service's
                        // current item. Otherwise the item is searched in the new list, first as
                        // an item, then by URL; for example a track at index 3 in the old list and
                        // at index 5 in the new one moves the current index to 5.
                        int index = p.currentIndex();
                        if (index == -1 || !AudioItem.isSameTrack(p.getItem(index), audioService.getCurrentItem())) {
                            AudioItem item = audioService.getCurrentItem();
                            if (item != null) {
                                index = playlist.indexOf(item);
                                if (index == -1) {
                                    index = playlist.indexOf(item.url);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        // A -1 or out-of-range index leaves the new playlist's current index as
                        // loaded.
                        if (playlist.isValidIndex(index)) {
                            playlist.setCurrentIndex(index);
                        }
                    }
                    // The playback state is copied onto the playlist so saveScrollPosition can
                    // store its name in the preferences on pause.
                    playlist.playbackState = audioService.getState();
                }
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
            }
        }
    }

    private static boolean defaultEnabled = true;
    /**
     * Static, so one helper serves every instance; isParentReachable is its only user here.
     */
    private static MivorioActivity.ParentHelper parentChecker = new MivorioActivity.ParentHelper();

    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text passed to setTrackTitle, kept even while the title view is missing; it is saved in
     * the instance state and compared with the "no track" string to decide whether a title may be
     * replaced.
     */
    private String statusText;
    /**
     * A pending ringtone-style request while a permission prompt or the system settings screen is
     * open: pendingRequestCode holds an RC_WRITE_EXTERNAL_STORAGE_* code and pendingPermissionMode
     * the playlist row index; -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionMode = -1;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheTask;
    /**
     * Auto-play requests consumed by refreshList or onServiceConnected, whichever first sees both
     * a playlist and a bound service. autoPlayTrack comes from the launching intent's
     * AutoPlayTrack extra, with -1 meaning no request.
     */
    private boolean startPlaybackPending;
    private int autoPlayTrack = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;


    /**
     * A single Toast is reused and its text swapped, so quick mode changes replace the visible
     * message instead of queuing toasts.
     */
    private Toast toast = null;

    /**
     * Both colours start equal; applyToolbarColors replaces them, and the shuffle and repeat icons
     * are later tinted with them.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * Filled in onCreate when still -1; share actions use it for the app-name fallback text.
     */
    int appLabelId = -1;

    /**
     * Receives the result of a stream query, or ShoutcastInfo.empty() when the URL is skipped,
     * fills the track-info fields and swaps the progress dialog for the info dialog. metadataTask
     * and pendingItem are cleared first, so the progress dialog's cancel listener finds no task
     * and a recreated activity does not restart the fetch.
     */
    void showTrackInfo(final AudioItem track,
                                      final ShoutcastInfo shoutcastInfo)
    {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            // The dialog switch is posted to the handler, created on the activity's thread, so
            // removeDialog and showDialog run on that thread on a later turn.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DLG_GETTING_TRACK_INFO);
                    // ShoutcastInfo.empty() is compared by identity and, like null, means there is
                    // no stream data, so only the title shows.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    } else {
                        // The stream's own title follows the track title after one blank line,
                        // e.g. track "Radio" and stream title "Song" give "Radio", empty line,
                        // "Song". The stats block lists online status, current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        String sep = System.getProperty("line.separator");
                        if (shoutcastInfo.getTitle().length() > 0) {
                            trackInfoTitle = track.title + sep + sep + shoutcastInfo.getTitle();
                        } else {
                            trackInfoTitle = track.title;
                        }
                        trackInfoShoutcast = getString(shoutcastInfo.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) +
                                sep +
                                getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) +
                                sep +
                                getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) +
                                sep +
                                getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) +
                                sep +
                                getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }

                    // Stream data never fills artist, album or year, so they are blanked and
                    // onPrepareDialog hides those rows; the description scroll resets to the top
                    // for the new dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DLG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * SEQUENTIAL sets the plain shuffle icon tinted with secondaryColor; SHUFFLE keeps the current
     * drawable and tints it with primaryColor, so the on state differs from off by colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color = secondaryColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Puts the mode on this screen's playlist, then on the service's playlist, updates the icon,
     * stores the mode name under PLAYLIST_MODE_KEY and toasts a non-empty message; the options
     * menu passes null, so only the indicator button shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Turning shuffle on reshuffles this list at once; turning it off only changes the
                // flag.
                playlist.shuffle();
            }
        }
        Playlist playlistCopy = null;
        if (audioService != null) {
            playlistCopy = audioService.getPlaylist();
        }
        if (playlistCopy != null) {
            playlistCopy.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only when it is another object than
                // this one, or there is no playlist here. Otherwise only its mode flag changes.
                boolean differentPlaylist = playlist != null
                        ? !playlistCopy.isSameInstance(playlist)
                        : true;
                // Checked with isSameInstance because onServiceConnected may adopt the service's
                // object as this screen's playlist; shuffling one shared object twice would
                // reorder it twice.
                if (differentPlaylist) {
                    playlistCopy.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                // commit writes synchronously, and getShuffleMode reads this stored name before
                // any playlist or service value, so the choice outlives the activity.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the plain repeat icon with secondaryColor, ONE_TRACK the repeat-one icon with
     * primaryColor and ALL_TRACKS the plain icon with primaryColor; the final setColorFilter after
     * the switch sets the tint that is shown.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color = secondaryColor;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Unlike shuffle, the service is told through its own setRepeatMode rather than by editing its
     * playlist; the mode name is stored under REPEAT_MODE_KEY and read back by getRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names come from a resource array, so the set of parent activities is set in
        // resources.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio541140_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 means no colour was supplied: primaryColor then takes the base colour of the toolbar
     * theme, or keeps its current value when no toolbar theme is set. secondaryColor is derived
     * from the theme's secondary text colour for that primary, or equals primary without a theme.
     * Transport buttons and time and title text get primaryColor; shuffle and repeat get
     * secondaryColor.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int defaultThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (defaultThemeId != 0) {
                color = ThemeUtils.getBaseColor(ThemeUtils.getThemedContext(this, defaultThemeId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int defaultThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (defaultThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, defaultThemeId), primaryColor);
        }
        ImageView buttonView = (ImageView)findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView)findViewById(R.id.pause);
        if (buttonView != null) {
            buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        buttonView = (ImageView)findViewById(R.id.prev);
        if (buttonView != null) {
            buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView)findViewById(R.id.next);
        if (buttonView != null) {
            buttonView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (buttonView != null) {
            buttonView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView)findViewById(R.id.indicator_repeat);
        if (buttonView != null) {
            buttonView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * OK and Cancel share one listener, so each listener passed in must switch on the button id;
     * back or an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String confirmMessage,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(confirmMessage)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * A null URL counts as not new; any other URL is new unless it equals lastFailedUrl. For
     * example, with lastFailedUrl holding a given URL, asking again for that same URL returns
     * false and the stream query is skipped.
     */
    private boolean isNewUrl(String url) {
        return url != null ? !url.equals(lastFailedUrl) : false;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for TYPE_RINGTONE only, that the device has a phone radio;
     * each failure shows a long toast. On success the item, folder and type go to
     * SetRingtoneService, whose result broadcasts reach SetRingtoneReceiver.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.source.isLive()) {
                        // getRingtoneTypeName throws for any type other than ringtone, alarm and
                        // notification; every caller in this class passes one of these three.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev842139.app982428.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.mivorio.dev842139.app982428.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev842139.app982428.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(ringtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Before API 23 there is no runtime grant for writing system settings, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the request, then asks the user to open the system screen that lets this package
     * write settings. The ringtoneType parameter receives an RC_WRITE_EXTERNAL_STORAGE_* code and
     * index the row; onActivityResult with REQUEST_MODIFY_AUDIO_SETTINGS resumes from the stored
     * pair.
     */
    private void requestWriteSettings(final int ringtoneType, final int index) {
        pendingRequestCode = ringtoneType;
        pendingPermissionMode = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev842139.app982428"));
                                startActivityForResult(intent, REQUEST_MODIFY_AUDIO_SETTINGS);
                                break;
                            // Cancel and any other button drop the stored request, so a later
                            // settings result cannot replay it.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionMode = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionMode = -1;
                    }
                });
    }

    /**
     * Assumes a phone radio when TelephonyManager is unavailable; false only when the phone type
     * is PHONE_TYPE_NONE, which hides and refuses ringtone setting.
     */
    private boolean hasTelephony() {
        boolean telephony = true;

        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            telephony = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return telephony;
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(nameId);
    }

    /**
     * Moves the playlist's current index, then, only with a bound service and an adapter row at
     * that index, hands the playlist to the service and sends its play action with TRACK_INDEX.
     * The play request goes through startService so the service keeps running after this activity
     * unbinds in onStop.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev842139.app982428.extra.TRACK_INDEX", index);
                startService(intent);

                // Forces the next setTrackTitle to look the title view up again.
                trackTitleView = null;

                // When not yet bound, binds with the same play intent and leaves the UI refresh to
                // onServiceConnected; when bound, refreshes now.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when autoUpdate is true and the
     * service holds this playlist; for example, audio from another list leaves the play button
     * showing.
     */
    private void updatePlayPauseButtons(boolean autoUpdate) {
        boolean showPause = autoUpdate && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Stored in the AUDIO_ACTIVITY_PREFS_NAME file; PLAYLIST_MODE_KEY holds the shuffle mode name
     * and REPEAT_MODE_KEY the repeat mode name.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; the pairs must stay in
     * step or restored values fall back to defaults.
     */
    private static final String LAST_FAILED_URL_KEY = "LastBad7Html";
    private static final String TRACK_INFO_VISIBLE_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";

    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";

    /**
     * Kept in getPreferences(0), a file apart from AUDIO_ACTIVITY_PREFS_NAME, together with the
     * playback state and current track written by saveScrollPosition.
     */
    private static final String LIST_INDEX_KEY = "listIndex";

    private static final String STATUS_TEXT_KEY = "StatusText";

    private static final String REFRESH_ACTION_READY_KEY = "StartProgressWhenActionReady";
    private static final String REFRESH_ACTION_NEEDED_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * Milliseconds between progress updater runs while the service plays.
     */
    private static final int HANDLER_DELAY = 1000;
    /**
     * Context items carry the row position as their item id and the action as their group id, and
     * onContextItemSelected dispatches on the group, so every group value here must stay distinct.
     */
    private static final int GOTO_CURRENT_TRACK_GROUP = 14;
    private static final int PLAY_TRACK_MENU_GROUP = 15;

    /**
     * Ids for the managed dialogs made in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DLG_TRACK_INFO = 2;
    private static final int DLG_GETTING_TRACK_INFO = 3;

    private static final int TRACK_INFO_MENU_GROUP = 6;
    private static final int RINGTONE_MENU_GROUP = 1;
    private static final int NOTIFICATION_SOUND_MENU_GROUP = 2;
    private static final int ALARM_SOUND_MENU_GROUP = 3;
    private static final int SHARE_MENU_GROUP = 4;

    private static final int CACHE_PLAY_MENU_GROUP = 11;
    private static final int CACHE_DOWNLOAD_MENU_GROUP = 12;
    private static final int CACHE_DELETE_MENU_GROUP = 13;
    private static final int PAUSE_MENU_GROUP = 16;
    private static final int STOP_MENU_GROUP = 17;
    private static final int REWIND_MENU_GROUP = 18;
    private static final int CACHE_DELETE_FILE_MENU_GROUP = 19;


    /**
     * Scrolls to the row saved by saveScrollPosition, or to row 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row; -1, meaning no row is fully visible, is stored as 0. With
     * a playlist it also stores the playback state name and current index.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when both objects exist and the service's playlist is the same as this one; it
     * says nothing about whether audio is playing, so paused and stopped sessions also count.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
               playlist != null &&
               playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The stored preference comes first. loadRepeatPref returns OFF when the key is absent, so the
     * playlist and service fallbacks apply only when getPrefs gives no preferences object.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadRepeatPref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadShufflePref();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws when the stored string is not a RepeatMode name, so only names written by
     * setRepeatMode should reach this key.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(AUDIO_ACTIVITY_PREFS_NAME, Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, then restores the
     * scroll row, starts a cache sync when the cache service is bound and consumes any pending
     * auto-play request.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                                                          this,
                                                          this,
                                                          playlist,
                                                          R.layout.audio_list_row_audio541140);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (cacheService != null) {
            syncCache();
        }
        if (playlist != null && audioService != null) {
            // A track index from the launching intent wins over startPlaybackPending. Playback
            // starts only when the service is stopped, or is paused on a different playlist, so a
            // paused track of this list is not restarted. The request is consumed either way.
            if (autoPlayTrack >= 0) {
                // Example: autoPlayTrack 2 with the service paused on this same list plays nothing
                // and clears the request; with the service stopped, row 2 plays.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                startPlaybackPending = false;
            } else if (startPlaybackPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                startPlaybackPending = false;
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" leaving out missing parts, e.g. title "A", artist "B",
     * year "1999" give "A (B, 1999)"; remote tracks add a space and the URL. Without a title only
     * the URL is used. The result is wrapped in the listening_to format string.
     */
    private String describeTrack(AudioItem track) {
        String description = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                description = title;
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                if (track.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += track.url;
                }
            } else {
                String url = track.url;
                if (url != null && url.length() > 0) {
                    description = track.url;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Empty or null messages are ignored so callers can pass an absent toast text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Preferences file holding the repeat and shuffle modes; PLAYLIST_FILENAME is the file the
     * playlist manager loads, saves and expands into.
     */
    private static final String AUDIO_ACTIVITY_PREFS_NAME = "com.mivorio.dev842139.app982428.AudioActivity";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String PLAYLIST_FILENAME = "Audio541140_playlist.json";

    /**
     * Request codes for the storage permission prompt, also used by setSoundWithPermission and
     * onRequestPermissionsResult to pick the ringtone type; REQUEST_MODIFY_AUDIO_SETTINGS marks
     * the settings screen result and must not equal any of them.
     */
    private static final int RC_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int RC_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int RC_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    private static final int REQUEST_MODIFY_AUDIO_SETTINGS = 50;

    // For managing the audio service connection
    private AudioService audioService;
    /**
     * Set when cacheConnection connects and nulled in onStop; callers fall back to startService
     * intents when it is null.
     */
    private AudioCacheService cacheService;
    /**
     * cacheBound takes the bindService return value, so it is true from the bind call, before the
     * connection arrives. serviceBinding marks that bindService was called for the audio service;
     * onStop unbinds when either audio flag is set and clears both.
     */
    private boolean cacheBound;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gate the ringtone, notification, alarm and share entries of the row context menu and their
     * actions; shareInMenu decides whether the share item stays in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareInMenu = true;

    /**
     * Cached views, looked up on first use; onStop clears the title view and seek bar so they are
     * found again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private View trackInfoView;

    /**
     * Which visibility the next blink tick applies to the elapsed-time text.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private MenuItem refreshItem;
    /**
     * startProgressWhenReady records a spinner request made before the options menu existed;
     * needRefreshAction decides whether the refresh item is kept. Both are saved in the instance
     * state.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    private CacheServiceHolder pendingCacheAction;

    // Display rotation when the activity was created
    private int lastRotation = -1;

    /**
     * Contents of the track-info dialog, kept in fields so onPrepareDialog can fill the view at
     * any time and the instance state can rebuild it after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose metadata is being fetched; saved in the instance state, so a recreated activity
     * starts the fetch again when the progress dialog is prepared.
     */
    AudioItem pendingItem;
    /**
     * Running metadata or stream query; the progress dialog's cancel listener and onDestroy cancel
     * it.
     */
    AsyncTask metadataTask;
    /**
     * A stream URL that isNewUrl refuses to query again; it is carried across recreation in the
     * instance state.
     */
    volatile String lastFailedUrl;

    /**
     * True when the track arrays need expanding by the playlist manager; decides load, save and
     * re-expand in onCreate, onStop and onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Adopts or seeds the shared playlist and runs any pending auto-play request. The binder's
     * serviceReference may hold null, which leaves audioService null, and the uses below check for
     * that.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioBinder binder = (AudioBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // Resumes the blinking elapsed time when the service is already paused on this list,
            // since no state-change broadcast will arrive for that.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // A non-empty service playlist that is the same as this one replaces the field, so
                // both share one object from here on. A different non-empty one is left alone and
                // the service keeps it; an empty or missing one is seeded with this screen's list.
                if (p != null && p.size() != 0) {
                    if (playlist.isSameAs(p)) {
                        playlist = p;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // Unlike refreshList, pending auto-play here plays regardless of the service
                // state; e.g. autoPlayTrack 4 starts row 4 even when the service is paused.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            // Icons are redrawn now because the service can supply modes when no preference is
            // stored.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag drops; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Calls mergeAndDelete and then setCurrentFile with two fixed file names before the first
     * sync, so that sync runs against the file set last.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            AudioBinder audioBinder = (AudioBinder)binder;
            cacheService = (AudioCacheService)audioBinder.serviceReference.get();
            cacheBound = true;
            cacheService.mergeAndDelete("audio_cache.dat");
            cacheService.setCurrentFile("Audio541140_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A queued cache action is dropped with the connection.
            pendingCacheAction = null;
        }
    };

    /**
     * Each tick flips the elapsed-time text between visible and invisible; stopBlinking stops the
     * timer and leaves the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * With no cached time view the timer is not stopped, so setCurrentTime should have run once
     * before blinking starts.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so later comparisons use the
     * intended text.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    private void setTotalTime(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Reconciles the cache entries of this playlist in the background; a sync still running is
     * cancelled first.
     */
    private void syncCache() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // The activity reference is set before execute because doInBackground reads its playlist
        // and services from the background thread.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * False without a bound cache service or with an empty name; otherwise checks the file at the
     * path the cache service maps the name to.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null &&
               path != null &&
               path.length() > 0 &&
               new File(cacheService.getCachePath(path)).exists();
    }

    /**
     * Reschedules itself every HANDLER_DELAY milliseconds while the service reports playing and
     * stops once it does not. A position of -1 sets progress -1 and shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    String timeString;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        timeString = TimeFormat.format(currentPosition);
                    } else {
                        seekBar.setProgress(currentPosition);
                        timeString = "0:00";
                    }
                    setCurrentTime(timeString);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, HANDLER_DELAY);
                    }
                }
            }
        }
    };


    /**
     * Reconciles cache entries with the files on disk and with the player, returning a Boolean
     * that tells onPostExecute whether rows need redrawing.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio541140 activity;

        CacheSyncTask() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean cachingChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // With caching off every kept or downloaded entry is treated as having no file.
                boolean cachePlaylist = ConnectivityHelper.isCacheEnabled();
                boolean allowDownloads = ConnectivityHelper.shouldDownloadQueued();
                if (activity.audioService != null) {
                    // When the service holds a different playlist, the current item is
                    // AudioItem.empty() and the player-state block at the end of the loop is
                    // skipped.
                    boolean differentPlaylist =
                            !activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // isSameAs is checked before reading the current item, so rows are matched
                    // only against this playlist's playing track.
                    AudioItem currentItem = !differentPlaylist
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && isCancelled() == false; ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) continue;

                        String uri = item.url;
                        boolean currentTrack = item.isSameAs(currentItem);
                        if (activity.cacheService.contains(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A kept entry whose file is gone is marked incomplete. A downloaded
                            // entry that is not kept is marked complete when its file exists and
                            // reset to NONE when not; both branches count as a change.
                            if (cacheItem.keep) {
                                boolean fileExists = cachePlaylist && activity.cachedFileExists(cacheItem.fileName);
                                if (!fileExists) {
                                    activity.cacheService.setCompleted(uri, false);
                                    cachingChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = cachePlaylist && activity.cachedFileExists(cacheItem.fileName);
                                if (fileExists) {
                                    activity.cacheService.setCompleted(uri, true);
                                } else {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                cachingChanged = true;
                            }
                            // Resume queued downloads when downloading is allowed
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued entries resume only when downloads are allowed and the item
                            // is remote and not live. PLAYING or STREAMING entries that are not
                            // the current track become STOPPED.
                            if (allowDownloads && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.source.isLive()) {
                                    activity.cacheService.download(item.url);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING ||
                                       state == CacheItem.CacheState.STREAMING) {
                                if (differentPlaylist || !currentTrack) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    cachingChanged = true;
                                }
                            }
                        }
                        // The current track takes its state from the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused; a stopped player leaves the entry as
                        // it is.
                        if (!differentPlaylist && currentTrack) {
                            if (activity.audioService.isPlaying()) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                                activity.cacheService.setState(uri, state);
                                cachingChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                cachingChanged = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run; continue skips entries
                    // that did not change, so cachingChanged is set only after an update.
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && isCancelled() == false; ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) continue;

                        String uri = item.url;
                        if (activity.cacheService.contains(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.keep) {
                                boolean fileExists = cachePlaylist && activity.cachedFileExists(cacheItem.fileName);
                                if (fileExists) {
                                    continue;
                                }
                                activity.cacheService.setCompleted(uri, false);
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = cachePlaylist && activity.cachedFileExists(cacheItem.fileName);
                                if (fileExists) {
                                    activity.cacheService.setCompleted(uri, true);
                                } else {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            cachingChanged = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return cachingChanged;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground returns a Boolean on each path, so the unboxing cast here does not
            // fail.
            boolean cachingChanged = (Boolean)result;
            if (!isCancelled()) {
                if (cachingChanged) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Called when an item in the playlist is clicked.  Plays the track
     * starting at the selected position.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Called when the context menu should be displayed for an item.
     * Adds the context menu items and header title.
     *
     * @param menu The context menu to use when adding items
     * @param position The index of the item for which the context menu is constructed
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Every entry uses the row position as its item id, which onContextItemSelected reads back
        // as the index. The ringtone entry needs a phone radio, and cache entries are added only
        // for a non-null item.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_MENU_GROUP,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(RINGTONE_MENU_GROUP,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_SOUND_MENU_GROUP,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_SOUND_MENU_GROUP,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(SHARE_MENU_GROUP,
                         position,
                         0,
                         R.string.audio_context_menu_share);
            }
            if (item != null) {
                boolean currentTrack = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
                CacheMenu.addItems(menu, position, item, cacheService, currentTrack, audioService);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Called when the activity pauses.  Saves the list position and the
     * player state.
     */
    @Override
    public void onPause() {
        // Saves the scroll row and player state on every pause so the next start can restore them.
        super.onPause();

        saveScrollPosition();
        configRetained = false;
    }

    /**
     * Called when the activity request permissions to take action requiring those permissions
     * @param requestCode An integer constant that identifies the permission request
     * @param permissions The requested permissions, which can be empty if the request was cancelled
     * @param grantResults Status of each permission, granted or denied
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code picks the sound type and pendingPermissionMode supplies the row; a
        // denied or empty result does nothing. The stored request is cleared for every code,
        // including those passed to super.
        switch (requestCode) {
            case RC_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionMode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case RC_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionMode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case RC_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionMode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPermissionMode = -1;
    }

    /**
     * Stores the request, then with storage permission missing either shows the rationale dialog
     * or requests the permission directly; the answer arrives in onRequestPermissionsResult. With
     * permission present the sound is set at once and the request cleared.
     */
    private void setSoundWithPermission(final int requestCode, final int mode) {
        pendingRequestCode = requestCode;
        pendingPermissionMode = mode;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio541140.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPermissionMode = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPermissionMode = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            switch (requestCode) {
                case RC_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setRingtone(mode, RingtoneManager.TYPE_RINGTONE);
                    break;
                case RC_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setRingtone(mode, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case RC_WRITE_EXTERNAL_STORAGE_ALARM:
                    setRingtone(mode, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionMode = -1;
        }
    }

    /**
     * Called when an activity that was started returns its result.  If the
     * result is from the write settings screen and writing settings is now
     * allowed, continues setting the pending sound.
     *
     * @param requestCode The request code set when the activity was started,
     *                    and passed to this method when the result is available
     * @param resultCode The result code set by the sub-activity
     * @param data An Intent used to return data from the sub-activity
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the settings screen, a stored request goes back through setSoundWithPermission, so
        // the storage permission is checked next. Example: ringtone on row 3 stores (1, 3) and,
        // once writing is allowed, ends in setRingtone(3, TYPE_RINGTONE).
        if (requestCode == REQUEST_MODIFY_AUDIO_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionMode != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingPermissionMode);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionMode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called when the activity starts.  Binds to the audio service,
     * registers the broadcast receivers, then refreshes the player controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again on each start so a changed preference applies.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding stops a second bind while the first connection is still pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioIntent = new Intent("com.mivorio.dev842139.app982428.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            audioIntent.putExtra("com.mivorio.dev842139.app982428.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns false when the service cannot be bound; cacheBound then stays
            // false and the next onStart tries again.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // broadcastManager is set in onCreate, so registration depends on onCreate having run;
        // each receiver is created once per start and released in onStop.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev842139.app982428.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev842139.app982428.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev842139.app982428.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev842139.app982428.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev842139.app982428.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneServiceFilter = new IntentFilter("com.mivorio.dev842139.app982428.SetRingtoneService.RINGTONE_SET");
            ringtoneServiceFilter.addAction("com.mivorio.dev842139.app982428.SetRingtoneService.ERROR");
            ringtoneServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneServiceFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev842139.app982428.Audio541140.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev842139.app982428.Audio541140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev842139.app982428.Audio541140.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev842139.app982428.Audio541140.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev842139.app982428.Audio541140.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Runs before the service connects, so the controls show the stopped, "no track" state
        // until onServiceConnected refreshes them.
        updatePlaybackUi();
    }

    /**
     * Called when the activity stops.  Saves an expandable playlist, unbinds
     * from the audio service and unregisters the broadcast receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio541140_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds while only binding too, so a pending connection is cancelled and not delivered
        // after stop.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Views are released so the next start looks them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * With the refresh item already in the menu the spinner starts now; otherwise
     * startProgressWhenReady is set and onCreateOptionsMenu starts it.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            // The refresh item isn't ready yet, start once the menu is created
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Publishes a playlist built from the expander's settings as the manager's current one, then
     * sends EXPAND with the resource array ids and the file name; the manager answers with
     * PLAYLIST_EXPANDED or ERROR and saves afterwards.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev842139.app982428.Audio541140.PlaylistManager.action.EXPAND",
                                         null,
                                         getApplicationContext(),
                                         Audio541140_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio541140/playlist_9";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Playlist p = expander.build();
        Audio541140_PlaylistManager.setCurrentPlaylist(p);

        expandIntent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.FILES_RES_ID", R.array.Audio541140_track_files);
        expandIntent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio541140_track_titles);
        expandIntent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio541140_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio541140_track_types);
        expandIntent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * maxAge is in milliseconds; onCreate passes 86400000, one day, or 0 while track info is
     * pending, and onRestart passes one day.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev842139.app982428.Audio541140.PlaylistManager.action.LOAD",
                                       null,
                                       this,
                                       Audio541140_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * The playlist goes to the manager through its static setter; the intent carries only the file
     * name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev842139.app982428.Audio541140.PlaylistManager.action.SAVE",
                                       null,
                                       this,
                                       Audio541140_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio541140_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Share is pinned to the toolbar or removed; the refresh item is kept only when
     * needRefreshAction is set, and a deferred spinner starts once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu optionsMenu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, optionsMenu);

        if (shareInMenu) {
            MenuItem item = optionsMenu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            optionsMenu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = optionsMenu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            optionsMenu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, optionsMenu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Ticks the sub-menu entry matching the current modes; any shuffle mode other than SEQUENTIAL
     * ticks "on", and repeat falls back to "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu optionsMenu) {
        MenuItem item = optionsMenu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu shuffleModeMenu = item.getSubMenu();
            if (shuffleModeMenu != null) {
                int itemId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                item = shuffleModeMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = optionsMenu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu repeatModeMenu = item.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = repeatModeMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(optionsMenu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = false;
        switch ( item.getItemId() ) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                retval = true;
                break;
            // The scroll row is saved first so the rebuilt list comes back at the same place.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                retval = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    retval = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    retval = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    retval = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Prefers the service's current title, unless it is the "no track" text, plus the URL
            // of a remote track; without a service track the playlist's current item is described,
            // and an empty result falls back to the app name.
            case R.id.share:
                String description = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += trackItem.url;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    description = describeTrack(playlist.currentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AdConfig.getAppName(this, appLabelId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);

                startActivity(intent);
                retval = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                retval = true;
                break;

            default:
                retval = false;
                break;
        }
        return retval || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the row position set in onCreateContextMenu; -1 means an item not built
        // there, which goes to super.
        int index = item.getItemId();
        boolean retval = false;
        if (index != -1) {
            retval = true;
        } else {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        switch (item.getGroupId()) {
            // Only stores the item and shows the progress dialog; onPrepareDialog starts the
            // actual fetch.
            case TRACK_INFO_MENU_GROUP:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        pendingItem = trackItem;
                        showDialog(DLG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case SHARE_MENU_GROUP:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            String description = describeTrack(trackItem);
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, AdConfig.getAppName(this, appLabelId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Sound choices first need permission to write system settings, then the storage
            // permission; either step may leave a pending request and resume later.
            case RINGTONE_MENU_GROUP:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(RC_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                    } else {
                        requestWriteSettings(RC_WRITE_EXTERNAL_STORAGE_RINGTONE, index);
                    }
                }
                break;
            case NOTIFICATION_SOUND_MENU_GROUP:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(RC_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
                    } else {
                        requestWriteSettings(RC_WRITE_EXTERNAL_STORAGE_NOTIFICATION, index);
                    }
                }
                break;
            case ALARM_SOUND_MENU_GROUP:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(RC_WRITE_EXTERNAL_STORAGE_ALARM, index);
                    } else {
                        requestWriteSettings(RC_WRITE_EXTERNAL_STORAGE_ALARM, index);
                    }
                }
                break;
            // Only remote, non-live tracks are downloaded; a bound cache service is called
            // directly, otherwise a DOWNLOAD intent starts it.
            case CACHE_DOWNLOAD_MENU_GROUP:
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        if (trackItem.isRemote() && !trackItem.source.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(trackItem.url);
                            } else {
                                intent = new Intent("com.mivorio.dev842139.app982428.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev842139.app982428.extra.FROM_URI", trackItem.url);
                                intent.putExtra("com.mivorio.dev842139.app982428.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            // Builds a PendingIntent for the service's play action with the row, playlist id,
            // manager prefix, title and a nested pending load intent, and gives it to the cache
            // service to fire after the download. RequestCodes.next() gives each PendingIntent its
            // own request code so they do not replace one another.
            case CACHE_PLAY_MENU_GROUP:
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        if (trackItem.isRemote() && !trackItem.source.isLive()) {
                            int requestCode = RequestCodes.next();
                            Playlist playlistCopy = playlist;
                            String title = trackItem.title;
                            Intent playbackIntent = new Intent("com.mivorio.dev842139.app982428.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            playbackIntent.putExtra("com.mivorio.dev842139.app982428.extra.TRACK_INDEX", index);
                            playbackIntent.putExtra("com.mivorio.dev842139.app982428.extra.PLAYER_TYPE", 0);
                            if (playlistCopy != null) {
                                playbackIntent.putExtra("com.mivorio.dev842139.app982428.extra.PLAYLIST_ID",
                                        playlistCopy.id);
                            }
                            playbackIntent.putExtra("com.mivorio.dev842139.app982428.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio541140_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playbackIntent.putExtra("com.mivorio.dev842139.app982428.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio541140_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                    RequestCodes.next(),
                                    loadIntent,
                                    0);
                            playbackIntent.putExtra("com.mivorio.dev842139.app982428.extra.PLAYLIST_LOAD_INTENT",
                                    loadPendingIntent);
                            PendingIntent playbackPendingIntent = PendingIntent.getService(this,
                                    requestCode,
                                    playbackIntent,
                                    0);
                            if (playbackPendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(trackItem.url, false, true, playbackPendingIntent);
                                } else {
                                    intent = new Intent("com.mivorio.dev842139.app982428.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev842139.app982428.extra.FROM_URI", trackItem.url);
                                    intent.putExtra("com.mivorio.dev842139.app982428.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev842139.app982428.extra.AUTOPLAY_INTENT", playbackPendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            // Cancelling a download needs a bound cache service; without one nothing happens.
            case CACHE_DELETE_MENU_GROUP:
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.url);
                    }
                }
                break;
            // Deleting a cached file works bound or not: unbound, a DELETE intent starts the cache
            // service.
            case CACHE_DELETE_FILE_MENU_GROUP:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev842139.app982428.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev842139.app982428.extra.FROM_URI", trackItem.url);
                            startService(intent);
                        } else {
                            cacheService.delete(trackItem.url);
                        }
                    }
                }
                break;
            case GOTO_CURRENT_TRACK_GROUP:
            case PLAY_TRACK_MENU_GROUP:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case PAUSE_MENU_GROUP:
                // Pause and stop act only when the service plays this list and the index is
                // its current track.
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean isPlayable = samePlaylist && playlist.isCurrentIndex(index);
                    if (isPlayable) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case STOP_MENU_GROUP:
                if (audioService != null && playlist != null) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean isPlayable = samePlaylist && playlist.isCurrentIndex(index);
                    if (isPlayable) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // On this list's current track the player seeks to 0 and the cached progress resets;
            // on any other row only the cached progress resets. The rows are redrawn only after a
            // change.
            case REWIND_MENU_GROUP:
                if (audioService != null && playlist != null) {
                    boolean changedTrackPosition = false;
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean isPlayable = samePlaylist && playlist.isCurrentIndex(index);
                    if (isPlayable) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.uriAt(index), 0);
                        }
                        changedTrackPosition = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.uriAt(index), 0);
                        changedTrackPosition = true;
                    }
                    if (changedTrackPosition) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return retval;
    }

    /**
     * A swatch of -1 leaves the control panel background alone; textColor -1 makes
     * applyToolbarColors use the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout controlPanel = (LinearLayout)findViewById(R.id.music_controls);
            if (controlPanel != null) {
                controlPanel.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(textColor);
    }

    private int swatchColor;

    /**
     * DLG_TRACK_INFO fills the dialog from the fields: each of the artist, album, year, stream and
     * description rows shows its heading, line and text only when its field is non-empty, and the
     * title falls back to the no-title string. DLG_GETTING_TRACK_INFO starts the fetch for
     * pendingItem each time the progress dialog is prepared.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DLG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the text is laid out;
                        // trackInfoScrollY returns the view to its saved place.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DLG_GETTING_TRACK_INFO) {
            if (pendingItem != null) {
                final AudioItem pendingTrack = pendingItem;
                if (!pendingTrack.source.isLive()) {
                    pendingItem = pendingTrack;
                    Audio541140TrackInfoCallback listener = new Audio541140TrackInfoCallback(this, pendingTrack);
                    // Non-live assets are read through a file descriptor from the assets; other
                    // non-live tracks pass their URL to MetadataTask, and live streams go to
                    // ShoutcastTask.
                    if (pendingTrack.isAsset()) {
                        MetadataTask infoTask = new MetadataTask(listener);
                        metadataTask = infoTask;
                        try {
                            String trackFilename = pendingTrack.url;
                            // Uses the playlist's folder, or a fixed folder without a playlist; an
                            // empty folder means the file name alone. Example: folder "x" and file
                            // "a.mp3" give "x/a.mp3".
                            String assetFolder = playlist != null ? playlist.folder : "Audio541140";
                            String assetPath;
                            if (assetFolder != null && !"".equals(assetFolder)) {
                                assetPath = assetFolder + "/" + trackFilename;
                            } else {
                                assetPath = trackFilename;
                            }
                            // openFd throws IOException for an asset that cannot be opened as a
                            // file descriptor, such as a compressed one. The catch then posts
                            // the title-and-description fallback.
                            AssetFileDescriptor descriptor = getAssets().openFd(assetPath);
                            infoTask.execute(descriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio541140ItemRunnable(this, pendingTrack));
                            }
                        }
                    } else {
                        MetadataTask fileTask = new MetadataTask(listener);
                        metadataTask = fileTask;
                        fileTask.execute(pendingTrack.url);
                    }
                } else {
                    // A stream URL equal to lastFailedUrl skips the query and shows the title-only
                    // dialog.
                    if (isNewUrl(pendingTrack.url)) {
                        pendingItem = pendingTrack;
                        Audio541140StreamInfoListener listener = new Audio541140StreamInfoListener(this, pendingTrack);
                        ShoutcastTask shoutcastTask = new ShoutcastTask(listener);
                        metadataTask = shoutcastTask;
                        String url = pendingTrack.url;
                        shoutcastTask.execute(url);
                    } else {
                        // Skip a URL that already failed
                        showTrackInfo(pendingTrack, ShoutcastInfo.empty());
                    }
                }
            } else {
                // No pending item
                if (handler != null) {
                    // Removes the progress dialog on a later handler turn rather than during
                    // dialog preparation, and says that no track info could be got.
                    handler.post(new Audio541140TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * The info dialog keeps its inflated view in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; OK or cancel clears showingTrackInfo so it is not shown again after
     * recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog dialog;
        final ProgressDialog progressDialog;
        LayoutInflater inflater;

        switch (id) {
            case DLG_TRACK_INFO:
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DLG_GETTING_TRACK_INFO:
                progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                String infoMessage = getString(R.string.getting_track_info);
                progressDialog.setMessage(infoMessage);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling cancels the running query and clears pendingItem so a
                        // recreated activity does not restart it.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DLG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Called when the activity is destroying
     */
    @Override
    public void onDestroy() {
        // The metadata task is cancelled so its callback finds no pending item; the service
        // reference is dropped with the activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Called when the activity is restarted.  Re-expands or reloads an
     * expandable playlist depending on its saved status.
     */
    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed: EXPANDED status expands again, SAVED reloads a
        // file up to one day old, and any other status changes nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdLoader.refresh();

            PlaylistStatus status = Audio541140_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState If the activity is being re-initialized after
     *      previously being shut down then this Bundle contains the data it most
     *      recently supplied in onSaveInstanceState(Bundle).  Note: Otherwise it is null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio541140_activity_title);

        // The control bar is inflated from a stub; when inflation yields no view the stub is
        // hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // recyclerView is used without null checks elsewhere, so the layout must contain this id.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AdConfig.getAppLabelId(this);
        }

        boolean trackInfoRequested;

        // Restore the Activity state from the previous instance (if any)
        if (savedInstanceState != null) {
            // pendingItem also counts as a track-info request, which later makes the playlist
            // reload with max age 0.
            trackInfoRequested = savedInstanceState.getBoolean(TRACK_INFO_VISIBLE_KEY);
            showingTrackInfo = trackInfoRequested;
            lastFailedUrl = savedInstanceState.getString(LAST_FAILED_URL_KEY);

            pendingItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (pendingItem != null) {
                trackInfoRequested = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(REFRESH_ACTION_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(REFRESH_ACTION_NEEDED_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        } else {
            trackInfoRequested = false;
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // Auto-play is read only on a fresh start, so recreation does not play the track a
            // second time.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlaybackPending = false;
        if (!Audio541140_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is idle, an expandable list is loaded and arrives by broadcast;
            // otherwise the playlist is built here from the resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio541140_track_types, R.array.Audio541140_track_files);
            if (playlistExpandable) {
                // We will have items to expand
                needRefreshAction = true;
                // Reload right away while track info is showing or pending,
                // otherwise accept a playlist up to a day old
                loadPlaylist(!showingTrackInfo && !trackInfoRequested ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio541140/playlist_9";
                expander = expander.fromResources(this,
                        R.array.Audio541140_track_files,
                        R.array.Audio541140_track_titles,
                        R.array.Audio541140_track_descriptions,
                        R.array.Audio541140_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        } else {
            // While the manager is busy, a fresh start works out the expandable flags itself,
            // whereas a recreated activity keeps the values restored from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio541140_track_types, R.array.Audio541140_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio541140_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adLayout);

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 applies the toolbar theme colours until onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is saved so the recreated activity restarts the fetch.
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, pendingItem);
        }
        outState.putString(LAST_FAILED_URL_KEY, lastFailedUrl);
        outState.putBoolean(TRACK_INFO_VISIBLE_KEY, showingTrackInfo);
        // The scroll offset is read only while the info dialog is showing; otherwise no offset is
        // saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(REFRESH_ACTION_READY_KEY, startProgressWhenReady);
        outState.putBoolean(REFRESH_ACTION_NEEDED_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Called when a widget is clicked.
     *
     * @param view The view that was clicked
     */
    @Override
    public void onClick(View view) {
        // Play hands the playlist to the service and plays its current index, or 0 without a
        // playlist. Previous and next go to the service only while it holds this list; otherwise
        // they move this list's current index and redraw. Repeat cycles OFF, ONE_TRACK,
        // ALL_TRACKS, then OFF again, with a toast each time.
        if (view == null) return;
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev842139.app982428.extra.TRACK_INDEX",
                            playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.mivorio.dev842139.app982428.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();

                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.prev:
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                   getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                   getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Looks the seek bar up each call. With this list in the service it enables the bar, sets max
     * and position, time texts and title, starts the updater while playing and installs the drag
     * listener; otherwise it disables the bar and resets everything to "no track".
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service title is shown only when no title view is cached or the status
                    // is empty or "no track", so error or other status text stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getTrackTitle();
                        setTrackTitle(title);
                    }
                    String currentTime;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        currentTime = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);

                    String totalTime;
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        totalTime = TimeFormat.format(duration);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTime(totalTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, HANDLER_DELAY);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int i, boolean userInitiated) {
                        // Only user drags act: the service seeks only while it still holds this
                        // list, and the time text follows the thumb either way.
                        if (userInitiated && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(i);
                            }
                            String currentTime = TimeFormat.format(i);
                            setCurrentTime(currentTime);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}

/*
 * Shows a track list with playback controls and hands playback to a bound audio service, which
 * reports back through local broadcasts that AudioServiceReceiver turns into seek bar, time, title
 * and button updates. The list comes either straight from resource arrays or, when the playlist
 * can be expanded, from a playlist manager service that loads, expands and saves a JSON file and
 * answers through PlaylistManagerReceiver; each list it delivers is offered to the service's
 * playlist so the playing track is kept. A second bound service tracks cached downloads, and
 * CacheSyncTask reconciles its entries with the files on disk in the background. Per-track context
 * menus can set a track as ringtone, notification or alarm sound after a chain of write-settings
 * and storage permission requests, share it, show stream or file metadata in a dialog, or drive
 * downloads. Services are bound and receivers registered in onStart and released in onStop, so
 * broadcasts reach the screen only while it is started.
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
import android.text.format.DateUtils;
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

import com.mivorio.dev842139.app982428.AudioService.PlaybackState;
import com.mivorio.dev842139.app982428.CacheItem.CacheState;
import com.mivorio.dev842139.app982428.Playlist.RepeatMode;
import com.mivorio.dev842139.app982428.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control bar buttons, its own row-tap listener for
 * the list adapter, and its own context-menu builder, so the three callbacks below all act on the
 * shared playlist and service fields.
 */
public class Audio541251 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Managed dialog ids passed to showDialog; onCreateDialog builds each once and onPrepareDialog
     * fills it every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume a
     * pending sound assignment.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    private static boolean defaultEnabled = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static ParentHelper reachability = new ParentHelper();
    private int toolbarColor;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    // text for the current track

    private String statusText;

    // service used for playback
    private AudioService audioService;

    // receiver used to handle broadcast intents from the audio service
    private AudioServiceReceiver audioServiceReceiver;

    // service used for caching tracks
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;

    // receiver used to handle broadcast intents from the ringtone service
    private SetRingtoneReceiver setRingtoneReceiver;

    // receiver used to handle broadcast intents from the playlist manager service
    private PlaylistManagerReceiver playlistManagerReceiver;

    // broadcast receiver manager
    private LocalBroadcastManager broadcastManager;

    // a representation of the current playlist
    private Playlist playlist;

    /**
     * When set, the next service connection or playlist refresh plays track 0 and clears it;
     * onCreate resets it to false.
     */
    private boolean autoPlayPending;

    private CacheSyncTask cacheSyncTask;

    private MenuItem refreshMenuItem;
    private boolean refreshSpinnerPending;

    /**
     * -1 until onCreate looks up the label id; share text falls back to the app name built from
     * it.
     */
    int appLabelId = -1;
    private boolean retainingInstance;

    /**
     * Whether the track list comes from the playlist manager; decides loading, saving on stop and
     * the refresh menu item, and survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh menu item; onCreateOptionsMenu removes the item when this is false.
     */
    private boolean refreshNeeded;
    protected LinearLayoutManager layoutManager;

    protected RecyclerView recyclerView;

    /**
     * Track info dialog state: whether it is open, the texts it shows and its scroll offset, all
     * written to the saved state so the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * The running metadata lookup, held so it can be cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    AsyncTask trackInfoTask;
    /**
     * The item whose info is being fetched; non-null means a lookup is in progress.
     */
    AudioItem gettingTrackItem;
    /**
     * A live stream URL for which no metadata is queried; volatile so a value written on another
     * thread is seen by the UI thread.
     */
    volatile String lastBadUrl;

    /**
     * A sound assignment waiting for a permission answer: the request type (1 ringtone, 2
     * notification, 3 alarm) and track index, or -1 for none.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    // player type read from the preferences when the activity starts
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Icon tints; applyToolbarColor recomputes both from the toolbar theme, and the mode icons
     * pick one of them depending on whether the mode is on.
     */
    private int activeIconColor = 0xDFFFFFFF;
    private int inactiveIconColor = 0xDFFFFFFF;
    /**
     * serviceBinding is set as soon as bindService is called, so onStart does not bind twice
     * before the connection callback arrives; onStop clears both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Blink phase of the elapsed-time text while paused; the blink runnable flips it each tick.
     */
    private boolean trackBlinkVisible = false;
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent to play once the service and playlist are both ready,
     * or -1 for none.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Receives the audio service; both connection callbacks run on the main thread.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object; get() may return null, which
            // the checks below allow for.
            AudioBinder binder = (AudioBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            // restart blinker, if necessary
            if (audioService != null) {
                // A paused track of this playlist makes the elapsed time blink again, since the
                // blink stops when the activity stops.
                if (isCurrentPlaylistPlaying() && audioService.getState() == PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                // When the service already holds a non-empty playlist equal to ours, the service's
                // object is adopted so its current index and playback state show in the list; a
                // non-empty but different service playlist is left alone.
                Playlist temp = audioService.getPlaylist();
                if (temp != null && temp.size() != 0) {
                    if (playlist.isSameAs(temp)) {
                        playlist = temp;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(temp);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one, so it receives ours without
                    // auto-play.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A track index from the launching intent wins over the plain auto-play flag,
                // which plays from track 0; both are cleared so the request runs once.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The mode icons are drawn again because the fallback values in resolveShuffleMode and
            // resolveRepeatMode can come from the service, which is only known now.
            ShuffleMode shuffleMode = resolveShuffleMode();
            updateShuffleIcon(shuffleMode);
            RepeatMode repeatMode = resolveRepeatMode();
            updateRepeatIcon(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service; unlike the audio service its bound flag is set in onStart from
     * the bindService result.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            AudioBinder binder = (AudioBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            // The cache file names are set before syncCache, so the background pass runs after the
            // service has been told which file this screen uses.
            audioCacheService.mergeAndDelete("audio_cache.dat");
            audioCacheService.setCurrentFile("Audio541251_cache.dat");
            syncCache();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingTask = null;
        }
    };

    private CacheServiceHolder pendingTask;

    /**
     * Reconciles the cache entries of this playlist in the background; a sync still running is
     * cancelled first.
     */
    private void syncCache() {
        // cancel(true) interrupts the old task, and its loops check isCancelled on each track, so
        // only the newest pass redraws the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Each tick toggles the elapsed-time text; starting from false the first tick hides it and the
     * next shows it again. stopTrackBlink stops the timer and leaves the text visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int visibility = trackBlinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                trackBlinkVisible = !trackBlinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays; the chain ends as soon as the service or the
     * seek bar is null (onStop clears the seek bar) or playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            int position;
            String text;
            position = audioService.getPosition();
            // A position of -1 means the service has no position; the text then reads 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                text = TimeFormat.format(position);
            } else {
                seekBar.setProgress(position);
                text = "0:00";
            }
            setCurrentTimeText(text);
            // Reposting only while playing stops the updates on pause; refreshPlaybackUi and the
            // Playing broadcast start them again.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Builds share text from the item's tags, leaving out empty parts and their commas. Example:
     * title "Song", no artist, album "Live", year "1999" gives "Song (Live, 1999)"; a remote item
     * then gets a space and its URL appended. With no title only the URL is used; with neither,
     * the empty string goes into the format.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                // Only titled remote items get the URL appended; the untitled branch already uses
                // the URL.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            } else {
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        // The result is always wrapped in the listening_to format, even when the track text is
        // empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * Maps a RingtoneManager type to its label for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type) {
        int stringResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringResId);
    }

    // request types: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void setSoundWithPermission(int type, int trackIndex) {
        DialogInterface.OnClickListener dialogOnClickListener;

        // The pending values are stored first because every answer path (dialog buttons, cancel,
        // permission result) reads or clears them.
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;

        // Setting a sound needs storage write access; when granted, the sound is set at once and
        // the pending values are cleared below.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The same listener serves both dialog buttons; only OK goes on to the system
                // permission prompt, using the pending type as request code so
                // onRequestPermissionsResult can map it back.
                dialogOnClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio541251.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            default: {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), dialogOnClickListener, onCancelListener);
            } else {
                // No rationale needed: the request code is the type itself (1 to 3), matched by
                // the cases in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Request types outside 1 to 3 set nothing here but still clear the pending values.
            switch (type) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist; maxAgeMillis is passed through
     * unchanged (onCreate sends one day or 0, onRestart one day). The answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev842139.app982428.Audio541251.PlaylistManager.action.LOAD", null, this, Audio541251_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.FILENAME", "Audio541251_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives the result of a metadata lookup, possibly off the main thread; the lookup fields
     * are cleared at once and the dialog work is posted to uiHandler, which was created on the
     * thread that built the activity.
     */
    void onTrackInfoResolved(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        gettingTrackItem = null;
        if (uiHandler != null) {
            Runnable action = new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);
                    String description = "";
                    // ShoutcastInfo.empty() is compared by reference. It stands for "no info", as
                    // passed for a known bad stream URL.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        // For a stream with info, the title becomes the item title, two line
                        // breaks and the stream title, and the status block lists online state,
                        // listeners, peak, maximum and bitrate on separate lines.
                        String lineFeed = System.getProperty("line.separator");
                        String statusText;
                        statusText = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoTitle = info.getTitle().length() > 0 ? item.title + lineFeed + lineFeed + info.getTitle() : item.title;
                        statusText += lineFeed;
                        statusText += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        statusText += lineFeed;
                        statusText += getString(R.string.metadata_peak_listeners, info.peakListeners);
                        statusText += lineFeed;
                        statusText += getString(R.string.metadata_max_listeners, info.maxListeners);
                        statusText += lineFeed;
                        statusText += getString(R.string.metadata_bitrate, info.bitrate);
                        description = statusText;
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Artist, album and year stay empty on this path, so onPrepareDialog hides
                    // those sections of the dialog.
                    String artist = "";
                    String album = "";
                    String year = "";

                    String shoutcast;

                    trackInfoArtist = artist;
                    trackInfoAlbum = album;
                    trackInfoYear = year;
                    shoutcast = description;
                    trackInfoShoutcast = shoutcast;
                    trackInfoDescription = item.description;
                    // A fresh result starts the dialog at the top; only a restored dialog reuses a
                    // saved scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            };
            uiHandler.post(action);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button id; the cancel
     * listener covers the back key and touches outside.
     */
    private void showPermissionDialog(String ringtonePermissionRequest, DialogInterface.OnClickListener dialogOnClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(ringtonePermissionRequest)
                .setPositiveButton(android.R.string.ok, dialogOnClickListener)
                .setNegativeButton(android.R.string.cancel, dialogOnClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }


    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while the service is playing this screen's playlist; in every other
        // case the play button shows, even if the service plays another list.
        boolean enable = playing && isCurrentPlaylistPlaying();

        // The buttons are looked up lazily and cached, since the controls come from a ViewStub
        // inflated in onCreate.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (enable) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enable) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null URLs count as not new; a URL equal to lastBadUrl is skipped and the dialog gets
     * ShoutcastInfo.empty() instead of a network query.
     */
    private boolean isNewBadUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    private void requestWriteSettingsPermission(final int type, int trackIndex) {
        final DialogInterface.OnClickListener dialogOnClickListener;
        DialogInterface.OnCancelListener onCancelListener;

        // Stored so onActivityResult can resume the same assignment after the settings screen
        // closes.
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;

        dialogOnClickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // OK opens the system screen that grants this package permission to modify
                        // system settings; its result comes back with
                        // REQUEST_WRITE_SETTINGS_PERMISSION.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev842139.app982428"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), dialogOnClickListener, onCancelListener);
    }

    private void showToast(String text) {
        if (text == null || text.length() <= 0) {
            return;
        }
        // One Toast is created lazily and reused, so each new message updates it instead of making
        // another Toast object.
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // -1 takes the default color of the toolbar theme
    private void applyToolbarColor(int color) {
        ImageView imageView;
        TextView textView;
        // With -1 the active tint comes from the toolbar theme; if the theme has no toolbar
        // attribute, the previous active tint stays. Opaque white is also -1 as an int, so it is
        // read the same way.
        if (color == -1) {
            int attrResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attrResId != 0) {
                color = ThemeUtils.getBaseColor(ThemeUtils.getThemedContext(this, attrResId));
                activeIconColor = color;
            }
        } else {
            activeIconColor = color;
        }
        // The inactive tint is the theme's secondary text color worked out against the active
        // tint, or the active tint itself without a toolbar theme.
        inactiveIconColor = activeIconColor;
        int attrRes = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attrRes != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, attrRes), activeIconColor);
        }

        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        // The mode indicators start in the inactive tint here; updateShuffleIcon and
        // updateRepeatIcon recolor them for the current modes.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeIconColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio541251_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return reachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                // Resumes the assignment only if settings can now be written and both pending
                // values are set; the storage check in setSoundWithPermission then runs as the
                // second step.
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Checks run in order and each failure shows a toast and returns: storage mounted, playlist
     * present, valid index, not a live stream, and a phone radio for ringtones.
     */
    private void setAsSound(int trackIndex, int type) {
        AudioItem item;
        Intent intent;

        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.source.isLive()) {
            String message = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // A device without telephony cannot use a ringtone, so only that type is refused there.
        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The work is handed to SetRingtoneService with the item, the playlist folder and the
        // type; its result comes back as a broadcast to SetRingtoneReceiver.
        intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev842139.app982428.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev842139.app982428.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev842139.app982428.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;

        if (v == null) {
            return;
        }

        // Buttons act through intents to the bound service; prev and next move only the local list
        // cursor when the service is not on this playlist.
        switch (v.getId()) {
            case R.id.play:
                // The service is given this playlist first so the play intent's track index refers
                // to it; without a playlist the index is 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev842139.app982428.extra.TRACK_INDEX", playlist != null ? playlist.currentIndex() : 0);
                    intent.putExtra("com.mivorio.dev842139.app982428.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // isCurrentPlaylistPlaying is true only with a non-null service, so the service is
                // used safely in this branch.
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // Only the local cursor moves, so the list is redrawn to show the new
                        // current row.
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.next:
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle: {
                ShuffleMode shuffleMode = resolveShuffleMode();
                // Shuffle toggles between its two modes; repeat below cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, each change saved and announced with a toast.
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    shuffleMode = ShuffleMode.SHUFFLE;
                    applyShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = ShuffleMode.SEQUENTIAL;
                    applyShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
                break;
            }
            case R.id.indicator_repeat:
                RepeatMode repeatMode = resolveRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = RepeatMode.ONE_TRACK;
                        applyRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = RepeatMode.ALL_TRACKS;
                        applyRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = RepeatMode.OFF;
                        applyRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indices (such as RecyclerView's no-position value -1) are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        String eventName = getAudioEventName();
        String eventParam = getActivityTitleForAnalytics();
    }

    /**
     * Context items carry the track index as their item id and the action as their group id;
     * onCreateContextMenu builds them this way. An id of -1 is left to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem contextMenuItem) {
        int trackIndex = contextMenuItem.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(contextMenuItem);
        }

        Intent intent;
        String eventName;
        String eventParam;

        // Groups 1, 2, 3, 4 and 6 come from onCreateContextMenu; the others are handled the same
        // way. A case that leaves intent non-null has it started after the switch.
        switch (contextMenuItem.getGroupId()) {
            case 6: {
                // track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        gettingTrackItem = item;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                intent = null;
                break;
            }
            case 1:
                // ringtone
                if (ringtoneMenuEnabled) {
                    // Without write-settings permission (API 23 and up only) the settings screen
                    // is requested first; setSoundWithPermission then handles storage permission,
                    // so a sound may wait on two prompts.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                    intent = null;
                    break;
                }
                intent = null;
                break;
            case 2:
                // notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                    intent = null;
                    break;
                }
                intent = null;
                break;
            case 3:
                // alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                    intent = null;
                    break;
                }
                intent = null;
                break;
            case 4:
                // share
                if (shareMenuEnabled) {
                    // A disabled share entry does nothing but still counts as handled.
                    Intent shareIntent = null;
                    AudioItem item;
                    if (playlist != null) {
                        item = playlist.getItem(trackIndex);
                        if (item != null) {
                            String text = describeTrack(item);
                            // Falls back to a listening-to line with the app name when the track
                            // text is empty.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AdConfig.getAppName(this, appLabelId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                intent = null;
                break;
            case 11: {
                // download, then play
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    // Only remote, non-live items are downloaded; live streams have no end, and
                    // local items need no download.
                    if (item != null && item.isRemote() && !item.source.isLive()) {
                        // Each PendingIntent gets its own request code because PendingIntent
                        // matching ignores extras; with flags 0 an existing match would be
                        // returned unchanged, carrying another track's index and title.
                        int requestCode = RequestCodes.next();
                        Playlist userPlaylist = playlist;
                        String title = item.title;
                        Intent returnIntent;
                        Intent playIntent = new Intent("com.mivorio.dev842139.app982428.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev842139.app982428.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev842139.app982428.extra.PLAYER_TYPE", 0);
                        if (userPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev842139.app982428.extra.PLAYLIST_ID", userPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev842139.app982428.extra.PLAYLIST_MANAGER_PREFIX", Audio541251_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev842139.app982428.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio541251_PlaylistManager.createLoadIntent(this, "Audio541251_playlist.json");
                        // The play intent carries a PendingIntent that reloads this screen's
                        // playlist file, so playback after the download can rebuild the list.
                        playIntent.putExtra("com.mivorio.dev842139.app982428.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With the cache service bound the download is started directly;
                            // otherwise the same request goes out as a DOWNLOAD intent, which also
                            // starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.url, false, true, autoplayIntent);
                            } else {
                                returnIntent = new Intent("com.mivorio.dev842139.app982428.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                returnIntent.putExtra("com.mivorio.dev842139.app982428.extra.FROM_URI", item.url);
                                returnIntent.putExtra("com.mivorio.dev842139.app982428.extra.AUTOPLAY", true);
                                returnIntent.putExtra("com.mivorio.dev842139.app982428.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(returnIntent);
                            }
                            eventName = getAudioEventName();
                            eventParam = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                intent = null;
                break;
            }
            case 12: {
                // download only
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isRemote() && !item.source.isLive()) {
                        // Unbound cache service: the DOWNLOAD intent is left in intent and started
                        // after the switch, with auto-play off.
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev842139.app982428.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev842139.app982428.extra.FROM_URI", item.url);
                            intent.putExtra("com.mivorio.dev842139.app982428.extra.AUTOPLAY", false);
                            break;
                        } else {
                            audioCacheService.download(item.url);
                            intent = null;
                            break;
                        }
                    }
                }
                intent = null;
                break;
            }
            case 13: {
                // cancel download
                if (playlist != null && audioCacheService != null) {
                    // Cancelling needs the bound cache service; when it is unbound nothing is
                    // sent.
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.url);
                    }
                }
                intent = null;
                break;
            }
            case 14:
            case 15: {
                // play
                playTrack(trackIndex);
                eventName = getAudioEventName();
                eventParam = getActivityTitleForAnalytics();
                intent = null;
                break;
            }
            case 16: {
                // pause
                if (audioService != null && playlist != null) {
                    // Pause and stop only act when the service plays this playlist and the track
                    // is its current track; otherwise no intent is sent.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        // Pause and stop reach the service through intents; setting startIndex to
                        // 0 and turning auto-play off first keeps the service from jumping to
                        // another track.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    } else {
                        intent = null;
                    }
                } else {
                    intent = null;
                }
                break;
            }
            case 17: {
                // stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    } else {
                        intent = null;
                    }
                } else {
                    intent = null;
                }
                break;
            }
            case 18: {
                // play from the beginning
                boolean changed = false;
                // On the current track of the playing playlist the service seeks to 0 and the
                // stored cache progress is reset; on another track only the stored progress is
                // reset, which needs the cache service.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            String uri = playlist.uriAt(trackIndex);
                            audioCacheService.setProgress(uri, 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        String uri = playlist.uriAt(trackIndex);
                        audioCacheService.setProgress(uri, 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                intent = null;
                break;
            }
            case 19: {
                // delete from cache
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        // Unbound cache service: a DELETE intent is started after the switch;
                        // bound: the entry is deleted directly.
                        if (audioCacheService == null) {
                            intent = new Intent("com.mivorio.dev842139.app982428.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev842139.app982428.extra.FROM_URI", item.url);
                            break;
                        } else {
                            audioCacheService.delete(item.url);
                            intent = null;
                            break;
                        }
                    }
                }
                intent = null;
                break;
            }
            default:
                return super.onContextItemSelected(contextMenuItem);
        }

        // A single exit keeps the start of the service in one place for all cases that built an
        // intent.
        if (intent != null) {
            startService(intent);
        }

        return true;
    }

    /**
     * Sets up controls, list and saved state, then either builds the playlist from resources at
     * once or asks the playlist manager for it, in which case the list appears when
     * PlaylistManagerReceiver gets an answer.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio541251_activity_title);

        // ViewStub loads audio controls

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The controls are inflated before the buttons are looked up; -1 leaves the inflated
            // root with the id from its own layout.
            stub.setInflatedId(-1);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Set up track list view

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list view must exist before refreshPlaylistView and playTrack, which read its
        // adapter.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AdConfig.getAppLabelId(this);
        }

        // Get state from bundle if it exists

        boolean trackInfoPending = false;
        // Restoring the track-info texts lets onPrepareDialog refill the dialog that the platform
        // brings back after recreation.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved lookup item means a lookup was running, so it counts as pending even if the
            // dialog flag was false.
            if (gettingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // The auto-play extra is read only on a fresh start, so recreating the activity does
            // not play the track again.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is idle an expandable playlist is loaded, accepting a copy up to a day
        // old, or with max age 0 while a track-info dialog is open or pending; a fixed playlist is
        // built here from the resource arrays.
        if (!Audio541251_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio541251_track_types,
                    R.array.Audio541251_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAgeMillis = !showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0;
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio541251/playlist_11";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(
                        this,
                        R.array.Audio541251_track_files,
                        R.array.Audio541251_track_titles,
                        R.array.Audio541251_track_descriptions,
                        R.array.Audio541251_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = resolveShuffleMode();
                resourceExpander.repeatMode = resolveRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();

                refreshPlaylistView();
            }
        } else {
            // The manager is busy: the expandable flag is computed only on a fresh start (a
            // restore already has it), and the spinner shows while it expands; the result comes
            // through the receiver registered in onStart.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio541251_track_types,
                        R.array.Audio541251_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Audio541251_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ad view if necessary

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // The controls get theme colors now; onToolbarSwatchReady may replace them later.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Set up ad view if necessary

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        String message;
        ProgressDialog progressDialog;
        DialogInterface.OnCancelListener onCancelListener;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        // Closing either way clears the flag so the dialog is not rebuilt after
                        // recreation.
                        showingTrackInfo = false;
                    }
                };
                onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, positiveListener)
                        .setOnCancelListener(onCancelListener)
                        .create();
            case DIALOG_PROGRESS:
                progressDialog = new ProgressDialog(this);
                message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes the dialog, so the next
                        // showDialog builds a fresh one; with no task running the dialog is just
                        // dismissed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                };
                progressDialog.setOnCancelListener(onCancelListener);
                return progressDialog;
            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem shareMenuItem;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share menu action
        if (shareActionEnabled) {
            // The share item is forced into the toolbar and given its icon when share is enabled,
            // and removed otherwise.
            shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh menu action
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerPending) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDestroy() {
        // A lookup still running is cancelled so it does not post results to a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        Intent intent;
        boolean handled = false;
        String playlistTitle;

        switch (mi.getItemId()) {
            case R.id.repeat_mode_off:
                // Repeat choices are handled only with a playlist; otherwise the item falls
                // through to the superclass.
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.OFF;
                    applyRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ONE_TRACK;
                    applyRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
                    applyRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
                applyShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = ShuffleMode.SHUFFLE;
                applyShuffleMode(shuffleMode, null);
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                handled = true;
                // The list position is saved first because the expanded list replaces the
                // adapter's playlist and restoreListPosition scrolls back to it.
                saveListPosition();
                expandPlaylist();
                String eventName = getAudioEventName();
                String eventParam = getActivityTitleForAnalytics();
                break;
            case R.id.share:
                handled = true;
                playlistTitle = "";
                // Share text prefers the service's current track, except when its title is the
                // no_track placeholder; remote tracks add the URL. Without a track it describes
                // the playlist's current item, and with nothing it names the app.
                if (audioService != null && audioService.hasTrack()) {
                    String audioTitle = audioService.getTrackTitle();
                    if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track))) {
                        playlistTitle = getString(R.string.listening_to, audioTitle);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        if (item.isRemote()) {
                            if (playlistTitle.length() > 0) {
                                playlistTitle += " ";
                            }
                            playlistTitle += item.url;
                        }
                    }
                } else if (playlist != null) {
                    int trackIndex = playlist.currentIndex();
                    if (trackIndex != -1) {
                        AudioItem track = playlist.currentItem();
                        playlistTitle = describeTrack(track);
                    }
                }

                if (playlistTitle.length() == 0) {
                    playlistTitle = getString(R.string.listening_to, AdConfig.getAppName(this, appLabelId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, playlistTitle);
                startActivity(intent);
                break;
        }
        return handled || super.onOptionsItemSelected(mi);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position and playlist state are written on every pause, so they survive even
        // if the process is ended later.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView titleView;
        TextView textView;
        View v1;
        View v2;
        ScrollView scrollView;

        // Each info section (heading, divider, text) shows only when its text is non-empty.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                // title
                titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleView.setText(text);
                }
                // artist
                v1 = trackInfoView.findViewById(R.id.artist_heading);
                v2 = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (v1 != null) {
                        v1.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v1 != null) {
                        v1.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // album
                v1 = trackInfoView.findViewById(R.id.album_heading);
                v2 = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (v1 != null) {
                        v1.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v1 != null) {
                        v1.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // year
                v1 = trackInfoView.findViewById(R.id.year_heading);
                v2 = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (v1 != null) {
                        v1.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v1 != null) {
                        v1.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // shoutcast
                v1 = trackInfoView.findViewById(R.id.shoutcast_heading);
                v2 = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (v1 != null) {
                        v1.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v1 != null) {
                        v1.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                // description
                v1 = trackInfoView.findViewById(R.id.description_heading);
                v2 = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (v1 != null) {
                        v1.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            final ScrollView sv = scrollView;
                            // The scroll is posted because the text has not been laid out yet when
                            // the dialog is prepared.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (v1 != null) {
                        v1.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // start loading the info of the selected track
            if (gettingTrackItem != null) {
                final AudioItem item = gettingTrackItem;
                // Live streams get stream statistics from the stream URL, except the URL in
                // lastBadUrl, which resolves at once with empty info.
                if (item.source.isLive()) {
                    if (isNewBadUrl(item.url)) {
                        gettingTrackItem = item;
                        TrackInfoResultListener listener = new TrackInfoResultListener(this, item);

                        ShoutcastTask shoutcastTask = new ShoutcastTask(listener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(item.url);
                    } else {
                        ShoutcastInfo info = ShoutcastInfo.empty();
                        onTrackInfoResolved(item, info);
                    }
                } else {
                    gettingTrackItem = item;
                    TrackInfoLoadedCallback task = new TrackInfoLoadedCallback(this, item);
                    // Packaged assets are read from the playlist folder or the default folder,
                    // joined with a slash; other items are read from their URL.
                    if (item.isAsset()) {
                        MetadataTask assetInfoTask = new MetadataTask(task);
                        trackInfoTask = assetInfoTask;
                        try {
                            AssetFileDescriptor afd;
                            String trackUri = item.url;
                            String tracksPath = playlist != null ? playlist.folder : "Audio541251";
                            if (tracksPath != null && !"".equals(tracksPath)) {
                                trackUri = tracksPath + "/" + trackUri;
                            }
                            // openFd throws for assets stored compressed, which ends in the
                            // IOException branch below. That branch clears the lookup state and
                            // shows the title and description only.
                            afd = getAssets().openFd(trackUri);
                            assetInfoTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            if (uiHandler != null) {
                                Runnable action = new TrackInfoReadyTask(this, item);
                                uiHandler.post(action);
                            }
                        }
                    } else {
                        MetadataTask streamInfoTask = new MetadataTask(task);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(item.url);
                    }
                }
            } else {
                if (uiHandler != null) {
                    Runnable action = new TrackInfoFailedTask(this);
                    uiHandler.post(action);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem;
        SubMenu subMenu;

        // The submenus' checked entries are set from the resolved modes each time the menu opens,
        // so changes made with the indicator buttons show.
        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode shuffleMode = resolveShuffleMode();
                int itemId = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = subMenu.findItem(itemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = resolveRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem itemDescription = subMenu.findItem(itemId);
                if (itemDescription != null) {
                    itemDescription.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The request codes are the sound types 1 to 3 from setSoundWithPermission; an empty
        // result means the prompt was dismissed and nothing is set.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending values are cleared for every request code, granted or not.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back to a stopped screen, the manager's status decides the next step: an expanded
        // list is expanded again, a saved one is loaded, and other states do nothing.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio541251_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The lookup item is saved so a recreated activity can start the lookup again when the
        // progress dialog is prepared.
        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read at save time, since scrolling does not update
        // trackInfoScrollY.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is read again on each start so a changed preference applies.
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to service only if we are not already bound or binding
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev842139.app982428.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app982428.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The flag takes bindService's result, so a failed bind is retried on the next start.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered once per start and unregistered in onStop, so these local
        // broadcasts reach the screen only while it is started.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app982428.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app982428.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app982428.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app982428.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app982428.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app982428.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev842139.app982428.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app982428.Audio541251.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev842139.app982428.Audio541251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev842139.app982428.Audio541251.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev842139.app982428.Audio541251.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev842139.app982428.Audio541251.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // The controls are refreshed from whatever service reference is held now; the connection
        // callback refreshes them again when the service arrives.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Persist the playlist, if we need to save
        if (playlistExpandable) {
            boolean expandingOrSaving = Audio541251_PlaylistManager.isSavingOrExpanding(this);
            if (!expandingOrSaving) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still in progress, so a late connection does not outlive
        // the screen.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing the seek bar ends the progress polling; clearing the title view makes
        // refreshPlaybackUi take the title from the service again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    public class SetRingtoneReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app982428.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev842139.app982428.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int themeColor, int swatchColor) {
        // -1 keeps the control bar background; the swatch color always goes to applyToolbarColor,
        // where -1 again means the theme color.
        if (themeColor != -1) {
            toolbarColor = themeColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int index) {
        // Each entry uses the track index as item id and the action as group id; invalid rows get
        // no menu.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry appears only on devices with a phone radio.
        if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
        // Cache entries depend on the item's cache state and whether it is the track the service
        // plays for this list.
        if (item != null) {
            boolean currentTrack = isCurrentPlaylistPlaying() && playlist.isCurrentIndex(index);
            CacheMenu.addItems(menu, index, item, audioCacheService, currentTrack, audioService);
        }
    }

    private void playTrack(int trackIndex) {
        AudioItem item;
        Intent intent;

        // The list cursor moves first so the adapter shows the new current row even if the service
        // cannot be reached.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read from the adapter, so nothing is sent before the adapter exists.
        item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev842139.app982428.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // A null title view makes refreshPlaybackUi replace the title with the service's new
            // track title.
            trackTitleView = null;
            // If the service is not bound yet the play intent is also used to bind, so the
            // connection callback refreshes the screen.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getAudioEventName() {
        // The result is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void setTrackTitle(String text) {
        // The text is kept in statusText, which is saved with the instance state and compared
        // against no_track elsewhere.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void expandPlaylist() {
        // Asks the manager to rebuild the playlist from the resource arrays and save it
        // afterwards; the result arrives as PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING.
        Intent intent = new Intent("com.mivorio.dev842139.app982428.Audio541251.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio541251_PlaylistManager.class);

        // The manager receives a playlist with only id, source, modes and class name set; the
        // tracks come from the resource ids in the extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio541251/playlist_11";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = resolveShuffleMode();
        expander.repeatMode = resolveRepeatMode();
        expander.className = getClass().getName();
        Audio541251_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.FILES_RES_ID", R.array.Audio541251_track_files);
        intent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio541251_track_titles);
        intent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio541251_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio541251_track_types);
        intent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.FILENAME", "Audio541251_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Reflect new status in ui
        startRefreshSpinner();
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created on the first call and gets the new playlist afterwards, so row
        // click and context listeners are set only once.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist
                    , R.layout.audio_list_row_audio541251
            );
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved scroll position is restored and, with the cache service bound, the cache is
        // reconciled for the new list.
        restoreListPosition();
        if (audioCacheService != null) {
            syncCache();
        }

        if (playlist != null && audioService != null) {
            boolean same;
            if (autoPlayTrackIndex >= 0) {
                same = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play only starts a track when the service is stopped, or is paused on a
                // different playlist, so playback of this same playlist is not restarted. The
                // auto-play fields are cleared either way, so a request applies at most once.
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev842139.app982428.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference wins; loadSavedRepeatMode falls back to OFF when no mode is saved, so
     * the playlist and service fallbacks apply only when no preferences object is returned.
     */
    private RepeatMode resolveRepeatMode() {
        RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private ShuffleMode resolveShuffleMode() {
        ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private RepeatMode loadSavedRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        RepeatMode repeatMode = null;
        if (preferences != null) {
            // valueOf throws IllegalArgumentException if the stored name matches no RepeatMode
            // constant.
            String modeName = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(modeName);
        }
        return repeatMode;
    }

    private ShuffleMode loadSavedShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        ShuffleMode shuffleMode = null;
        if (preferences != null) {
            // Saved under the key PLAYLIST_MODE; an unknown stored name makes valueOf throw.
            String modeName = preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(modeName);
        }
        return shuffleMode;
    }

    private void applyShuffleMode(ShuffleMode shuffleMode, String message) {
        // Turning shuffle on reorders this playlist; turning it off only changes the mode.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled only when it is a different object, so one shared
            // playlist is not shuffled twice.
            if (shuffleMode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the mode is stored before the toast shows.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void applyRepeatMode(RepeatMode repeatMode, String message) {
        // The service, the local playlist, the icon and the preference are all updated so the next
        // resolveRepeatMode reads the same mode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void restoreListPosition() {
        // getPreferences uses a file private to this activity class, separate from the mode
        // preferences.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex;
            listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible; 0 is stored then.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // The playback state name and current index are stored alongside the list
                    // position.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void startRefreshSpinner() {
        boolean pending;
        // Before the options menu exists the request is only remembered; onCreateOptionsMenu
        // starts the spinner once the refresh item is available.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        refreshSpinnerPending = pending;
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinnerPending = false;
    }

    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // A missing service or a service on another playlist resets the controls to zero,
            // shows no_track and stops the blink.
            if (audioService == null || !isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTrackBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The seek bar's range is the track duration, so positions and seeks use the
                    // same units as the service.
                    seekBar.setMax(audioService.getDuration());
                    // The service title replaces the shown title only when the title view was
                    // cleared or the text is missing or no_track, so a title set by a broadcast is
                    // kept.
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    // update seekbar progress
                    int position = audioService.getPosition();
                    String text;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        text = TimeFormat.format(duration);
                    } else {
                        text = "0:00";
                    }
                    setTotalTimeText(text);
                    // keep updating the progress while playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // set change listener for seekbar
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int newPosition, boolean isUserInitiated) {
                        // Only user drags seek, and only when the service plays this playlist; the
                        // time text follows the drag either way.
                        if (isUserInitiated && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(newPosition);
                            }
                            setCurrentTimeText(TimeFormat.format(newPosition));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                seekBar.setOnSeekBarChangeListener(listener);

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds this playlist, whether playing, paused or stopped; every
        // use of audioService guarded by this needs no extra null check.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWrite;
        // Before API 23 writing system settings needs no runtime grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app982428.Audio541251.PlaylistManager.action.SAVE", null, this, Audio541251_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.FILENAME", "Audio541251_playlist.json");
        // The playlist is handed to the manager through a static slot before the SAVE request is
        // started.
        Audio541251_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands the given playlist to the audio service, keeping the current track when the
    // service already plays the same playlist.
    private void mergeWithServicePlaylist(Playlist newPlaylist) {
        // With a service playlist present: if it neither matches the playlist field nor equals the
        // new one, nothing is handed over; otherwise the current index is carried across and the
        // service's state copied.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service playlist's index is 3 but the service now plays a
                    // different track; that track is searched in the new playlist, first as an
                    // item then by URL, and if found at 5 the new playlist's index becomes 5.
                    int index = currentPlaylist.currentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private boolean hasPhoneService() {
        boolean hasService;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Without a telephony service the device counts as having a phone.
        if (tm == null) {
            hasService = true;
        } else {
            hasService = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasService;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        boolean hasStorage = Environment.MEDIA_MOUNTED.equals(state);
        return hasStorage;
    }

    private void updateRepeatIcon(RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int color;
            // Off uses the inactive tint; one-track and all-tracks use the active tint, with the
            // repeat-one icon only for one-track.
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeIconColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeIconColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateShuffleIcon(ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;
                // Shuffle on keeps the current drawable and only switches to the active tint.
                case SHUFFLE:
                    color = activeIconColor;
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void stopTrackBlink() {
        // The text is made visible again so the blink cannot leave it hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist, or with no service bound, are ignored.
            if (!isCurrentPlaylistPlaying()) {
                // not relevant
                return;
            }

            if ("com.mivorio.dev842139.app982428.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev842139.app982428.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app982428.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or names no PlaybackState.
                PlaybackState eventState = PlaybackState.valueOf(stateName);
                switch (eventState) {
                    case Stopped:
                        // Reset the seekbar
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTrackBlink();
                        // Stopping blanks the title unless it already reads no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            // Preparing shows the service's new title and the pause button before
                            // audio starts.
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopTrackBlink();
                        // Reset the seekbar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Playing:
                        // Playing runs the full refresh, which sets the seek bar range and
                        // restarts progress polling.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTrackBlink();
                        break;
                }
                // Every state change redraws the list so the rows show the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app982428.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.mivorio.dev842139.app982428.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormat.format(newPosition));
                }
            } else if ("com.mivorio.dev842139.app982428.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev842139.app982428.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        PlaybackState state = audioService.getState();
                        // A text arriving while stopped is blanked, unless the title already reads
                        // no_track.
                        if (state == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev842139.app982428.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev842139.app982428.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.mivorio.dev842139.app982428.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean merge = false;
            String action = intent.getAction();
            Playlist playlistMessage;

            if ("com.mivorio.dev842139.app982428.Audio541251.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // merge is decided against the old playlist before it is replaced: the service
                // takes the loaded list when it has none or holds the same one.
                merge = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // The saved modes are read first and written onto the loaded playlist, so the
                // user's choice replaces the modes stored in the file.
                RepeatMode repeatMode = resolveRepeatMode();
                ShuffleMode shuffleMode = resolveShuffleMode();
                playlistMessage = Audio541251_PlaylistManager.getCurrentPlaylist();
                if (playlistMessage != null) {
                    playlist = playlistMessage;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    shuffleMode = resolveShuffleMode();
                    updateShuffleIcon(shuffleMode);

                    repeatMode = resolveRepeatMode();
                    updateRepeatIcon(repeatMode);

                    // The loaded list is saved again at once.
                    savePlaylist();

                    if (merge) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying() && audioService.getState() == PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app982428.Audio541251.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.mivorio.dev842139.app982428.Audio541251.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                merge = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = resolveRepeatMode();
                ShuffleMode shuffleMode = resolveShuffleMode();
                playlistMessage = Audio541251_PlaylistManager.getCurrentPlaylist();
                if (playlistMessage != null) {
                    playlist = playlistMessage;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    shuffleMode = resolveShuffleMode();
                    updateShuffleIcon(shuffleMode);

                    repeatMode = resolveRepeatMode();
                    updateRepeatIcon(repeatMode);

                    // The manager saves an expanded list itself, so only the spinner is stopped
                    // here.
                    if (merge) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
            } else if ("com.mivorio.dev842139.app982428.Audio541251.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev842139.app982428.Audio541251.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING changes the
                    // screen.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs the cache reconciliation on a background thread through the activity field set by
     * syncCache, and reports whether any cache entry changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio541251 activity;

        @Override
        protected final Object doInBackground(Object[] objects) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean fileExists;

                // With caching disabled fileExists is false for every track, so kept entries are
                // marked incomplete and downloaded ones reset to NONE.
                boolean cacheEnabled = ConnectivityHelper.isCacheEnabled();
                boolean autoDownloadEnabled = ConnectivityHelper.shouldDownloadQueued();
                if (activity.audioService != null) {
                    // playlistIsCurrent decides whether playback states are written; without the
                    // service only the file checks below run.
                    boolean playlistIsCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem currentTrackItem;
                    if (playlistIsCurrent) {
                        currentTrackItem = activity.audioService.getCurrentItem();
                    } else {
                        currentTrackItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < count && !isCancelled(); ++trackIndex) {
                        AudioItem trackItem = activity.playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            String uri = trackItem.url;
                            boolean isCurrentTrackItem = trackItem.isSameAs(currentTrackItem);

                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // Kept entries lose their completed mark when the file is gone;
                                // downloaded entries are marked completed when the file exists and
                                // reset to NONE otherwise.
                                if (cacheItem.keep) {
                                    fileExists = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setCompleted(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    fileExists = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setCompleted(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheState state = cacheItem.state;
                                // Queued remote, non-live tracks start downloading when automatic
                                // downloads are allowed; a playing or streaming mark on any other
                                // track becomes STOPPED.
                                if (autoDownloadEnabled && state == CacheState.QUEUED) {
                                    if (trackItem.isRemote() && !trackItem.source.isLive()) {
                                        activity.audioCacheService.download(trackItem.url);
                                    }
                                } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                    if (!playlistIsCurrent || !isCurrentTrackItem) {
                                        activity.audioCacheService.setState(uri, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // Playback state for audio resource
                            if (playlistIsCurrent && isCurrentTrackItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri, CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int trackIndex = 0; trackIndex < count && !isCancelled(); ++trackIndex) {
                        AudioItem trackItem = activity.playlist.getItem(trackIndex);
                        if (trackItem != null) {
                            String uri = trackItem.url;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.keep) {
                                    fileExists = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!fileExists) {
                                        activity.audioCacheService.setCompleted(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    fileExists = cacheEnabled && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.setCompleted(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object input) {
            // The list is redrawn only when something changed and the task was not cancelled.
            boolean updated = (Boolean) input;
            if (!isCancelled()) {
                if (updated && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}

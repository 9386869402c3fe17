/*
 * Shows one playlist of audio tracks as a list with a player bar (play, pause, previous, next,
 * seek, shuffle, repeat), and drives playback through the bound AudioService while
 * AudioCacheService tracks downloads. onStart binds both services and registers local receivers
 * for player, playlist-manager and ringtone broadcasts, and onStop undoes all of it. The playlist
 * is either built straight from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio541137_PlaylistManager, which hands the result back through its static current playlist and
 * a broadcast. Shuffle and repeat modes persist in preferences, and context-menu actions cover
 * track info dialogs, system sounds, sharing and caching.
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

public class Audio541137 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean DEBUG = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static MivorioActivity.ParentHelper parentChecker = new MivorioActivity.ParentHelper();

    /**
     * Request codes that also name the sound type. setAsSound, requestPermissions and
     * onRequestPermissionsResult all switch on them, and pendingPermissionRequest holds one of
     * them while a permission step is open.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * pending sound request.
     */
    private static final int REQUEST_CODE_SETTINGS_PERMISSION = 50; // System settings permission
    /**
     * Ids for the legacy showDialog calls: 2 shows the filled-in track info, and 3 is the progress
     * dialog shown while that info is fetched.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Stays -1 until onCreate resolves it through AdConfig; it supplies the app name for fallback
     * share text.
     */
    int appLabelId = -1;
    private int toolbarColor;

    /**
     * Describes a sound request that is waiting on a permission; -1 in both fields means none.
     * setAsSound and requestSettingsPermission set the pair, and it goes back to -1 after a
     * result, a denial or a cancel, so a later grant can't act on a stale track.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * Set from bindService's return value in onStart, before the connection arrives, so true means
     * a bind was requested; onStop uses it to decide whether to unbind.
     */
    private boolean cacheServiceBound;
    private CacheServiceHolder cacheServiceRef;

    private Playlist playlist;
    /**
     * Only one sync is referenced at a time: syncCache cancels the previous task before replacing
     * it, and onStop cancels and drops it.
     */
    private Audio541137.CacheSyncTask cacheTask;

    /**
     * Reconciles the cache entries of this playlist in the background; a sync still running is
     * cancelled first.
     */
    private void syncCache() {
        // cancel(true) ends the old loop at its next isCancelled check and makes its onPostExecute
        // skip the redraw, so two syncs don't redraw from mixed results.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // doInBackground reads the playlist and both services through this field, so it must be
        // set before execute.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    private ImageButton pauseButton;
    private ImageButton playButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Last text shown as the track title, kept even while the view is detached. It is saved across
     * recreation and compared with the no_track string to tell a real title from the placeholder.
     */
    private String statusText;

    /**
     * needsInitialTrack asks for track 0 once the service and the list are both ready, and
     * autoPlayTrack holds a requested index or -1. The service connection and refreshList each
     * try, and whichever runs with both ready clears the request.
     */
    private boolean needsInitialTrack;
    private int autoPlayTrack = -1;

    /**
     * True when the playlist comes from Audio541137_PlaylistManager through load, expand and save,
     * instead of being built directly from resources in onCreate.
     */
    private boolean playlistIsExpandable;
    /**
     * True while the track info dialog should be up. Its OK button or a cancel clears it, and it
     * is saved so that a recreated screen uses a zero max age for the playlist load.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The running metadata or stream query. It is cancelled when the progress dialog is cancelled
     * or the activity is destroyed, and set to null when results are shown.
     */
    AsyncTask metadataTask;
    /**
     * Vertical scroll of the info dialog's scroll view. onSaveInstanceState reads it and
     * onPrepareDialog applies it again; it is reset to 0 for each new result.
     */
    int trackInfoScrollY;

    // Track info shown in the track info dialog
    String trackInfoTitle;
    /**
     * fillTrackInfo fills these fields and onPrepareDialog shows them; a null or empty field hides
     * its heading, separator line and text.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched, or null when no fetch is pending. It is saved as a
     * parcelable so that a recreated screen knows a fetch was under way.
     */
    AudioItem trackInfoItem;
    private boolean retainingInstance;

    /**
     * Refresh menu item whose action view serves as the progress indicator; it is null before the
     * menu exists or when the refresh entry is removed.
     */
    private MenuItem refreshItem;
    /**
     * progressPending records a startProgress call made while refreshItem was null, so
     * onCreateOptionsMenu can show it later. refreshNeeded decides whether the refresh item stays
     * in the menu.
     */
    private boolean progressPending;
    private boolean refreshNeeded;
    /**
     * Url for which the stream info query is skipped and the playlist's own info is shown instead.
     * It is volatile, so a write from any thread is seen by the main thread.
     */
    volatile String lastFailedUrl;

    /**
     * Read again from preferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Tints for the controls and mode indicators; these literals hold only until applyColors
     * replaces them with the theme or toolbar swatch colors.
     */
    private int activeIconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;

    /**
     * Switches for the context-menu entries and for the toolbar share action; each handler checks
     * its switch again before acting.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * One toast is reused, so a new status message replaces the one on screen instead of queuing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Created with the activity, so it posts to the main thread; background results use it to
     * reach dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int displayRotation = -1;

    /**
     * serviceBound is set on connection and serviceStarting when a bind is requested. onStart
     * binds only when both are false, and onStop unbinds when either is true, which covers a bind
     * still in progress.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Called on the main thread when AudioService connects. It refreshes the bar and then
     * reconciles playlists: if the service already holds the same playlist, the activity adopts
     * the service's instance so both share the current index and state; if the service holds none,
     * it gets ours. A different non-empty playlist in the service is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioBinder binder = (AudioBinder) service;
            // The binder carries a reference to the service, and the code below checks the result
            // for null before using it.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation, so the bar reflects whatever playlist the
            // service held when it was bound.
            refreshPlayerUi();
            // Resumes the blinking time display when our playlist is paused in the service.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The service already holds this playlist, so use its instance
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Each hand-over resets startIndex to 0 and turns auto-play off; the same
                        // pattern is used wherever the activity touches the service's playlist.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // Points the adapter at the adopted instance, so the rows show the
                        // service's current track.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist yet, so pass ours to it
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the start intent wins over the initial-track request.
                // Both are cleared, so the track plays only once even if refreshList later runs
                // with both parts ready.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsInitialTrack = false;
                } else if (needsInitialTrack) {
                    playTrack(0);
                    needsInitialTrack = false;
                }
            }
            // Also runs when there is no playlist, so the icons still reflect the saved modes.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, entries stored under the older file name are merged in, the
     * per-activity file becomes current, and a sync matches this playlist's rows to the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            AudioBinder binder = (AudioBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            cacheService.mergeAndDelete("audio_cache.dat");
            cacheService.setCurrentFile("Audio541137_cache.dat");
            // The sync runs after the file switch, so it reads this activity's entries.
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the flag so that the next onStart binds again.
            cacheServiceBound = false;
            cacheServiceRef = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible. startBlinking runs it
     * while paused, and stopBlinking leaves the label visible.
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
    private boolean blinkVisible = false;

    /**
     * Updates the seek bar and time label from the service's position, then posts itself again one
     * second later, but only while the service reports playing. The chain therefore ends on pause
     * or stop, or when onStop drops seekBar. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int position;
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Builds share text from an item. With a title, it gives the title plus a parenthesised,
     * comma-separated list of whichever of artist, album and year are non-empty; without a title,
     * it gives the url. Remote items get the url appended after a space. Example: title T, no
     * artist, album B, year Y on a local item gives T (B, Y). The result always goes through the
     * listening_to string, even when empty.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                boolean hasArtist = artist != null && artist.length() > 0;
                String album = item.album;
                boolean hasAlbum = album != null && album.length() > 0;
                String year = item.year;
                boolean hasYear = year != null && year.length() > 0;
                description = title;
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            description += album;
                            if (hasYear) {
                                description += ", " + year;
                            }
                        } else if (hasYear) {
                            description += year;
                        }
                    }
                    description += ")";
                }
                // Only titled items reach this point; remote tracks get their url appended so the
                // share text points at the stream.
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.url;
                }
            } else {
                String fileName = item.url;
                if (fileName != null && fileName.length() > 0) {
                    description = item.url;
                }
            }
        }
        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Row tap from PlaylistAdapter. A negative position, such as RecyclerView's -1 for a row that
     * is no longer bound, is ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row position;
     * onContextItemSelected decodes both. Groups 6, 1, 2, 3 and 4 are info, ringtone,
     * notification, alarm and share. Further entries come from CacheMenu.addItems, which is told
     * whether this row is the current track of the service's playlist. Nothing is added for an
     * invalid position.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu contextMenu, int position) {
        AudioItem item;
        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                // A position without an item still gets the sound and share entries; their
                // handlers report the missing item.
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only when the device reports a phone radio.
            if (showRingtoneOption && hasPhone()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationOption) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmOption) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareOption) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null) {
                CacheMenu.addItems(contextMenu, position, item, cacheService,
                        isPlayingPlaylist() && playlist.isCurrentIndex(position), audioService);
            }
        }
    }

    /**
     * Decodes the group and item ids set in onCreateContextMenu, where the item id is the list
     * position. An id of -1 or an unknown group goes to the superclass. Every handled group
     * returns true, even when its guard skips the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Info is fetched by showing the progress dialog; onPrepareDialog then starts the
            // query for trackInfoItem.
            case 6: {
                // Track info
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
                break;
            }
            case 1: {
                if (showRingtoneOption) {
                    // From API level M onward, setting a system sound needs the write-settings
                    // grant. Without it, the user is sent to the settings screen first and
                    // onActivityResult resumes with the stored request. Notification and alarm
                    // follow the same pattern.
                    if (canWriteSettings()) {
                        setAsSound(PERMISSION_REQUEST_SET_RINGTONE, position);
                    } else {
                        requestSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, position);
                    }
                }
                break;
            }
            case 2: {
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        setAsSound(PERMISSION_REQUEST_SET_NOTIFICATION, position);
                    } else {
                        requestSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, position);
                    }
                }
                break;
            }
            case 3: {
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        setAsSound(PERMISSION_REQUEST_SET_ALARM, position);
                    } else {
                        requestSettingsPermission(PERMISSION_REQUEST_SET_ALARM, position);
                    }
                }
                break;
            }
            case 4: {
                if (showShareOption) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String description = describeTrack(audioItem);
                            // Falls back to a line naming the app when the description comes out
                            // empty.
                            if (description.length() == 0) {
                                description = getString(R.string.listening_to,
                                        AdConfig.getAppName(this, appLabelId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            }
            // Download, then play. It builds a play intent for this position and wraps it in a
            // PendingIntent that goes to the cache service with the download, so playback can
            // start once the file is ready. Only remote, non-live items qualify.
            case 11: {
                // Download the track, then play it
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
                        // Taken before the reload PendingIntent's code, so the two PendingIntents
                        // get different request codes and are not treated as the same
                        // PendingIntent.
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent playAudioIntent = new Intent("com.mivorio.dev842139.app982428.audio.action.PLAY",
                                null, this, AudioService.class);
                        playAudioIntent.putExtra("com.mivorio.dev842139.app982428.extra.TRACK_INDEX", position);
                        playAudioIntent.putExtra("com.mivorio.dev842139.app982428.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playAudioIntent.putExtra("com.mivorio.dev842139.app982428.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playAudioIntent.putExtra(
                                "com.mivorio.dev842139.app982428.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio541137_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playAudioIntent.putExtra("com.mivorio.dev842139.app982428.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent for the manager's load
                        // intent on the saved playlist file, next to the manager's action prefix.
                        Intent reloadIntent = Audio541137_PlaylistManager.createLoadIntent(this,
                                "Audio541137_playlist.json");
                        PendingIntent reloadPending = PendingIntent.getService(this, RequestCodes.next(),
                                reloadIntent, 0);
                        playAudioIntent.putExtra("com.mivorio.dev842139.app982428.extra.PLAYLIST_LOAD_INTENT",
                                reloadPending);
                        PendingIntent playPending = PendingIntent.getService(this, requestCode,
                                playAudioIntent, 0);
                        if (playPending != null) {
                            // With a bound service, the download is requested directly; otherwise
                            // the same request goes out as a DOWNLOAD intent with autoplay on, and
                            // startService starts the cache service if needed.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.url, false, true, playPending);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.mivorio.dev842139.app982428.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev842139.app982428.extra.FROM_URI",
                                        audioItem.url);
                                downloadIntent.putExtra("com.mivorio.dev842139.app982428.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev842139.app982428.extra.AUTOPLAY_INTENT",
                                        playPending);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only. The same eligibility as group 11 applies, and autoplay is off on the
            // intent path.
            case 12: {
                // Download the track without playing it
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent(
                                    "com.mivorio.dev842139.app982428.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev842139.app982428.extra.FROM_URI",
                                    audioItem.url);
                            downloadIntent.putExtra("com.mivorio.dev842139.app982428.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.download(audioItem.url);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound service; without it, the request is dropped.
            case 13: {
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the row, the same as a tap.
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop (groups 16 and 17) act only when this row is the current track of the
            // service's playlist, so a menu opened before the track changed can't pause a
            // different track.
            case 16: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            // Rewind. If this row is playing in the service, it seeks to 0 and zeroes the saved
            // progress; otherwise only the cache's saved progress is zeroed. The list redraws only
            // when something changed, so the rows reflect the reset.
            case 18: {
                // Rewind the track to the start
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.uriAt(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.uriAt(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Removes the track from the cache, directly when the service is bound or through a
            // DELETE intent when it isn't.
            case 19: {
                // Remove the track from the cache
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent removeIntent = new Intent(
                                    "com.mivorio.dev842139.app982428.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            removeIntent.putExtra("com.mivorio.dev842139.app982428.extra.FROM_URI",
                                    audioItem.url);
                            startService(removeIntent);
                        } else {
                            cacheService.delete(audioItem.url);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * Order matters here. Controls are inflated and wired before the list, saved state is read
     * before the playlist source is chosen, and colors are applied last, once the views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio541137_activity_title);

        // The stub becomes the player bar. NO_ID keeps the inflated layout's own id instead of
        // overriding it, and a failed inflate hides the stub.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached because updatePlayPauseButtons toggles them often; every
        // control routes its clicks to onClick.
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
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setOnClickListener(this);
        }
        ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setOnClickListener(this);
        }

        // The list view must exist in the layout; it is used without a null check here and in
        // playTrack.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AdConfig.getAppLabelId(this);
        }

        boolean trackInfoLoadPending = false;
        // Restores the dialog, status and menu state written by onSaveInstanceState; the keys must
        // match the ones used there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a fetch was in flight when the screen went away; the load
            // below then passes a max age of 0 instead of one day.
            if (trackInfoItem != null) {
                trackInfoLoadPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the saved title text again, because the title view starts empty after
            // recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent startIntent = getIntent();
        if (startIntent != null && savedInstanceState == null) {
            // -1 means no track was requested. A non-negative index is played once, when both the
            // service and the list are ready; a recreated screen played it already.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        needsInitialTrack = false;

        // When the manager isn't busy, the playlist is fetched now. An expandable one is loaded
        // from the saved file with a max age of one day (86400000 ms), or 0 when a track info
        // dialog is involved; a fixed one is built synchronously from the four resource arrays.
        // When the manager is busy, its broadcast delivers the playlist later.
        if (!Audio541137_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio541137_track_types,
                    R.array.Audio541137_track_files);
            if (playlistIsExpandable) {
                refreshNeeded = true;
                long loadDelay = showingTrackInfo || trackInfoLoadPending ? 0L : 86400000L;
                loadPlaylist(loadDelay);
            } else {
                // Built with the same id, source and class name that expandPlaylist uses, with
                // modes taken from getShuffleMode and getRepeatMode.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio541137/playlist_8";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio541137_track_files,
                        R.array.Audio541137_track_titles,
                        R.array.Audio541137_track_descriptions,
                        R.array.Audio541137_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.className = getClass().getName();
                playlist = resourceBuilder.build();
                // Creates the adapter. With no service bound yet, the auto-play part of
                // refreshList returns early and waits for the connection.
                refreshList();
            }
        } else {
            // Restored state already carries these flags, so they are recomputed only on a fresh
            // start; the progress indicator shows if an expansion is under way.
            if (savedInstanceState == null) {
                refreshNeeded = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio541137_track_types, R.array.Audio541137_track_files);
            }
            if (Audio541137_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 uses the toolbar theme's color until onToolbarSwatchReady supplies a swatch.
        applyColors(-1);
    }

    /**
     * Saves what onCreate reads back. The scroll offset is taken from the live dialog view only
     * while the info dialog is showing; otherwise it isn't written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Persisting these lets a recreated menu keep the refresh item and resume its progress
        // indicator.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the list scroll position and playback fields so refreshList can scroll back, and
     * clears retainingInstance.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Runs when returning from the stopped state. For an expandable playlist, it checks the
     * manager's stored status: EXPANDED starts a new expansion, SAVED starts a load with a one-day
     * max age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio541137_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Marks that the instance is being retained across a configuration change; onPause clears the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds both services and registers the three receivers. Each step is guarded, so a repeated
     * onStart without onStop doesn't bind or register twice. The player bind carries a START
     * action with player type 0.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent("com.mivorio.dev842139.app982428.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app982428.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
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
        if (ringtoneReceiver == null) {
            IntentFilter toneFilter = new IntentFilter("com.mivorio.dev842139.app982428.SetRingtoneService.RINGTONE_SET");
            toneFilter.addAction("com.mivorio.dev842139.app982428.SetRingtoneService.ERROR");
            toneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, toneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev842139.app982428.Audio541137.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app982428.Audio541137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app982428.Audio541137.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app982428.Audio541137.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app982428.Audio541137.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Shows the current service state at once; on a first start, before any connection, it
        // shows the idle bar.
        refreshPlayerUi();
    }

    /**
     * Undoes onStart. It saves an expandable playlist if the manager is idle, cancels the sync,
     * unbinds both services, unregisters the receivers and drops the cached seek bar and title
     * view, so the next refreshPlayerUi finds them again and reloads the title.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipped while the manager is saving or expanding, because savePlaylist would replace the
        // manager's static current playlist.
        if (playlistIsExpandable && !Audio541137_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            // cacheService is dropped with the binding, while audioService is kept until
            // onDestroy.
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
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Nulling trackTitleView makes the next refreshPlayerUi reload the title from the service.
        trackTitleView = null;
        seekBar = null;
        stopProgress();
    }

    /**
     * Cancels any running metadata query and drops the pending item and the service reference
     * before the superclass teardown.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * When enabled, the share action is forced into the toolbar; otherwise it is removed. The
     * refresh item stays only when refreshNeeded is set, and a progress request made before the
     * menu existed is applied now. The superclass overload finishes the menu with the inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Each time the menu opens, it checks the submenu entries that match the current modes; any
     * mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleModeSubmenu = shuffleModeMenu.getSubMenu();
            if (shuffleModeSubmenu != null) {
                MenuItem shuffleMenuItem = shuffleModeSubmenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (shuffleMenuItem != null) {
                    shuffleMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatModeSubmenu = repeatModeMenu.getSubMenu();
            if (repeatModeSubmenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int resourceId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        resourceId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resourceId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatMenuItem = repeatModeSubmenu.findItem(resourceId);
                if (repeatMenuItem != null) {
                    repeatMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Anything reported unhandled goes to the superclass, including the
     * shuffle entries, which return false after applying their mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Refresh saves the scroll position first, so refreshList can restore it when the
            // expanded playlist arrives.
            case R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat entries need a playlist; without one they report unhandled.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Share text comes from the service when it has a track: its title, unless that is the
            // no_track placeholder, plus the url for a remote item. Otherwise the playlist's
            // current item is described. An empty result falls back to the app name.
            case R.id.share: {
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String name = audioService.getTrackTitle();
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, name);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.url;
                    }
                } else if (playlist != null && playlist.currentIndex() != -1) {
                    shareText = describeTrack(playlist.currentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AdConfig.getAppName(this, appLabelId));
                }
                Intent result = new Intent(Intent.ACTION_SEND);
                result.setType("text/plain");
                result.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(result);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Runs each time a dialog is shown. For the info dialog, it fills each field and hides the
     * heading, separator and text of any empty field. For the progress dialog, it starts the query
     * that matches trackInfoItem, and the results come back through the listener classes.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistMarker = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistMarker != null) {
                            artistMarker.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistMarker != null) {
                            artistMarker.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumMarker = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumMarker != null) {
                            albumMarker.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumMarker != null) {
                            albumMarker.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearMarker = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearMarker != null) {
                            yearMarker.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearMarker != null) {
                            yearMarker.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastMarker = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastMarker != null) {
                            shoutcastMarker.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastMarker != null) {
                            shoutcastMarker.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionMarker = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionMarker != null) {
                            descriptionMarker.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Posting waits for layout, so the saved offset is applied after the
                            // text has its height; only the description branch restores scroll.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                    R.id.scrollview);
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
                        if (descriptionMarker != null) {
                            descriptionMarker.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                // Read into a local, so the callbacks keep the item even after the field is
                // cleared.
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        // A live stream is queried unless its url is the one recorded as failed;
                        // in that case, the playlist's own info is shown without a network query.
                        if (isDifferentFromLastFailed(audioItem.url)) {
                            trackInfoItem = audioItem;
                            Audio541137StreamInfoListener shoutcastListener = new Audio541137StreamInfoListener(this, audioItem);
                            ShoutcastTask shoutcastTask = new ShoutcastTask(shoutcastListener);
                            metadataTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{audioItem.url});
                        } else {
                            // Skip the stream query and show the playlist's info
                            showTrackInfo(audioItem, ShoutcastInfo.empty());
                        }
                    } else {
                        trackInfoItem = audioItem;
                        Audio541137TrackInfoCallback infoListener = new Audio541137TrackInfoCallback(this, audioItem);
                        // Assets are opened as file descriptors under the playlist folder.
                        // Example: folder F and url a.mp3 give F/a.mp3, an empty folder gives
                        // a.mp3, and with no playlist the folder Audio541137 is used.
                        if (audioItem.isAsset()) {
                            MetadataTask assetInfoTask = new MetadataTask(infoListener);
                            metadataTask = assetInfoTask;
                            try {
                                String trackName = audioItem.url;
                                String path = playlist != null ? playlist.folder : "Audio541137";
                                if (path == null || "".equals(path)) {
                                    path = trackName;
                                } else {
                                    path = path + "/" + trackName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetInfoTask.execute(new AssetFileDescriptor[] { afd } );
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    // The asset couldn't be read, so show the playlist's info
                                    handler.post(new Audio541137ItemRunnable(this, audioItem));
                                }
                            }
                        } else {
                            // Everything that is neither an asset nor a stream is read from its
                            // uri unchanged.
                            MetadataTask fileMetadataTask = new MetadataTask(infoListener);
                            metadataTask = fileMetadataTask;
                            fileMetadataTask.execute(new String[]{audioItem.url});
                        }
                    }
                } else {
                    // With no pending item, for example after recreation, the progress dialog
                    // is removed and no track info is reported.
                    if (handler != null) {
                        handler.post(new Audio541137TrackInfoErrorRunnable(this));
                    }
                }
            }
            break;
        }
    }

    /**
     * Each dialog is created once per id and reused until removeDialog. The info view is kept in a
     * field because onPrepareDialog and onSaveInstanceState read it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO: {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Both ways of closing clear the flag, so saved state no longer
                                // reports the dialog as showing.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case DIALOG_GET_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the query and removes the dialog,
                        // so the next request builds a fresh one; with no query running, nothing
                        // is cleared.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Receives the toolbar's colors. A background of -1 leaves the bar color alone, and the
     * foreground, which may also be -1, goes to applyColors.
     */
    @Override
    protected void onToolbarSwatchReady(int background, int foreground) {
        if (background != -1) {
            // This is the toolbar's background color
            toolbarColor = background;
            LinearLayout musicBar = (LinearLayout) findViewById(R.id.music_controls);
            if (musicBar != null) {
                musicBar.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(foreground);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * When storage permission is granted, resumes the stored sound request for pendingTrackIndex,
     * with the sound type chosen by the request code; other codes go to the superclass. The
     * pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PERMISSION_REQUEST_SET_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case PERMISSION_REQUEST_SET_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSoundService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Back from the write-settings screen. If the grant now holds, setAsSound continues with the
     * storage permission step for the stored request; otherwise the request is dropped. Only the
     * current grant is checked, not resultCode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_SETTINGS_PERMISSION: {
                if (canWriteSettings()) {
                    if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                        setAsSound(pendingPermissionRequest, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio541137_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The pause button shows only while playing with our playlist in the service; otherwise play
     * shows, so playback started from another playlist never appears as ours.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean active = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null url counts as already failed, so no query starts for it.
     */
    private boolean isDifferentFromLastFailed(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * True only with a bound cache service and an existing file at the service's path for this
     * name.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String statusText) {
        if (statusText != null && statusText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(statusText);
                toast.show();
            }
        }
    }

    /**
     * The view is found lazily and cached, and a missing view is ignored.
     */
    private void setCurrentTimeText(String position) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(position);
        }
    }

    private void setTotalTimeText(String duration) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(duration);
        }
    }

    /**
     * Produces audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for messages. Any other type throws, so callers
     * pass only the three sound types.
     */
    private String getSoundTypeName(int type) {
        int titleResId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM: {
                titleResId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_RINGTONE: {
                titleResId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                titleResId = R.string.notification_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }
        return getString(titleResId);
    }

    /**
     * statusText is updated even when the view is missing, so the next refresh and the saved state
     * keep the text.
     */
    private void setTrackTitle(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    /**
     * Also finds the seek bar again if onStop dropped it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Always finds the seek bar again. When the service plays our playlist, it enables seeking,
     * sets the range from the duration, fills the title, position and total time, starts the
     * one-second updater if playing and attaches the drag listener. Otherwise it resets the bar to
     * idle, shows the no_track title and redraws the list.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The title is reloaded from the service only when the view was dropped, no
                    // text is recorded, or the placeholder is showing, so a status or error
                    // message already on screen is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String trackName = audioService.getTrackTitle();
                        setTrackTitle(trackName);
                    }
                    int currentSeekPosition = audioService.getPosition();
                    String currentPosition;
                    if (currentSeekPosition != -1) {
                        seekBar.setProgress(currentSeekPosition);
                        currentPosition = TimeFormat.format(currentSeekPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentPosition = "0:00";
                    }
                    setCurrentTimeText(currentPosition);
                    duration = audioService.getDuration();
                    String totalTime;
                    // -1 means the duration is unknown and shows 0:00.
                    if (duration != -1) {
                        totalTime = TimeFormat.format(duration);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTimeText(totalTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags count; progress set by the code arrives with fromUser
                        // false. The seek goes to the service only when our playlist is in it, but
                        // the label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String time = TimeFormat.format(progress);
                            setCurrentTimeText(time);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A named preferences file for the modes, separate from getPreferences, which holds the scroll
     * position.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences(
                "com.mivorio.dev842139.app982428.AudioActivity",
                MODE_PRIVATE);
        return prefs;
    }

    /**
     * Modes are stored by enum name, with defaults SEQUENTIAL and OFF; an unknown stored name
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Precedence is the saved preference, then the in-memory playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode savedMode = getSavedShuffleMode();
        Playlist.ShuffleMode mode;
        if (savedMode == null) {
            // There's no saved mode, so check to see if there's a playlist in memory
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                // There's nothing better, so default to sequential
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        } else {
            mode = savedMode;
        }
        return mode;
    }

    /**
     * Same precedence as getShuffleMode, ending at OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode savedMode = getSavedRepeatMode();
        Playlist.RepeatMode mode;
        if (savedMode == null) {
            // There's no saved mode, so check to see if there's a playlist in memory
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                // There's nothing better, so default to off
                mode = Playlist.RepeatMode.OFF;
            }
        } else {
            mode = savedMode;
        }
        return mode;
    }

    /**
     * Binds the playlist to the list, restores the scroll, starts a cache sync when the cache
     * service is bound, and then handles any pending auto-play. It runs after every new playlist,
     * so it must cope with an unbound service, in which case auto-play waits for the connection.
     */
    private void refreshList() {
        if (recyclerView == null) {
            // The list hasn't been created yet
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio541137);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Only attempt to scroll after the list is created
        restoreScrollPosition();
        if (cacheService != null) {
            syncCache();
        }
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            boolean inService = playlist.isSameAs(audioService.getPlaylist());
            // This reads as stopped, or paused on a different playlist, so a paused track of this
            // same playlist isn't replaced. Example: with the service paused on our playlist and
            // autoPlayTrack 2, neither condition holds, nothing plays, and the request is still
            // cleared.
            if (audioService.isStopped() || audioService.isPaused() && !inService) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            if (!needsInitialTrack) {
                return;
            }
            boolean inService = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !inService) {
                playTrack(0);
            }
        }
        needsInitialTrack = false;
    }

    /**
     * SHUFFLE gets the active tint over the current drawable; any other mode restores the plain
     * shuffle drawable with the inactive tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            int colorToUse;
            switch (mode) {
                case SHUFFLE:
                    colorToUse = activeIconColor;
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorToUse = inactiveIconColor;
            }
            shuffleIcon.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to our playlist and to the service's, shuffling each when switching to
     * SHUFFLE. When both are the same instance, it is shuffled once, since a second shuffle would
     * reorder it again. The mode is then shown, committed to preferences and announced.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.isSameInstance(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one drawable. The final tint is the active color for ONE_TRACK
     * and ALL_TRACKS and the inactive color otherwise.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int colorToUse;
            switch (mode) {
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorToUse = activeIconColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    colorToUse = activeIconColor;
                    break;
                case OFF:
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorToUse = inactiveIconColor;
            }
            repeatIcon.setColorFilter(colorToUse, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and to our playlist, then updates the icon, the preference
     * and the status toast. It also works when neither is present, in which case only the
     * preference changes.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * Called after the service connects and after a playlist arrives, because both can change the
     * resolved modes.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Starts the manager's EXPAND action. A fresh playlist shell with the fixed id, source, modes
     * and class name goes into the manager's static slot, and the resource array ids go on the
     * intent. The manager is asked to save afterwards, and the result comes back as a
     * PLAYLIST_EXPANDED broadcast for PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev842139.app982428.Audio541137.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio541137_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio541137/playlist_8";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        // Hand the playlist to the manager service
        Audio541137_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio541137_track_files);
        expandIntent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio541137_track_titles);
        expandIntent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio541137_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio541137_track_types);
        expandIntent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.FILENAME",
                "Audio541137_playlist.json");
        expandIntent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        // The progress indicator stays up until the EXPANDED broadcast or an ERROR_EXPANDING
        // status arrives.
        startProgress();
    }

    /**
     * The playlist travels through the manager's static slot, not the intent, so the slot must be
     * set before the service handles SAVE.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev842139.app982428.Audio541137.PlaylistManager.action.SAVE",
                null, this, Audio541137_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.FILENAME",
                "Audio541137_playlist.json");
        // Hand the playlist to the manager service
        Audio541137_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * maxAge is passed on to the manager. The outcome returns as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev842139.app982428.Audio541137.PlaylistManager.action.LOAD",
                null, this, Audio541137_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.FILENAME",
                "Audio541137_playlist.json");
        loadIntent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * With no menu item yet, the request is remembered and onCreateOptionsMenu replays it.
     */
    private void startProgress() {
        progressPending = refreshItem == null;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    private void stopProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Second permission step for setting a sound. It records the request and asks for
     * external-storage write permission, first showing an explanation when the system asks for
     * one; the answer arrives in onRequestPermissionsResult. If the permission is already held,
     * the sound service starts at once and the pending pair is cleared.
     */
    private void setAsSound(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(Audio541137.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio541137.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio541137.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                        // The negative button shares this listener and lands here,
                                        // dropping the request.
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(Audio541137.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case PERMISSION_REQUEST_SET_RINGTONE: {
                    startSetSoundService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case PERMISSION_REQUEST_SET_NOTIFICATION: {
                    startSetSoundService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case PERMISSION_REQUEST_SET_ALARM: {
                    startSetSoundService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Fills the dialog fields. Stream info other than the ShoutcastInfo.empty() instance appends
     * the server's title to the item title and builds a status block of online state, listener
     * counts and bitrate, one per line. Artist, album and year are blanked, so onPrepareDialog
     * hides them.
     */
    private void fillTrackInfo(AudioItem audioItem, ShoutcastInfo shoutcastInfo) {
        String shoutcastInfoText;
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
            // Add the stream server's details
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title T and stream title S give T, a blank line, then S; an empty
            // stream title leaves just T.
            trackInfoTitle = shoutcastInfo.getTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getTitle()
                    : audioItem.title;
            shoutcastInfoText = getString(shoutcastInfo.online != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline)
                    + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                    shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners)
                    + lineSeparator
                    + getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners)
                    + lineSeparator
                    + getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners)
                    + lineSeparator
                    + getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastInfoText = "";
        }
        trackInfoShoutcast = shoutcastInfoText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Entry point for finished info lookups, also called directly for a url that failed before. It
     * clears the pending state at once, then posts to the main-thread handler to swap the progress
     * dialog for the info dialog, resetting the scroll so a new result starts at the top.
     */
    void showTrackInfo(final AudioItem audioItem,
                               final ShoutcastInfo shoutcastInfo) {
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove the ProgressDialog
                    removeDialog(DIALOG_GET_TRACK_INFO);
                    fillTrackInfo(audioItem, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Tints the player controls and mode indicators.
     * @param colorToUse The color to apply, or -1 to use the toolbar theme's color
     */
    private void applyColors(int colorToUse) {
        // -1 asks for the toolbar theme's base color; with no toolbar theme set, the previous
        // active color stays. The inactive color defaults to the active one and becomes the
        // theme's secondary text color when a toolbar theme exists. Controls and time labels take
        // the active color, and shuffle and repeat take the inactive one until their mode icons
        // are updated.
        if (colorToUse == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                colorToUse = ThemeUtils.getBaseColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeIconColor = colorToUse;
            }
        } else {
            activeIconColor = colorToUse;
        }
        inactiveIconColor = activeIconColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    activeIconColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeIconColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(activeIconColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView duration = (TextView) findViewById(R.id.time_total);
        if (duration != null) {
            duration.setTextColor(activeIconColor);
        }
    }

    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid and has
     * an item, the item is not a live stream, and, for ringtones, the device has telephony. When
     * all pass, SetRingtoneService receives the item, folder and type; each failure shows its own
     * toast.
     */
    private void startSetSoundService(int position, int type) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        String typeName = getSoundTypeName(type);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                    } else if (hasPhone() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent setRingtone = new Intent(this, SetRingtoneService.class);
                        setRingtone.putExtra("com.mivorio.dev842139.app982428.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        setRingtone.putExtra("com.mivorio.dev842139.app982428.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        setRingtone.putExtra("com.mivorio.dev842139.app982428.SetRingtoneService.RINGTONE_TYPE",
                                type);
                        startService(setRingtone);
                    } else {
                        // A ringtone can't be set on a device without telephony
                        Toast.makeText(Audio541137.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Audio541137.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio541137.this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True only when the service's playlist is the same playlist as ours. Most controls and
     * broadcast handlers use it to ignore playback started elsewhere.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A null telephony manager counts as having a phone; only PHONE_TYPE_NONE rules one out.
     */
    private boolean hasPhone() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        boolean hasPhone = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return hasPhone;
    }

    /**
     * Below API level M there is no separate grant, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    private static boolean isStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(externalStorageState);
    }

    /**
     * First permission step. It records the request and offers the system write-settings screen
     * for this package, whose return is handled in onActivityResult. A decline or cancel clears
     * the pending pair.
     */
    private void requestSettingsPermission(int pendingRequestCode, int position) {
        pendingPermissionRequest = pendingRequestCode;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev842139.app982428"));
                        startActivityForResult(intent, REQUEST_CODE_SETTINGS_PERMISSION);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; dismissing
     * by back goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops only when the time view is known, and then leaves the label visible.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Routes the player bar. Play hands our playlist to the service and plays its current index,
     * or 0 without a playlist. Previous and next go to the service when our playlist is playing;
     * otherwise they just move the playlist's current track and redraw. Shuffle toggles, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.play: {
                if (audioService != null) {
                    // Play replaces the service's playlist with ours even if the service held
                    // another playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    playIntent.putExtra("com.mivorio.dev842139.app982428.extra.TRACK_INDEX",
                            playlist != null ? playlist.currentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev842139.app982428.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case R.id.pause: {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
            case R.id.prev: {
                if (isPlayingPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    // Nothing of ours is playing, so just move the playlist's current track
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.next: {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.indicator_shuffle: {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    String statusText = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(mode, statusText);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    String statusText = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(mode, statusText);
                }
                break;
            }
            case R.id.indicator_repeat: {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        String statusText = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, statusText);
                        break;
                    }
                    case ONE_TRACK: {
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        String statusText = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, statusText);
                        break;
                    }
                    case ALL_TRACKS: {
                        mode = Playlist.RepeatMode.OFF;
                        String statusText = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, statusText);
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
        }
    }

    /**
     * Marks the position as current, then plays it only if the adapter has an item there and the
     * service is known. The play intent is sent before any bind, and the title view is dropped so
     * the refresh reloads it. An unbound service is bound with the same intent; a bound one gets
     * an immediate bar refresh.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            playIntent.putExtra("com.mivorio.dev842139.app982428.extra.TRACK_INDEX", position);
            startService(playIntent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * Scrolls to the index saved by saveScrollPosition, or to the top when none is saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row (0 when none is fully visible) in the activity's own
     * preferences, along with the playlist's playback state name and current index.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Prepares a new playlist before it replaces the service's. If the service's playlist doesn't
     * match ours but is the same playlist as the new one, the new one gets the service's current
     * track selected. The service's index is used if its item is the playing track; otherwise the
     * playing item is looked up in the new list, first by item and then by url. A different
     * playlist in the service makes it return early. The service's playback state is copied in.
     */
    private void updatePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track selected in the new playlist
                    int currentTrackId = servicePlaylist.currentIndex();
                    // Example: the service's index is 3, but the item there isn't the playing
                    // track, which sits at 5 in the new list, so the lookup gives 5. If the item
                    // isn't found, -1 fails isValidIndex and the new list's index stays unchanged.
                    if (currentTrackId == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentTrackId),
                            audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentTrackId = newPlaylist.indexOf(currentTrack);
                            if (currentTrackId == -1) {
                                currentTrackId = newPlaylist.indexOf(currentTrack.url);
                            }
                        } else {
                            currentTrackId = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrackId)) {
                        newPlaylist.setCurrentIndex(currentTrackId);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // A service with no playlist gets the new one without any reconciliation.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev842139.app982428.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev842139.app982428.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results. LOADED and EXPANDED take the manager's static playlist, apply
     * the current modes to it, reconcile it with the service and refresh the list and icons;
     * LOADED also saves and refreshes the bar. NOT_LOADED starts an expansion, and an ERROR with
     * status ERROR_EXPANDING ends the progress indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app982428.Audio541137.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before our playlist is replaced. Because && binds tighter than ||, this
                // is false when there is no service or the service holds a different playlist; a
                // service with no playlist counts as true.
                boolean playlistExistsInService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(Audio541137.this.playlist)) {
                    playlistExistsInService = false;
                }
                // Read before the swap, so the modes come from preferences or the old playlist
                // rather than the incoming one.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio541137_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // Saving here writes the file again after the modes were applied.
                    savePlaylist();
                    if (playlistExistsInService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev842139.app982428.Audio541137.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev842139.app982428.Audio541137.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playlistExistsInService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(Audio541137.this.playlist)) {
                    playlistExistsInService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio541137_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updatePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (playlistExistsInService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The progress indicator ends whether or not a playlist came back.
                stopProgress();
            } else if ("com.mivorio.dev842139.app982428.Audio541137.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.mivorio.dev842139.app982428.Audio541137.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra(
                        "com.mivorio.dev842139.app982428.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on a status name it doesn't know.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors the service's broadcasts in the bar, but only while the service plays our playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only respond to broadcasts if one of our activity's playlists is active
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev842139.app982428.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev842139.app982428.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app982428.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows pause early and resets the progress to 0:00 while the track
                    // loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped clears a real title but leaves the no_track placeholder in place.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change, so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app982428.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra(
                            "com.mivorio.dev842139.app982428.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormat.format(currentPosition));
                }
            } else if ("com.mivorio.dev842139.app982428.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra(
                        "com.mivorio.dev842139.app982428.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder; while stopped, a real title is blanked
                // instead, matching the Stopped handling above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev842139.app982428.broadcast.TRACK_CHANGED".equals(action)) {
                // The track title change is broadcast separately
            } else if ("com.mivorio.dev842139.app982428.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.mivorio.dev842139.app982428.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Walks the playlist in the background and corrects cache entries. Kept files that are gone
     * are marked incomplete, DOWNLOADED entries are confirmed or reset to NONE, queued downloads
     * start when allowed, and play states follow the service. It returns whether anything changed,
     * so onPostExecute redraws only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio541137 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean itemsChanged = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // Both conditions are read once per run, not once per item.
                boolean storageAvailable = ConnectivityHelper.isCacheEnabled();
                boolean canDownload = ConnectivityHelper.shouldDownloadQueued();
                if (activity.audioService != null) {
                    boolean hasPlaylistInService = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    // When the service isn't on this playlist, AudioItem.empty() is used for the
                    // comparison, and the hasPlaylistInService checks below keep play states from
                    // being set.
                    AudioItem serviceItem = hasPlaylistInService
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            boolean isServiceItem = audioItem.isSameAs(serviceItem);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // A kept item stays complete only while caching is enabled and its
                                // file exists.
                                if (cacheItem.keep) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setCompleted(url, false);
                                        itemsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setCompleted(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    itemsChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Only remote, non-live items are downloaded, and only while
                                // downloads are currently allowed.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.source.isLive()) {
                                        activity.cacheService.download(audioItem.url);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                        && (!hasPlaylistInService || !isServiceItem)) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    itemsChanged = true;
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while
                            // playing and PAUSED while paused; a service that is neither sets
                            // nothing here.
                            if (hasPlaylistInService && isServiceItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    itemsChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run; continue skips entries that
                    // need no change, so itemsChanged stays false for them.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.url;
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.keep) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setCompleted(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setCompleted(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                itemsChanged = true;
                            }
                        }
                    }
                }
            }
            return itemsChanged;
        }

        @Override
        protected void onPostExecute(Object obj) {
            Boolean itemsChanged = (Boolean) obj;
            // Skipped after cancellation; the result is the Boolean returned by doInBackground.
            if (!isCancelled() && itemsChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}

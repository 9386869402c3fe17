/*
 * Runs a screen that lists one audio playlist and drives playback through a bound AudioService,
 * with play, pause, seek, skip, shuffle and repeat controls. The playlist is built straight from
 * resource arrays, or, when it is expandable, it is loaded, expanded and saved by
 * Audio541116_PlaylistManager. That manager answers through local broadcasts, which
 * PlaylistManagerReceiver handles. AudioServiceReceiver and the seek-bar updater keep the controls
 * in step with the service, but only while the service holds a playlist isSameAs this one. A bound
 * AudioCacheService tracks downloads, and CacheRefreshTask reconciles its entries with the list in
 * the background, while context-menu entries share tracks, show track info through two managed
 * dialogs, or set tracks as system sounds after a write-settings then storage permission chain.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.ColorInt;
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
 * The activity is its own click, row-click and row-context-menu listener. The adapter reports a
 * row position, and onCreateContextMenu stores that position as each menu item's id, so
 * onContextItemSelected gets it back from getItemId.
 */
public class Audio541116 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate under the same names;
     * renaming a key on one side alone loses that value across recreation.
     */
    private static final String SAVED_STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SAVED_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String SAVED_STATE_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_STATE_STATUS_TEXT = "StatusText";
    /**
     * Launch intent extras; AutoPlayTrack is read only on a fresh start with no saved state, so a
     * recreated activity does not start the track again.
     */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Starting value of primaryColor and secondaryColor, kept until applyToolbarColors replaces
     * them from the theme or a swatch.
     */
    private static final @ColorInt int ROT_PRIMARY_COLOR = 0xDFFFFFFF;
    /**
     * Shared-preference keys holding the shuffle and repeat enum names; loadShufflePref and
     * loadRepeatPref turn them back into constants with valueOf.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE", PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Codes 1 to 3 double as the request type kept in pendingRequestType and as the runtime
     * permission request code; 50 marks the return from the system write-settings screen in
     * onActivityResult.
     */
    private static final int REQUEST_WRITE_EXTERNAL_RINGTONE = 1, REQUEST_WRITE_EXTERNAL_NOTIFICATION = 2, REQUEST_WRITE_EXTERNAL_ALARM = 3, REQUEST_WRITE_SETTINGS = 50;
    /**
     * Managed dialog ids for showDialog; the progress dialog is shown first and is replaced by the
     * info dialog once the fetch reports back.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2, TRACK_INFO_PROGRESS_DIALOG_ID = 3;

    private static boolean enabledFlag = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static MivorioActivity.ParentHelper reachabilityChecker = new MivorioActivity.ParentHelper();
    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Only one sync runs at a time: syncCache cancels the previous task before starting a new one,
     * and onStop cancels and drops it.
     */
    private CacheRefreshTask cacheTask;
    /**
     * Reconciles the cache entries of this playlist in the background; a sync still running is
     * cancelled first.
     */
    private void syncCache() {
        if (cacheTask != null) cacheTask.cancel(true);
        cacheTask = new CacheRefreshTask();
        // The task reads the playlist and both services through this reference from its background
        // thread, so it is set before execute.
        cacheTask.activity = this;
        cacheTask.execute();
    }
    /**
     * Inflated each time onCreateDialog builds the info dialog; onPrepareDialog and
     * onSaveInstanceState look up its child views.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Texts shown in the info dialog: showTrackInfo fills them, onPrepareDialog copies them into
     * the views, and they are saved and restored so a recreated dialog shows the same text.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The track whose info is being fetched; set from the context choice and cleared by
     * showTrackInfo, a cancel or an asset error, and saved so a recreated screen knows a fetch was
     * under way.
     */
    AudioItem pendingItem;
    /**
     * The metadata or stream-info task in flight, kept so the progress dialog's cancel and
     * onDestroy can cancel it.
     */
    AsyncTask currentTask;
    /**
     * Compared with a live item's url in hasChangedSinceLast; a match skips the network fetch and
     * shows empty stream info. Being volatile, a write made on another thread is seen here.
     */
    volatile String lastBadHtml;
    /**
     * True when the track list is expanded by the playlist manager instead of being built straight
     * from the resource arrays; it decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or list refresh starts track 0 if autoPlayTrack is
     * unset; onCreate sets it false.
     */
    private boolean autoPlayPending;
    private boolean paused;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Set when showRefreshItem runs before the options menu exists, so onCreateOptionsMenu expands
     * the refresh spinner once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh action; only expandable playlists get it.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog should be visible; the dialog's OK and cancel listeners reset it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheServiceHolder cacheTaskHandle;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, titleView;
    private ImageButton playButton, pauseButton;
    /**
     * -1 means not looked up yet; onCreate fetches it once for the share fallback text.
     */
    int appLabelId = -1;
    /**
     * Permission request awaiting a result: the type (1 ringtone, 2 notification, 3 alarm), with
     * the playlist position in pendingRequestValue. Both go back to -1 when the request ends, is
     * refused or is dismissed.
     */
    private int pendingRequestType = -1;
    private int pendingRequestValue = -1;
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    private @ColorInt int primaryColor = ROT_PRIMARY_COLOR, secondaryColor = ROT_PRIMARY_COLOR;
    /**
     * serviceBinding is set when bindService is called and stays set until onStop; with
     * serviceBound it keeps onStart from binding twice, and either flag makes onStop unbind.
     */
    private boolean serviceBound = false, serviceBinding = false;
    /**
     * Switches for the context-menu entries and the share action; each entry is added and handled
     * only while its flag is true.
     */
    private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true,
            shareMenuEnabled = true;
    private boolean titleBlinkVisible = false;
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launch intent, or -1; consumed by whichever comes first of the service
     * connection and refreshList, then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * On connect the service is taken from the binder and the controls are redrawn before the
     * playlist hand-over below.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() { public void onServiceConnected(ComponentName className, IBinder service) {
        AudioBinder binder = (AudioBinder) service;
        audioService = (AudioService) binder.serviceReference.get();
        serviceBound = true;
        updatePlayerUi();
        // If this list is the service's and playback is paused, the elapsed-time blink resumes, as
        // it would have on a Paused broadcast.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            final AudioService.PlaybackState state = audioService.getState();
            if (state == AudioService.PlaybackState.Paused) {
                if (blinkTask != null) blinkTask.start();
            }
        }

        // Gives the service this list when it has none, or adopts the service's instance when it
        // already holds an equal list, so both sides then share one object that setShuffleMode's
        // isSameInstance check can see. A service holding some other list is left alone.
        if ((playlist != null) && (audioService != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if ((serviceList == null) || (serviceList.size() == 0)) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
            } else if (playlist.isSameAs(serviceList)) {
                playlist = serviceList;
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(serviceList);
            }
            // A track from the launch intent wins over autoPlayPending; for example AutoPlayTrack
            // 3 plays index 3 and resets both.
            if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                playTrack(0);
                autoPlayPending = false;
            }
        }

        // Indicators are redrawn from the resolved modes once the service and list are settled.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    } public void onServiceDisconnected(ComponentName name) {
        serviceBound = false;
    } };
    /**
     * On connect the old shared cache file is merged in and removed, this screen's own cache file
     * is selected, and then a sync of the list's entries starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() { public void onServiceConnected(ComponentName className, IBinder service) {
        AudioBinder binder = (AudioBinder) service;
        audioCacheService = (AudioCacheService) binder.serviceReference.get();
        cacheBound = true;
        audioCacheService.mergeAndDelete("audio_cache.dat");
        audioCacheService.setCurrentFile("Audio541116_cache.dat");
        syncCache();
    } public void onServiceDisconnected(ComponentName name) {
        // The sync handle is dropped together with the connection.
        cacheBound = false;
        cacheTaskHandle = null;
    } };
    // Blinks the elapsed time while playback is paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() { public void run() {
        // Each tick flips titleBlinkVisible, so the time shows on one tick and hides on the next
        // until resetTitleBlink stops the timer.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
            titleBlinkVisible = !titleBlinkVisible;
        }
    } });
    /**
     * Polls the service once a second while it plays; it reposts itself only when isPlaying is
     * true, so after a pause or stop the chain ends until updatePlayerUi posts it again. A
     * position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() { public void run() {
       if (audioService == null || seekBar == null) return;

       int position = audioService.getPosition();
       if (position != -1) {
           seekBar.setProgress(position);
           setCurrentTimeText(TimeFormat.format(position));
       } else {
           seekBar.setProgress(position);
           setCurrentTimeText("0:00");
       }

       if (audioService.isPlaying())
           seekBar.postDelayed(progressUpdater, 1000);
    } };

        @Override
        public void onItemClick(int position) {
            // Negative positions from the adapter are ignored.
            if (position < 0) return;
            playTrack(position);
            getEventName(); getActivityTitleForAnalytics();
        }
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only the write-settings return is handled here: if access was granted, the saved
            // ringtone, notification or alarm request goes on to the storage step; if not, it is
            // dropped.
            switch (requestCode) {
                case REQUEST_WRITE_SETTINGS: {
                    if (canWriteSettings()) {
                        if ((pendingRequestType != -1) && (pendingRequestValue != -1))
                            requestStoragePermission(pendingRequestType, pendingRequestValue);
                    } else {
                        pendingRequestType = -1;
                        pendingRequestValue = -1;
                    }
                    break;
                }
                default: break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
        @Override
        public void onBackPressed() {
            super.onBackPressed();
        }
        /**
         * One handler for all player buttons, dispatched on the view id; a null view is ignored.
         */
        public void onClick(View view) { if (view == null) return; final int buttonId = view.getId();
            if (buttonId == R.id.play) {
                // Play always hands this list to the service first, so pressing play moves the
                // service off any other list, and starts at this list's current index (0 without a
                // list).
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent playIntent = new Intent(audioService.getPlayAction(),
                        null,
                        this, audioService.getClass());
                    final int trackIndex = playlist != null ? playlist.currentIndex() : 0;
                    playIntent.putExtra("com.mivorio.dev842139.app982428.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev842139.app982428.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName(); getActivityTitleForAnalytics();
                }
            } else if (buttonId == R.id.pause) {
                if (audioService != null) {
                    final Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (buttonId == R.id.stop) {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (buttonId == R.id.prev) {
                // Skip buttons drive the service only when it holds this list; otherwise they only
                // move this list's selection and redraw the rows, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    final Intent prevIntent = new Intent(audioService.getPrevAction(),
                            null,
                            this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (buttonId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    final Intent nextIntent = new Intent(audioService.getNextAction(),
                            null,
                            this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (buttonId == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL goes to
                // SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    String toastMessage = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, toastMessage);
                } else {
                    String toastMessage = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, toastMessage);
                }
            } else if (buttonId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new
                // mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        String toastMessage = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, toastMessage);
                        break;
                    case ONE_TRACK:
                        toastMessage = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, toastMessage);
                        break;
                    case ALL_TRACKS:
                        toastMessage = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, toastMessage);
                        break;
                    default:
                        break;
                }
            }
        }
        @Override
        public void onCreateContextMenu(ContextMenu menu, int position) {
            // Each added item uses the row position as its id and a group number as the action,
            // which onContextItemSelected dispatches on; an invalid position gets no entries.
            if ((playlist != null) && playlist.isValidIndex(position)) {
                final AudioItem item = playlist.getItem(position);
                // Without an item only the header differs: track info and cache entries are left
                // out, but the sound and share entries are still offered.
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                // The ringtone entry is offered only on devices with a phone radio.
                if (ringtoneEnabled && hasPhoneRadio())
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                if (notificationEnabled)
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                if (alarmEnabled)
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                if (shareEnabled)
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                // Cache entries are told whether this row is the track the service is on.
                if (item != null)
                    CacheMenu.addItems(menu, position, item, audioCacheService, isPlayingCurrentPlaylist() && playlist.isCurrentIndex(position), audioService);
            }
        }
        @Override
        protected String getActivityTitleForAnalytics() {
            return getString(R.string.Audio541116_activity_title);
        }
        @Override
        protected String getActivityTypeForAnalytics() {
            return "Audio";
        }
        @Override
        protected boolean getHandleCustomWindowColor() {
            return false;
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
            if (reachabilityChecker.isReachable(this, "material")) return true;
            return false;
        }
        @Override
        protected boolean isToolbarEnabled() {
            return true;
        }
        @Override
        public boolean onContextItemSelected(MenuItem item) {
            // The row position comes back as the item id; an id of -1 goes to the superclass
            // unhandled.
            final int position = item.getItemId(); if (position == -1) return super.onContextItemSelected(item);
            final int group = item.getGroupId();
            switch (group) {
                // Track info: remembering the item and showing the progress dialog is enough,
                // since preparing that dialog starts the fetch.
                case 6: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    } break;
                }
                // Sound entries need write-settings access first (from API level M on), then
                // storage access; the type number and position ride along in pendingRequestType
                // and pendingRequestValue between the steps.
                case 1: {
                    if (ringtoneEnabled) {
                        if (!canWriteSettings())
                            requestSettingsPermission(1, position);
                        else
                            requestStoragePermission(1, position);
                    } break;
                }
                case 2: {
                    if (notificationEnabled) {
                        if (!canWriteSettings())
                            requestSettingsPermission(2, position);
                        else
                            requestStoragePermission(2, position);
                    } break;
                }
                case 3: {
                    if (alarmEnabled) {
                        if (!canWriteSettings())
                            requestSettingsPermission(3, position);
                        else
                            requestStoragePermission(3, position);
                    } break;
                }
                // Shares a text line built from the item; a missing playlist or item shows an
                // error toast instead of opening the share sheet.
                case 4: {
                    if (shareEnabled) {
                        Intent share = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String nowPlaying = getListeningText(audioItem);
                                if (nowPlaying.length() == 0) nowPlaying = getString(R.string.listening_to, AdConfig.getAppName(this, appLabelId));
                                share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        if (share != null) startActivity(share);
                    } break;
                }
                // Download that plays the track when finished; the analytics calls run only when
                // the download was handed off.
                case 11: {
                    if (enqueueDownload(position)) {
                        getEventName(); getActivityTitleForAnalytics();
                    }
                    break;
                }
                // Download without autoplay.
                case 12: { queueDownload(position); break; }
                // Cancels the cache download of this row's url; this needs a bound cache service.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) audioCacheService.cancelDownload(audioItem.url);
                    }
                    break;
                }
                // Both groups start this row through playTrack.
                case 14:
                case 15: {
                    playTrack(position);
                    getEventName(); getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // Pause and stop act only when this playlist is the service's and the position
                    // is the current track. The position itself is not sent; the service pauses or stops
                    // whatever it is on.
                    if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrentIndex(position)))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                null,
                                this, audioService.getClass());
                        startService(pauseIntent);
                    } break;
                }
                case 17: {
                    if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist()) && (playlist.isCurrentIndex(position)))) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        final Intent stopIntent = new Intent(audioService.getStopAction(),
                                null,
                                this, audioService.getClass());
                        startService(stopIntent);
                    } break;
                }
                // Resets saved progress to 0. For the track the service is on it also seeks to 0;
                // for other rows only the cache entry changes, and only with a bound cache
                // service. Rows are redrawn when anything changed.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean refresh = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) audioCacheService.setProgress(playlist.uriAt(position), 0);
                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.uriAt(position), 0);
                            refresh = true;
                        }
                        if (refresh) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }
                // Deletes the cached copy by direct call when the cache service is bound, or by a
                // DELETE intent that starts the service when it is not.
                case 19: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService == null) {
                                final Intent deleteIntent = new Intent("com.mivorio.dev842139.app982428.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev842139.app982428.extra.FROM_URI", audioItem.url);
                                startService(deleteIntent);
                            } else
                                audioCacheService.delete(audioItem.url);
                        }
                    }
                    break;
                }
                // Groups not listed go to the superclass; every listed group returns true below
                // even when its preconditions failed.
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return true;
        }
        @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio541116_activity_title);
        // The player controls live in a ViewStub; with an inflated id of -1 (View.NO_ID) the
        // inflated layout keeps its own ids, so R.id.play and the other controls are found
        // afterwards.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View v = stub.inflate();
            if (v == null) stub.setVisibility(View.GONE);
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);
        final ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appLabelId == -1) appLabelId = AdConfig.getAppLabelId(this);
        // True when the info dialog was showing or a fetch was under way; either makes the load
        // below pass a maximum age of 0 instead of one day.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SAVED_STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(SAVED_STATE_LAST_BAD_7_HTML);
            // A saved pendingItem means a fetch was running, which also counts as restoring track
            // info.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(SAVED_STATE_GETTING_TRACK_INFO);
            if (pendingItem != null) restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVED_STATE_STATUS_TEXT);
            // Restoring the status text also writes it into the title view.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(SAVED_STATE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_STATE_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }
        final Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a track picked by the intent plays
        // once.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;
        // While the manager is busy loading or expanding, no playlist is built here; it arrives
        // later by broadcast and only the spinner state is restored.
        final boolean isLoadingOrExpanding = Audio541116_PlaylistManager.isLoadingOrExpanding(this);
        if (!isLoadingOrExpanding) {
            // Expandable lists are loaded through the manager from the saved JSON file; 86,400,000
            // ms is one day.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio541116_track_types, R.array.Audio541116_track_files);
            if (playlistExpandable) {
                needRefreshAction = true; loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Plain lists are built at once from the four resource arrays with the stored
                // shuffle and repeat modes, then shown.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio541116/playlist_3";
                Playlist.PlaylistExpander configured = builder.fromResources(this, R.array.Audio541116_track_files, R.array.Audio541116_track_titles, R.array.Audio541116_track_descriptions, R.array.Audio541116_track_types);
                configured.source = Playlist.PlaylistSource.AUTOMATIC;
                configured.shuffleMode = getShuffleMode();
                configured.repeatMode = getRepeatMode();
                configured.className = getClass().getName();
                playlist = configured.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is worked out here too, and it also decides
            // whether the refresh action is shown.
            if (savedInstanceState == null)
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio541116_track_types, R.array.Audio541116_track_files);
            if (Audio541116_PlaylistManager.isExpanding(this)) showRefreshItem();
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        // Current display rotation; -1 stays when no display is returned.
        if (display != null) rotation = display.getRotation();
        // -1 tells applyToolbarColors to take the theme colours until a swatch arrives.
        applyToolbarColors(-1);
    }
        @Override
        protected Dialog onCreateDialog(int id) {
            Dialog dialog = null;
            // Info dialog: the view is inflated fresh and kept in trackInfoView; closing by OK or
            // cancel clears showingTrackInfo so it is not saved as showing.
            if (id == TRACK_INFO_DIALOG_ID) {
                LayoutInflater vi = LayoutInflater.from(this);
                trackInfoView = vi.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) { showingTrackInfo = false; }
                };
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, listener)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) { showingTrackInfo = false; }
                }).create();
            } else if (id == TRACK_INFO_PROGRESS_DIALOG_ID) {
                // Indeterminate progress while the info is fetched. Cancelling stops the task,
                // clears pendingItem and removes the dialog so it is built anew next time; with no
                // task running, cancel leaves the fields alone.
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                        }
                    }
                });
            } else {
                dialog = super.onCreateDialog(id);
            }
            return dialog;
        }
        @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is forced into the toolbar; without shareMenuEnabled it is removed.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);
        // The refresh item is kept only when needed, and a spinner requested before the menu
        // existed is started now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshItem();
        } else {
            refreshItem = null; menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
        @Override
        public void onDelayedAdLoad() {
            super.onDelayedAdLoad();
            AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        }
        @Override
    public void onDestroy() {
            // The running info fetch is cancelled with interruption, so its completion callback
            // does not run for a destroyed screen.
            if (currentTask != null) {
                currentTask.cancel(true);
                currentTask = null;
            }
            pendingItem = null;
            audioService = null;
        super.onDestroy();
    }
        @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            boolean isHandled = false;
        // Handle item selection
        switch (item.getItemId()) {
            // The scroll is saved first because the expand replaces the list and refreshList
            // scrolls back to the saved row.
            case R.id.refresh: {
                saveScrollPosition(); expandPlaylist();
                getEventName(); getActivityTitleForAnalytics();
                isHandled = true;
                break;
            }

            // Share text prefers the service's current track title, unless it is the no-track
            // text, plus the url of a remote track; without a service track it uses this list's
            // current item, and as a last resort the app name.
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) nowPlaying = getString(R.string.listening_to, title);
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) nowPlaying += " ";
                        nowPlaying += audioItem.url;
                    }
                } else if ((playlist != null) && (playlist.currentIndex() != -1))
                    nowPlaying = getListeningText(playlist.currentItem());
                if (nowPlaying.length() == 0) nowPlaying = getString(R.string.listening_to, AdConfig.getAppName(this, appLabelId));
                final Intent play = new Intent(Intent.ACTION_SEND);
                play.setType("text/plain");
                play.putExtra(Intent.EXTRA_TEXT, nowPlaying); startActivity(play);
                isHandled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
                isHandled = true;
                break;
            }

            // Menu choices set the modes without a toast, as the message is null.
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }

            // Repeat choices apply only with a playlist loaded.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    isHandled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    isHandled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    isHandled = true;
                }
                break;
            }

            // Only shows a no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isHandled = true;
                break;
            }

            default:
                break;
        }
        // Items not handled here, including those left false, also go to the superclass.
        return isHandled || super.onOptionsItemSelected(item);
    }
        @Override
        public void onPause() {
            super.onPause();
            // The top visible row is saved on every pause so refreshList can scroll back to it.
            saveScrollPosition(); paused = false;
        }
        @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The info dialog is filled on every show from the saved texts. The title always shows,
        // with a fallback; each other field shows its heading, divider line and text only when its
        // text is non-empty, so blanked fields vanish completely.
        if ((id == TRACK_INFO_DIALOG_ID) && showingTrackInfo && (trackInfoView != null)) {
            TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (view != null) view.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
            View dividerBefore = trackInfoView.findViewById(R.id.artist_heading);
            View dividerAfter = trackInfoView.findViewById(R.id.artist_line);
            view = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null) && trackInfoArtist.length() > 0) {
                if (dividerBefore != null) dividerBefore.setVisibility(View.VISIBLE);
                if (dividerAfter != null) dividerAfter.setVisibility(View.VISIBLE);
                if (view != null) {
                    view.setText(trackInfoArtist);
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                if (dividerBefore != null) dividerBefore.setVisibility(View.GONE);
                if (dividerAfter != null) dividerAfter.setVisibility(View.GONE);
                if (view != null) view.setVisibility(View.GONE);
            }
            dividerBefore = trackInfoView.findViewById(R.id.album_heading);
            dividerAfter = trackInfoView.findViewById(R.id.album_line);
            view = (TextView) trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null) && trackInfoAlbum.length() > 0) {
                if (dividerBefore != null) dividerBefore.setVisibility(View.VISIBLE);
                if (dividerAfter != null) dividerAfter.setVisibility(View.VISIBLE);
                if (view != null) {
                    view.setText(trackInfoAlbum);
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                if (dividerBefore != null) dividerBefore.setVisibility(View.GONE);
                if (dividerAfter != null) dividerAfter.setVisibility(View.GONE);
                if (view != null) view.setVisibility(View.GONE);
            }
            dividerBefore = trackInfoView.findViewById(R.id.year_heading);
            dividerAfter = trackInfoView.findViewById(R.id.year_line);
            view = (TextView) trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null) && trackInfoYear.length() > 0) {
                if (dividerBefore != null) dividerBefore.setVisibility(View.VISIBLE);
                if (dividerAfter != null) dividerAfter.setVisibility(View.VISIBLE);
                if (view != null) {
                    view.setText(trackInfoYear);
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                if (dividerBefore != null) dividerBefore.setVisibility(View.GONE);
                if (dividerAfter != null) dividerAfter.setVisibility(View.GONE);
                if (view != null) view.setVisibility(View.GONE);
            }
            dividerBefore = trackInfoView.findViewById(R.id.shoutcast_heading);
            dividerAfter = trackInfoView.findViewById(R.id.shoutcast_line);
            view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null) && trackInfoShoutcast.length() > 0) {
                if (dividerBefore != null) dividerBefore.setVisibility(View.VISIBLE);
                if (dividerAfter != null) dividerAfter.setVisibility(View.VISIBLE);
                if (view != null) {
                    view.setText(trackInfoShoutcast);
                    view.setVisibility(View.VISIBLE);
                }
            } else {
                if (dividerBefore != null) dividerBefore.setVisibility(View.GONE);
                if (dividerAfter != null) dividerAfter.setVisibility(View.GONE);
                if (view != null) view.setVisibility(View.GONE);
            }
            dividerBefore = trackInfoView.findViewById(R.id.description_heading);
            dividerAfter = trackInfoView.findViewById(R.id.description_line);
            view = (TextView) trackInfoView.findViewById(R.id.description_text);
            if ((trackInfoDescription != null) && trackInfoDescription.length() > 0) {
                if (dividerBefore != null) dividerBefore.setVisibility(View.VISIBLE);
                if (dividerAfter != null) dividerAfter.setVisibility(View.VISIBLE);
                if (view != null) {
                    view.setText(trackInfoDescription);
                    view.setVisibility(View.VISIBLE);
                    // The scroll position is restored only with a description, and posted so it
                    // runs after this prepare step has set the text.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                        public void run() { scrollView.scrollTo(0, trackInfoScrollY); }
                    });
                    }
                }
            } else {
                if (dividerBefore != null) dividerBefore.setVisibility(View.GONE);
                if (dividerAfter != null) dividerAfter.setVisibility(View.GONE);
                if (view != null) view.setVisibility(View.GONE);
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG_ID) {
            // Preparing the progress dialog is what starts the info load. The task's callback ends
            // in showTrackInfo or the tag callback, which replaces this dialog with the info dialog.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams fetch stream statistics unless the url matches lastBadHtml, in
                // which case empty info is shown without a network call.
                if (item.source.isLive()) {
                    if (hasChangedSinceLast(item.url)) {
                        pendingItem = item;
                        Audio541116StreamInfoListener callback = new Audio541116StreamInfoListener(this, item);
                        ShoutcastTask task = new ShoutcastTask(callback);
                        currentTask = task;
                        task.execute(new String[] { item.url });
                    } else
                        showTrackInfo(item, ShoutcastInfo.empty());
                } else {
                    pendingItem = item;
                    Audio541116TrackInfoCallback callback = new Audio541116TrackInfoCallback(this, item);
                    // Bundled assets are opened from the app's assets. Any other uri is read from
                    // its file or fetched.
                    if (item.isAsset()) {
                        MetadataTask task = new MetadataTask(callback);
                        currentTask = task;
                        try {
                            // Asset paths are prefixed with the playlist folder, or Audio541116
                            // with no playlist; for example folder music and url a.mp3 open
                            // music/a.mp3, while an empty folder uses the url unchanged.
                            String trackUri = item.url; String folder = playlist != null ? playlist.folder : "Audio541116";
                            if (folder != null && !"".equals(folder)) trackUri = folder + "/" + trackUri;
                            AssetFileDescriptor afd = getAssets().openFd(trackUri);
                            task.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null; pendingItem = null;
                            if (handler != null) handler.post(new Audio541116ItemRunnable(this, item));
                        }
                    } else {
                        MetadataTask task = new MetadataTask(callback);
                        currentTask = task;
                        task.execute(new String[] { item.url });
                    }
                }
            } else if (handler != null) handler.post(new Audio541116TrackInfoErrorRunnable(this));
        }
    }
        @Override
        public boolean onPrepareOptionsMenu(Menu menu) {
            // Checks the submenu entries that match the current modes each time the menu is shown;
            // any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
            final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
            if (shuffleItem != null) {
                SubMenu shuffleMenu = shuffleItem.getSubMenu();
                if (shuffleMenu != null) {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    int whichItem = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                    MenuItem item = shuffleMenu.findItem(whichItem);
                    if (item != null) item.setChecked(true);
                }
            }
            final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
            if (repeatItem != null) {
                SubMenu repeatMenu = repeatItem.getSubMenu();
                if (repeatMenu != null) {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    int whichItem = R.id.repeat_mode_off;
                    switch (repeatMode) {
                        case ONE_TRACK:
                            whichItem = R.id.repeat_mode_single;
                            break;
                        case ALL_TRACKS:
                            whichItem = R.id.repeat_mode_all;
                            break;
                        default:
                            break;
                    }
                    MenuItem item = repeatMenu.findItem(whichItem);
                    if (item != null) item.setChecked(true);
                }
            }
            return super.onPrepareOptionsMenu(menu);
        }
        @Override
        public void onRequestPermissionsResult(int requestCode,
                                               String permissions[], int[] grantResults) {
            // The request code is the type number from requestStoragePermission; type 3 (alarm)
            // becomes sound type 4, as getSoundTypeName expects. A denied or empty result sets
            // nothing.
            switch (requestCode) {
                case REQUEST_WRITE_EXTERNAL_RINGTONE:
                    if ((grantResults.length > 0)
                            && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                        setSystemSound(pendingRequestValue, 1);
                    break;
                case REQUEST_WRITE_EXTERNAL_NOTIFICATION:
                    if ((grantResults.length > 0)
                            && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                        setSystemSound(pendingRequestValue, 2);
                    break;
                case REQUEST_WRITE_EXTERNAL_ALARM:
                    if ((grantResults.length > 0)
                            && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                        setSystemSound(pendingRequestValue, 4);
                    break;
                default:
                    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            // The pending request is cleared after every result, including codes passed to the
            // superclass.
            pendingRequestType = -1; pendingRequestValue = -1;
        }
        @Override
        protected void onRestart() {
            super.onRestart();
            // Returning to a stopped screen with an expandable list repeats the manager's last
            // finished step: an expanded list is expanded again, and a saved one is loaded with a
            // one-day maximum age.
            if (playlistExpandable) {
                AdLoader.refresh();
                final PlaylistStatus status = Audio541116_PlaylistManager.readStatus(this);
                if (status == PlaylistStatus.EXPANDED)
                    expandPlaylist();
                else if (status == PlaylistStatus.SAVED)
                    loadPlaylist(86400000L);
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
        paused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
        @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // pendingItem is saved only when set, so its absence on restore means no fetch was
        // running.
        if (pendingItem != null)
            savedInstanceState.putParcelable(SAVED_STATE_GETTING_TRACK_INFO, pendingItem);
        savedInstanceState.putString(SAVED_STATE_LAST_BAD_7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SAVED_STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll key is written only while the dialog is showing, so onCreate reads 0
        // otherwise.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt(SAVED_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(SAVED_STATE_TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(SAVED_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(SAVED_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(SAVED_STATE_TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(SAVED_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(SAVED_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(SAVED_STATE_START_PROGRESS, startProgressWhenReady);
        savedInstanceState.putBoolean(SAVED_STATE_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(SAVED_STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(SAVED_STATE_STATUS_TEXT, statusText);
    }
        @Override
        public void onStart() {
            super.onStart();
            // The player type is read again on each start.
            streamType = PodcastPreferences.getPlayerType(this);
            boolean bound = serviceBound;
            // Binds rather than starts the service; serviceBinding blocks a second bind until
            // onStop even before the connection arrives.
            if (!bound && !serviceBinding) {
                serviceBinding = true;
                final Intent startIntent = new Intent("com.mivorio.dev842139.app982428.audio.action.START",
                        null, this,
                        AudioService.class);
                startIntent.putExtra("com.mivorio.dev842139.app982428.extra.PLAYER_TYPE", 0);
                bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            // cacheBound takes bindService's result, so it is true once the bind is accepted,
            // before onServiceConnected runs.
            if (!cacheBound) cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            // Each receiver is registered only when not already held, and onStop unregisters and
            // clears it, so registrations stay paired across start and stop.
            if (audioServiceReceiver == null) {
                IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app982428.broadcast.STATE_CHANGED");
                intentFilter.addAction("com.mivorio.dev842139.app982428.broadcast.NOW_PLAYING_TEXT_CHANGED");
                intentFilter.addAction("com.mivorio.dev842139.app982428.broadcast.POSITION_CHANGED");
                intentFilter.addAction("com.mivorio.dev842139.app982428.broadcast.TRACK_CHANGED");
                intentFilter.addAction("com.mivorio.dev842139.app982428.broadcast.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                audioServiceReceiver = new AudioServiceReceiver();
                if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
            if (setRingtoneReceiver == null) {
                IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app982428.SetRingtoneService.RINGTONE_SET");
                intentFilter.addAction("com.mivorio.dev842139.app982428.SetRingtoneService.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                setRingtoneReceiver = new SetRingtoneReceiver();
                if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
            if (playlistManagerReceiver == null) {
                IntentFilter intentFilter = new IntentFilter("com.mivorio.dev842139.app982428.Audio541116.PlaylistManager.broadcast.PLAYLIST_LOADED");
                intentFilter.addAction("com.mivorio.dev842139.app982428.Audio541116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intentFilter.addAction("com.mivorio.dev842139.app982428.Audio541116.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intentFilter.addAction("com.mivorio.dev842139.app982428.Audio541116.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                intentFilter.addAction("com.mivorio.dev842139.app982428.Audio541116.PlaylistManager.broadcast.ERROR");
                intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
                playlistManagerReceiver = new PlaylistManagerReceiver();
                if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
            // Redraws from whatever service reference is held now; the connection callback redraws
            // again once bound.
            updatePlayerUi();
        }
        @Override
    public void onStop() {
        super.onStop();
        // Saves an expandable list unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio541116_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        if (cacheTask != null) { cacheTask.cancel(true); cacheTask = null; }
        // Unbinds from both services and drops the receivers; the views are nulled so
        // setTrackTitle and updatePlayerUi look them up afresh.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false; serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false; audioCacheService = null;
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
        titleView = null;
        seekBar = null;
        hideRefreshItem();
    }
        @Override
        protected void onToolbarSwatchReady(@ColorInt int swatchColor, @ColorInt int swatchTextColor) {
            // -1 means no swatch colour: the controls keep their background and applyToolbarColors
            // falls back to the theme colour.
            if (swatchColor != -1) {
                toolbarColor = swatchColor;
                final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
                if (controls != null) controls.setBackgroundColor(toolbarColor);
            }
            @ColorInt int swatchTitleTextColor = swatchTextColor;
            applyToolbarColors(swatchTitleTextColor);
        }
        @Override
        protected void onUserLeaveHint() {
        }
        @Override
        protected void setContentView() {
            setContentView(R.layout.audio_main);
        }
        /**
         * primaryColor comes from the swatch text colour, or with -1 from the toolbar theme's base
         * colour, unchanged if that theme attribute is 0. secondaryColor starts equal and becomes
         * the theme's secondary text colour for that primary. Buttons, title and times take
         * primary; the shuffle and repeat indicators take secondary until their update methods
         * recolour them.
         */
        private void applyToolbarColors(@ColorInt int swatchTitleTextColor) {
            if (swatchTitleTextColor == -1) {
                int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
                if (theme != 0) {
                    primaryColor = ThemeUtils.getBaseColor(ThemeUtils.getThemedContext(this, theme));
                }
            } else
                primaryColor = swatchTitleTextColor;
            secondaryColor = primaryColor;
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
            }
            final ImageView playView = (ImageView) findViewById(R.id.play);
            if (playView != null) playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            final ImageView pauseView = (ImageView) findViewById(R.id.pause);
            if (pauseView != null) pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            final TextView titleView = (TextView) findViewById(R.id.track_title);
            if (titleView != null) titleView.setTextColor(primaryColor);
            final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
            if (currentTimeView != null) currentTimeView.setTextColor(primaryColor);
            final ImageView prevButton = (ImageView) findViewById(R.id.prev);
            if (prevButton != null) prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            final ImageView nextButton = (ImageView) findViewById(R.id.next);
            if (nextButton != null) nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
            final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
            if (shuffleIndicator != null) shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
            if (repeatIndicator != null) repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
            if (totalTimeView != null) totalTimeView.setTextColor(primaryColor);
        }
        /**
         * Returns audio_event.
         */
        private static String getEventName() {
            return "Audio".toLowerCase() + "_event";
        }
        /**
         * Holds the shuffle and repeat mode names, separate from the activity preferences used for
         * the scroll state.
         */
        private SharedPreferences getPrefs() {
            return getSharedPreferences("com.mivorio.dev842139.app982428.AudioActivity", Context.MODE_PRIVATE);
        }
        /**
         * Asks the playlist manager to load the saved JSON list, passing maxAge as the maximum age
         * in ms; the answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads
         * to expandPlaylist.
         */
        private void loadPlaylist(long maxAge) {
            Intent intent = new Intent("com.mivorio.dev842139.app982428.Audio541116.PlaylistManager.action.LOAD", null,
                    this, Audio541116_PlaylistManager.class);
            intent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.FILENAME", "Audio541116_playlist.json");
            intent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
            startService(intent);
        }
        /**
         * Creates the adapter on first use and later swaps in the current playlist, then scrolls
         * back, resyncs the cache when bound, and may auto-play.
         */
        private void refreshList() {
            if (recyclerView == null) return;
            if (recyclerView.getAdapter() == null)
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio541116));
            else {
                final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(playlist);
            }
            restoreScrollPosition();
            if (audioCacheService != null) syncCache();
            if ((playlist != null) && (audioService != null)) {
                // Auto-play never interrupts this list: it runs only when the service is stopped,
                // or paused on another list. autoPlayTrack is consumed either way, so with the
                // service playing this list, index 3 is not played and is reset to -1.
                if (autoPlayTrack >= 0) {
                    boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else {
                    // Without a pending request nothing more happens.
                    if (!autoPlayPending) return;
                    boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
                        playTrack(0);
                    }
                }
                autoPlayPending = false;
            }
        }
        /**
         * The stored preference wins; loadRepeatPref returns null only when preferences are
         * unavailable, and then the playlist's mode, the service's mode or OFF is used, in that
         * order.
         */
        private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatPref();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else {
                if (audioService != null)
                    repeatMode = audioService.getRepeatMode();
                else
                    repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
        /**
         * Same order as getRepeatMode: stored preference, then playlist, then service, then
         * SEQUENTIAL.
         */
        private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else {
                if (audioService != null)
                    shuffleMode = audioService.getShuffleMode();
                else
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
        /**
         * A missing key reads as OFF; a stored name that is not a RepeatMode constant makes
         * valueOf throw IllegalArgumentException.
         */
        private Playlist.RepeatMode loadRepeatPref() {
            SharedPreferences prefs = getPrefs();
            Playlist.RepeatMode repeatMode = null;
            if (prefs != null) {
                String repeatModeName = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
                repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
            }
            return repeatMode;
        }
        /**
         * A missing key reads as SEQUENTIAL; a stored name that is not a ShuffleMode constant
         * makes valueOf throw IllegalArgumentException.
         */
        private Playlist.ShuffleMode loadShufflePref() {
            SharedPreferences prefs = getPrefs();
            Playlist.ShuffleMode shuffleMode = null;
            if (prefs != null) {
                String shuffleModeName = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
                shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
            }
            return shuffleMode;
        }
        /**
         * Scrolls to the row index saved by saveScrollPosition, or to row 0 when none is stored.
         */
        private void restoreScrollPosition() {
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
            }
        }
        /**
         * Stores the first fully visible row (0 when none is fully visible) plus the list's
         * playback state and current track; commit writes synchronously before returning.
         */
        private void saveScrollPosition() {
            if (layoutManager != null) {
                int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
                if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
                SharedPreferences prefs = getPreferences(0);
                if (prefs != null) {
                    SharedPreferences.Editor editor = prefs.edit();
                    if (editor != null) {
                        editor.putInt("listIndex", listIndex);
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
         * Applies the mode to the service and this list, redraws the indicator and stores it, so
         * getRepeatMode returns it on later starts; a null or empty message shows no toast.
         */
        private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) showToast(toastMessage);
    }
        /**
         * The local playlist is reshuffled on every switch to SHUFFLE. The service's list is
         * reshuffled only when it is another object, so one list is not shuffled twice.
         */
        private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist serviceList = null;
        if (audioService != null) serviceList = audioService.getPlaylist();
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && ((playlist == null) || !serviceList.isSameInstance(playlist))) serviceList.shuffle();
        }
        updateShuffleIndicator(shuffleMode);
        // The mode is stored as well, so getShuffleMode returns it on later starts.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) showToast(toastMessage);
    }
        /**
         * Marks the index current in this list, then looks the item up through the adapter; with
         * no item there or no service nothing is sent. Otherwise the service gets this list and a
         * play intent for that index.
         */
        private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent playIntent = new Intent(audioService.getPlayAction(),
                    null,
                    this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev842139.app982428.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // titleView is cleared so the next updatePlayerUi takes the new track's title.
            titleView = null;
            // If the connection was lost while the service reference remained, the play intent is
            // also used to bind again; otherwise the controls are redrawn now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection,
                        Context.BIND_AUTO_CREATE);
            } else
                updatePlayerUi();
        }
    }
        /**
         * Queues a download of a remote, non-live row without autoplay; when the cache service is
         * not bound, a DOWNLOAD intent with AUTOPLAY false starts it. Local and live rows are
         * ignored.
         */
        private void queueDownload(int index) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
                    Intent downloadIntent;
                    if (audioCacheService == null) {
                        downloadIntent = new Intent("com.mivorio.dev842139.app982428.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev842139.app982428.extra.FROM_URI", audioItem.url);
                        downloadIntent.putExtra("com.mivorio.dev842139.app982428.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                    else
                            audioCacheService.download(audioItem.url);
                }
            }
        }
        // Returns true when a download with autoplay was handed to the cache service
        private boolean enqueueDownload(int index) {
        if (playlist != null) {
            final AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive()) {
                // With flags 0, a PendingIntent equal in intent and request code to an existing
                // one reuses that one's extras. Each intent therefore gets a fresh RequestCodes
                // code.
                final int requestCode = RequestCodes.next();
                // The play intent carries the track index, playlist id, manager prefix, an
                // optional title, and a PendingIntent that asks the manager to load this list's
                // JSON file.
                final Playlist thePlaylist = playlist;
                final String title = audioItem.title;
                final Intent playAction = new Intent("com.mivorio.dev842139.app982428.audio.action.PLAY", null, this,
                        AudioService.class);
                playAction.putExtra("com.mivorio.dev842139.app982428.extra.TRACK_INDEX", index);
                playAction.putExtra("com.mivorio.dev842139.app982428.extra.PLAYER_TYPE", 0);
                if (thePlaylist != null) playAction.putExtra("com.mivorio.dev842139.app982428.extra.PLAYLIST_ID", thePlaylist.id);
                playAction.putExtra("com.mivorio.dev842139.app982428.extra.PLAYLIST_MANAGER_PREFIX", Audio541116_PlaylistManager.getPrefix());
                if ((title != null) && !title.isEmpty())
                    playAction.putExtra("com.mivorio.dev842139.app982428.extra.TITLE", title);
                Intent loadIntent = Audio541116_PlaylistManager.createLoadIntent(this, "Audio541116_playlist.json");
                PendingIntent pendingLoadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                playAction.putExtra("com.mivorio.dev842139.app982428.extra.PLAYLIST_LOAD_INTENT",
                        pendingLoadIntent);
                final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playAction, 0);
                // The cache service gets the play PendingIntent for autoplay, directly when bound
                // or inside a DOWNLOAD intent with AUTOPLAY true.
                if (pendingIntent != null) {
                    if (audioCacheService != null)
                        audioCacheService.startDownload(audioItem.url, false, true, pendingIntent);
                    else {
                        final Intent downloadIntent = new Intent("com.mivorio.dev842139.app982428.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev842139.app982428.extra.FROM_URI", audioItem.url);
                        downloadIntent.putExtra("com.mivorio.dev842139.app982428.extra.AUTOPLAY", true);
                        downloadIntent.putExtra("com.mivorio.dev842139.app982428.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(downloadIntent);
                    }
                    return true;
                } else
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
        }
        return false;
    }
        /**
         * The list is placed in the manager's static current-playlist slot before the SAVE intent
         * starts the manager.
         */
        private void savePlaylist() {
            Intent intent = new Intent("com.mivorio.dev842139.app982428.Audio541116.PlaylistManager.action.SAVE", null,
                    this, Audio541116_PlaylistManager.class);
            intent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.FILENAME", "Audio541116_playlist.json");
            Audio541116_PlaylistManager.setCurrentPlaylist(playlist);
            startService(intent);
        }
        // Hands the loaded playlist to the service, keeping the service's current track where possible
        private void syncServicePlaylist(Playlist newPlaylist) {
            // Both receivers set the playlist field to newPlaylist before calling, so matches
            // compares the service's list with the new one. If it neither matches nor isSameAs the
            // new list, the method returns and the service keeps its own list.
            if (audioService != null && newPlaylist != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null) {
                    Playlist.prepare();
                    if (!serviceList.matches(playlist)) {
                        if (!serviceList.isSameAs(newPlaylist)) return;
                        // When the service's recorded index no longer points at the item it is on,
                        // that item is looked up in the new list, first as an item and then by
                        // url; a valid result becomes the new list's current index, otherwise the
                        // new list keeps its own.
                        int currentTrack = serviceList.currentIndex();
                        if (currentTrack == -1 || !AudioItem.isSameTrack(serviceList.getItem(currentTrack), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                currentTrack = newPlaylist.indexOf(currentItem);
                                if (currentTrack == -1)
                                    currentTrack = newPlaylist.indexOf(currentItem.url);
                            } else
                                currentTrack = -1;
                        }
                        if (newPlaylist.isValidIndex(currentTrack))
                            newPlaylist.setCurrentIndex(currentTrack);
                    }
                    // The new list takes the service's playback state before the hand-over; a
                    // service with no list simply receives the new one.
                    newPlaylist.playbackState = audioService.getState();
                }
                audioService.setPlaylist(newPlaylist);
                audioService.startIndex = 0;
            }
        }
        /**
         * Below API level M writing system settings needs no runtime grant, so the answer is true.
         */
        private boolean canWriteSettings() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
            return Settings.System.canWrite(this);
        }
        /**
         * True only for a non-null url that differs from lastBadHtml; while lastBadHtml is null
         * every url passes.
         */
        private boolean hasChangedSinceLast(String html) {
            return (html != null) && !html.equals(lastBadHtml);
        }
        /**
         * Assumes a radio when no TelephonyManager is returned; only PHONE_TYPE_NONE counts as no
         * radio.
         */
        private boolean hasPhoneRadio() {
            TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
            if (manager == null) return true;
            int mode = manager.getPhoneType();
            if (mode == TelephonyManager.PHONE_TYPE_NONE) return false;
            return true;
        }
        private static boolean isExternalStorageMounted() {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
                return true;
            else
                return false;
        }
        /**
         * True only with a bound cache service, a non-empty name and an existing file at the cache
         * path for that name.
         */
        private boolean isCachedFile(String fileName) {
            return audioCacheService != null && fileName != null && fileName.length() > 0
                    && new File(audioCacheService.getCachePath(fileName)).exists();
        }
        /**
         * Remembers the request, then explains it and, on OK, opens the system write-settings
         * screen for this package with REQUEST_WRITE_SETTINGS, where onActivityResult takes over;
         * cancel or dismissal clears the request.
         */
        private void requestSettingsPermission(final int requestType, final int requestValue) {
            pendingRequestType = requestType;
            pendingRequestValue = requestValue;
            DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev842139.app982428"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default: {
                            pendingRequestType = -1;
                            pendingRequestValue = -1;
                            break;
                        }
                    }
                } };
            DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingRequestValue = -1;
                } };
            showPermissionDialog(getString(R.string.write_settings_permission_request), okListener, onCancelListener);
        }
        /**
         * With storage access already granted, the sound is set at once (type 3 becomes sound type
         * 4) and the request is cleared. Otherwise the system prompt runs with the type number as
         * request code, after an explanation dialog when the platform asks for a rationale, and
         * onRequestPermissionsResult finishes it.
         */
        private void requestStoragePermission(int requestType, int position) {
            pendingRequestType = requestType;
            pendingRequestValue = position;
            int sdkPermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (sdkPermissionCheck != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE: {
                                    String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                    // Uses the stored type, which the dialog's negative and cancel
                                    // paths clear instead.
                                    ActivityCompat.requestPermissions(Audio541116.this,
                                            new String[] { permission }, pendingRequestType);
                                    break;
                                }
                                case DialogInterface.BUTTON_NEGATIVE:
                                default: {
                                    pendingRequestType = -1;
                                    pendingRequestValue = -1;
                                    break;
                                }
                            }
                        } };
                    DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingRequestValue = -1;
                        } };
                    showPermissionDialog(getString(R.string.file_save_permission_request), okListener, onCancelListener);
                } else {
                    String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                    ActivityCompat.requestPermissions(this, permissions, requestType);
                }
            } else {
                switch (requestType) {
                    case 1:
                        setSystemSound(position, 1); break;
                    case 2:
                        setSystemSound(position, 2); break;
                    case 3:
                        setSystemSound(position, 4); break;
                    default:
                        break;
                }
                pendingRequestType = -1;
                pendingRequestValue = -1;
            }
        }
        /**
         * Stops the blink and leaves the time visible; needs the time view to have been looked up
         * already.
         */
        private void resetTitleBlink() {
            if ((blinkTask != null) && (currentTimeView != null)) {
                blinkTask.stop(); currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        private void setCurrentTimeText(String text) {
            if (currentTimeView == null)
                currentTimeView = (TextView) findViewById(R.id.time_current);
            if (currentTimeView != null) currentTimeView.setText(text);
        }
        /**
         * Checks in order: external storage mounted, a playlist, a valid row, not a live stream,
         * and for ringtones (type 1) a phone radio; each failure shows its own toast. If all pass,
         * SetRingtoneService gets the item, the playlist folder and the type.
         */
        private void setSystemSound(int position, int type) {
            if (isExternalStorageMounted()) {
                Playlist serviceList = playlist;
                if (serviceList != null) {
                    AudioItem audioItem = serviceList.isValidIndex(position) ? serviceList.getItem(position) : null;
                    if (audioItem != null) {
                        if (audioItem.source.isLive()) {
                            String typeName = getSoundTypeName(type);
                            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                        } else if (hasPhoneRadio() || type != 1) {
                            Intent intent = new Intent(Audio541116.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev842139.app982428.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev842139.app982428.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev842139.app982428.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                String typeName = getSoundTypeName(type);
                Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
            }
        }
        /**
         * Maps sound types 1, 2 and 4 to their names for toasts; any other value throws
         * IllegalArgumentException, and every caller in this class passes one of those three.
         */
        private String getSoundTypeName(int type) {
        int nameId;
        switch (type) {
            case 1:
                nameId = R.string.ringtone; break;

            case 2:
                nameId = R.string.notification_sound; break;

            case 4:
                nameId = R.string.alarm_sound; break;

            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        String name = getString(nameId);
        return name;
    }
        private void setTotalTimeText(String text) {
            if (totalTimeView == null)
                totalTimeView = (TextView) findViewById(R.id.time_total);
            if (totalTimeView != null) totalTimeView.setText(text);
        }
        /**
         * statusText is updated even when the view is missing, so the text still reaches
         * onSaveInstanceState.
         */
        private void setTrackTitle(String text) {
            statusText = text;
            if (titleView == null)
                titleView = (TextView) findViewById(R.id.track_title);
            if (titleView != null) titleView.setText(text);
        }
        /**
         * One listener serves both buttons and tells them apart by which; a dismissal goes to the
         * cancel listener.
         */
        private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener onCancelListener) {
            new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(onCancelListener).create().show();
        }
        /**
         * Expands the refresh spinner, or, when the menu is not built yet, defers it through
         * startProgressWhenReady.
         */
        private void showRefreshItem() {
            if (refreshItem != null) {
                MenuItemCompat.expandActionView(refreshItem);
                startProgressWhenReady = false;
            } else
                startProgressWhenReady = true;
        }
        private void hideRefreshItem() {
            if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
            startProgressWhenReady = false;
        }
        /**
         * Clears the fetch state at once and posts the dialog swap to the handler created with
         * this activity, so the dialog work runs on that thread whichever thread calls in.
         */
        void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
            currentTask = null;
            pendingItem = null;
            if (handler != null) handler.post(new Runnable() { public void run() {
                removeDialog(TRACK_INFO_PROGRESS_DIALOG_ID);
                String shoutcast;
                // Empty info is detected by reference to ShoutcastInfo.empty(). A different empty
                // ShoutcastInfo instance would take the metadata branch.
                if (info != null && info != ShoutcastInfo.empty()) {
                    // With stream info, the stream's title follows the item title after a blank
                    // line; item Radio and stream title Song give Radio, blank line, Song. The
                    // stream block lists status, current and unique listeners, peak, maximum and
                    // bitrate on separate lines.
                    String lineBreak = System.getProperty("line.separator");
                    trackInfoTitle = info.getTitle().length() > 0 ? item.title + lineBreak + lineBreak + info.getTitle() : item.title;
                    shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineBreak + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineBreak +  getString(R.string.metadata_max_listeners, info.maxListeners) + lineBreak + getString(R.string.metadata_bitrate, info.bitrate);
                } else {
                    trackInfoTitle = item.title;
                    shoutcast = "";
                }
                trackInfoShoutcast = shoutcast;
                // Artist, album and year are blanked so onPrepareDialog hides those sections; the
                // description comes from the item and the scroll starts at the top.
                trackInfoArtist = ""; trackInfoAlbum = ""; trackInfoYear = "";
                trackInfoDescription = item.description; trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(TRACK_INFO_DIALOG_ID);
            } });
        }
        /**
         * Reuses one Toast and replaces its text, so a new message takes over the one already
         * shown.
         */
        private void showToast(String message) {
            if (message != null && message.length() > 0) {
                if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
        /**
         * Finds the seek bar again and shows real progress only when the service holds this list;
         * otherwise every control resets to zero, the title shows the no-track text and the rows
         * are redrawn.
         */
        private void updatePlayerUi() {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
            if (seekBar != null) {
                if ((audioService != null) && isPlayingCurrentPlaylist()) {
                    seekBar.setEnabled(true);
                    if (audioService.hasTrack()) {
                        // The seek bar's range is the track duration, so progress uses the same
                        // units as getPosition and seekTo.
                        seekBar.setMax(audioService.getDuration());
                        // The service title is taken only when the title view must be looked up
                        // again, no text is held, or the text is the no-track placeholder, so
                        // now-playing or error texts set by broadcasts are kept.
                        if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                            setTrackTitle(audioService.getTrackTitle());
                        int position = audioService.getPosition();
                        if (position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormat.format(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                        int duration = audioService.getDuration();
                        if (duration != -1)
                            setTotalTimeText(TimeFormat.format(duration));
                        else
                            setTotalTimeText("0:00");
                        if (audioService.isPlaying())
                           seekBar.postDelayed(progressUpdater, 1000);
                    } else
                        seekBar.setProgress(0);
                    // A user drag seeks the service only while it still holds this list; the time
                    // label follows the drag either way.
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser && (audioService != null)) {
                                if (isPlayingCurrentPlaylist())
                                    audioService.seekTo(progress);
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                        public void onStartTrackingTouch(SeekBar seekBar) { }
                        public void onStopTrackingTouch(SeekBar seekBar) { }
                    });
                    // The buttons follow the service's playing flag; updatePlayPauseButtons checks
                    // list ownership again.
                    updatePlayPauseButtons(audioService.isPlaying());
                } else {
                    seekBar.setEnabled(false);
                    seekBar.setProgress(0);
                    updatePlayPauseButtons(false);
                    setCurrentTimeText("0:00");
                    setTotalTimeText("0:00");
                    setTrackTitle(getString(R.string.no_track));
                    resetTitleBlink();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }
        /**
         * Places a template list (id, source, modes, class name), built without the resource
         * arrays, in the manager's static slot, then asks the manager to expand it from the four
         * arrays and save it to the JSON file. The spinner runs until PLAYLIST_EXPANDED or an
         * ERROR_EXPANDING status.
         */
        private void expandPlaylist() {
            final Intent intent = new Intent("com.mivorio.dev842139.app982428.Audio541116.PlaylistManager.action.EXPAND", null,
                    getApplicationContext(), Audio541116_PlaylistManager.class);
            final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            builder.id = "Audio541116/playlist_3";
            builder.source = Playlist.PlaylistSource.AUTOMATIC;
            builder.shuffleMode = getShuffleMode();
            builder.repeatMode = getRepeatMode();
            builder.className = getClass().getName();
            Audio541116_PlaylistManager.setCurrentPlaylist(builder.build());
            intent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.FILES_RES_ID", R.array.Audio541116_track_files);
            intent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio541116_track_titles);
            intent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio541116_track_descriptions);
            intent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio541116_track_types);
            intent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.FILENAME", "Audio541116_playlist.json");
            intent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshItem();
        }
        /**
         * Builds the title with any album, artist and year in parentheses, then a remote url:
         * title Song, album Live and artist Band give Song (Live, Band), and album plus year
         * without artist give album then year. An item without a title uses its url, and the
         * result is always wrapped in the listening_to string.
         */
        private String getListeningText(AudioItem audioItem) {
            String nowPlaying = "";
            if (audioItem != null) {
                String statusTitle = audioItem.title;
                if (statusTitle != null && statusTitle.length() > 0) {
                    String album = audioItem.album;
                    String artist = audioItem.artist;
                    String year = audioItem.year;
                    boolean hasAlbum = album != null && album.length() > 0;
                    boolean hasArtist = artist != null && artist.length() > 0;
                    boolean hasYear = year != null && year.length() > 0;
                    if (hasAlbum || hasArtist || hasYear) {
                        statusTitle += " (";
                        if (hasAlbum) {
                            statusTitle += album;
                            if (hasArtist) statusTitle += ", " + artist; else if (hasYear) statusTitle += ", " + year;
                            if (hasArtist) {
                                if (hasYear) statusTitle += ", " + year;
                            }
                        } else if (hasArtist) {
                            statusTitle += artist;
                            if (hasYear) statusTitle += ", " + year;
                        } else if (hasYear) statusTitle += year;
                        statusTitle += ")";
                    }
                    if (audioItem.isRemote()) {
                        if (statusTitle.length() > 0) statusTitle += " ";
                        statusTitle += audioItem.url;
                    }
                    nowPlaying = statusTitle;
                } else {
                    String uri = audioItem.url;
                    if (uri != null && uri.length() > 0) nowPlaying = audioItem.url;
                }
            }
            String listeningTitle = getString(R.string.listening_to, nowPlaying);
            return listeningTitle;
        }
        /**
         * Shows exactly one of play and pause: pause only when playPrompt is true and the service
         * holds this list.
         */
        private void updatePlayPauseButtons(boolean playPrompt) {
            boolean isPlaying = playPrompt && isPlayingCurrentPlaylist();
            if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
            if (playButton != null) {
                if (isPlaying)
                    playButton.setVisibility(View.GONE);
                else
                    playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
            if (pauseButton != null) {
                if (isPlaying)
                    pauseButton.setVisibility(View.VISIBLE);
                else
                    pauseButton.setVisibility(View.GONE);
            }
        }
        /**
         * OFF uses the plain icon in secondaryColor, ONE_TRACK the repeat-one icon in
         * primaryColor, and ALL_TRACKS the plain icon in primaryColor.
         */
        private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
            final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
            if (repeatIndicator == null) return;
            @ColorInt int color;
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
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        /**
         * SEQUENTIAL sets the shuffle icon in secondaryColor; SHUFFLE only recolours the current
         * icon with primaryColor.
         */
        private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
            final ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
            if (shuffleIndicator == null) return;
            @ColorInt int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        /**
         * True when the service's list isSameAs this one, whether or not it is playing; most UI
         * updates and the service broadcasts are gated on it.
         */
        private boolean isPlayingCurrentPlaylist() {
            return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        }

    /**
     * Walks this list on a background thread and corrects the cache service's entries against the
     * files on disk and the service's state; it returns whether any entry changed so onPostExecute
     * can redraw the rows.
     */
    final class CacheRefreshTask extends AsyncTask {
        Audio541116 activity;
        @Override
        protected Object doInBackground(Object[] objects) {
            boolean updatedCache = false;
            // Nothing is done without a playlist and a bound cache service, and the result is then
            // false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean streamCacheEnabled = ConnectivityHelper.isCacheEnabled();
                boolean wifiPreloadEnabled = ConnectivityHelper.shouldDownloadQueued();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, each row is compared against an empty
                    // item, so no row counts as current.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // Cancellation is checked before each row, so a cancelled sync stops partway.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String fromUri = item.url;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (activity.audioCacheService.contains(fromUri)) {
                            CacheItem cacheEntry = activity.audioCacheService.getItem(fromUri);
                            // A kept entry is marked incomplete when stream caching is off or its
                            // file is gone.
                            if (cacheEntry.keep) {
                                boolean treatAsDownloaded = streamCacheEnabled && activity.isCachedFile(cacheEntry.fileName);
                                if (!treatAsDownloaded) {
                                    activity.audioCacheService.setCompleted(fromUri, false);
                                    updatedCache = true;
                                }
                            } else if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean treatAsDownloaded = streamCacheEnabled && activity.isCachedFile(cacheEntry.fileName);
                                if (treatAsDownloaded) {
                                    activity.audioCacheService.setCompleted(fromUri, true);
                                } else {
                                    activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                }
                                updatedCache = true;
                            }
                            CacheItem.CacheState state = cacheEntry.state;
                            // Queued entries start downloading when queued downloads are allowed,
                            // for remote non-live items only; entries still marked PLAYING or
                            // STREAMING that are not the service's current track become STOPPED.
                            if (wifiPreloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.source.isLive())
                                    activity.audioCacheService.download(item.url);
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrentItem)) {
                                activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                updatedCache = true;
                            }
                        }
                        // The current track's entry mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused; a stopped service changes nothing.
                        if (samePlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                                updatedCache = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                updatedCache = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run and play states are left as they
                    // are.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String fromUri = item.url;
                        if (activity.audioCacheService.contains(fromUri)) {
                            CacheItem cacheEntry = activity.audioCacheService.getItem(fromUri);
                            if (cacheEntry.keep) {
                                boolean treatAsDownloaded = streamCacheEnabled && activity.isCachedFile(cacheEntry.fileName);
                                if (!treatAsDownloaded) {
                                    activity.audioCacheService.setCompleted(fromUri, false);
                                    updatedCache = true;
                                }
                            } else if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean treatAsDownloaded = streamCacheEnabled && activity.isCachedFile(cacheEntry.fileName);
                                if (treatAsDownloaded) {
                                    activity.audioCacheService.setCompleted(fromUri, true);
                                } else {
                                    activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                }
                                updatedCache = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {

                }
            }
            return updatedCache;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object o) {
            // Rows are redrawn only after an uncancelled run that changed something.
            if ((!isCancelled()) && (Boolean) o && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
            final String action = intent.getAction();
            if ("com.mivorio.dev842139.app982428.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev842139.app982428.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }
    /**
     * Handles service broadcasts only while the service holds this list, so playback of another
     * list leaves these controls untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return;
            if ("com.mivorio.dev842139.app982428.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev842139.app982428.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app982428.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
                AudioService.PlaybackState status = AudioService.PlaybackState.valueOf(stateName);
                switch (status) {
                    // Preparing shows the new title, the pause button and zero progress, and stops
                    // any blink.
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getTrackTitle());
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }

                    // Stopped resets progress and buttons and blanks the title unless it already
                    // reads the no-track text.
                    case Stopped: {
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetTitleBlink();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    // Playing redraws everything, which also posts the one-second progress updater
                    // again.
                    case Playing: {
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    }

                    // Paused shows the play button and starts the time blink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) blinkTask.start();
                        break;
                    }

                    default:
                        break;
                }
                // Rows are redrawn after every state change so each row can reflect it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev842139.app982428.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev842139.app982428.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormat.format(seekPosition));
                }
            } else if ("com.mivorio.dev842139.app982428.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes the no-track placeholder; a non-empty text is blanked
                // instead while the service is stopped and the current title is not the
                // placeholder, matching the Stopped case.
                String text = intent.getStringExtra("com.mivorio.dev842139.app982428.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) text = "";
                setTrackTitle(text);
            } else if ("com.mivorio.dev842139.app982428.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev842139.app982428.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves it as it is.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev842139.app982428.extra.ERROR_MESSAGE");
                if (nowPlayingText != null)
                    setTrackTitle(nowPlayingText);
            }
        }
    }
    /**
     * Installs playlists delivered by the manager through its static slot and follows the
     * manager's progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean playlistIsPlaying;
            if ("com.mivorio.dev842139.app982428.Audio541116.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced: true when the service has no list or
                // holds the old one, so it keeps following this screen's list.
                playlistIsPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The loaded list arrives through the manager's static slot, not the intent, and
                // takes the stored shuffle and repeat modes.
                final Playlist loadedPlaylist = Audio541116_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The freshly loaded list is written straight back through savePlaylist.
                    savePlaylist();
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        final AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkTask != null) blinkTask.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app982428.Audio541116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved list could be loaded, so it is expanded from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("com.mivorio.dev842139.app982428.Audio541116.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                playlistIsPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Expanded lists are not saved here, because expandPlaylist asked the manager to
                // save after expanding.
                final Playlist expandedPlaylist = Audio541116_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playlistIsPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops on EXPANDED even when no list came through.
                hideRefreshItem();
            } else if ("com.mivorio.dev842139.app982428.Audio541116.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev842139.app982428.Audio541116.PlaylistManager.broadcast.ERROR".equals(action)) {
                String readStatus = intent.getStringExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.STATUS");
                if (readStatus != null) {
                    // STATUS must name a PlaylistStatus constant; only ERROR_EXPANDING is acted
                    // on, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(readStatus);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshItem();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
}

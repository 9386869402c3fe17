/*
 * Base of the playlist screens. It builds or loads a Playlist, hands it to the bound AudioService,
 * mirrors the service's broadcasts in the control bar and list, and runs per-track actions through
 * the cache service, SetRingtoneService and a track info lookup. Subclasses supply the
 * PlaylistManager calls and the storage of the track info texts through the abstract methods.
 * onCreate restores state and asks the manager to load or builds from resources; onStart binds
 * both services and registers both receivers; onStop saves, unbinds and unregisters. The lookup
 * starts in onPrepareDialog of the progress dialog and ends in the subclass listeners, which open
 * the info dialog.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * A playlist screen: plays a list of audio tracks with music controls.
 * <p/>
 * The list is built from the screen's four track arrays, or, when it needs expanding, loaded,
 * expanded and saved through the screen's PlaylistManager. A context menu for each track offers
 * track info, setting the track as ringtone, notification or alarm sound, sharing it and keeping
 * an offline copy. An options menu offers shuffle and repeat modes, sharing, going to the current
 * track and refreshing the playlist.
 * <p/>
 * A screen built on this class passes its id and resources to the constructor, makes the calls
 * on its PlaylistManager and owns the track-info fields its lookup listeners fill.
 */
public abstract class AudioActivity extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    // identifiers for the track info and progress dialogs
    static final int TRACK_INFO_DIALOG = 2;
    /**
     * The subclass listeners call removeDialog(3) and showDialog(2) by number, so these two values
     * must stay 3 and 2.
     */
    static final int PROGRESS_DIALOG = 3;

    /**
     * Prefix of the service actions, extras and broadcasts. AudioServiceReceiver strips PACKAGE +
     * "broadcast." from every action it gets.
     */
    private static final String PACKAGE = "com.mivorio.dev842139.app982428.";
    // get the audio service running without starting it in playback mode
    private static final String ACTION_START = PACKAGE + "audio.action.START";
    private static final String EXTRA = PACKAGE + "extra.";
    /**
     * Extras of the PlaylistManager services use their own prefix, separate from EXTRA.
     */
    private static final String MANAGER_EXTRA = PACKAGE + "PlaylistManager.extra.";
    // a saved playlist up to 24 h old is accepted
    private static final long MAX_AGE_MILLISECS = 86400000L;

    /**
     * These three codes also pick the sound type in soundTypeOf and form the range 1 to 3 tested
     * in onRequestPermissionsResult, so they must stay consecutive.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
    /**
     * Request code of the system write-settings screen, checked in onActivityResult; it lies
     * outside 1 to 3, so it never reads as a sound request.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Colours for setColorFilter and setTextColor. They differ only in the top byte, so inactive
     * indicators look dimmed next to active ones.
     */
    private static final int ACTIVE_ICON_COLOR = 0xdfffffff;
    private static final int INACTIVE_ICON_COLOR = 0x60ffffff;

    /**
     * Static, so one helper serves every playlist screen in the process.
     */
    private static MivorioActivity.ParentHelper activityHelper = new MivorioActivity.ParentHelper();

    /** The screen id, e.g. "Audio541093"; it names the manager's actions and the saved files. */
    private final String screenId;
    /**
     * Set as the id of every playlist newExpander builds, so resource-built, loaded and expanded
     * playlists of this screen all carry it.
     */
    private final String playlistId;
    /**
     * Sent with every manager request and with the load request inside createPlayIntent, e.g.
     * "Audio541250_playlist.json".
     */
    private final String playlistFileName;
    /**
     * The manager service class that managerIntent addresses explicitly.
     */
    private final Class<?> managerClass;
    private final int titleResId;
    private final int rowLayoutResId;
    /**
     * The four array ids go to Playlist.isExpandable, to the resource build and to the EXPAND
     * request.
     */
    private final int filesResId;
    private final int titlesResId;
    private final int descriptionsResId;
    private final int typesResId;

    /**
     * Kept to read the first completely visible row on save and to scroll back to it.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The list the adapter shows. After onServiceConnected or a manager reply it may be the very
     * object the service holds, so index and mode changes made here reach playback without another
     * setPlaylist.
     */
    Playlist playlist;

    private ImageButton playButton, pauseButton;
    private TextView currentTimeView, totalTimeView, trackTitleView;
    private SeekBar seekBar;
    /**
     * The text last written to the title view. It is saved and restored, and compared with the
     * no_track string to tell the placeholder from a real title.
     */
    private String statusText;
    /**
     * Null until onCreateOptionsMenu runs, and stays null for playlists that are not expandable.
     */
    private MenuItem refreshMenuItem;
    /**
     * Created on the first showToast and reused afterwards.
     */
    private Toast toast;

    /**
     * Set when an expansion starts before the menu exists; onCreateOptionsMenu then expands the
     * refresh item. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Equal to playlistIsExpandable after onCreate; it decides whether the refresh entry stays in
     * the menu.
     */
    private boolean needRefreshAction;
    private boolean playlistIsExpandable;
    /**
     * -1 means none. onServiceConnected or refreshPlaylistAdapter uses it up, whichever first has
     * both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Remember the chosen sound and track while the permission flow leaves the screen; -1 in
     * either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * Scroll offset of the info dialog. It is saved on recreation and reapplied in
     * onPrepareDialog, and the listeners reset it to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * The item being looked up. The context menu sets it before the progress dialog shows, and
     * lookUpTrackInfo reads it. Non-null means a lookup is in progress, which onSaveInstanceState
     * records.
     */
    AudioItem pendingTrackItem;
    /**
     * The running ShoutcastTask or MetadataTask, kept so that cancelling the progress dialog or
     * destroying the screen can cancel it.
     */
    AsyncTask<?, ?, ?> metadataTask;
    /**
     * Set each time the info dialog is created; onPrepareDialog and onSaveInstanceState read its
     * views.
     */
    private View trackInfoView;
    /**
     * Posts to the looper of the thread that created the activity. It moves dialog changes out of
     * onPrepareDialog.
     */
    private final Handler handler = new Handler();

    private AudioService audioService;
    /**
     * bindingPending covers the gap between bindService and onServiceConnected, so onStart does
     * not bind twice and onStop still unbinds.
     */
    private boolean serviceBound;
    private boolean bindingPending;
    private AudioCacheService audioCacheService;
    /**
     * Holds bindService's return value, so onStop unbinds only a binding that was made.
     */
    private boolean cacheServiceBound;

    /**
     * The receivers below are null while unregistered; onStart registers each once, and onStop
     * unregisters and clears it.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * @param screenId       the screen's id, e.g. "Audio541093"
     * @param playlistNumber the playlist's number in the app, e.g. 0 for "Audio541093/playlist_0"
     */
    protected AudioActivity(String screenId, int playlistNumber, Class<?> managerClass, int titleResId,
                            int rowLayoutResId, int filesResId, int titlesResId, int descriptionsResId,
                            int typesResId) {
        this.screenId = screenId;
        // E.g. "Audio541250" and 10 give "Audio541250/playlist_10" here and
        // "Audio541250_playlist.json" below; the cache file also uses screenId.
        this.playlistId = screenId + "/playlist_" + playlistNumber;
        this.playlistFileName = screenId + "_playlist.json";
        this.managerClass = managerClass;
        this.titleResId = titleResId;
        this.rowLayoutResId = rowLayoutResId;
        this.filesResId = filesResId;
        this.titlesResId = titlesResId;
        this.descriptionsResId = descriptionsResId;
        this.typesResId = typesResId;
    }

    // ---- The screen's PlaylistManager ----

    abstract PlaylistStatus readManagerStatus();

    /**
     * The manager's current playlist: replies to load and expand are read from it, and the
     * playlist to save or expand is written to it before the request goes out.
     */
    abstract Playlist getManagerPlaylist();

    abstract void setManagerPlaylist(Playlist managerPlaylist);

    /**
     * Used only for the load request inside createPlayIntent, so the service can reload this
     * playlist when it plays a downloaded track.
     */
    abstract Intent createManagerLoadIntent(String fileName);

    /**
     * Prefix of the manager's actions and broadcasts; managerIntent appends "action." and
     * onStart's filter appends "broadcast.".
     */
    abstract String getManagerPrefix();

    // ---- The screen's track-info lookup and the fields it fills ----

    /** The listener of the live-stream statistics lookup for the item. */
    abstract ShoutcastTask.ResultListener createStreamListener(AudioItem item);

    /** The callback of the tag lookup of an asset or file for the item. */
    abstract TrackInfoCallback createTrackInfoCallback(AudioItem item);

    /** Shows the item's title and description only, when nothing can be read. */
    abstract Runnable createTrackInfoFallback(AudioItem item);

    /** Removes the progress dialog and says that no track info can be got. */
    abstract Runnable createTrackInfoError();

    /** The stream URL whose statistics could not be read last time; it is not queried again. */
    abstract String getLastBadUrl();

    abstract void setLastBadUrl(String url);

    /** The dialog's texts: title, artist, album, year, stream statistics, description. */
    abstract String[] getTrackInfo();

    abstract void setTrackInfo(String title, String artist, String album, String year,
                               String shoutcast, String description);

    /**
     * The flag decides whether onPrepareDialog fills the info dialog, whether onSaveInstanceState
     * stores its scroll, and which maximum age onCreate asks for. The dialog's OK and cancel set
     * it to false.
     */
    abstract boolean isShowingTrackInfo();

    abstract void setShowingTrackInfo(boolean showing);

    // ---- Screen set-up ----

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(titleResId);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The control bar takes the toolbar's colour; its buttons and texts turn light on it, while
     * the shuffle and repeat indicators show their mode.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        // With -1 nothing is recoloured, and the controls keep their layout colours.
        if (toolbarColor == -1) {
            return;
        }
        findViewById(R.id.music_controls).setBackgroundColor(toolbarColor);
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            ((ImageView) findViewById(id)).setColorFilter(ACTIVE_ICON_COLOR, PorterDuff.Mode.SRC_IN);
        }
        for (int id : new int[]{R.id.track_title, R.id.time_current, R.id.time_total}) {
            ((TextView) findViewById(id)).setTextColor(ACTIVE_ICON_COLOR);
        }
        // The indicators are redrawn by their own methods, so inactive modes stay dimmed instead
        // of taking the active colour.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched first, because onStart's receiver registration uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(titleResId);

        // With NO_ID the inflated root keeps its own id, R.id.music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            stub.inflate();
        }
        playButton = (ImageButton) findViewById(R.id.play);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        // Buttons that the layout lacks are skipped.
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            View button = findViewById(id);
            if (button != null) {
                button.setOnClickListener(this);
            }
        }

        // The adapter is set later in refreshPlaylistAdapter, once a playlist exists; until then
        // the list stays empty.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's own size, so the RecyclerView need not re-measure itself
        // on every change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when a track info lookup was in progress when the state was saved.
        boolean resumed = false;
        if (savedInstanceState != null) {
            // The flag and texts are restored here so a re-shown info dialog can be refilled and
            // the load below can accept a saved playlist of any age.
            setShowingTrackInfo(savedInstanceState.getBoolean("ShowingTrackInfo"));
            setLastBadUrl(savedInstanceState.getString("LastBad7Html"));
            // getParcelable gives null when no lookup was saved, which leaves resumed false.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            resumed = pendingTrackItem != null;
            String[] info = savedInstanceState.getStringArray("TrackInfo");
            // The array was stored in getTrackInfo's order, so info[0] to info[5] map straight
            // onto the parameters.
            if (info != null) {
                setTrackInfo(info[0], info[1], info[2], info[3], info[4], info[5]);
            }
            // The key is written only while the dialog shows; otherwise the offset restarts at 0.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved status goes back into the title view before the service connects.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
        }

        Intent intent = getIntent();
        // Skipped on recreation, so rotating the screen does not start the requested track a
        // second time.
        if (intent != null && savedInstanceState == null) {
            // A value of -1 means no track is to be auto-played.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        // An expandable playlist is loaded from its saved file (0 accepts any age while a track
        // info is restored); if the manager is already busy, its result arrives by broadcast. Any
        // other playlist is built straight from the resource arrays.
        playlistIsExpandable = Playlist.isExpandable(this, typesResId, filesResId);
        needRefreshAction = playlistIsExpandable;
        PlaylistStatus status = readManagerStatus();
        // E.g. with EXPANDING, only the refresh progress is shown and playlist stays null until
        // PLAYLIST_EXPANDED arrives.
        if (status != PlaylistStatus.LOADING && status != PlaylistStatus.EXPANDING) {
            if (playlistIsExpandable) {
                loadPlaylistService(isShowingTrackInfo() || resumed ? 0L : MAX_AGE_MILLISECS);
            } else {
                // Built at once here, so the adapter has its playlist before the service connects.
                playlist = newExpander()
                        .fromResources(this, filesResId, titlesResId, descriptionsResId, typesResId)
                        .build();
                refreshPlaylistAdapter();
            }
        } else if (status == PlaylistStatus.EXPANDING) {
            // Shows the progress of an expansion already under way; its PLAYLIST_EXPANDED reply
            // hides it.
            showRefreshAction();
        }

        // Volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * An empty playlist carrying this screen's id, the saved modes and the class name; the
     * manager expands it, or the resource arrays fill it.
     */
    private Playlist.PlaylistExpander newExpander() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = playlistId;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // The modes come from the shared preferences, so a new playlist starts with the user's
        // last choice.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        return expander;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binding with BIND_AUTO_CREATE creates the service without sending it a play command.
        if (!serviceBound && !bindingPending) {
            // Set before bindService, so a second onStart before the connection arrives does not
            // bind again.
            bindingPending = true;
            Intent intent = new Intent(ACTION_START, null, this, AudioService.class);
            intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // When bindService returns false the flag stays false, and onStop skips the unbind.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter(PACKAGE + "broadcast.",
                    "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"));
        }
        if (playlistManagerReceiver == null) {
            playlistManagerReceiver = new PlaylistManagerReceiver();
            // The prefix is the subclass's, so each screen hears only its own manager's
            // broadcasts.
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter(getManagerPrefix() + "broadcast.",
                    "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"));
        }
        // This is called again from onServiceConnected once the binding is established.
        refreshPlaybackUi();
    }

    private static IntentFilter filter(String prefix, String... actions) {
        // One filter holds prefix + each name; e.g. PACKAGE + "broadcast." and "ERROR" give
        // "com.mivorio.dev842139.app982428.broadcast.ERROR".
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(prefix + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // An expansion finished while stopped is picked up again; a saved playlist is reloaded.
        if (playlistIsExpandable) {
            PlaylistStatus status = readManagerStatus();
            // EXPANDED means the reply came while the receiver was unregistered in onStop, so the
            // expansion is requested again and its reply reaches the new receiver.
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // SAVED: the saved file is loaded again, within the 24 h limit.
                loadPlaylistService(MAX_AGE_MILLISECS);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved on every pause so the list position survives leaving the screen;
        // refreshPlaylistAdapter restores it.
        saveListPosition();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expansion saves on its own.
        PlaylistStatus status = readManagerStatus();
        // During SAVING a save is already under way, and during EXPANDING the expansion saves when
        // it completes, so no second request is sent.
        if (playlistIsExpandable && status != PlaylistStatus.SAVING && status != PlaylistStatus.EXPANDING) {
            savePlaylist();
        }
        // A binding still pending is unbound too, so its connection is dropped with it.
        if (serviceBound || bindingPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            // Cleared here, because onServiceDisconnected is not called when the client unbinds
            // itself.
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The blink timer and the refresh progress stop here, since no broadcast can end them
        // while the receivers are gone.
        stopBlinking();
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled so its callback does not reach this destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
        }
        finishTrackInfoRequest();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Its presence on restore tells onCreate that a lookup was interrupted.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        // "LastBad7Html" is the key onCreate reads back, so both places must use the same string.
        outState.putString("LastBad7Html", getLastBadUrl());
        outState.putBoolean("ShowingTrackInfo", isShowingTrackInfo());
        // The offset is read from the live view only while the dialog shows; otherwise the key is
        // left out and onCreate falls back to 0.
        if (isShowingTrackInfo() && trackInfoView != null) {
            outState.putInt("TrackInfoScrollY", trackInfoView.findViewById(R.id.scrollview).getScrollY());
        }
        outState.putStringArray("TrackInfo", getTrackInfo());
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putString("StatusText", statusText);
    }

    // ---- Services ----

    private final ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((AudioBinder) service).serviceReference.get();
            serviceBound = true;
            bindingPending = false;
            // If the service holds no playlist yet, it gets this one without autoplay; if it holds
            // an equal one, the screen adopts the service's instance so both work on one object.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    handToService();
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    handToService();
                    ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
                }
                // A track requested by the starting intent plays once the service exists. The
                // request is then cleared so refreshPlaylistAdapter does not play it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                }
            }
            refreshPlaybackUi();
            // Paused playback of this playlist makes the current time blink, as the Paused
            // broadcast would have done while the screen was away.
            if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                blinkTimer.start();
            }
            // The indicators are redrawn from the shared preferences, which every playlist screen
            // writes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };

    private final ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((AudioBinder) service).serviceReference.get();
            // Each screen keeps its own cache index; the old shared one is merged in once.
            audioCacheService.setCurrentFile(screenId + "_cache.dat");
            audioCacheService.mergeAndDelete("audio_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Gives the service this screen's playlist from index 0 without starting playback. Every play
     * path calls it first, so the service plays the list shown here.
     */
    private void handToService() {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
    }

    /**
     * The start request carries only the action; the service acts on the playlist it already
     * holds.
     */
    private void sendToService(String action) {
        startService(new Intent(action, null, this, AudioService.class));
    }

    /**
     * isSameAs can hold for two different objects, as onServiceConnected shows; a missing service
     * or screen playlist gives false.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Receives playback broadcasts from the audio service. They are applied only while the
     * service plays this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // The prefix is cut off, so the switch sees the short names registered in onStart.
            String action = intent.getAction().substring((PACKAGE + "broadcast.").length());
            switch (action) {
                case "STATE_CHANGED":
                    // The extra must hold a PlaybackState name, since valueOf accepts nothing
                    // else.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra(EXTRA + "STATE"));
                    switch (state) {
                        case Preparing:
                            // Preparing: the new title shows and the pause button appears before
                            // sound starts.
                            setTrackTitleText(audioService.getTrackTitle());
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            resetPosition();
                            break;
                        case Stopped:
                            resetPosition();
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            // the "no track" placeholder is left in place
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        case Playing:
                            // Playing: refreshPlaybackUi sets the duration and starts the 1 s
                            // progress updates.
                            refreshPlaybackUi();
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            blinkTimer.start();
                            break;
                        default:
                            break;
                    }
                    // List rows reflect the playback state.
                    notifyListChanged();
                    break;
                case "POSITION_CHANGED":
                    // A missing extra gives 0, which moves the bar to the start.
                    int position = intent.getIntExtra(EXTRA + "SEEK_POSITION", 0);
                    if (seekBar != null) {
                        seekBar.setProgress(position);
                    }
                    setCurrentTimeText(TimeFormat.format(position));
                    break;
                case "NOW_PLAYING_TEXT_CHANGED":
                    String text = intent.getStringExtra(EXTRA + "NOW_PLAYING_TEXT");
                    // Empty text falls back to the no_track placeholder, which refreshPlaybackUi
                    // later recognises and replaces.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    }
                    setTrackTitleText(text);
                    break;
                case "ERROR":
                    String error = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitleText(error);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // ---- The playlist and its manager ----

    /** The maximum age is in milliseconds; 0 accepts a saved playlist of any age. */
    private void loadPlaylistService(long maxAgeMillisecs) {
        Intent intent = managerIntent("LOAD");
        // E.g. onCreate sends 0 while track info is shown or restored, and 86400000 otherwise.
        intent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /** The playlist reaches the manager through its static current playlist. */
    private void savePlaylist() {
        // Written before startService, so it is in place when the manager handles SAVE.
        setManagerPlaylist(playlist);
        startService(managerIntent("SAVE"));
    }

    /**
     * The manager receives an empty playlist carrying this screen's id and modes, plus the four
     * track arrays, and saves the result; the refresh progress shows until it answers.
     */
    private void expandPlaylist() {
        Intent intent = managerIntent("EXPAND");
        setManagerPlaylist(newExpander().build());
        intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", filesResId);
        intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", titlesResId);
        intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", descriptionsResId);
        intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", typesResId);
        // With this extra the manager saves the result itself. That is why PLAYLIST_EXPANDED does
        // not call savePlaylist and onStop skips saving while EXPANDING.
        intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the progress now or, if the menu does not exist yet, as soon as it is created.
        showRefreshAction();
    }

    private Intent managerIntent(String action) {
        // E.g. "LOAD" becomes prefix + "action.LOAD", addressed to managerClass and carrying the
        // playlist file name.
        Intent intent = new Intent(getManagerPrefix() + "action." + action, null, this, managerClass);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", playlistFileName);
        return intent;
    }

    /**
     * Receives the results of the manager's load, expand and save requests. A loaded or expanded
     * playlist gets the saved modes and goes to the service and the list.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast prefix is cut off; only the five names registered in onStart arrive
            // here.
            String action = intent.getAction().substring((getManagerPrefix() + "broadcast.").length());
            switch (action) {
                case "PLAYLIST_LOADED":
                case "PLAYLIST_EXPANDED":
                    // Null when the manager holds no playlist; then the only effect, for an
                    // expansion, is ending the progress.
                    Playlist replacement = getManagerPlaylist();
                    if (replacement != null) {
                        // true when the service has no playlist or holds the old one
                        boolean updateInPlace = audioService != null
                                && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                        // The saved modes override whatever the loaded playlist carried.
                        replacement.repeatMode = getRepeatMode();
                        replacement.shuffleMode = getShuffleMode();
                        // updateInPlace is taken before this call changes the service's playlist.
                        syncServicePlaylist(replacement);
                        playlist = replacement;
                        if (updateInPlace) {
                            // A service with no playlist, or with the old one, gets the
                            // replacement from index 0; a service playing another playlist is left
                            // alone.
                            audioService.setPlaylist(playlist);
                            audioService.startIndex = 0;
                        }
                        refreshPlaylistAdapter();
                        updateShuffleIndicator(getShuffleMode());
                        updateRepeatIndicator(getRepeatMode());
                        refreshPlaybackUi();
                        // An expansion was asked to save; a loaded playlist is saved here.
                        if ("PLAYLIST_LOADED".equals(action)) {
                            savePlaylist();
                        }
                    }
                    // The progress ends even when the manager had no playlist to give.
                    if ("PLAYLIST_EXPANDED".equals(action)) {
                        hideRefreshAction();
                    }
                    break;
                case "PLAYLIST_NOT_LOADED":
                    // No saved copy could be loaded, so the playlist is rebuilt from the arrays.
                    expandPlaylist();
                    break;
                case "ERROR":
                    String status = intent.getStringExtra(MANAGER_EXTRA + "STATUS");
                    // Only an expansion error ends the progress; a load or save error changes
                    // nothing here.
                    if (PlaylistStatus.ERROR_EXPANDING.name().equals(status)) {
                        hideRefreshAction();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * A reloaded playlist equal to the service's own takes the service's current track and
     * playback state, and the service is handed it; a service playing another playlist keeps it.
     */
    private void syncServicePlaylist(Playlist target) {
        if (audioService == null) {
            return;
        }
        Playlist current = audioService.getPlaylist();
        if (current != null && !current.isSameAs(target)) {
            return;
        }
        AudioItem currentItem = audioService.getCurrentItem();
        // When matches reports a difference, the service's current item is looked up in the
        // replacement, first as an item, then by URL. E.g. the track at index 4 of the old list
        // found at index 2 of the new one gives setCurrentIndex(2), so playback keeps its place.
        if (current != null && !current.matches(target) && currentItem != null) {
            int index = target.indexOf(currentItem);
            if (index == -1) {
                index = target.indexOf(currentItem.url);
            }
            if (target.isValidIndex(index)) {
                target.setCurrentIndex(index);
            }
        }
        // The replacement takes the service's state, so what saveListPosition stores matches the
        // service.
        target.playbackState = audioService.getState();
        audioService.setPlaylist(target);
        audioService.startIndex = 0;
    }

    /** Creates the adapter on the first call and only swaps its playlist afterwards. */
    private void refreshPlaylistAdapter() {
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, rowLayoutResId));
        } else {
            ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }
        // The saved scroll position is reapplied each time the playlist changes.
        restoreListPosition();
        // A track to auto-play starts only when the service is stopped, or paused on another
        // playlist; the request is used up either way.
        if (playlist != null && audioService != null && autoPlayTrack >= 0) {
            if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist())) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
    }

    /**
     * Does nothing until the first playlist has reached an adapter.
     */
    private void notifyListChanged() {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void restoreListPosition() {
        // getPreferences is per activity class, so each screen keeps its own row; 0 when nothing
        // was saved.
        layoutManager.scrollToPosition(getPreferences(Context.MODE_PRIVATE).getInt("listIndex", 0));
    }

    private void saveListPosition() {
        // -1 means no row is completely visible; it is stored as 0.
        int firstPosition = Math.max(0, layoutManager.findFirstCompletelyVisibleItemPosition());
        SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
        editor.putInt("listIndex", firstPosition);
        if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.currentIndex());
        }
        // commit writes synchronously, so the values are stored before onPause returns.
        editor.commit();
    }

    // ---- Playback ----

    /**
     * The playlist's current index moves even without a service; with one, the service gets
     * this playlist and a play command for the index.
     */
    private void playTrack(int index) {
        if (playlist == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // An index with no item, or no service, stops here after the index has already moved.
        if (playlist.getItem(index) == null || audioService == null) {
            return;
        }
        // Must come before the play request: the service has to hold this playlist when it
        // resolves TRACK_INDEX.
        handToService();
        Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
        intent.putExtra(EXTRA + "TRACK_INDEX", index);
        startService(intent);
        refreshPlaybackUi();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer in the list, are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.play:
                // Play resumes the current index, or 0 when none is current or no playlist exists;
                // e.g. currentIndex -1 gives Math.max(0, -1) = 0.
                if (audioService != null) {
                    handToService();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
                    intent.putExtra(EXTRA + "TRACK_INDEX", playlist != null ? Math.max(0, playlist.currentIndex()) : 0);
                    intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
                    startService(intent);
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    sendToService(audioService.getPauseAction());
                }
                break;
            case R.id.prev:
            case R.id.next:
                // The service moves only while it plays this playlist; otherwise only the
                // highlighted index moves.
                boolean next = view.getId() == R.id.next;
                if (isPlayingThisPlaylist()) {
                    sendToService(next ? audioService.getNextAction() : audioService.getPrevAction());
                } else if (playlist != null) {
                    if (next) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                    } else {
                        playlist.previous();
                    }
                    notifyListChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    default:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Without a service playing this playlist the controls show an idle "no track" state;
     * otherwise the seek bar and times follow the service.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call; without a seek bar nothing is updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (!isPlayingThisPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitleText(getString(R.string.no_track));
            stopBlinking();
            notifyListChanged();
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            int duration = audioService.getDuration();
            // A duration of -1 gives a maximum of 0, and the total shows "0:00".
            seekBar.setMax(Math.max(0, duration));
            // A real title already shown is kept; only the placeholder or an unset status is
            // replaced.
            if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitleText(audioService.getTrackTitle());
            }
            int position = audioService.getPosition();
            seekBar.setProgress(Math.max(0, position));
            setCurrentTimeText(position != -1 ? TimeFormat.format(position) : "0:00");
            setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
            if (audioService.isPlaying()) {
                // Removed first, so repeated calls leave a single pending update instead of
                // stacking them.
                seekBar.removeCallbacks(progressUpdater);
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }
        // Each refresh replaces the listener with a new one.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // A drag seeks the service while it plays this playlist.
                if (fromUser && isPlayingThisPlaylist()) {
                    audioService.seekTo(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /** Reschedules itself every 1000 ms while the service is playing. */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                seekBar.setProgress(Math.max(0, position));
                setCurrentTimeText(position != -1 ? TimeFormat.format(position) : "0:00");
                if (audioService.isPlaying()) {
                    // Stops rescheduling once playback stops; a Playing broadcast restarts it
                    // through refreshPlaybackUi.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Flipped on each tick; it holds the visibility the next tick applies.
     */
    private boolean blinkVisible;

    /** Each tick flips the current time's visibility while playback is paused. */
    private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void stopBlinking() {
        // The time is made visible again, so it never stays hidden.
        blinkTimer.stop();
        if (currentTimeView != null) {
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetPosition() {
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /** Exactly one of play and pause is visible; pause only while playing this playlist. */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // E.g. isPlaying true while the service plays another screen's list still shows play here.
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    private void setTrackTitleText(String text) {
        // Kept even when the view is missing, so it can still be saved and compared.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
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

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    // ---- Shuffle and repeat, kept in preferences shared by all playlist screens ----

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PACKAGE + "AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Reads a stored enum name; SEQUENTIAL when nothing has been stored.
        return Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * The mode goes to this playlist and the service's; a shuffle gives a new order, and the
     * service's playlist is shuffled only when it is another object.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        boolean shuffle = shuffleMode == Playlist.ShuffleMode.SHUFFLE;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffle) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffle && (playlist == null || !servicePlaylist.isSameInstance(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        getPrefs().edit().putString("PLAYLIST_MODE", shuffleMode.name()).commit();
        // Menu choices pass null, so only button taps show a toast.
        showToast(toastMessage);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            // The service applies the mode through its own setter; the screen's playlist only gets
            // the field.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        getPrefs().edit().putString("REPEAT_MODE", repeatMode.name()).commit();
        showToast(toastMessage);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setImageResource(R.drawable.ic_shuffle_black_24dp);
            button.setColorFilter(mode == Playlist.ShuffleMode.SHUFFLE ? ACTIVE_ICON_COLOR : INACTIVE_ICON_COLOR, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            // ONE_TRACK has its own icon; OFF and ALL_TRACKS share one and differ only by colour.
            view.setImageResource(mode == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
            view.setColorFilter(mode == Playlist.RepeatMode.OFF ? INACTIVE_ICON_COLOR : ACTIVE_ICON_COLOR, PorterDuff.Mode.SRC_IN);
        }
    }

    /** A single toast is reused, so quick repeated taps replace its text. */
    private void showToast(String text) {
        // Nothing shows for a null text, as menu choices pass, or for an empty one.
        if (text == null || text.length() == 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        }
        toast.setText(text);
        toast.show();
    }

    // ---- Options menu ----

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        MenuItem shareItem = menu.findItem(R.id.share);
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
        // The refresh item is kept only for expandable playlists. If an expansion began before
        // the menu existed, its progress is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(getMenuInflater(), menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        SubMenu shuffleMenu = menu.findItem(R.id.shuffle_mode).getSubMenu();
        // Each time the menu opens, the entry that matches the stored mode is checked.
        shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on).setChecked(true);
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Any mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
        menu.findItem(R.id.repeat_mode).getSubMenu().findItem(repeatMode == Playlist.RepeatMode.ONE_TRACK
                ? R.id.repeat_mode_single : repeatMode == Playlist.RepeatMode.ALL_TRACKS
                ? R.id.repeat_mode_all : R.id.repeat_mode_off).setChecked(true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                // Menu entries set modes without a toast.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                return true;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                return true;
            case R.id.repeat_mode_off:
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                return true;
            case R.id.repeat_mode_single:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                return true;
            case R.id.repeat_mode_all:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                return true;
            case R.id.goto_current_track:
                // as written in every playlist screen: a placeholder
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.share:
                shareText(getNowPlayingText());
                return true;
            case R.id.refresh:
                // The position is saved so that the expanded playlist shows at the same place.
                saveListPosition();
                expandPlaylist();
                return true;
            case R.id.stop:
                if (audioService != null) {
                    sendToService(audioService.getStopAction());
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The service's track and URL, else the playlist's current item, else the app's label, all
     * in the listening_to text.
     */
    private String getNowPlayingText() {
        String text = "";
        if (audioService != null && audioService.hasTrack()) {
            String title = audioService.getTrackTitle();
            // The no_track placeholder is never shared as a title.
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                text = getString(R.string.listening_to, title);
            }
            AudioItem current = audioService.getCurrentItem();
            if (current != null && current.isRemote()) {
                // A remote item's URL follows the title, with a separating space only when there
                // is a title.
                text += (text.length() > 0 ? " " : "") + current.url;
            }
        } else if (playlist != null && playlist.currentIndex() != -1) {
            text = describeTrack(playlist.currentItem());
        }
        return text.length() > 0 ? text : getString(R.string.listening_to, AdConfig.getAppName(this, -1));
    }

    /** "Title (Album, Artist, Year) url" in the listening_to text; without a title, the URL. */
    private String describeTrack(AudioItem item) {
        String text = item.url;
        if (item.title != null && item.title.length() > 0) {
            StringBuilder details = new StringBuilder();
            // Parts go in the order album, artist, year, and empty ones are skipped; e.g. title
            // "Song", album "A", artist "B" and no year give "Song (A, B)", plus " " and the URL
            // for a remote item.
            for (String detail : new String[]{item.album, item.artist, item.year}) {
                if (detail != null && detail.length() > 0) {
                    details.append(details.length() > 0 ? ", " : "").append(detail);
                }
            }
            text = item.title + (details.length() > 0 ? " (" + details + ")" : "")
                    + (item.isRemote() ? " " + item.url : "");
        }
        return getString(R.string.listening_to, text);
    }

    private void shareText(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // Started directly, without a chooser.
        startActivity(intent);
    }

    /** If the options menu does not exist yet, onCreateOptionsMenu starts the progress. */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared even without a menu, so a later onCreateOptionsMenu does not restart a finished
        // progress.
        startProgressWhenReady = false;
    }

    // ---- Track context menu ----

    /**
     * Group ids select the action in onContextItemSelected and the item id is the list position:
     * 6 track info, 1 ringtone (devices with a phone), 2 notification sound, 3 alarm sound,
     * 4 share; 11 to 19 the offline-copy items of CacheMenu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        // Positions with no item get no menu.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        menu.setHeaderTitle(item.title);
        menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
        if (hasPhone()) {
            menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
        menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
        // The cache entries depend on whether this row is the one the service is playing.
        CacheMenu.addItems(menu, index, item, audioCacheService,
                isPlayingThisPlaylist() && playlist.isCurrentIndex(index), audioService);
    }

    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone, so the ringtone entry is still offered.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item is looked up again by position now; null falls through to super.
        int position = menuItem.getItemId();
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item == null) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            case 6:
                // Stored first: showing PROGRESS_DIALOG runs onPrepareDialog, whose
                // lookUpTrackInfo reads this item.
                pendingTrackItem = item;
                showDialog(PROGRESS_DIALOG);
                break;
            case 1:
                setSound(PERMISSION_REQUEST_RINGTONE, position);
                break;
            case 2:
                setSound(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                break;
            case 3:
                setSound(PERMISSION_REQUEST_ALARM_SOUND, position);
                break;
            case 4:
                shareText(describeTrack(item));
                break;
            case CacheMenu.DOWNLOAD_AND_PLAY:
                // The cache service fires the play request once the download has finished; an
                // unbound one gets it with its start request.
                if (audioCacheService != null) {
                    audioCacheService.startDownload(item.url, false, true, createPlayIntent(position, item));
                } else {
                    startService(createCacheIntent("DOWNLOAD", item.url).putExtra(EXTRA + "AUTOPLAY", true)
                            .putExtra(EXTRA + "AUTOPLAY_INTENT", createPlayIntent(position, item)));
                }
                break;
            case CacheMenu.DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.download(item.url);
                } else {
                    startService(createCacheIntent("DOWNLOAD", item.url).putExtra(EXTRA + "AUTOPLAY", false));
                }
                break;
            case CacheMenu.CANCEL_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(item.url);
                }
                break;
            // Group 14 and CacheMenu.PLAY both play the track.
            case 14:
            case CacheMenu.PLAY:
                playTrack(position);
                break;
            case CacheMenu.PAUSE:
            case CacheMenu.STOP:
                // Pause and stop act only on the track this playlist is playing; on another row
                // they do nothing.
                if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
                    handToService();
                    sendToService(menuItem.getGroupId() == CacheMenu.PAUSE ? audioService.getPauseAction() : audioService.getStopAction());
                }
                break;
            case CacheMenu.REWIND:
                // The track starts again from 0, now if it plays, else at its next play.
                if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
                    audioService.seekTo(0);
                }
                if (audioCacheService != null) {
                    audioCacheService.setProgress(item.url, 0);
                }
                notifyListChanged();
                break;
            case CacheMenu.DELETE_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.delete(item.url);
                } else {
                    startService(createCacheIntent("DELETE", item.url));
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /** A start request for the cache service, for the track's URL. */
    private Intent createCacheIntent(String action, String url) {
        // Used when the cache service is not bound; the request then goes by start request instead
        // of a direct call.
        return new Intent(PACKAGE + "AudioCache.action." + action, null, getApplicationContext(), AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url);
    }

    /**
     * A play request for the track that carries this playlist's id, its manager's prefix and a
     * request to load the saved playlist, so the service can play it from any screen.
     */
    private PendingIntent createPlayIntent(int position, AudioItem item) {
        Intent playIntent = new Intent(PACKAGE + "audio.action.PLAY", null, this, AudioService.class);
        playIntent.putExtra(EXTRA + "TRACK_INDEX", position);
        playIntent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        playIntent.putExtra(EXTRA + "PLAYLIST_ID", playlist.id);
        playIntent.putExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX", getManagerPrefix());
        // A null or empty title is left out rather than sent.
        if (item.title != null && !item.title.isEmpty()) {
            playIntent.putExtra(EXTRA + "TITLE", item.title);
        }
        // Each PendingIntent gets a fresh request code from RequestCodes.next(), so play intents
        // for different tracks do not replace one another, since extras alone would not tell them
        // apart.
        playIntent.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(),
                createManagerLoadIntent(playlistFileName), PendingIntent.FLAG_IMMUTABLE));
        return PendingIntent.getService(this, RequestCodes.next(), playIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    // ---- Ringtone, notification and alarm sound ----

    /**
     * The first step: WRITE_SETTINGS, asked for through the system settings screen after a
     * rationale; onActivityResult resumes.
     */
    private void setSound(int requestCode, int position) {
        // Below M canWriteSettings is always true, so the flow goes straight to the storage
        // permission.
        if (canWriteSettings()) {
            setSoundWithPermission(requestCode, position);
            return;
        }
        // Kept for onActivityResult, since the settings screen returns without them.
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                } else {
                    // Any answer other than OK drops the pending choice.
                    clearPendingSound();
                }
            }
        });
    }

    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private void clearPendingSound() {
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            // Continues only if settings now allow writing and a choice is still pending; e.g.
            // returning without enabling it clears the choice.
            if (canWriteSettings() && pendingRequestCode != -1 && pendingPosition != -1) {
                setSoundWithPermission(pendingRequestCode, pendingPosition);
            } else {
                clearPendingSound();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The second step: WRITE_EXTERNAL_STORAGE, asked for at run time (after a rationale if the
     * system wants one); the answer arrives in onRequestPermissionsResult under the same code.
     */
    private void setSoundWithPermission(final int requestCode, int position) {
        // Set again for the direct path from setSound, so onRequestPermissionsResult knows the
        // position.
        pendingRequestCode = requestCode;
        pendingPosition = position;
        final String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (ContextCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
            startSetRingtone(position, soundTypeOf(requestCode));
            // Cleared right away, since no permission request follows.
            clearPendingSound();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {
            showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // The sound's request code is reused as the permission request code, which
                        // is how onRequestPermissionsResult recovers the sound type.
                        ActivityCompat.requestPermissions(AudioActivity.this, permissions, requestCode);
                    } else {
                        clearPendingSound();
                    }
                }
            });
        } else {
            ActivityCompat.requestPermissions(this, permissions, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are this class's sound requests; e.g. 2 with a grant sets a notification
        // sound for pendingPosition.
        if (requestCode >= PERMISSION_REQUEST_RINGTONE && requestCode <= PERMISSION_REQUEST_ALARM_SOUND) {
            // An empty result, as when the request is interrupted, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetRingtone(pendingPosition, soundTypeOf(requestCode));
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Cleared for every code, including those passed to super.
        clearPendingSound();
    }

    private static int soundTypeOf(int requestCode) {
        // Any code other than 1 or 2 maps to TYPE_ALARM.
        return requestCode == PERMISSION_REQUEST_RINGTONE ? RingtoneManager.TYPE_RINGTONE
                : requestCode == PERMISSION_REQUEST_NOTIFICATION_SOUND ? RingtoneManager.TYPE_NOTIFICATION
                : RingtoneManager.TYPE_ALARM;
    }

    private String getSoundTypeLabel(int soundType) {
        return getString(soundType == RingtoneManager.TYPE_RINGTONE ? R.string.ringtone
                : soundType == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.alarm_sound);
    }

    private void showPermissionDialog(String description, DialogInterface.OnClickListener listener) {
        // One listener serves both buttons and tells them apart by which; dismissing with back
        // goes to the cancel listener instead.
        new AlertDialog.Builder(this)
                .setMessage(description)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        clearPendingSound();
                    }
                })
                .show();
    }

    /**
     * Checked in order: mounted external storage, a valid track, not a live stream, and a phone
     * for ringtones; each failure shows a toast and starts nothing.
     */
    private void startSetRingtone(int position, int soundType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        // The position is checked again, since the playlist may have changed while the permission
        // screens were open.
        AudioItem item = playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else if (item.source.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
        } else if (soundType == RingtoneManager.TYPE_RINGTONE && !hasPhone()) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra(SetRingtoneService.AUDIO_ITEM, item);
            intent.putExtra(SetRingtoneService.AUDIO_FOLDER, playlist.folder);
            intent.putExtra(SetRingtoneService.RINGTONE_TYPE, soundType);
            startService(intent);
        }
    }

    // ---- Track info ----

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                // A new view is inflated each time the dialog is created; trackInfoView then
                // refers to the newest one.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later save stores no
                                // scroll and onCreate keeps its 24 h limit.
                                setShowingTrackInfo(false);
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                setShowingTrackInfo(false);
                            }
                        })
                        .create();
            case PROGRESS_DIALOG:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling interrupts the lookup and forgets the item.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                        }
                        finishTrackInfoRequest();
                        // Removed, not only dismissed, so the managed dialog is not restored when
                        // the screen is recreated.
                        removeDialog(PROGRESS_DIALOG);
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Filled only while the flag is set; the listeners set it before calling showDialog(2).
        if (id == TRACK_INFO_DIALOG && isShowingTrackInfo() && trackInfoView != null) {
            // A null or empty title shows the track_has_no_title text; the other five entries go
            // to showSection by position.
            String[] info = getTrackInfo();
            ((TextView) trackInfoView.findViewById(R.id.title_text)).setText(
                    info[0] != null && info[0].length() > 0 ? info[0] : getString(R.string.track_has_no_title));
            showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, info[1]);
            showSection(R.id.album_heading, R.id.album_line, R.id.album_text, info[2]);
            showSection(R.id.year_heading, R.id.year_line, R.id.year_text, info[3]);
            showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, info[4]);
            showSection(R.id.description_heading, R.id.description_line, R.id.description_text, info[5]);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            // Posted so the offset is applied after the text has been laid out.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }
            });
        } else if (id == PROGRESS_DIALOG) {
            // Runs each time the progress dialog is prepared, including when it is restored after
            // recreation with the restored pendingTrackItem.
            lookUpTrackInfo();
        }
    }

    /** A section's heading, line and text show only when it has text. */
    private void showSection(int headingId, int lineId, int textId, String text) {
        // E.g. null or "" hides the heading, the line and the text together.
        int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    /**
     * Runs whenever the progress dialog shows: a live stream's statistics are read unless its URL
     * failed last time; an asset's or a file's tags are read. The screen's listeners report, and
     * every path ends by removing this dialog.
     */
    private void lookUpTrackInfo() {
        final AudioItem item = pendingTrackItem;
        if (item == null || item.url == null || item.url.length() == 0) {
            // Nothing to look up, e.g. after the lookup was cancelled; posted, as the dialog
            // cannot go while it is being prepared.
            finishTrackInfoRequest();
            // A null item only closes the dialog; an item without a URL also gets the screen's
            // error runnable, which closes it and shows the toast.
            handler.post(item == null ? new Runnable() {
                @Override
                public void run() {
                    removeDialog(PROGRESS_DIALOG);
                }
            } : createTrackInfoError());
        } else if (item.source.isLive()) {
            // getLastBadUrl may be null; equals then returns false and the stream is queried.
            if (!item.url.equals(getLastBadUrl())) {
                // execute returns the task, which is kept so a cancel can reach it.
                metadataTask = new ShoutcastTask(createStreamListener(item)).execute(item.url);
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Posted for the same reason as above: showTrackInfo removes the progress
                        // dialog.
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                });
            }
        } else if (item.isAsset()) {
            // Without a playlist the screen id is the asset folder; e.g. folder "Audio541250" and
            // URL "x.mp3" open "Audio541250/x.mp3", and an empty folder opens the URL alone.
            String folder = playlist != null ? playlist.folder : screenId;
            try {
                AssetFileDescriptor descriptor = getAssets().openFd(folder != null && folder.length() > 0
                        ? folder + "/" + item.url : item.url);
                metadataTask = new MetadataTask(createTrackInfoCallback(item)).execute(descriptor);
            } catch (IOException e) {
                // The info dialog still shows, with the title and description only.
                handler.post(createTrackInfoFallback(item));
            }
        } else {
            // Any other item goes to MetadataTask by its URL string instead of a descriptor.
            metadataTask = new MetadataTask(createTrackInfoCallback(item)).execute(item.url);
        }
    }

    /**
     * Shows a live stream's statistics: the title gets the stream's song after a blank line, and
     * the listener and bitrate lines fill the stream section. The empty result shows the title
     * and description only.
     */
    void showTrackInfo(AudioItem item, ShoutcastInfo info) {
        // The progress dialog and the request end before the info dialog opens.
        removeDialog(PROGRESS_DIALOG);
        finishTrackInfoRequest();
        String title = item.title;
        String stats = "";
        // empty() is compared by identity, so only that shared instance counts as empty.
        if (info != null && info != ShoutcastInfo.empty()) {
            String separator = System.getProperty("line.separator");
            if (info.getTitle().length() > 0) {
                // E.g. item title "Radio" and stream title "Song" give "Radio", two line
                // separators, then "Song".
                title += separator + separator + info.getTitle();
            }
            // online 0 shows the offline text; any other value shows online.
            stats = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + separator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + separator + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + separator + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + separator + getString(R.string.metadata_bitrate, info.bitrate);
        }
        // Artist, album and year stay blank for streams; the statistics fill the stream slot.
        setTrackInfo(title, "", "", "", stats, item.description);
        trackInfoScrollY = 0;
        setShowingTrackInfo(true);
        showDialog(TRACK_INFO_DIALOG);
    }

    /** Ends the lookup: no task runs and no item waits, so the state saves no lookup. */
    private void finishTrackInfoRequest() {
        // No task is cancelled here; callers cancel first where needed.
        metadataTask = null;
        pendingTrackItem = null;
    }
}

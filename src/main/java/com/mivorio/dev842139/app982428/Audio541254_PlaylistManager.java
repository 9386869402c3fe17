package com.mivorio.dev842139.app982428;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Each job runs on the single IntentService worker thread, one queued intent at a time, while
 * onStartCommand and onDestroy run on the main thread. That split is why the fields shared between
 * them are volatile.
 */
public class Audio541254_PlaylistManager extends IntentService {
    private static final String ACTION_EXPAND = "com.mivorio.dev842139.app982428.Audio541254.PlaylistManager.action.EXPAND";
    private static final String ACTION_LOAD = "com.mivorio.dev842139.app982428.Audio541254.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.mivorio.dev842139.app982428.Audio541254.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev842139.app982428.Audio541254.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev842139.app982428.Audio541254.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app982428.Audio541254.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev842139.app982428.Audio541254.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev842139.app982428.Audio541254.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app982428.Audio541254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String EXTRA_PARAM_FILENAME = "com.mivorio.dev842139.app982428.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PARAM_FILES_RES_ID = "com.mivorio.dev842139.app982428.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_PARAM_TITLES_RES_ID = "com.mivorio.dev842139.app982428.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app982428.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app982428.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app982428.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PARAM_PLAYLIST_ID = "com.mivorio.dev842139.app982428.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_PARAM_STATUS = "com.mivorio.dev842139.app982428.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PARAM_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app982428.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String PLAYLIST_MANAGER_PREFS_FILENAME = "com.mivorio.dev842139.app982428.Audio541254.PlaylistManager";
    private static final String PLAYLIST_MANAGER_PREFS_KEY_STATUS = "STATUS";

    /**
     * Static, so the playlist outlives any one service instance. A successful LOAD or EXPAND and
     * setCurrentPlaylist replace it, and SAVE writes whatever it holds.
     */
    private static Playlist currentPlaylist;

    /**
     * Last value passed to setStatus. broadcastError and the NOT_LOADED broadcast send its name,
     * and onDestroy reads it to decide whether to cancel the loader.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by a fresh instance for every load and every save. onStartCommand and onDestroy
     * cancel it by writing its state field directly.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set to true on the main thread by onStartCommand and read by the worker, and no code in this
     * class sets it back to false.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audio541254_PlaylistManager() {
        super("Audio541254_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio541254_PlaylistManager.class);
        intent.putExtra(EXTRA_PARAM_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, which tests only positive
        // values. An intent without this extra gets the one-day default in onHandleIntent instead.
        intent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and also as saving in isSaving, so one status can make
        // both helpers true.
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Reads the same file and key that saveStatusPref writes, so the answer reflects the last
        // setStatus from any instance.
        SharedPreferences sharedPref = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            // With no stored key the result stays UNKNOWN. A stored value goes through valueOf,
            // which works because saveStatusPref stores only enum names.
            if (sharedPref.contains(PLAYLIST_MANAGER_PREFS_KEY_STATUS))
                result = PlaylistStatus.valueOf(sharedPref.getString(PLAYLIST_MANAGER_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Matches the start of every ACTION_ and BROADCAST_ string but not the EXTRA_ keys, which use
     * a different prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev842139.app982428.Audio541254.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist value) {
        currentPlaylist = value;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * Returns the playlist only when the load succeeds and passes the age check, after setting
     * FRESH and telling AudioService. Otherwise it returns null with status ERROR_LOADING, STALE
     * or NOT_FOUND, or unchanged on a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startMilliseconds = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                // A cancel returns without setting a status, so the status stays as the caller set
                // it. onHandleIntent then works out that this was a cancel.
                if (loader.isCancelled() || loader.hasFailed()) return null;

                // Age is measured from the moment the load started. For example, start 1,000,000
                // and timestamp 900,000 give an age of 100,000, which passes a one-day limit. A
                // timestamp later than the start gives a negative age, which counts as stale.
                long ageMilliseconds = startMilliseconds - loader.timestamp;
                if (maxAgeMilliseconds > 0) {
                    if (ageMilliseconds < 0 || ageMilliseconds > maxAgeMilliseconds) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                // Reached only after the load succeeded and the age check passed or was skipped.
                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException ex) {
                playlist = null;
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                playlist = null;
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Success broadcasts SAVED and returns early. A null playlist, a null or empty filename, or an
     * IOException falls through to the ERROR_SAVING status and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null) {
            if ((filename != null) && (!"".equals(filename))) {
                setStatus(PlaylistStatus.SAVING);
                // The loader is swapped for one wrapping the playlist, so the cancel paths in
                // onStartCommand and onDestroy now act on the save.
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader != null) {
                    try {
                        loader.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        broadcastPlaylistSaved(filename);
                        return;
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Updates the in-memory field and the preference together, so the static helpers and this
     * instance see the same status.
     */
    private void setStatus(PlaylistStatus value) {
        status = value;
        saveStatusPref(PLAYLIST_MANAGER_PREFS_KEY_STATUS, value);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PARAM_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatusPref(String key, PlaylistStatus value) {
        SharedPreferences sharedPref = getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILENAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the calling thread, so a readStatus right after
                // setStatus sees the new value.
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name, so every caller sets the failure status first and then calls
     * this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PARAM_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_PARAM_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager. onCreate runs before onStartCommand and
        // onHandleIntent, so it is set before any job sends one.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING the loader is left running, so destroying the service does not cut a save
        // short. The expander is cancelled in every status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // An absent extra means a one-day limit (86,400,000 ms), and 0 disables the limit.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 86400000);
                if ((filename != null) && (!"".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
                    // loadPlaylist returns null without touching the status on a cancel, so these
                    // three signals tell a cancel apart from NOT_FOUND, STALE or ERROR_LOADING.
                    if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) &&
                            ((expander == null) || (!expander.isCancelled()))) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast goes out, so a receiver calling
                                // getCurrentPlaylist gets the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            return;
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is the one loadPlaylist left, for example NOT_FOUND
                            // or STALE, so receivers can tell why nothing loaded.
                            broadcastIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_PARAM_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                            return;
                        }
                    } else {
                        // A cancel during loading is reported as CANCELLED_LOADING through the
                        // error broadcast rather than NOT_LOADED.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // A null or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the current playlist, so a LOAD must have succeeded or
                // setCurrentPlaylist been called first, or the branch ends with ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // Each of the four extras must name a string-array resource, and an absent
                    // extra reads as 0.
                    int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                    // An empty filename turns off the save. A null filename keeps the flag, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false));
                    Playlist expandedPlaylist = null;
                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the expansion entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander takes id, title, source, shuffle, repeat and class name
                            // from the current playlist. expand then combines the four arrays
                            // position by position, and build yields a new Playlist.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.source = playlist.source;
                                expander.shuffleMode = playlist.shuffleMode;
                                expander.repeatMode = playlist.repeatMode;
                                expander.className = playlist.className;
                                Playlist.PlaylistExpander expandedPlaylistRawItems = expander.expand(filenames, titles, descriptions, trackTypes);
                                expandedPlaylist = expandedPlaylistRawItems.build();
                            }
                        }
                    }
                    // Catches a cancel from onStartCommand or onDestroy that landed while expand
                    // was running.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist before expansion, and only then is
                        // currentPlaylist replaced by the expanded one.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so the status goes on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist, so no playlist id can be reported.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // Saves whatever the static field holds, and a null there gives ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service also leads to onDestroy, which again cancels any running
                // loader or expander.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}

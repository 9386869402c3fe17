/*
 * Runs playlist loading, expansion from resource string arrays, and saving on the IntentService
 * worker thread, one queued request at a time, and reports each outcome through local broadcasts.
 * Every status change goes through setStatus, which keeps it in a field and also writes it to
 * shared preferences, so static helpers such as readStatus and isLoadingOrExpanding can check
 * progress from any context without this instance. A loaded or expanded playlist is kept in a
 * static field, so EXPAND and SAVE act on whatever an earlier LOAD or setCurrentPlaylist left
 * there. CANCEL is caught in onStartCommand on the main thread. There it sets a flag and marks the
 * running loader or expander cancelled, because onHandleIntent would reach the queued CANCEL only
 * after the current work ends.
 */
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

public class Audio541137_PlaylistManager extends IntentService {

    /**
     * Prefix for action, broadcast and preference names. getActionPrefix returns it plus
     * "PlaylistManager.", so receivers can match every action and broadcast string below by that
     * prefix.
     */
    private static final String PKG = "com.mivorio.dev842139.app982428.Audio541137.";

    // Extras are keyed without the "Audio541137." part
    private static final String EXTRA_PKG = "com.mivorio.dev842139.app982428.";

    /**
     * Static so it outlives a single service instance between requests. onHandleIntent sets it
     * after a successful load or expansion. setCurrentPlaylist lets callers set it directly.
     */
    private static Playlist currentPlaylist = null;

    private static final String ACTION_LOAD = PKG + "PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = PKG + "PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = PKG + "PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = PKG + "PlaylistManager.action.CANCEL";


    private static final String BROADCAST_PLAYLIST_LOADED = PKG + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PKG + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PKG + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = PKG + "PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PKG + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String EXTRA_FILENAME = EXTRA_PKG + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PKG + "PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PKG + "PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PKG + "PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PKG + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PKG + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * loadPlaylist checks staleness only when this value is above zero, so 0L accepts a saved copy
     * of any age.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PKG + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PKG + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_STATUS = EXTRA_PKG + "PlaylistManager.extra.STATUS";

    private static final String SHARED_PREFS = PKG + "PlaylistManager";
    /**
     * Single key in the SHARED_PREFS file. saveStatus writes it and readStatus reads it, holding
     * the enum constant's name.
     */
    private static final String PREF_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;
    /**
     * Read by broadcastError and onDestroy, so a broadcast error always carries the status set
     * just before it.
     */
    private volatile PlaylistStatus status;

    // Managers that do most of the work
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by onStartCommand on a CANCEL intent. onHandleIntent checks it in both the LOAD and
     * EXPAND paths.
     */
    private volatile boolean cancelRequested;

    public Audio541137_PlaylistManager() {
        super("Audio541137_PlaylistManager");
        // Only the in-memory field starts as UNKNOWN. Preferences are untouched until the first
        // setStatus, so readStatus can still return a status stored earlier.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * The explicit 0L max age turns off the stale check. Without the extra, onHandleIntent would
     * use its one-day default.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio541137_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the loader was cancelled or aborted, or the copy is stale, missing or
     * unreadable. A cancel leaves the status as LOADING, an abort stores ERROR_LOADING. The loader
     * is kept in a field so onStartCommand and onDestroy can cancel it.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                // Taken before load so the age compares the saved timestamp against the start of
                // this request.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                if (loader.isCancelled() || loader.hasFailed())
                    return playlist;
                // Example: maxAge 86400000 and a timestamp 90000000 ms before now give loadedAge
                // 90000000, which is above maxAge, so the result is STALE. A timestamp after now
                // gives a negative age and is also STALE.
                long loadedAge = now - loader.timestamp;
                if (maxAge > 0 && (loadedAge < 0 || loadedAge > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                } else {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told only after the status is FRESH, so a status check it
                    // makes sees the new value.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException. It must be caught first to
                // report NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(
                    PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return PKG + "PlaylistManager.";
    }

    /**
     * Lets callers supply the playlist that later EXPAND and SAVE requests use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the save and ends at ERROR_SAVING. An
     * IOException is printed and also ends there. Only a completed save returns early with SAVED
     * and a saved broadcast. The loader field is replaced, so a CANCEL during the save marks this
     * save loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // broadcastError reads the status field, so ERROR_SAVING must be set before it is called.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is set before preferences are written, so in-process readers of status never lag
     * behind the stored value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so once setStatus returns, readStatus in another
                // component sees the new value.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the current status field, which is why every caller runs setStatus before
        // broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy on the worker thread. The
        // loader state and the expander are flagged directly so the running job can notice.
        // stopSelf ends the service, and the system's onDestroy call then checks the loader and
        // expander again.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still passed on and queued, but onHandleIntent does nothing for it.
        return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The three helpers below read the persisted status, so they work from any ContextWrapper even
     * when no service instance is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so none of them may run before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left alone. Only a loader that is running or
        // pending for a load is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoadingOrExpanding
                // reports true as soon as handling starts.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist playlist = null;
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                } else {
                    playlist = loadPlaylist(filename, maxAge);
                }
                // Report a cancellation if the service, the loader or the expander was cancelled.
                if (!cancelRequested && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        // Make playlist available and send broadcast
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before the broadcast, so a receiver calling getCurrentPlaylist
                            // gets the playlist named by PLAYLIST_ID.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status left by loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    // CANCELLED_LOADING replaces whatever status loadPlaylist left, and the error
                    // broadcast carries it.
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works only on the static current playlist. With none, the else branch
                // reports ERROR_EXPANDING with no filename or id.
                final Playlist playlistToExpand = (currentPlaylist != null) ? currentPlaylist : null;
                String playlistId = null;
                Playlist expandedPlaylist = null;
                String[] filesArr;
                boolean saveAfterExpanding = false;
                String filename = null;
                if (playlistToExpand != null) {
                    playlistId = playlistToExpand.id;

                    // All four array ids must name real resources. The default 0 is not a resource
                    // id, and getStringArray throws Resources.NotFoundException for an id it
                    // cannot find.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. If saving is then requested, savePlaylist
                    // rejects the null and reports ERROR_SAVING.
                    if (!("".equals(filename))) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips expansion entirely.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else {
                        if (playlistToExpand != null) {
                            Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
                                if (expander != null) {
                                    filesArr = res.getStringArray(filesResId);
                                    final String[] titlesArr = res.getStringArray(titlesResId);
                                    final String[] descriptionsArr = res.getStringArray(descriptionsResId);
                                    final String[] trackTypesArr = res.getStringArray(trackTypesResId);
                                    // Copies playback settings from the source playlist, so the
                                    // built playlist keeps its source, shuffle, repeat and class
                                    // name.
                                    expander.source = playlistToExpand.source;
                                    expander.shuffleMode = playlistToExpand.shuffleMode;
                                    expander.repeatMode = playlistToExpand.repeatMode;
                                    expander.className = playlistToExpand.className;
                                    expandedPlaylist = expander
                                            .expand(filesArr, titlesArr, descriptionsArr, trackTypesArr)
                                            .build();
                                }
                            }
                        }
                    }
                    // onStartCommand or onDestroy may cancel the expander during expand. Checking
                    // afterward discards a result that was built anyway.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the source playlist, while currentPlaylist and the
                    // broadcast id come from the expanded one.
                    AudioService.onPlaylistExpanded(playlistToExpand);
                    if (expandedPlaylist != null) {
                        // Make playlist available and send broadcast
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfterExpanding) {
                        // Saving replaces EXPANDED with SAVING and then SAVED or ERROR_SAVING, and
                        // sends its own saved or error broadcast after the expanded one.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself. With no current playlist it ends at
                // ERROR_SAVING and broadcasts the error with the given filename.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }
}

/*
 * Loads, expands and saves one playlist on the IntentService worker thread, and reports each
 * outcome through local broadcasts. onHandleIntent dispatches LOAD, EXPAND and SAVE. Every state
 * change goes through setStatus, which keeps the status in a field and in private shared
 * preferences, so the static helpers can read it without a service instance. The playlist passes
 * between steps through the static cachedPlaylist: a successful load or expand stores it, and
 * EXPAND and SAVE read it back, so they need an earlier load or setCachedPlaylist. CANCEL is acted
 * on in onStartCommand by flagging the loader, expander and cancelled field that the worker
 * checks.
 */
package com.mivorio.dev842139.app982428;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio541093_PlaylistManager extends IntentService {
    // Variables
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save, so onDestroy and CANCEL always reach the most recent loader.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by CANCEL in onStartCommand; once set, LOAD and EXPAND intents that this instance
     * handles afterwards end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives the service object and carries the playlist from one intent, or one
     * service instance, to the next.
     */
    private static Playlist cachedPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Intent actions matched in onHandleIntent and onStartCommand; each starts with the prefix
     * that getActionPrefix returns.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev842139.app982428.Audio541093.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev842139.app982428.Audio541093.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev842139.app982428.Audio541093.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev842139.app982428.Audio541093.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app982428.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app982428.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app982428.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app982428.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app982428.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app982428.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app982428.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Extras put on outgoing broadcasts: the status name on failures and the playlist id on
     * success or error.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev842139.app982428.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app982428.PlaylistManager.extra.PLAYLIST_ID";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev842139.app982428.Audio541093.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app982428.Audio541093.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app982428.Audio541093.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev842139.app982428.Audio541093.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev842139.app982428.Audio541093.PlaylistManager.broadcast.ERROR";

    private static final String PLAYLIST_MANAGER_PREFS = "com.mivorio.dev842139.app982428.Audio541093.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    public Audio541093_PlaylistManager() {
        super("Audio541093_PlaylistManager");
    }

    /**
     * The max age of 0 makes loadPlaylist accept the saved playlist at any age; an intent without
     * this extra falls back to one day in onHandleIntent.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio541093_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when it loads and is young enough; it returns null when the
     * playlist is stale, missing, failed or cancelled, and the status left behind tells which.
     * Example: with maxAgeMillis 86,400,000 and a file stamped 90,000,000 ms before now, age
     * exceeds the limit, so the status is STALE and the result is null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return(null);
        Playlist playlist = null;
        try {
            // Taken before the load, so age is measured from when loading began rather than after
            // the read.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled loader sets no status here and yields null; onHandleIntent then spots
            // the cancellation.
            if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);

            if (!loader.isCancelled() && !loader.hasFailed()) {
                final long age = now - loader.timestamp;
                // A max age of zero or less accepts the saved playlist regardless of its age
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    playlist = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent caches it and
                    // broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return(playlist);
    }

    /**
     * Reads the persisted status and returns UNKNOWN when none was ever written; valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPref = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Matches the shared start of the ACTION and BROADCAST strings, but not of the EXTRA keys,
     * which lack the Audio541093 segment.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev842139.app982428.Audio541093.PlaylistManager.";
    }

    static void setCachedPlaylist(Playlist playlist) {
        cachedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename ends at once with ERROR_SAVING and an error
     * broadcast. Otherwise the status is SAVING while the new loader writes the file, which keeps
     * onDestroy from cancelling this loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendSavedBroadcast(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filename, null);
        }
    }

    /**
     * Updates the field and then the preferences, so readStatus in other components sees each
     * step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_STATUS, status);
    }

    private void sendSavedBroadcast(String filename) {
        final Intent msg = new Intent();
        msg.setAction(BROADCAST_PLAYLIST_SAVED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(msg);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        final SharedPreferences sharedPref = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            final SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously; on the worker thread this means the status is
                // stored before the next step or broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name so receivers can tell which failure or cancellation
     * happened; filename and id are added only when non-null.
     */
    private void sendErrorBroadcast(String filename, String playlistUid) {
        final Intent msg = new Intent();
        msg.setAction(BROADCAST_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) msg.putExtra(EXTRA_FILENAME, filename);
        if (playlistUid != null) msg.putExtra(EXTRA_PLAYLIST_ID, playlistUid);
        broadcastManager.sendBroadcast(msg);
    }

    static Playlist getCachedPlaylist() {
        return(cachedPlaylist);
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * component; a status stays in place until the next setStatus overwrites it.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this manager, so it must exist before onHandleIntent runs,
        // which the service lifecycle guarantees.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If we're still saving a playlist to disk don't mess around with it
        // Otherwise cancel its load or save so the onHandleIntent can finish
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        // The expander is cancelled whatever the status, unlike the loader above.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;
        String filename;
        String playlistUid;
        Intent msg;

        if (intent == null) return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default is 86,400,000 ms and applies only when the extra is absent;
            // buildLoadIntent always sets 0.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            if (filename != null && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAgeMillisecs);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
            // Checked after the load returns, because CANCEL or onDestroy may have flagged the
            // loader while it ran; a cancelled load broadcasts an error, not NOT_LOADED.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendErrorBroadcast(filename, null);
                return;
            }
            if (playlist != null) {
                msg = new Intent();
                msg.setAction(BROADCAST_PLAYLIST_LOADED);
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                // Cached so that later EXPAND and SAVE intents can find this playlist.
                cachedPlaylist = playlist;
                msg.putExtra(EXTRA_FILENAME, filename);
                msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(msg);
            } else {
                msg = new Intent();
                msg.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                msg.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is the reason for failure, such as STALE, NOT_FOUND or
                // ERROR_LOADING.
                msg.putExtra(EXTRA_STATUS, status.name());
                msg.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(msg);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            playlist = getCachedPlaylist();
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, null);
                return;
            }
            // The playlist as it was before expanding
            final Playlist source = playlist;
            // Kept for the error broadcasts below, because playlist may become null or be replaced
            // by the expanded one.
            playlistUid = playlist.id;

            // A missing extra gives 0, which names no resource, so callers must supply all four
            // array ids.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // False when the filename is empty or the flag is absent; a null filename passes this
            // test and savePlaylist then rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlist.id);
                return;
            } else if (playlist != null) {
                final Resources res = getResources();
                if (res != null) {
                    // Stored in the field so CANCEL and onDestroy can reach it during expansion;
                    // the old playlist's source, shuffle, repeat and class name carry over to the
                    // result.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null) {
                        final String[] files = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                        expander.source = playlist.source;
                        expander.shuffleMode = playlist.shuffleMode;
                        expander.repeatMode = playlist.repeatMode;
                        expander.className = playlist.className;
                        // The four string arrays are passed together to expand, and build produces
                        // the new playlist.
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
            }

            // Cancellation during expand is checked first, so a cancelled expansion is never
            // cached or saved.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendErrorBroadcast(null, playlistUid);
            } else if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the playlist as it was before expanding, not the expanded
                // result.
                AudioService.onPlaylistExpanded(source);
                if (playlist != null) {
                    msg = new Intent();
                    msg.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaces the cache with the expanded playlist, so a later SAVE writes the
                    // expanded version.
                    cachedPlaylist = playlist;
                    msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(msg);
                }
                // Saving follows the EXPANDED broadcast, so the status then moves on to SAVING and
                // ends as SAVED or ERROR_SAVING.
                if (saveAfterExpanding) savePlaylist(playlist, filename);
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendErrorBroadcast(null, playlistUid);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // A null cache or filename makes savePlaylist report ERROR_SAVING.
            savePlaylist(getCachedPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (expander != null) expander.cancel();
                stopSelf();
            }
        }
        return(super.onStartCommand(intent, flags, startId));
    }
}

/*
 * Loads, expands and saves playlists on a background queue driven by intents, and reports each
 * outcome through local broadcasts. Each step records a PlaylistStatus both in the status field
 * and in private shared preferences, so the static helpers such as isExpanding can answer from any
 * context without a running service. The loaded or expanded playlist lives in one static field
 * that callers read and replace through the static accessors. Expansion uses whatever playlist
 * that field holds as its template, so a load or an explicit set must come first. Cancel requests
 * arrive through onStartCommand and act on the current loader and expander while the worker thread
 * is still busy.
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

/**
 * As an IntentService, onHandleIntent runs on one worker thread and handles queued intents one at
 * a time, while onStartCommand and onDestroy run on the main thread; the volatile fields are the
 * state those threads share.
 */
public class Audio541140_PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name below begins with getActionPrefix(), which is
     * PREFERENCES_NAME plus a dot.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev842139.app982428.Audio541140.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev842139.app982428.Audio541140.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev842139.app982428.Audio541140.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev842139.app982428.Audio541140.PlaylistManager.action.CANCEL";
    static final String PLAYLIST_LOADED = "com.mivorio.dev842139.app982428.Audio541140.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app982428.Audio541140.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_EXPANDED = "com.mivorio.dev842139.app982428.Audio541140.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String PLAYLIST_SAVED = "com.mivorio.dev842139.app982428.Audio541140.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ERROR = "com.mivorio.dev842139.app982428.Audio541140.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys use a shorter prefix without Audio541140, so getActionPrefix() does not match
     * them.
     */
    static final String EXTRA_STATUS = "com.mivorio.dev842139.app982428.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app982428.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app982428.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app982428.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app982428.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app982428.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app982428.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app982428.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app982428.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PREFERENCES_NAME = "com.mivorio.dev842139.app982428.Audio541140.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";
    /**
     * Static, so it outlives any one service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written only by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread between stages.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader for a load or for a save, because savePlaylist replaces it; onDestroy
     * relies on the status to tell which.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander builder;
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audio541140_PlaylistManager() {
        super("Audio541140_PlaylistManager");
    }


    /**
     * A max age of 0 turns off the freshness check in loadPlaylist, so a stored playlist of any
     * age is accepted; the one-day default applies only to load intents without this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio541140_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING||
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; otherwise it parses the enum name written
     * by putStatus, and valueOf throws IllegalArgumentException for a string that names no
     * constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFERENCE_STATUS)) {
            result = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public static String getActionPrefix() {
        return PREFERENCES_NAME + '.';
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so every broadcast helper can use
        // broadcaster.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Handled here because this runs on the main thread and can reach a load or expansion
            // still in progress on the worker thread.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // stopSelf() without a start id stops the service even when other intents are
                // queued, which leads to onDestroy.
                stopSelf();
            }
        }
        // The super call still queues the intent, so onHandleIntent later receives ACTION_CANCEL
        // and does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While saving, loader is the saver, so it is left running and the save can finish.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null filename gives an ERROR broadcast with only the status extra, because
                // broadcastError skips null values.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked before the result, so a playlist read just before a
                // cancel is reported as CANCELLED_LOADING and not stored.
                if (cancelled ||
                        loader != null && loader.isCancelled() ||
                        builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                } else if (playlist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast, so receivers calling getCurrentPlaylist get
                    // this playlist; the status stays FRESH.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                String playlistId = null;
                // Read once into a local, so a setCurrentPlaylist call during expansion does not
                // change the template in use.
                final Playlist template = currentPlaylist;
                if (template != null) {
                    playlistId = template.id;
                    // An absent extra yields 0, which is not a valid resource id, so
                    // getStringArray would throw; callers must supply all four array ids.
                    final int files_ID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titles_ID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptions_ID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int track_types_ID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs both the flag and a filename that is not empty.
                    boolean saveAfterExpanding = !"".equals(expandedPlaylistFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the expansion work.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.id);
                        return;
                    } else if (template != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            builder = new Playlist.PlaylistExpander(template.id, template.title);
                            if (builder != null) {
                                final String[] files = resources.getStringArray(files_ID);
                                final String[] titles = resources.getStringArray(titles_ID);
                                final String[] descriptions = resources.getStringArray(descriptions_ID);
                                final String[] track_types = resources.getStringArray(track_types_ID);
                                // The expanded playlist keeps the template's source, shuffle,
                                // repeat and class settings; only the track data comes from the
                                // four arrays.
                                builder.source = template.source;
                                builder.shuffleMode = template.shuffleMode;
                                builder.repeatMode = template.repeatMode;
                                builder.className = template.className;
                                playlist = builder.expand(files, titles, descriptions, track_types).build();
                            }
                        }
                    }
                    // A cancelled expander wins over any result it produced, matching the order
                    // used for loading.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.id);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told about the template, the playlist before expansion,
                        // while currentPlaylist still refers to it.
                        AudioService.onPlaylistExpanded(template);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) {
                            // savePlaylist then overwrites EXPANDED with SAVING and then SAVED or
                            // ERROR_SAVING.
                            savePlaylist(playlist, expandedPlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded or set, so there is no template, and the error
                    // carries neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist sets SAVING again itself; a null current playlist or filename ends
                // in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the playlist only when the load succeeds and is fresh enough; every other outcome
     * returns null and leaves its reason in status.
     */
    private Playlist loadPlaylist(final String filename, final long oldestAcceptable) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so the time the load itself takes does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                // A cancelled load leaves status at LOADING, a failed one at ERROR_LOADING, and
                // both return null.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // With a one-day limit of 86400000 and a stored timestamp two hours old, age
                    // is 7200000, within range, so the playlist is FRESH; a timestamp later than
                    // now gives a negative age and STALE unless the limit is 0 or less.
                    if (oldestAcceptable <= 0 || age >= 0 && age <= oldestAcceptable) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader here is why onDestroy checks for SAVING before cancelling it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Always carries the current status name, so receivers can tell a cancel from a failure;
     * filename and id are added only when not null.
     */
    private void broadcastError(String filename, String playlistID) {
        Intent broadcast = new Intent();
        broadcast.setAction(ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistID != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * The field is set first for onDestroy on this instance, then persisted for readStatus
     * callers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PREFERENCE_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before any broadcast
                // that follows and readStatus in a receiver sees it.
                editor.commit();
            }
        }
    }
}

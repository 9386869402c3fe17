/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. Every step sets a PlaylistStatus in a
 * volatile field and in private SharedPreferences, so the static isLoading, isExpanding and
 * isSaving checks can read it from any context. A loaded or expanded playlist is kept in the
 * static currentPlaylist, which EXPAND and SAVE then use, so a load or a setCurrentPlaylist call
 * has to come first. Cancel intents are caught in onStartCommand, which runs before queueing, and
 * they flag the running loader or expander.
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

public class Audio541130_PlaylistManager extends IntentService {

    /**
     * Set in onCreate, before any intent is handled, and used for every broadcast, so all results
     * stay inside the app process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Holds the loader and expander of the current job; volatile because onStartCommand and
     * onDestroy read them on the main thread while onHandleIntent replaces them on the worker
     * thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set only by a cancel intent and never reset, so later load and expand jobs on this instance
     * also end as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last setStatus call; broadcastError and the not-loaded broadcast send its name
     * so receivers learn which phase ended the job.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it is shared by every instance and outlives one service instance for as long as
     * the process runs; it is read through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    public Audio541130_PlaylistManager() {
        super("Audio541130_PlaylistManager");
    }

    private static final String PREFERENCES_NAME =
            "com.mivorio.dev842139.app982428.Audio541130.PlaylistManager";

    private static final String ACTION_PREFIX =
        "com.mivorio.dev842139.app982428.Audio541130.PlaylistManager.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static private final String
            STATUS_STR = "STATUS";

    /**
     * Actions of the local broadcasts that report results; receivers filter on these strings.
     */
    public static final String
            PLAYLIST_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_LOADED",
            PLAYLIST_NOT_LOADED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED",
            PLAYLIST_EXPANDED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED",
            PLAYLIST_SAVED_BROADCAST = getActionPrefix() + "broadcast.PLAYLIST_SAVED",
            ERROR_BROADCAST = getActionPrefix() + "broadcast.ERROR";

    /**
     * Actions this service accepts; each is handled in onHandleIntent, except CANCEL, which takes
     * effect in onStartCommand.
     */
    public static final String
            LOAD_ACTION = getActionPrefix() + "action.LOAD",
            EXPAND_ACTION = getActionPrefix() + "action.EXPAND",
            SAVE_ACTION = getActionPrefix() + "action.SAVE",
            CANCEL_ACTION = getActionPrefix() + "action.CANCEL";

    // Extras use a prefix without the "Audio541130." part
    private static final String
            FILENAME_INTENT_EXTRA = "com.mivorio.dev842139.app982428.PlaylistManager.extra.FILENAME",
            PLAYLIST_ID_INTENT_EXTRA = "com.mivorio.dev842139.app982428.PlaylistManager.extra.PLAYLIST_ID",
            SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev842139.app982428.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            MAX_AGE_MILLISECS_EXTRA = "com.mivorio.dev842139.app982428.PlaylistManager.extra.MAX_AGE_MILLISECS",
            FILES_RES_ID_EXTRA = "com.mivorio.dev842139.app982428.PlaylistManager.extra.FILES_RES_ID",
            TITLES_RES_ID_EXTRA = "com.mivorio.dev842139.app982428.PlaylistManager.extra.TITLES_RES_ID",
            DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev842139.app982428.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev842139.app982428.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            STATUS_EXTRA = "com.mivorio.dev842139.app982428.PlaylistManager.extra.STATUS";

    /**
     * Builds a LOAD intent with a max age of 0, which turns off the staleness check in
     * loadPlaylist, so a stored playlist is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD_ACTION, null, context,
                Audio541130_PlaylistManager.class);
        intent.putExtra(FILENAME_INTENT_EXTRA, filename);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    /**
     * Returns null unless the file was read and is fresh enough. A cancelled read leaves the status
     * unchanged, which is LOADING when called from onHandleIntent; a failed one stores ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxExpandedAgeMs) {
        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Read before load so the time spent reading the file does not add to the computed
                // age.
                long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (playlistStore.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);

                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // Example: with a max age of 86,400,000 ms and a timestamp 100,000,000 ms old,
                    // age exceeds the limit and the result is STALE; a timestamp in the future
                    // gives a negative age and is also STALE.
                    long age = now - playlistStore.timestamp;
                    if ( maxExpandedAgeMs > 0 && ( age < 0 || age > maxExpandedAgeMs ) ) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent broadcasts the load, so it
                        // already has the playlist when receivers react.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it returns the last value
     * committed by any instance.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(STATUS_STR)) {
                String statusString = settings.getString(STATUS_STR, status.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException from save all end in
     * ERROR_SAVING and an error broadcast; only a completed save stores SAVED and sends the saved
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean broadcast = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null) {
                try {
                    playlistStore.save(this, filename);
                    broadcast = true;
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        if (!broadcast) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the stored copy together, so the instance and the static readers
     * agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        storeStatus(STATUS_STR, newStatus);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(FILENAME_INTENT_EXTRA, filename);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so the stored status is in place before the caller goes on to
     * broadcast.
     */
    private void storeStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences settings = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status with the filename or playlist id, each added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(FILENAME_INTENT_EXTRA, filename);
        }
        if (id != null) {
            broadcastIntent.putExtra(PLAYLIST_ID_INTENT_EXTRA, id);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and isSaving below also counts it as saving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistStore != null &&
                (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(FILENAME_INTENT_EXTRA);
                // A missing extra gives a max age of 86,400,000 ms (24 × 3600 × 1000);
                // createLoadIntent always puts 0.
                final long maxExpandedAgeMs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 24 * 3600 * 1000);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxExpandedAgeMs);
                    // Checked before the result, so a cancel wins even when loadPlaylist has
                    // returned a playlist and stored FRESH.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING, which tells
                        // receivers why nothing loaded.
                        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                        broadcastIntent.putExtra(FILENAME_INTENT_EXTRA, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    } else if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before sending, so a receiver that calls getCurrentPlaylist sees the
                        // new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(FILENAME_INTENT_EXTRA, filename);
                        broadcastIntent.putExtra(PLAYLIST_ID_INTENT_EXTRA, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Reached when the filename extra is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (EXPAND_ACTION.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy of the static field, so a setCurrentPlaylist call from elsewhere
                // cannot change the playlist partway through this job.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    Playlist playlist = null;
                    final String playlistId = playlistToExpand.id;
                    final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);

                    String filename = intent.getStringExtra(FILENAME_INTENT_EXTRA);
                    // Saving needs both the extra set to true and a filename that is not empty.
                    boolean save = (!"".equals(filename) &&
                            intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));

                    // A cancel that came before this point returns without building an expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    } else if (playlistToExpand != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(
                                    playlistToExpand.id, playlistToExpand.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Copied from the source playlist so the expanded playlist keeps
                                // its source, modes and owner class.
                                playlistExpander.source = playlistToExpand.source;
                                playlistExpander.shuffleMode = playlistToExpand.shuffleMode;
                                playlistExpander.repeatMode = playlistToExpand.repeatMode;
                                playlistExpander.className = playlistToExpand.className;
                                playlist = playlistExpander.expand(
                                    files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The expander's own cancel state is checked before the null result, so a
                    // cancel during expand is reported as CANCELLED_EXPANDING, not
                    // ERROR_EXPANDING.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlistToExpand);
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the source playlist before the broadcast, so receivers and
                            // a following SAVE see the expanded one.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(PLAYLIST_ID_INTENT_EXTRA, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Runs after the expanded broadcast; savePlaylist then sets its own
                        // statuses, so the final stored status is SAVED or ERROR_SAVING.
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    // There is no current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (SAVE_ACTION.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String playlistId = intent.getStringExtra(FILENAME_INTENT_EXTRA);
                // Saves whatever currentPlaylist holds at this moment, under the name from the
                // filename extra.
                savePlaylist(currentPlaylist, playlistId);
            } else if (CANCEL_ACTION.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for each intent before it is queued, so a cancel reaches a job
        // that is already running on the worker thread.
        if (intent != null) {
            String action = intent.getAction();
            if (CANCEL_ACTION.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // The cancel intent still goes to super, which queues it, and its branch in
                // onHandleIntent does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Loads, expands and saves playlists on the service's single worker thread, one queued request at
 * a time, and reports each outcome through local broadcasts while saving its progress as a status
 * name in private preferences. A load reads a file through a PlaylistLoader, can reject it as
 * stale, and stores the result in the static current playlist. An expand builds a new playlist
 * from four string-array resources with a PlaylistExpander, then may save it; a save writes the
 * current playlist. A cancel intent is acted on in onStartCommand on the main thread, so it can
 * mark the running loader or expander while the worker is still busy; the shared fields are
 * volatile for that reason. Static helpers read the saved status so other components can check
 * progress without the service.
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

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio541104_PlaylistManager extends IntentService {
    /**
     * Intent actions that onHandleIntent dispatches on; each runs the matching branch on the
     * worker thread.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev842139.app982428.Audio541104.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev842139.app982428.Audio541104.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev842139.app982428.Audio541104.PlaylistManager.action.SAVE";

    /**
     * Unlike the other actions, this one takes effect in onStartCommand as soon as it arrives, not
     * when the queue reaches it.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev842139.app982428.Audio541104.PlaylistManager.action.CANCEL";

    /**
     * Extra keys shared by request intents and broadcasts; EXTRA_STATUS carries a PlaylistStatus
     * name as a string.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app982428.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app982428.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app982428.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app982428.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app982428.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app982428.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app982428.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev842139.app982428.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app982428.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev842139.app982428.Audio541104.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app982428.Audio541104.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app982428.Audio541104.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev842139.app982428.Audio541104.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev842139.app982428.Audio541104.PlaylistManager.broadcast.ERROR";

    /**
     * Preferences file and key under which setStatus saves the last status, read back by
     * readStatus.
     */
    private static final String PREFS_FILE = "com.mivorio.dev842139.app982428.Audio541104.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /**
     * Written on the worker thread and read or cancelled from onStartCommand and onDestroy on the
     * main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the value last saved to preferences; broadcastError and the not-loaded broadcast
     * send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent, which also calls stopSelf, and checked before and after a load
     * or expand.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance; load and expand replace it, and expand and
     * save read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;

    /**
     * Returns the prefix shared by the action and broadcast names of this service.
     *
     * @return prefix of the action and broadcast names
     */
    public static String getPrefsName() {
        // Ends with a dot, unlike PREFS_FILE, which is the same text without it.
        return "com.mivorio.dev842139.app982428.Audio541104.PlaylistManager.";
    }

    /**
     * Creates an intent that starts this service to perform action Load with the given
     * parameters. If the service is already performing a task, this action will be queued.
     *
     * @see android.app.IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The component is set to this class, so the intent starts this service with ACTION_LOAD.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio541104_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, which only runs when the
        // max age is above 0; without this extra the 24-hour default in onHandleIntent would
        // apply.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audio541104_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio541104_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any command is handled, so every broadcast helper can rely on it being
        // set.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread, so a cancel reaches the loader or expander while a long task is
        // still running on the worker instead of waiting behind it in the queue.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                // The load branch later sees this through loader.isCancelled() and reports
                // CANCELLED_LOADING.
                loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The cancel intent is still queued by IntentService, but onHandleIntent does nothing for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles the load, expand and save actions. This method is invoked on the worker thread
     * with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Saved before the file is read, so isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the default is 24 × 60 × 60 × 1000 = 86,400,000 ms.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // 24 hours

                Playlist loadedPlaylist = null;
                // A null or empty filename skips loading and broadcasts ERROR_LOADING; the
                // filename extra is left out only when it is null.
                if (filename != null && !"".equals(filename))
                    loadedPlaylist = loadPlaylist(filename, maxAge);
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // If any of the components were cancelled, we're done
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // Checked before the null test because a cancelled load also returns null; the
                    // flag, the loader and the expander are all checked because a cancel may have
                    // reached any of them.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist == null) {
                    // Otherwise, we got an error
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status gives the reason: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                } else if(loadedPlaylist!=null){ // If it WAS returned, tell clients we're done
                    // On this path loadPlaylist has already set the status to FRESH.
                    final String playlistId = loadedPlaylist.id;
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast goes out, so a receiver that calls
                    // getCurrentPlaylist gets the new playlist.
                    setCurrentPlaylist(loadedPlaylist);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist expandedPlaylist = null;
                String playlistId = null;
                // Saved before any work, so isExpanding and isSavingOrExpanding report true while
                // the expand runs.
                setStatus(PlaylistStatus.EXPANDING);
                // Expand works only on the static current playlist, so a load or expand must have
                // succeeded in this process; otherwise the outer else broadcasts ERROR_EXPANDING
                // with no filename or playlist id.
                Playlist playlist = getCurrentPlaylist();

                if (playlist != null) {
                    Resources resources = null;
                    playlistId = playlist.id;
                    // Get the res id's for the arrays
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // Each resource id is 0 when its extra is absent; all four arrays are handed
                    // together to expand.
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String expandedPlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty name; a null name passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveExpandedPlaylist = (!"".equals(expandedPlaylistFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that came before the expand starts stops here, without building an
                    // expander.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        // Expand the playlist
                        if (playlist != null && (resources = getResources()) != null && (expander = new Playlist.PlaylistExpander(playlist.id, playlist.title)) != null) {
                            // The expander was stored in the field inside the condition above, so
                            // onStartCommand and onDestroy can cancel it while these arrays are
                            // expanded.
                            final String[] files = resources.getStringArray(filesId);
                            final String[] titles = resources.getStringArray(titlesId);
                            final String[] descriptions = resources.getStringArray(descriptionsId);
                            final String[] trackTypes = resources.getStringArray(trackTypesId);

                            // The expander takes the source, shuffle mode, repeat mode and class
                            // name from the current playlist.
                            expander.source = playlist.source;
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.repeatMode = playlist.repeatMode;
                            expander.className = playlist.className;

                            // expand fills the expander from the four arrays and build returns the
                            // resulting playlist.
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // If any of the components were cancelled, we're done
                    if (expander != null && expander.isCancelled()) {
                        // A cancel during expand() calls expander.cancel() and is caught here,
                        // after the work, so no expanded result is published.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }  else if (expandedPlaylist != null) {
                        // If it WAS returned, tell clients we're done
                        setStatus(PlaylistStatus.EXPANDED);

                        // Tell the audio service about the playlist that was expanded
                        AudioService.onPlaylistExpanded(playlist);

                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // As in the load branch, the current playlist is replaced before the
                            // broadcast so receivers see the expanded one.
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        // Runs after the EXPANDED broadcast, so the saved status then moves to
                        // SAVING and on to SAVED or ERROR_SAVING.
                        if (saveExpandedPlaylist) {
                            savePlaylist(expandedPlaylist, expandedPlaylistFilename);
                        }
                    } else {
                        // Otherwise, we got an error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // The expander ran but produced no playlist, or resources were
                        // unavailable.
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; a null playlist or an empty or null filename
                // ends in ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    // Load a playlist from a file
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns null on every failure and leaves the reason in status: ERROR_LOADING, STALE or
        // NOT_FOUND, or still LOADING when the load was cancelled, which the caller then reports
        // as CANCELLED_LOADING.
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                long currentTime = System.currentTimeMillis();

                loader.load(this, filename);
                // A failed load sets the status here, and the test below then skips reading the
                // playlist.
                if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);

                // If cancelled, abort the load process
                if (!loader.isCancelled() && !loader.hasFailed()) {

                    // Age is now minus the loader's timestamp: with a max age of 86,400,000 ms, a
                    // file stamped 90,000,000 ms ago is STALE, one stamped 1,000 ms ago is read,
                    // and a timestamp in the future gives a negative age, which also counts as
                    // stale.
                    final long age = currentTime - loader.timestamp;
                    if (maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                        // Too old!
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The playlist is read only once it passes the age check; FRESH is saved
                        // and AudioService is notified only after a successful read.
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    // Save a playlist to the specified file
    private void savePlaylist(Playlist playlist, String filename) {
        // Needs a playlist and a non-empty filename; otherwise control falls through to the
        // ERROR_SAVING lines below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field with one wrapping the playlist; onDestroy leaves the
            // loader alone while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    // Returning here skips the error status and broadcast that follow.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached on missing input or after an IOException while writing.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    // Set the status of the processor
    private void setStatus(PlaylistStatus newStatus) {
        // The field feeds this instance's broadcasts, and the stored copy lets static readers in
        // other components see the same value.
        status = newStatus;
        writeStatus(KEY_STATUS, newStatus);
    }

    // Convenience method for broadcasting that a playlist was saved
    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    // Call to write the status to preferences
    private void writeStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences thePrefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        if (thePrefs != null && (editor = thePrefs.edit()) != null) {
            editor.putString(key, newStatus.name());
            // commit writes synchronously on the worker thread, so readStatus sees the new value
            // once setStatus returns.
            editor.commit();
        }
    }

    // Convenience method for broadcasting an error status
    private void broadcastError(String errorFile, String errorPlaylistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers learn which step failed from the status name, for example CANCELLED_LOADING or
        // ERROR_SAVING.
        intent.putExtra(EXTRA_STATUS, status.name());
        // Null values are left out, so receivers should treat these extras as optional.
        if(errorFile != null)
            intent.putExtra(EXTRA_FILENAME, errorFile);
        if(errorPlaylistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, errorPlaylistId);
        broadcaster.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        // Static accessors shared by the worker thread and callers in other classes, with no
        // locking.
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Convenience call to check the last known status
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the saved status, so callers need only a ContextWrapper, not a running service.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience call to check the last known status
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus theStatus = readStatus(contextWrapper);
        // Uses a single read so both comparisons test the same value.
        return theStatus == PlaylistStatus.SAVING || theStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience call to check the last known status
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus theStatus = readStatus(contextWrapper);
        return theStatus == PlaylistStatus.LOADING || theStatus == PlaylistStatus.EXPANDING;
    }

    // Call to read the status from preferences
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus thePlaylistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences thePrefs = contextWrapper.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        if (thePrefs != null && thePrefs.contains(KEY_STATUS)) {
            // The stored string is always an enum name written by writeStatus, so valueOf turns it
            // back into the constant; UNKNOWN is used when the key is absent.
            thePlaylistStatus = PlaylistStatus.valueOf(thePrefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return thePlaylistStatus;
    }

    @Override
    public void onDestroy() {
        // Cancel the loader if active
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // A pending or running load is marked cancelled unless the status is SAVING, so a save
            // in progress on the loader is not cut off.
            loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        // Cancel the expander if active
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // A pending or running expand is cancelled the same way before the service is torn
            // down.
            expander.cancel();
        }
        super.onDestroy();
    }
}

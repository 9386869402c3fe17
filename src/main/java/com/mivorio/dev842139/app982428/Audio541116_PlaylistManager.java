/*
 * Runs playlist load, expand and save requests one at a time on a background worker, reports each
 * outcome as a local broadcast, and records a status name in private shared preferences. A load
 * reads a saved playlist file, rejects it when it is older than the allowed age, and on success
 * makes it the static current playlist. Expand rebuilds that current playlist from four
 * string-array resources and can save the result; save writes the current playlist to a file. A
 * cancel request arrives through onStartCommand on the main thread and flags the loader or
 * expander, which the worker checks after each step. Other components read progress through the
 * static status helpers, so every status change goes to both the field and the preference.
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
 * Each intent is handled in order on the worker thread, while cancel intents also act at once on
 * the main thread in onStartCommand.
 */
public class Audio541116_PlaylistManager extends IntentService {
    /**
     * Set on the main thread by a cancel request and read on the worker thread, hence volatile;
     * nothing resets it, so it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Holds the last status passed to setStatus; onDestroy reads it on the main thread to leave a
     * save running, and broadcastError copies its name into the error intent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by each load and each save; onDestroy and onStartCommand cancel it by writing its
     * state field directly.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Set only by an expand request and kept afterwards, so a later load still checks whether this
     * earlier expander was cancelled.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static so it outlives a single service instance; expand and save take it as input, and a
     * successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;
    static final String ACTION_LOAD = "com.mivorio.dev842139.app982428.Audio541116.PlaylistManager.action.LOAD";
    static final String EXTRA_FILENAME = "com.mivorio.dev842139.app982428.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app982428.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app982428.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app982428.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app982428.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app982428.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app982428.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app982428.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String ACTION_EXPAND = "com.mivorio.dev842139.app982428.Audio541116.PlaylistManager.action.EXPAND";
    static final String EXTRA_STATUS = "com.mivorio.dev842139.app982428.PlaylistManager.extra.STATUS";
    static final String ACTION_SAVE = "com.mivorio.dev842139.app982428.Audio541116.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivorio.dev842139.app982428.Audio541116.PlaylistManager.action.CANCEL";
    static final String PREF_FILE = "com.mivorio.dev842139.app982428.Audio541116.PlaylistManager";
    public static String getPrefix() {
        return "com.mivorio.dev842139.app982428.Audio541116.PlaylistManager.";
    }

    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev842139.app982428.Audio541116.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_NOT_LOADED = "com.mivorio.dev842139.app982428.Audio541116.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app982428.Audio541116.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev842139.app982428.Audio541116.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev842139.app982428.Audio541116.PlaylistManager.broadcast.ERROR";

    static final String PREF_STATUS = "STATUS";
    /**
     * One day (24 × 60 × 60 × 1000 ms); used only when a load intent carries no max-age extra.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    public Audio541116_PlaylistManager() {
        super("Audio541116_PlaylistManager");
    }



    /**
     * Max age 0 turns off the age check in loadPlaylist, so the file is accepted however old its
     * timestamp is.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio541116_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);

        return intent;
    }

	/**
	 * Returns null when the file is missing, unreadable or stale, or when the handler was
	 * cancelled or failed after reading the header. A cancel sets no status here, so the caller's
	 * LOADING status stays; a failure stores ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
        Playlist result = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before the file is read, so the age is measured from when the request
                // began.
                long current = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);

                if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed())) {
                    // Example: a timestamp of 1,000 and a current time of 90,000 give an age of
                    // 89,000, within the default 86,400,000, so the playlist is read; a timestamp
                    // later than now gives a negative age and counts as stale whenever a limit is
                    // set.
                    long age = current - playlistLoader.timestamp;
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistLoader.readPlaylist(this);
                        newStatus = PlaylistStatus.FRESH;
                        setStatus(newStatus);

                        // The audio service is told of the new playlist before onHandleIntent
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                newStatus = PlaylistStatus.NOT_FOUND;
                setStatus(newStatus);
            } catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(newStatus);
            }
        }

        return result;
	}

	/**
	 * Falls back to UNKNOWN when no status was stored; a stored string that is not an enum
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
	}

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, such as an unset current playlist, or a null or empty filename ends the
        // save here with ERROR_SAVING and no file written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
	}

    /**
     * Updates the field for code in this instance and the preference for the static helpers that
     * other components call.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatusPref(PREF_STATUS, newStatus);
    }

	private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
	}

	private void saveStatusPref(String key, PlaylistStatus newStatus) {
        SharedPreferences prefs = getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit blocks the worker until the write completes, unlike apply, which would
                // queue it.
                editor.commit();
            }
        }
	}

	/**
	 * The status extra comes from the field, so callers set the failing status first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
	}

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast method uses this, and onHandleIntent runs only after onCreate, so it is
		// set before any send.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a running or pending load has its state
		// forced to CANCELLED here.
		if ((status != PlaylistStatus.SAVING)
				&& (playlistLoader != null)
				&& (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}

		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Any of three signals discards the result: the cancel flag, a cancelled loader,
                // or a stored expander still marked cancelled; CANCELLED_LOADING then replaces
                // whatever status loadPlaylist set.
                if (!cancelled &&
                        (playlistLoader == null || !playlistLoader.isCancelled()) &&
                        (playlistExpander == null || !playlistExpander.isCancelled())) {

                    if (playlist != null) {
                        if (playlist != null) {
                            Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast goes out, so a receiver calling
                            // getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            i.putExtra(EXTRA_FILENAME, filename);
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(i);
                        }
                    } else {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(i);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist inputPlaylist = currentPlaylist;
                if (inputPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured before expansion, so cancel and error broadcasts name the input
                // playlist.
                String playlistId = inputPlaylist.id;
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off even when the extra asks for it; a null
                // filename with the flag set still reaches savePlaylist, which records
                // ERROR_SAVING after the expand succeeded.
                boolean saveAfterExpand = "".equals(filename) ? false :
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist playlist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylist.id);
                    return;
                } else {
                    if (inputPlaylist != null) {
                        Resources r = getResources();
                        if (r != null) {
                            this.playlistExpander = new Playlist.PlaylistExpander(inputPlaylist.id,
                                    inputPlaylist.title);
                            if (playlistExpander != null) {
                                String[] filenames =
                                        r.getStringArray(filesResId);
                                String[] titles =
                                        r.getStringArray(titlesResId);
                                String[] descriptions =
                                        r.getStringArray(descriptionsResId);
                                String[] trackTypeCodes =
                                        r.getStringArray(trackTypesResId);
                                // Playback settings and the class name are copied from the input
                                // so the built playlist keeps them.
                                playlistExpander.source = inputPlaylist.source;
                                playlistExpander.shuffleMode = inputPlaylist.shuffleMode;
                                playlistExpander.repeatMode = inputPlaylist.repeatMode;

                                playlistExpander.className = inputPlaylist.className;
                                playlist = playlistExpander.expand(
                                        filenames, titles, descriptions, trackTypeCodes)
                                        .build();
                            }
                        }
                    }
                }

                // Cancellation is checked before the result, so a cancel that arrived during
                // expansion wins even when a playlist was built.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // Called with the playlist as it was before expansion, before currentPlaylist
                    // is replaced.
                    AudioService.onPlaylistExpanded(inputPlaylist);

                    if (playlist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(i);
                    }

                    // The save runs on the same worker within this request, so the status moves
                    // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpand) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static current playlist holds at this moment; if it is null,
                // savePlaylist records ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist inputPlaylist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(inputPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while the worker may be busy in onHandleIntent,
		// so a cancel acts here instead of waiting in the queue.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// Stopping leads to onDestroy, which again cancels a loader or expander that is still
			// running or pending.
			stopSelf();
		}

		// The cancel intent is still passed on and queued, and onHandleIntent then does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}


}

/*
 * Runs playlist load, expand and save requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * action: loading goes through loadPlaylist, and expanding builds a PlaylistExpander from four
 * string-array resources and may then call savePlaylist. The static currentPlaylist outlives
 * service instances; a successful load or expand replaces it, and expand and save read it, so a
 * load must have succeeded first. Every step records a PlaylistStatus both in a field and in
 * shared preferences, which the static query methods read from any context.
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

public class Audio541252_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names are built from this once, when the class initialises.
	 */
	private static String PREFIX = "com.mivorio.dev842139.app982428.Audio541252.PlaylistManager.";
	/**
	 * Extra keys use a shorter prefix than actions and broadcasts, so they never collide with
	 * them.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev842139.app982428.PlaylistManager.";
	/**
	 * Preference file holding the single "STATUS" key that setStatus writes and getStatus reads.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev842139.app982428.Audio541252.PlaylistManager";

	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	public static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	public Audio541252_PlaylistManager() {
		super("Audio541252_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist only reports STALE when
	 * maxAgeMillis is above 0.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio541252_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing here resets it.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcaster;
	/**
	 * Static so the playlist stays available to the query methods after this service instance is
	 * destroyed.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Mirrors the last setStatus value; broadcasts copy its name into EXTRA_STATUS, and onDestroy
	 * checks it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced by every load and every save, so cancelling always targets the most recent one.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {

			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = null;

				// Without the extra the limit is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				if ((playlistFilename != null) && !"".equals(playlistFilename)) {
					playlist = loadPlaylist(playlistFilename, maxAge);

					// Cancellation wins over the result, so a playlist read just before a cancel
					// is still reported as CANCELLED_LOADING; a cancelled expander left from an
					// earlier expand also counts.
					if (cancelled
						|| ((loader != null) && loader.isCancelled())
						|| ((expander != null) && expander.isCancelled())
					) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					} else if (playlist != null) {
						broadcastPlaylistLoaded(playlistFilename, playlist);
					} else {
						// The status set by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING)
						// travels in the broadcast.
						broadcastPlaylistNotLoaded(playlistFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Local copy, so a concurrent replacement of the static field cannot change which
				// playlist is expanded.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				Playlist expanded = null;
				final String playlistIdentifier = playlist.id;

				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);

				// An empty name disables saving; a missing name passes here and savePlaylist then
				// reports ERROR_SAVING.
				final boolean savePlaylist = !"".equals(saveFilename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				// Checked before any resources are read, so a cancel that arrived earlier skips
				// the expansion.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistIdentifier);
					return;
				} else if (playlist != null) {
					Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

						if (expander != null) {
							final String[] filenames = resources.getStringArray(filesResId);
							final String[] displayNames = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descsResId);
							final String[] trackTypes = resources.getStringArray(typesResId);

							// Carries the playback settings across, so the expanded playlist keeps
							// the source, shuffle, repeat and class of the original.
							expander.source = playlist.source;
							expander.shuffleMode = playlist.shuffleMode;
							expander.repeatMode = playlist.repeatMode;
							expander.className = playlist.className;

							// The four arrays are passed in parallel, one entry per track at the
							// same index.
							expanded = expander.expand(filenames, displayNames, descriptions, trackTypes).build();
						}
					}
				}

				// Checked first, so a cancel during expansion is never reported as EXPANDED.
				if ((expander != null) && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistIdentifier);
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the original playlist, while listeners and
					// currentPlaylist get the expanded one.
					AudioService.onPlaylistExpanded(playlist);
					broadcastPlaylistExpanded(expanded);

					// Saving changes the status to SAVING and then to SAVED or ERROR_SAVING,
					// replacing EXPANDED.
					if (savePlaylist) {
						savePlaylist(expanded, saveFilename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistIdentifier);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				// If no playlist has been loaded yet, or the name is null or empty, this ends in
				// an ERROR_SAVING broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// onStartCommand runs on the main thread even while onHandleIntent is busy, so setting the
		// flags here reaches work already running; the cancel intent is still queued afterwards
		// and ignored there.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// onCreate runs before any intent is handled, so every broadcast method can rely on
		// broadcaster.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// stop a load or expand that is still running when the service is
		// destroyed
		boolean pauseLoader =
			(status != PlaylistStatus.SAVING)
			&& (loader != null)
			&& (loader.isRunning() || loader.isPending())
		;
		// A save is left to finish, because savePlaylist also uses the loader field and sets
		// SAVING first.
		if (pauseLoader) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}

		if ((expander != null)
				&& (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	public static String getPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets other components query the persisted state without binding; with no stored key the
	 * result is UNKNOWN, and a stored name outside the enum makes valueOf throw.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatusPref("STATUS", status);
	}

	private void saveStatusPref(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(key, value.name());
				// commit writes synchronously, so the status is stored before the broadcast that
				// follows it.
				prefsEditor.commit();
			}
		}
	}

	static boolean isExpanding(ContextWrapper cw) {
		return PlaylistStatus.EXPANDING == getStatus(cw);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = getStatus(cw);
		return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
	}

	private Playlist loadPlaylist(String playlistName, long maxAgeMillis) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the age is measured from when the load started.
				final long now = System.currentTimeMillis();
				loader.load(this, playlistName);
				// A failed load skips the next block and leaves playlist null.
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillis = now - loader.timestamp;
					// For example, timestamp 1,000, now 90,000,000 and max 86,400,000 give an age
					// of 89,999,000, which is STALE; a timestamp later than now also counts as
					// stale.
					if ((maxAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// Caught before IOException, of which it is a subclass, so a missing file is
				// reported as NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	private void savePlaylist(Playlist playlist, String playlistName) {
		if ((playlist != null) && (playlistName != null) && !"".equals(playlistName)) {
			setStatus(PlaylistStatus.SAVING);

			// Replacing the loader field means a cancel during the save targets this saver.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, playlistName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(playlistName);
				// Returning skips the error report below; every other path reaches it.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistName, null);
	}

	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Set before the broadcast, so a receiver calling getCurrentPlaylist sees the new
			// playlist.
			currentPlaylist = playlist;

			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Load and save errors pass the filename, and expand errors pass the playlist id; either extra
	 * is added only when given.
	 */
	private void broadcastError(String filename, String playlistIdentifier) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistIdentifier != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistIdentifier);
		}
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			// Same ordering as for a load: the expanded playlist becomes current before listeners
			// hear of it.
			currentPlaylist = playlist;

			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}
}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as an in-process local broadcast. A LOAD reads a file and publishes the
 * result as the static current playlist, which later SAVE and EXPAND requests then work on. EXPAND
 * builds a new playlist from four string-array resources and can save it straight away. Every
 * phase change goes through setStatus, which keeps the status in a field and commits it to shared
 * preferences, so the static readStatus helpers can answer from any context. A CANCEL intent is
 * handled on the main thread and flags the running loader or expander.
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
 * An {@link android.app.IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */

public class Audio541251_PlaylistManager extends IntentService {
	/**
	 * Loader and expander are volatile because onStartCommand and onDestroy cancel them from the
	 * main thread while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a CANCEL intent. LOAD checks it after loading and EXPAND checks it before starting.
	 * Nothing in this class resets it.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the last value passed to setStatus. broadcastError and broadcastPlaylistNotLoaded
	 * copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Preferences file name shared by persistStatus and readStatus. Both must use the same name
	 * for status checks from other components to see the committed value.
	 */
	private static final String persistPrefs = "com.mivorio.dev842139.app982428.Audio541251.PlaylistManager";
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Static, so it outlives a service instance. It is set by the loaded and expanded broadcasts
	 * or by setCurrentPlaylist, and read by SAVE and EXPAND.
	 */
	private static Playlist currentPlaylist;
	
	private static final String ACTION_PREFIX = "com.mivorio.dev842139.app982428.Audio541251.PlaylistManager.";
	
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    
    /**
     * Extra keys use their own prefix, separate from ACTION_PREFIX, so senders and receivers must
     * use these constants rather than rebuilding the strings.
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev842139.app982428.PlaylistManager.extra.";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    
	public Audio541251_PlaylistManager() {
		super("Audio541251_PlaylistManager");
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		
		// Every broadcast helper uses this manager, so broadcasts reach only receivers registered
		// in this app's process.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy(){
    	// A loader is marked cancelled only when the status is not SAVING, so destroying the
    	// service does not interrupt a save in progress.
    	if(status != PlaylistStatus.SAVING && playlistLoader != null 
    			&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
    		playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
    	}
    	if(playlistExpander != null 
    			&& (playlistExpander.isPending() || playlistExpander.isRunning())) {
    		playlistExpander.cancel();
    	}
		super.onDestroy();
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	
            	if(playlistLoader != null)
            		playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
            	if(playlistExpander != null)
            		playlistExpander.cancel();
            	
            	// The CANCEL intent is still passed to super and queued, but onHandleIntent has no
            	// branch for it and does nothing with it.
            	stopSelf();
            }
    	}
    	return super.onStartCommand(intent, flags, startId);    	
    }
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if(ACTION_LOAD.equals(action)){
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to 86,400,000 ms, which is 24 hours. A value of 0 or less turns off the
				// staleness check in loadPlaylist.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist newPlaylist = null;
				if(filename != null && !"".equals(filename)){
					newPlaylist = loadPlaylist(filename, maxAge);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Bail if cancelled
				if(cancelled
						|| (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())){
					// Cancellation is checked only after loadPlaylist returns, so a cancelled load
					// reports CANCELLED_LOADING in place of whatever status loadPlaylist left.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// A null playlist is reported together with the status loadPlaylist left, such as
				// NOT_FOUND, STALE or ERROR_LOADING.
				if(newPlaylist != null) {
					broadcastPlaylistLoaded(newPlaylist, filename);
				} else {
					broadcastPlaylistNotLoaded(filename);
				}
				return;
			} else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves the shared current playlist. savePlaylist rejects a null playlist or
				// filename with ERROR_SAVING.
				Playlist oldPlaylist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(oldPlaylist, filename);
				return;
			} else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = currentPlaylist;
				if(playlistToExpand == null){
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Kept for the error broadcasts, so receivers know which playlist failed to
				// expand.
				String oldPlaylistID = playlistToExpand.id;
				// Stays null unless expansion succeeds. The resource ids read below default to 0,
				// which is never a valid resource id, and all four arrays are looked up, so the
				// intent must supply all four ids.
				Playlist newPlaylist = null;
				// Get the resources
				int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				String filenameToSave = intent.getStringExtra(EXTRA_FILENAME);
				// Saving afterwards needs both the flag and a non-empty filename. A null filename
				// passes this test but then fails in savePlaylist with ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(filenameToSave) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				// Skip expanding if cancelled
				if(cancelled){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistID);
					return;
				} else {
					final Resources res = getResources();
					if(res != null) {				
						// The constructor takes only id and title, so source, shuffle mode, repeat
						// mode and class name are copied onto the expander before it expands.
						playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, 
								playlistToExpand.title);
						if(playlistExpander != null) {
							String[] files = res.getStringArray(files_res_id);
							String[] titles = res.getStringArray(titles_res_id);
							String[] descriptions = res.getStringArray(descriptions_res_id);
							String[] trackTypes = res.getStringArray(track_types_res_id);
							Playlist.PlaylistExpander expander = playlistExpander;
							expander.source = playlistToExpand.source;
							expander.shuffleMode = playlistToExpand.shuffleMode;
							expander.repeatMode = playlistToExpand.repeatMode;
							expander.className = playlistToExpand.className;
							newPlaylist =
								expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// The main thread may cancel the expander during expand. In that case this check
				// reports CANCELLED_EXPANDING and discards any playlist that was built.
				if((playlistExpander != null && playlistExpander.isCancelled())){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistID);
					return;
				}
				if(newPlaylist != null){
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the playlist that was expanded, while the broadcast
					// below makes the new playlist current.
					AudioService.onPlaylistExpanded(playlistToExpand);
					if(newPlaylist != null) {
						broadcastPlaylistExpanded(newPlaylist);
					}
					if(saveAfterExpanding){
						savePlaylist(newPlaylist, filenameToSave);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistID);
				}
				return;
			}
		}
	}
	
	/**
	 * Loads the file with a new loader and returns the playlist only when it loaded, was not
	 * cancelled and is within maxAge. Otherwise it returns null with status NOT_FOUND, STALE or
	 * ERROR_LOADING, or with LOADING unchanged if the loader was cancelled.
	 */
	private Playlist loadPlaylist(String filenameToLoad, long maxAge) {
		Playlist playlistLoaded = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null) {
			try {
				// The time is taken before loading, so the load time does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filenameToLoad);
				if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()){
					long playlistAge = now - playlistLoader.timestamp;
					// Example: maxAge 86,400,000, now 1,000,000,000 and timestamp 900,000,000 give
					// an age of 100,000,000, which is stale. A timestamp later than now gives a
					// negative age and also counts as stale.
					if(maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)){
						setStatus(PlaylistStatus.STALE);
						return playlistLoaded;
					}
					playlistLoaded = playlistLoader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlistLoaded);
				}
			} catch (FileNotFoundException exception) {
				// FileNotFoundException extends IOException and is caught first, so a missing file
				// reports NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException exception) {
				exception.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlistLoaded;
	}
	
	/**
	 * Writes the playlist through a new loader and broadcasts SAVED on success. A null or empty
	 * input, or an IOException, leads to ERROR_SAVING and an error broadcast with the filename.
	 * Replacing playlistLoader means CANCEL and onDestroy now act on the save loader.
	 */
	private void savePlaylist(Playlist playlistToSave, String filenameToSave)
	{
		if(playlistToSave == null || filenameToSave == null || "".equals(filenameToSave)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filenameToSave, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
		if(playlistLoader == null) return;
		try {
			playlistLoader.save(this, filenameToSave);
			setStatus(PlaylistStatus.SAVED);

			broadcastPlaylistSaved(filenameToSave);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filenameToSave, null);
		return;
	}
	
    /**
     * Creates an intent that makes this service load the playlist from the given file,
     * whatever its age.
     *
     * @see IntentService
     */
	static Intent createLoadIntent(Context context, 
			String filenameToLoad) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio541251_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filenameToLoad);
		// A max age of 0 makes loadPlaylist skip the age check.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private void setStatus(PlaylistStatus newStatus){
		this.status = newStatus;
		// Every status change is persisted, so readStatus reflects it even when called from
		// another component.
		persistStatus("STATUS", newStatus);
	}
	
	private void persistStatus(String key, PlaylistStatus newStatus){
		SharedPreferences settings = getSharedPreferences(Audio541251_PlaylistManager.persistPrefs, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				// The commit below is synchronous, so a receiver of a later broadcast that calls
				// readStatus sees this value.
				editor.putString(key, newStatus.name());
				//persist the status
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		Intent intentPlaylistLoaded = new Intent();
		intentPlaylistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
		intentPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Publishing the loaded playlist as current is what lets later SAVE and EXPAND intents
		// work on it.
		currentPlaylist = playlist;

		intentPlaylistLoaded.putExtra(EXTRA_FILENAME, filename);
		intentPlaylistLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						
		broadcaster.sendBroadcast(intentPlaylistLoaded);
	}
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intentPlaylistNotLoaded = new Intent();
		intentPlaylistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
		intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
		intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intentPlaylistNotLoaded);
	}
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent intentPlaylistExpanded = new Intent();
		intentPlaylistExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intentPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
		
		// The expanded playlist replaces the current one, so a later SAVE writes the expanded
		// form.
		currentPlaylist = playlist;
	
		intentPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcaster.sendBroadcast(intentPlaylistExpanded);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intentPlaylistSaved = new Intent();
		intentPlaylistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
		intentPlaylistSaved.addCategory(Intent.CATEGORY_DEFAULT);
		intentPlaylistSaved.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intentPlaylistSaved);
	}
	
	/**
	 * Filename and id extras are added only when non-null, so receivers must handle either one
	 * being absent.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intentError = new Intent();
		intentError.setAction(BROADCAST_ERROR);
		intentError.addCategory(Intent.CATEGORY_DEFAULT);
		intentError.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) intentError.putExtra(EXTRA_FILENAME, filename);
		if(playlistID != null) intentError.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcaster.sendBroadcast(intentError);		
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Lets other components set the playlist that SAVE and EXPAND work on without going through a
	 * LOAD.
	 */
	static void setCurrentPlaylist(Playlist playlistToSet) {
		currentPlaylist = playlistToSet;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Reads the committed status without needing a service instance. A missing key gives UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus ps = null;
		SharedPreferences settings = cw.getSharedPreferences(persistPrefs, MODE_PRIVATE);
		if (settings != null) {
			if(settings.contains("STATUS")) {
				ps = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			} else {
				ps = PlaylistStatus.UNKNOWN;
			}
		} else {
			ps = PlaylistStatus.UNKNOWN;
		}	
		return ps;		
	}
	
	/**
	 * These checks use the persisted status, so they work from any component, not only inside the
	 * service.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus ps = readStatus(cw);
		return (ps == PlaylistStatus.LOADING
				|| ps == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus ps = readStatus(cw);
		return (ps == PlaylistStatus.SAVING 
				|| ps == PlaylistStatus.EXPANDING);
	}
}

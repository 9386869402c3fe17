/*
 * Runs playlist work on a background worker thread, one intent at a time, and reports each outcome
 * to in-process receivers through LocalBroadcastManager. onHandleIntent picks a branch by action.
 * LOAD reads a file through Playlist.PlaylistLoader and keeps the result in the static
 * currentPlaylist. EXPAND builds a new playlist from four string-array resources with
 * Playlist.PlaylistExpander and may save it afterwards. SAVE writes currentPlaylist to a file.
 * Each state change goes through setStatus, which also persists the status in private
 * SharedPreferences so the static helpers can read it, while a CANCEL intent is handled in
 * onStartCommand on the main thread so it can reach work already running.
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

public class Audio541126_PlaylistManager extends IntentService {

	public Audio541126_PlaylistManager() {
		super("Audio541126_PlaylistManager");
	}
	/**
	 * Set on the main thread by a CANCEL intent and read on the worker thread; volatile makes the
	 * write visible to the worker.
	 */
	private volatile boolean cancelled = false;
	private static final String ACTION_CANCEL = "com.mivorio.dev842139.app982428.Audio541126.PlaylistManager.action.CANCEL";
	/**
	 * Holds the value of the last setStatus call; broadcastError and onDestroy read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in a field so onStartCommand and onDestroy can cancel an expansion that is in progress;
	 * each EXPAND replaces it.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	
    /**
     * Replaced by every loadPlaylist and savePlaylist call, so it refers to either a reader or a
     * writer depending on the last operation.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Static so the playlist outlives this service instance, which stops when its queue is empty;
     * other code reaches it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
	private LocalBroadcastManager localBroadcastManager;

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread while onHandleIntent may be blocked in a load or
		// an expand, so cancellation must happen here; the loader is cancelled by setting its
		// state field and the expander through cancel().
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
		        if (playlistLoader != null) {
		        	playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
		        }
		        if (playlistExpander != null) {
		        	playlistExpander.cancel();
		        }
				stopSelf();
			}
		}
		// The superclass still queues the intent, CANCEL included; onHandleIntent has no branch
		// for CANCEL, so that action is ignored there.
		return super.onStartCommand(intent, flags, startId);
	}
	
    private static final String PREFIX = "com.mivorio.dev842139.app982428.Audio541126.PlaylistManager.";
    // Extras use a prefix without the "Audio541126." part
    private static final String EXTRA_PREFIX = "com.mivorio.dev842139.app982428.PlaylistManager.";
    /**
     * Senders and receivers must use these constants: actions are built on PREFIX, and extras are
     * built on EXTRA_PREFIX.
     */
    private static final String ACTION_LOAD = PREFIX + "action.LOAD"; 
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND"; 
    private static final String ACTION_SAVE= PREFIX + "action.SAVE"; 
    private static final String ACTION_BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String ACTION_BROADCAST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, which still fits in an int before it is widened to long;
     * this is the default only when a LOAD intent has no max-age extra.
     */
    private static final long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000; // 1 day 
    
	public static String getPrefix() {
		return PREFIX;
	}

    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio541126_PlaylistManager.class); 
		intent.putExtra(EXTRA_FILENAME, filename) ;
		// A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
		// maxAgeMillisecs > 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L) ;

		return intent;
	}

	@Override
	public void onDestroy() {
		// While saving, playlistLoader holds the writer created by savePlaylist, so it is not
		// cancelled here and the save can finish; the expander is still cancelled.
		if (status != PlaylistStatus.SAVING) {
	        if (playlistLoader != null) {
	        	if (playlistLoader.isPending() || playlistLoader.isRunning()) {
	        		playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
	        	}
	        }
		}
        if (playlistExpander != null) {
        	if (playlistExpander.isPending() || playlistExpander.isRunning()) {
        		playlistExpander.cancel();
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
				final String filename = intent.getStringExtra(EXTRA_FILENAME) ; 
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS) ;
				if (filename == null || "".equals(filename)) {
					// If there is no filename, we won't load anything
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs); 
				// Cancellation is checked only after the load returns, so a cancel that arrives
				// during the load turns even a non-null result into CANCELLED_LOADING.
				if  (cancelled || (playlistLoader != null && playlistLoader.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// playlistExpander still holds the expander of the last EXPAND, so if that one was
				// cancelled this load is reported as cancelled too.
				if (((playlistExpander != null) && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						// We loaded the playlist..
						Intent  intentLoaded = new Intent();
						intentLoaded.setAction(ACTION_BROADCAST_LOADED);
						intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						// Save the playlist loaded..
						currentPlaylist = playlist;
						intentLoaded.putExtra(EXTRA_FILENAME, filename);
						// Only the id is broadcast; receivers fetch the playlist itself through
						// getCurrentPlaylist.
						intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(intentLoaded);
					}
					return;
				} 
				// Reached when the load returned null without a cancel. The status is then
				// NOT_FOUND, STALE or ERROR_LOADING.
				// Receivers get it in EXTRA_STATUS.
				Intent  intentNotLoaded = new Intent();
				intentNotLoaded.setAction(ACTION_BROADCAST_NOT_LOADED);
				intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
				// The status travels as its enum name, the same form getStatus parses back with
				// valueOf.
				intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
				intentNotLoaded.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(intentNotLoaded);
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Works on whatever a prior LOAD or setCurrentPlaylist left in currentPlaylist.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist playlistExpanded = null;
				
				// Get our intent parameters..
				String previousPlaylistId = playlist.id;
				// A missing resource extra yields 0, which Resources.getStringArray rejects with
				// Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0) ;
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0) ;
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0) ;
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0) ;
				final String filename = intent.getStringExtra(EXTRA_FILENAME) ; 
				// True only when the flag is set and the filename is not empty. For example,
				// "a.pls" with the flag gives true, and "" gives false. A null filename passes
				// this test, and savePlaylist then reports ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled)  {
					// If we're cancelled, report it; nothing gets expanded.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title) ;
						if (playlistExpander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] types = res.getStringArray(trackTypesResId);
							// These four settings are copied from the original so the built
							// playlist keeps its source, shuffle, repeat and class name; the
							// constructor takes only the id and title.
							playlistExpander.source = playlist.source;
							playlistExpander.shuffleMode = playlist.shuffleMode;
							playlistExpander.repeatMode = playlist.repeatMode;
							playlistExpander.className = playlist.className;
							// The four arrays are passed in the same order as their resource ids,
							// and build() produces the new Playlist.
							playlistExpanded = playlistExpander.expand(files, titles, descriptions, types).build();
						}
					} 
				}
				if (playlistExpander != null) {
					// A CANCEL can land while expand runs, so the result is discarded if the
					// expander ended up cancelled.
					if (playlistExpander.isCancelled()) {
						// If we're cancelled, reset the status and stop.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, previousPlaylistId);
						return;
					}					
				}
				
				if (playlistExpanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (playlistExpanded != null) {
						// We expanded the playlist..
						Intent  intentExpanded = new Intent();
						intentExpanded.setAction(ACTION_BROADCAST_EXPANDED);
						intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
						// Save the expanded playlist..
						currentPlaylist = playlistExpanded;
						intentExpanded.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);
						localBroadcastManager.sendBroadcast(intentExpanded);
					}
					// Runs on the same worker thread after the EXPANDED broadcast, so its SAVED or
					// error broadcast arrives second.
					if (saveAfterExpanding) {
						savePlaylist(playlistExpanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, previousPlaylistId);
				}
				return;
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// save the playlist..
				final String filename = intent.getStringExtra(EXTRA_FILENAME) ; 
				// Writes whatever currentPlaylist holds; a null playlist or an empty or missing
				// filename ends in ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				return;
			}
		}
	}

    /**
     * EXTRA_STATUS carries the cause, taken from the current status. The filename and id are added
     * only when non-null, so receivers must check whether they are present.
     */
    private void broadcastError(String filename, String id) {
		Intent  intentError = new Intent();
		intentError.setAction(ACTION_BROADCAST_ERROR);
		intentError.addCategory(Intent.CATEGORY_DEFAULT);
		intentError.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intentError.putExtra(EXTRA_FILENAME, filename);
		}
		if (id != null) {
			intentError.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		localBroadcastManager.sendBroadcast(intentError);
	}
    

    /**
     * Steps run in order: failure, then cancellation, then age, then reading, so only a completed,
     * fresh file is read. Returns null for every outcome except FRESH.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    	Playlist playlistLoaded = null;
    	
    	playlistLoader = new Playlist.PlaylistLoader() ;
        if (playlistLoader != null) {
        	try {		            
        		
        		// Taken before the load so that time spent loading does not count toward the age.
        		long currentTime = System.currentTimeMillis() ;
        		playlistLoader.load(this, filename);
        		if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        		if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
        			return null;
        		}
        		// For example, a file stamped 25 hours ago gives an age of 90,000,000 ms, above
        		// the one-day default, so the result is STALE. A timestamp in the future gives a
        		// negative age, which is also STALE.
        		long age = currentTime - playlistLoader.timestamp;
        		if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
        			setStatus(PlaylistStatus.STALE);
        			return null;
        		}
        		// If we get here without an incomplete read then it was successful and can be expanded
        		playlistLoaded = playlistLoader.readPlaylist(this);
        		setStatus(PlaylistStatus.FRESH);
        		AudioService.onPlaylistLoaded(playlistLoaded);
	        } catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} 
        return playlistLoaded;
	}
    
    private void savePlaylist(Playlist playlist, String filename) {
    	
        if (playlist == null || filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
        	broadcastError(filename, null);
        	return;
        }
    	
        setStatus(PlaylistStatus.SAVING);
        
        // Storing the writer in playlistLoader lets onStartCommand reach it, while onDestroy skips
        // it during SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist) ;
        if (playlistLoader == null) {
        	return;
        }
        
        try {
            playlistLoader.save(this, filename);
    		setStatus(PlaylistStatus.SAVED);
    		// Returns on success; an IOException falls through to ERROR_SAVING and an error
    		// broadcast.
    		broadcastSaved(filename);
    		return;
	    } catch (IOException e) {
			e.printStackTrace();
		} 
        
		setStatus(PlaylistStatus.ERROR_SAVING);
    	broadcastError(filename, null);
	}
    
    private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}


	private void setStatus(PlaylistStatus status) {
		this.status  = status;
		// commit() writes synchronously, so getStatus in other components sees the new value as
		// soon as this returns.
		putStatus("STATUS", status);
	}


	private static final String PLAYLIST_MANAGER = "com.mivorio.dev842139.app982428.Audio541126.PlaylistManager";
  
	/**
	 * Returns UNKNOWN when nothing has been stored. valueOf throws IllegalArgumentException if the
	 * stored name is no longer a PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN ;
		SharedPreferences settings = wrapper.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name())) ;
		}

		return result;
	}
	
	private void putStatus(String id, PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(id, status.name());
				editor.commit();
			}
		}

	}
    
	/**
	 * These helpers read the persisted status rather than the field, so they reflect the last
	 * stored value even when no service instance is running.
	 */
	static  boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio541126_PlaylistManager.getStatus(context);
		return (status  == PlaylistStatus.EXPANDING) ;  
	}

	static  boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio541126_PlaylistManager.getStatus(context);
		return (status  == PlaylistStatus.LOADING || status  == PlaylistStatus.EXPANDING) ;  
	}

	static  boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = Audio541126_PlaylistManager.getStatus(context);
		return (status  == PlaylistStatus.SAVING|| status  == PlaylistStatus.EXPANDING) ;  
	}
	
	static Playlist getCurrentPlaylist() {
		return Audio541126_PlaylistManager.currentPlaylist;
	}

	/**
	 * Lets other code supply the playlist that EXPAND and SAVE will work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audio541126_PlaylistManager.currentPlaylist = playlist;
	}

}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picking the job from the intent action in onHandleIntent. Each job moves a status through
 * setStatus, which keeps it in a field and mirrors it into shared preferences, so the static
 * readStatus, isLoading, isSaving and isExpanding can query it without a service instance. Results
 * go out as local broadcasts. A loaded or expanded playlist is kept in the static currentPlaylist,
 * which later expand and save requests work from. A CANCEL action is acted on at once in
 * onStartCommand, flagging the running loader or expander.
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
 * An {@link IntentService} subclass for loading, expanding and saving playlists.
 * The current status is stored in shared preferences, and the results are
 * reported through local broadcasts.
 * 
 * <br /><br />
 * A load request can include a max age - if the stored playlist is older than
 * that, it is not returned and the status is set to 'stale'.
 *
 */
public class Audio541250_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and read these while
	 * onHandleIntent works on the worker thread; each load or save replaces loader, and each
	 * expand replaces expander.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;
	/**
	 * Set by a CANCEL in onStartCommand and checked by the load and expand jobs; nothing in this
	 * class clears it, so it holds for the rest of this instance.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;;
	/**
	 * Static, so it outlives each service instance; EXPAND and SAVE work from whatever an earlier
	 * LOAD or EXPAND left here, and a null value makes them report an error.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Creates the IntentService, naming its worker thread.
	 */
	public Audio541250_PlaylistManager() {
		super("Audio541250_PlaylistManager");
	}
	
	/**
	 * Builds a LOAD intent with a max age of 0. Since loadPlaylist checks staleness only when
	 * maxAge is above 0, loads started this way never come back STALE; the 86400000 ms default in
	 * onHandleIntent applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev842139.app982428.Audio541250.PlaylistManager.action.LOAD", 
				null, 
				context, 
				Audio541250_PlaylistManager.class
				);
		intent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.FILENAME", 
				filename);
		intent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				0L);
		return intent;
	}
	
	/**
	 * Returns the read playlist, or null when the file is missing, loading fails, the loader is
	 * cancelled or the stored copy is stale, with the reason left in status. Example: maxAge
	 * 86400000 and a timestamp 90000000 ms before now give loadAge 90000000, above maxAge, so
	 * STALE; a timestamp in the future gives a negative loadAge and is stale too.
	 */
	private Playlist loadPlaylist(final String filename, long maxAge) {
		
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
        
        if (loader != null) {
            	
        		long now = 0L;	        		
	        	try {
	        		
	        		now = System.currentTimeMillis();
	        		
	        		loader.load(this, 
	        				filename);
	        		// A failed load only records ERROR_LOADING here; the check below then skips
	        		// reading, so null is returned.
	        		if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
	        		
			    	if (loader.isCancelled() == false 
				    	&& loader.hasFailed() == false) {	
				    		
				    	long loadAge = now - loader.timestamp;
				    		
		    			if (maxAge > 0L 
			    			&& (loadAge < 0L || loadAge > maxAge)) {
		    				
				        	// The item was stale!
				        	status = PlaylistStatus.STALE;
				        		
				        	setStatus(status);
				        		
				        } else {
				        		
				        	playlist = loader.readPlaylist(this);
				        		
				        	status = PlaylistStatus.FRESH;
				        	setStatus(status);
				        	
				        	// AudioService hears of the playlist here, before onHandleIntent sends
				        	// PLAYLIST_LOADED.
				        	AudioService.onPlaylistLoaded(playlist);
				        		
		    			}
	        		}
			    	
	        	} catch (FileNotFoundException fnfe) {
	        	// The item wasn't found
	        		
		        	status = PlaylistStatus.NOT_FOUND;
		        	setStatus(status);
		        	
		        } catch (IOException ioe) {
	            	// There was an error
		        	ioe.printStackTrace();
		        	
		        	status = PlaylistStatus.ERROR_LOADING;
		        	setStatus(status);
		        }
	        
		}
		
		return playlist;
	}
	
	/**
	 * Reads the status last written by setStatus, returning UNKNOWN when none was stored; a stored
	 * name that matches no constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
    	SharedPreferences sp = context.getSharedPreferences(
    			"com.mivorio.dev842139.app982428.Audio541250.PlaylistManager",
    			Context.MODE_PRIVATE);
    	if (sp != null) {
    		if (sp.contains("STATUS")) {
    			status = PlaylistStatus.valueOf(sp.getString(
    					"STATUS", 
    					PlaylistStatus.UNKNOWN.name()));
    		}
    	}
    	
    	return status;
		
	}
	
	/**
	 * Returns the prefix of this service's names.
	 *
	 * @return intent action prefix
	 */
	public static String getActionPrefix() {
		
		// The concatenation gives the same prefix that this class's action and broadcast strings
		// start with; the extra keys use a different prefix.
		return "com.mivorio.dev" +
			"842139" +
			".app" +
			"982428" +
			".Audio541250.PlaylistManager.";
	}
	
	/**
	 * Getter for the current playlist.
	 *
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
		
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves through a new loader and broadcasts PLAYLIST_SAVED. error starts true, so a null
	 * playlist or a null or empty filename goes straight to ERROR_SAVING and an error broadcast;
	 * after validation only an IOException sets it back to true.
	 */
	private void savePlaylist(Playlist playlist, final String filename) {
    	
    	boolean error = true;
    	
    	if (playlist != null
			&& filename != null
			&& "".equals(filename) == false) {
    		
    		   		
	        setStatus(PlaylistStatus.SAVING);
	        
	        // Replacing loader means onDestroy sees this save loader, but it skips cancelling
	        // while status is SAVING.
	        loader = new Playlist.PlaylistLoader(playlist);
	        error = false;
	    	if (loader != null) {
	        	
		        try {	        		
				    		
			    	loader.save(this, filename);
			    		
			    	setStatus(PlaylistStatus.SAVED);
			    	
			    	broadcastPlaylistSaved(filename);
			    	
	        	} catch (IOException ioe) {
	            	// There was an error
	        		ioe.printStackTrace();
	        		
		        	error = true;
	            }
	        
			}
			
		} 
    	
    	if (error) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
		
	}
	
	/**
	 * Status must be set before broadcastError, which reads this field for its STATUS extra.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatusPreference("STATUS", status);
	}

	private void broadcastPlaylistSaved(final String filename) {
		
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app982428.Audio541250.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(intent);
		
	}
	
	/**
	 * commit writes the change before returning; its boolean result is not checked.
	 */
	private void putStatusPreference(final String key, PlaylistStatus status) {

    	SharedPreferences sp = getSharedPreferences(
    			"com.mivorio.dev842139.app982428.Audio541250.PlaylistManager",
    			Context.MODE_PRIVATE);
    	if (sp != null) {
	    	SharedPreferences.Editor e = sp.edit();
	    	if (e != null) {
	    		e.putString(key, status.name());
	    		
	    		//Tell sharedpreferences it needs to update
	    		e.commit();
	    	}
    	}
    	
    }

	/**
	 * Sends ERROR with the current status name; filename and playlistId extras are added only when
	 * non-null, so receivers must allow either to be absent.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev842139.app982428.Audio541250.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.STATUS", this.status.name());
		
		if (filename != null) {
			intent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.FILENAME", filename);
		}
		
		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		
		broadcaster.sendBroadcast(intent);
		
	}
	
	/**
	 * True only while LOADING or EXPANDING is stored; once a job finishes, fails or is cancelled,
	 * the stored value has moved on and this returns false.
	 */
	static boolean isLoading(ContextWrapper context) {
		
		boolean isLoading = false;
		PlaylistStatus status = readStatus(context);
		
		if (status == PlaylistStatus.LOADING 
			|| status == PlaylistStatus.EXPANDING) {
			isLoading = true;
		}
		
		return isLoading;
		
	}
	
	/**
	 * Treats EXPANDING as well as SAVING as saving.
	 */
	static boolean isSaving(ContextWrapper context) {
		
		boolean isSaving = false;
		
		PlaylistStatus status = readStatus(context);
		
		if (status == PlaylistStatus.SAVING 
			|| status == PlaylistStatus.EXPANDING) {
			isSaving = true;
		}
		
		return isSaving;
		
	}
	
	static boolean isExpanding(ContextWrapper context) {
		
		boolean isExpanding = false;
		
		PlaylistStatus status = readStatus(context);
		
		if (status == PlaylistStatus.EXPANDING) {
			isExpanding = true;
		}
		
		return isExpanding;
		
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast helper uses this, so they depend on onCreate having run first.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {    	    
		// A loader still pending or running is marked CANCELLED unless a save is under way, so
		// destroying the service does not cut a save short; an active expander is cancelled either
		// way.
		if (status != PlaylistStatus.SAVING 
			&& loader != null 
			&& (loader.isPending() 
				|| loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		
		if (expander != null 
			&& (expander.isPending() 
				|| expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the worker thread, one intent at a time in arrival order; a null intent or unknown
	 * action does nothing, while LOAD, EXPAND and SAVE each end with a status write and a
	 * broadcast.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action = null;
		String filename = null;
		String playlistId = null;
		Playlist playlist = null;
		
		if (intent != null) {
			
			action = intent.getAction();
						
			if ("com.mivorio.dev842139.app982428.Audio541250.PlaylistManager.action.LOAD".equals(action)) {
			    	
				// LOADING is stored first so isLoading reports true for the whole read.
				setStatus(PlaylistStatus.LOADING);

		    	filename = intent.getStringExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.FILENAME");
		    	long maxAge = intent.getLongExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
		    		    			    	
		    	if (filename != null 
		    		&& "".equals(filename) == false) {
		    		
		    		playlist = loadPlaylist(filename, maxAge);
		    		
				    // Cancellation wins over the result: even if a playlist was read, a set flag
				    // or a cancelled loader or expander sends CANCELLED_LOADING as an error
				    // instead of PLAYLIST_LOADED.
				    if (cancelled == true
				    		|| loader != null 
				    				&& loader.isCancelled() == true 
					    	|| expander != null 
					    			&& expander.isCancelled() == true) {
				    	status = PlaylistStatus.CANCELLED_LOADING;
				    	setStatus(status);
				    	
				    	broadcastError(filename, null);
				    				    	
				    } else {
					    
					    if (playlist != null) {
					    	if (playlist != null) {
					    		
					    		Intent broadcast = new Intent();
					    		broadcast.setAction("com.mivorio.dev842139.app982428.Audio541250.PlaylistManager.broadcast.PLAYLIST_LOADED");
					    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					    		
					    		// currentPlaylist is set before the broadcast goes out, so
					    		// receivers calling getCurrentPlaylist get the new playlist.
					    		currentPlaylist = playlist;
					    		
					    		broadcast.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.FILENAME", filename);
					    		broadcast.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					    		broadcaster.sendBroadcast(broadcast);
					    	}
					    				
					    } else {
					    	
					    	Intent broadcast = new Intent();
				    		broadcast.setAction("com.mivorio.dev842139.app982428.Audio541250.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    		
				    		// STATUS tells receivers why nothing was loaded, for example STALE or
				    		// NOT_FOUND as set inside loadPlaylist.
				    		broadcast.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.STATUS", status.name());
				    		
				    		broadcast.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.FILENAME", filename);
				    		broadcaster.sendBroadcast(broadcast);
				    	}
				    }
			    		    					    
		    	} else {
		    		
		    		// A null or empty filename becomes ERROR_LOADING without touching the loader.
		    		status = PlaylistStatus.ERROR_LOADING;
		    		setStatus(status);
		    		
		    		broadcastError(filename, null);
		    		
		    	}
		    			    	
		    } else if ("com.mivorio.dev842139.app982428.Audio541250.PlaylistManager.action.EXPAND".equals(action)) {
		    	
		    	setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion reads the static currentPlaylist, so an EXPAND needs an earlier
				// successful LOAD or EXPAND.
				Playlist source = currentPlaylist;
				
				if (source != null) {
					
					playlistId = source.id;
					
					// Resource ids default to 0 when absent and are passed straight to
					// getStringArray.
					int filesResourceId = intent.getIntExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResourceId = intent.getIntExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResourceId = intent.getIntExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResourceId = intent.getIntExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
			    	filename = intent.getStringExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.FILENAME");
			    	// Saving needs a non-empty filename and the flag; a null filename passes this
			    	// test, after which savePlaylist reports ERROR_SAVING.
			    	boolean saveAfterExpanding = "".equals(filename) == false 
			    			&& intent.getBooleanExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
			    	
			    	// A CANCEL received before this point ends the job here with
			    	// CANCELLED_EXPANDING.
			    	if (cancelled) {
			    		
				    	status = PlaylistStatus.CANCELLED_EXPANDING;
				    	setStatus(status);
				    	broadcastError(null, source.id);
				    	return;
			    		
			    	} else if (source != null) {
						
					    Resources r = getResources();
					    if (r != null) {
					    	
					    	expander = new Playlist.PlaylistExpander(source.id, source.title);
					    	if (expander != null) {
					    		
					    		String[] 
					    				filesItems = r.getStringArray(filesResourceId),
					    				titlesItems = r.getStringArray(titlesResourceId),
					    				descriptionsItems = r.getStringArray(descriptionsResourceId),
					    				trackTypesItems = r.getStringArray(trackTypesResourceId);

					    		Playlist.PlaylistExpander currentExpander = expander;
					    		// The expander takes source, shuffle, repeat and class settings
					    		// from the current playlist, then builds from the four string
					    		// arrays.
					    		currentExpander.source = source.source;
					    		currentExpander.shuffleMode = source.shuffleMode;
					    		currentExpander.repeatMode = source.repeatMode;
					    		currentExpander.className = source.className;
					    			    playlist = currentExpander
					    			    	.expand(
					    				filesItems,
								    			titlesItems,
								    			descriptionsItems,
								    			trackTypesItems)
								    	.build();
									    			
					    	} else {
					    		playlist = null;
					    	}
					    } else {
					    	playlist = null;
					    }
					} else {
						playlist = null;
					}
					
				    // Checked after expansion, so a cancel that arrives mid-expand discards the
				    // built playlist and reports CANCELLED_EXPANDING.
				    if (expander != null 
				    	&& expander.isCancelled()) {
				    	status = PlaylistStatus.CANCELLED_EXPANDING;
				    	setStatus(status);
				    				    	
				    	broadcastError(null, playlistId);
				    	
				    } else {
					    
					    if (playlist != null) {
					    					    	
					    	status = PlaylistStatus.EXPANDED;
					    	setStatus(status);
					    	
					    	// AudioService is told before currentPlaylist is replaced and the
					    	// broadcast sent.
					    	AudioService.onPlaylistExpanded(source);
					    	
					    	if (playlist != null) {
					    				    	
						    	Intent broadcast = new Intent();
					    		broadcast.setAction("com.mivorio.dev842139.app982428.Audio541250.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					    		
					    		currentPlaylist = playlist;
					    		
					    		broadcast.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					    		broadcaster.sendBroadcast(broadcast);
					    	}
					    	
					    	// The save runs after the EXPANDED broadcast and moves the stored
					    	// status on to SAVED or ERROR_SAVING.
					    	if (saveAfterExpanding) {
					    		savePlaylist(playlist, filename);
					    	}
					    				
					    } else {
					    	status = PlaylistStatus.ERROR_EXPANDING;
					    	setStatus(status);
					    	broadcastError(null, playlistId);
					    }
				    }	
					
		    	} else {
		    		// With no current playlist neither filename nor id is known, so the error
		    		// broadcast carries only the status.
		    		status = PlaylistStatus.ERROR_EXPANDING;
			    	setStatus(status);
			    	
			    	broadcastError(null, null);
		    	}
		    	
		    } else if ("com.mivorio.dev842139.app982428.Audio541250.PlaylistManager.action.SAVE".equals(action)) {
		    	
		    	setStatus(PlaylistStatus.SAVING);
			    	
		    	filename = intent.getStringExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.FILENAME");
		    	
		    	// Saves whatever currentPlaylist holds; null ends as ERROR_SAVING inside
		    	// savePlaylist.
		    	playlist = currentPlaylist;
			    		    	
				savePlaylist(playlist, filename);
		    
				
		    } else if ("com.mivorio.dev842139.app982428.Audio541250.PlaylistManager.action.CANCEL".equals(action)) {
		    	// Cancelling is handled in onStartCommand
		    }
		}
		
	}
	
	/**
	 * CANCEL is handled here because onStartCommand runs on the main thread at once, while
	 * onHandleIntent would reach it only after the running job. The intent still goes to super,
	 * which queues it, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		String action = null;
		
		if (intent != null) {
			
			action = intent.getAction();
			
	    	if ("com.mivorio.dev842139.app982428.Audio541250.PlaylistManager.action.CANCEL".equals(action)) {
	    		
	    		cancelled = true;
	    		
	    		if (loader != null) {
	    			loader.state = Playlist.PlaylistLoader.State.CANCELLED;
	    		}
	    		if (expander != null) {
	    			expander.cancel();
	    		}
	            
		    	// Stopping the service makes onDestroy run its own cancel checks.
		    	stopSelf();
	            
		    }
		}
	   
	    return super.onStartCommand(intent, flags, startId);
	}

}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * The current playlist is kept in a static field that outlives each service instance. A load reads
 * a file through a Playlist.PlaylistLoader and accepts it only if it is young enough. An expand
 * rebuilds the loaded playlist from four string-array resources and can then save it, while a save
 * writes the loaded playlist to a named file. Each step records a PlaylistStatus in a volatile
 * field and in private SharedPreferences, and sends a local broadcast; cancel requests are caught
 * on the main thread so they can reach work still running on the worker.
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

//this class is responsible for loading and saving playlists, and expanding playlists if necessary
public class Audio541136_PlaylistManager extends IntentService{
	//variables and constants
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Obtained in onCreate; LocalBroadcastManager delivers every result broadcast only within this
	 * app process.
	 */
	private LocalBroadcastManager broadcastManager;
	
	private static Playlist loadedPlaylist; //we keep the current playlist in a static var so that it is available between instances of this service
	//between the load/expand/save/etc actions
	private volatile Playlist.PlaylistLoader fileStore;
	/**
	 * Mirrors the value setStatus writes to SharedPreferences; broadcastError and the not-loaded
	 * broadcast read this field for EXTRA_STATUS, and onDestroy reads it on the main thread, hence
	 * volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Once true it stays true for this instance, so later load and expand requests handled by the
	 * same instance end as cancelled.
	 */
	private volatile boolean cancelled; //set when a cancel request arrives
	
	//Here are the actions the user can expect the playlist manager to perform
	
	private static final String ACTION_LOAD = "com.mivorio.dev842139.app982428.Audio541136.PlaylistManager.action.LOAD"; //intent extras: filename, max age
	private static final String ACTION_EXPAND = "com.mivorio.dev842139.app982428.Audio541136.PlaylistManager.action.EXPAND"; //intent extras: resource ids, filename, save after expanding
	private static final String ACTION_SAVE = "com.mivorio.dev842139.app982428.Audio541136.PlaylistManager.action.SAVE"; //intent extras filename
	private static final String ACTION_CANCEL = "com.mivorio.dev842139.app982428.Audio541136.PlaylistManager.action.CANCEL";

	//Here are the intent extras names
	private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app982428.PlaylistManager.extra.FILENAME";
	/**
	 * Carries a PlaylistStatus name() string, so receivers can turn it back with
	 * PlaylistStatus.valueOf.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev842139.app982428.PlaylistManager.extra.STATUS";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app982428.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app982428.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app982428.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app982428.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app982428.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Read as a long; when absent onHandleIntent uses 86400000 ms, which is 24 hours, and a value
	 * of zero or less disables the age check.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app982428.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Ignored when the filename extra is the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app982428.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	//broadcast actions
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app982428.Audio541136.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev842139.app982428.Audio541136.PlaylistManager.broadcast.PLAYLIST_LOADED";
	
	
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev842139.app982428.Audio541136.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app982428.Audio541136.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev842139.app982428.Audio541136.PlaylistManager.broadcast.ERROR";

	
	/**
	 * The name passed to IntentService is used for its worker thread.
	 */
	public Audio541136_PlaylistManager(){
		super("Audio541136_PlaylistManager");
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		
	}
	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect while an earlier request is still running on the worker. The loader is marked through
	 * its state and the expander through cancel(); the worker notices through isCancelled() checks
	 * after those calls return. The cancel intent is still passed to super and queued, later
	 * reaching the empty branch in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		if (intent != null){
			if (ACTION_CANCEL.equals(intent.getAction())){
				cancelled = true;
				
				if (fileStore != null){
					fileStore.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null){
					expander.cancel();
				}
				
				// stopSelf() with no start id asks the service to stop regardless of queued
				// requests, which leads to onDestroy.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * A loader is left alone while the status is SAVING so a write in progress is not marked
	 * cancelled; pending or running loads and expands are cancelled.
	 */
	@Override
	public void onDestroy(){
		if (status != PlaylistStatus.SAVING){
			if (fileStore != null){
				if (fileStore.isPending() || fileStore.isRunning()){
					fileStore.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		if (expander != null){
			if (expander.isPending() || expander.isRunning()){
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null){
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)){
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename != null) && (!"".equals(filename))){

					Playlist thePlaylist = loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancellation is tested before the result, so a playlist read just before a
					// cancel is dropped and reported as CANCELLED_LOADING through BROADCAST_ERROR
					// with only the filename.
					if ((cancelled) || 
							((fileStore != null) && (fileStore.isCancelled())) ||
							((expander != null) && (expander.isCancelled()))){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else{
						if (thePlaylist != null){
							if (thePlaylist != null){
								Intent intentBroadcast = new Intent();
						    	intentBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						    	intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								
						        // The static playlist is replaced before the broadcast is sent, so
						        // receivers that call getLoadedPlaylist see the new one.
						        setLoadedPlaylist(thePlaylist);
						        intentBroadcast.putExtra(EXTRA_FILENAME, filename);
						        intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, thePlaylist.id);

						        broadcastManager.sendBroadcast(intentBroadcast);
						    }
						}
						else{
							// Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							Intent intentBroadcast = new Intent();
					    	intentBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					    	intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

					    	intentBroadcast.putExtra(EXTRA_STATUS, status.name());
				
				            intentBroadcast.putExtra(EXTRA_FILENAME, filename);

					    	broadcastManager.sendBroadcast(intentBroadcast);
						}
					}
				}
				else{
					// A null or empty filename never reaches the loader.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)){
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expanding works on the playlist left by an earlier load or expand; with none,
				// the status becomes ERROR_EXPANDING and the error broadcast carries neither
				// filename nor id.
				Playlist unexpandedPlaylist = getLoadedPlaylist();
				Playlist expandedPlaylist = null;
				
				String playlistId = null;
				
				if (unexpandedPlaylist != null){
					playlistId = unexpandedPlaylist.id;
					
					// Missing resource ids default to 0.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Example: filename "" gives false whatever the extra says; a null filename
					// still reads the extra, and if that is true savePlaylist then rejects the
					// null name and reports ERROR_SAVING.
					boolean saveAfterExpand = (("".equals(filename))
									? false
									: intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					// A cancel that arrived before this point skips building the expander and
					// reading the resources.
					if (cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
						
					}
					else if (unexpandedPlaylist != null){
						Resources resources = getResources();
						if (resources != null){
							this.expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
							
							if (expander != null){
						        final String[] filesArray = resources.getStringArray(filesResId);
						        final String[] titlesArray = resources.getStringArray(titlesResId);
						        final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
						        final String[] trackTypesArray = resources.getStringArray(trackTypesResId);
		
						        // Source, shuffle, repeat and owner class are copied so
						        // expanding keeps the playback state.
						        expander.source = unexpandedPlaylist.source;
						        expander.shuffleMode = unexpandedPlaylist.shuffleMode;
						        expander.repeatMode = unexpandedPlaylist.repeatMode;
						        expander.className = unexpandedPlaylist.className;
						        
							    expandedPlaylist = expander.expand(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
								
							}
						}
					}
					// Checked before the null test on the result, so a cancel during expand() is
					// reported as CANCELLED_EXPANDING rather than ERROR_EXPANDING, carrying only
					// the playlist id.
					if ((this.expander != null) && (expander.isCancelled())){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if (expandedPlaylist != null){
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is passed the unexpanded playlist, before the static
						// playlist is replaced below.
						AudioService.onPlaylistExpanded(unexpandedPlaylist);
						
						if (expandedPlaylist != null){
							Intent intentBroadcast = new Intent();
					    	intentBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					    	intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					    	
							setLoadedPlaylist(expandedPlaylist);
							intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							broadcastManager.sendBroadcast(intentBroadcast);
						}
						
						// The save runs within the same worker call, so the status moves from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING, each with its own
						// broadcast.
						if (saveAfterExpand){
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)){
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever playlist the static field holds; with none, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlistToSave = getLoadedPlaylist();

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlistToSave, filename);
				
			}
			else if (ACTION_CANCEL.equals(action)){
				//nothing to do here, cancelling is handled in onStartCommand
			}
			
		}
	}
	
	/**
	 * Writes through a new PlaylistLoader stored in fileStore, which lets onStartCommand reach it
	 * on cancel. Only a successful save returns early with SAVED; a null playlist, a null or empty
	 * filename, or an IOException all fall through to ERROR_SAVING and an error broadcast carrying
	 * the filename, which may be null.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename){
		//saves the playlist to the given file
		
		if ((playlistToSave != null) && 
			(filename != null) && 
			(!"".equals(filename))){
			setStatus(PlaylistStatus.SAVING);
			fileStore = new Playlist.PlaylistLoader(playlistToSave);
			
			if (fileStore == null){
				return;
			}
			try {
				fileStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	//loads the playlist from file. if playlist is too old, doesn't allow loading it
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs){
		// The loader goes into fileStore before load() so a cancel can reach it during the read.
		// Returns null for a stale, missing, failed or cancelled file; a cancelled load leaves
		// status at LOADING, and the caller's cancellation test then sets CANCELLED_LOADING.
		fileStore = new Playlist.PlaylistLoader();
		
		Playlist thePlaylist = null;
		if (fileStore != null){
			try {
				
				// now is taken before the file is read, so time spent loading does not add to the
				// age.
				final long now = System.currentTimeMillis();
				
				fileStore.load(this, filename);
				if (fileStore.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if ((!fileStore.isCancelled()) && (!fileStore.hasFailed())){
					//check to see if the file is too old
					final long age = now - fileStore.timestamp;
					
					// Example: now 10000, timestamp 4000 gives age 6000; with max 5000 the file is
					// STALE, with max 0 it is accepted. A timestamp later than now gives a
					// negative age, which is STALE whenever a positive max is set.
					if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))){
				    	thePlaylist = fileStore.readPlaylist(this);
				    	setStatus(PlaylistStatus.FRESH);
				    	AudioService.onPlaylistLoaded(thePlaylist);
					}
					else{
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before its superclass IOException, so a missing
				// file gives NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return thePlaylist;
	}
	/**
	 * Matches the start of the ACTION_ and BROADCAST_ strings, but not the EXTRA_ names, which
	 * lack the Audio541136 segment.
	 */
	public static String getPrefix(){
		return "com.mivorio.dev842139.app982428.Audio541136.PlaylistManager.";
	}
	static Playlist getLoadedPlaylist(){
		return loadedPlaylist;
	}
	static void setLoadedPlaylist(Playlist newPlaylist){
		loadedPlaylist = newPlaylist;
	}
	/**
	 * These helpers read the persisted status, so any component can call them without a service
	 * instance; isLoading counts EXPANDING as loading.
	 */
	static boolean isLoading(ContextWrapper contextWrapper){
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	static boolean isSaving(ContextWrapper contextWrapper){
		PlaylistStatus status = readStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	static boolean isExpanding(ContextWrapper contextWrapper){
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	
	/**
	 * Reads the same preferences file and STATUS key that saveStatus writes; with no stored value
	 * the result is UNKNOWN. The stored string goes through PlaylistStatus.valueOf, so it must be
	 * an enum constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper anyContext){
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		//the status is read from the shared preferences, not from the field
		
		 SharedPreferences settings = anyContext.getSharedPreferences("com.mivorio.dev842139.app982428.Audio541136.PlaylistManager", Context.MODE_PRIVATE);
		 
		 if (settings != null){
			if (settings.contains("STATUS")){
				result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		 }
		 
		return result;
	}
	/**
	 * Updates the field first, then persists it so readStatus in other components sees the same
	 * value.
	 */
	private void setStatus(PlaylistStatus newStatus){
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}
	
	/**
	 * Sets max age to 0, which loadPlaylist treats as no limit, so the file is accepted however
	 * old; the 24-hour default applies only to intents without the extra.
	 */
	static Intent createLoadIntent(Context context, String filename){
		Intent result = new Intent(ACTION_LOAD, null, context, Audio541136_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return result;
		
	}
	
	private void saveStatus(final String name, final PlaylistStatus value){
		 SharedPreferences settings = getSharedPreferences("com.mivorio.dev842139.app982428.Audio541136.PlaylistManager", Context.MODE_PRIVATE);
		 
		 if (settings != null){
			 SharedPreferences.Editor editor = settings.edit();
			 if (editor != null){
				editor.putString(name, value.name());
				// commit() writes synchronously on the worker thread, so the status is stored
				// before the broadcast that follows.
				editor.commit();
			 }
		 }
	}

	private void broadcastError(String filename, String playlistId){
		Intent intentBroadcast = new Intent();
    	intentBroadcast.setAction(BROADCAST_ERROR);
    	intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	
    	// Reports the status set just before the call, such as CANCELLED_LOADING or ERROR_SAVING;
    	// filename and id are added only when non-null.
    	intentBroadcast.putExtra(EXTRA_STATUS, status.name());
    	
    	if (filename != null){
            intentBroadcast.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null){
            intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
        
    	broadcastManager.sendBroadcast(intentBroadcast);
	}

	private void broadcastSaved(String filename){
		Intent intentBroadcast = new Intent();
    	intentBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
    	intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	

    	intentBroadcast.putExtra(EXTRA_FILENAME, filename);
        
    	broadcastManager.sendBroadcast(intentBroadcast);
	}
}

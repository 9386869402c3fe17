/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread. onHandleIntent
 * dispatches on the intent's action to loadPlaylist, the inline expansion block or savePlaylist.
 * Each step records a PlaylistStatus through setStatus, in a field and in shared preferences, so
 * the static query methods can read progress from any context. The result is reported as a
 * LocalBroadcastManager broadcast. A loaded or expanded playlist is kept in a static field that
 * later expand and save requests read. Cancel intents are handled in onStartCommand on the main
 * thread, which sets volatile flags and cancels the active loader or expander so the worker sees
 * it.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio541114_PlaylistManager extends IntentService 
{
	/**
	 * Set after a successful load or expansion and read by the expand and save actions. It is
	 * static so it outlives the service instance, which IntentService stops once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Intent extra keys used both in request intents and in the result broadcasts; receivers must
	 * read the same strings.
	 */
	private static final String extraFilename = "com.mivorio.dev842139.app982428.PlaylistManager.extra.FILENAME";
	private static final String extraMaxAge = "com.mivorio.dev842139.app982428.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String extraStatus = "com.mivorio.dev842139.app982428.PlaylistManager.extra.STATUS";
	private static final String extraPlaylistId = "com.mivorio.dev842139.app982428.PlaylistManager.extra.PLAYLIST_ID";
	private static final String extraFilesResId = "com.mivorio.dev842139.app982428.PlaylistManager.extra.FILES_RES_ID";
	private static final String extraTitlesResId = "com.mivorio.dev842139.app982428.PlaylistManager.extra.TITLES_RES_ID";
	private static final String extraDescrsResId = "com.mivorio.dev842139.app982428.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String extraTrackTypesResId = "com.mivorio.dev842139.app982428.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String extraSaveAfterExpanding = "com.mivorio.dev842139.app982428.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String prefsName = "com.mivorio.dev842139.app982428.Audio541114.PlaylistManager";
		
	/**
	 * Returns the name with a trailing dot, which is not the same string as prefsName, the name
	 * getStatus and setStatus use.
	 */
	public static String getPreferencesName()
	{
		return "com.mivorio.dev842139.app982428.Audio541114.PlaylistManager.";
	}
	
	/**
	 * Assigned in onCreate; every broadcast helper dereferences it, so no broadcast can be sent
	 * before onCreate has run.
	 */
	private LocalBroadcastManager broadcastManager;
	
	static final String action_savePlaylist = "com.mivorio.dev842139.app982428.Audio541114.PlaylistManager.action.SAVE";
	static final String action_expandPlaylist = "com.mivorio.dev842139.app982428.Audio541114.PlaylistManager.action.EXPAND";
	static final String action_loadPlaylist = "com.mivorio.dev842139.app982428.Audio541114.PlaylistManager.action.LOAD";
	/**
	 * Private because cancel requests are handled in onStartCommand rather than queued work.
	 */
	private static final String action_cancel = "com.mivorio.dev842139.app982428.Audio541114.PlaylistManager.action.CANCEL";

	private static final String broadcastAction_playlistLoaded = "com.mivorio.dev842139.app982428.Audio541114.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String broadcastAction_playlistNotLoaded = "com.mivorio.dev842139.app982428.Audio541114.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String broadcastAction_playlistSaved = "com.mivorio.dev842139.app982428.Audio541114.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String broadcastAction_playlistExpanded = "com.mivorio.dev842139.app982428.Audio541114.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String broadcastAction_error = "com.mivorio.dev842139.app982428.Audio541114.PlaylistManager.broadcast.ERROR";
	
	/**
	 * These fields are written on the worker thread and read or written from onStartCommand and
	 * onDestroy on the main thread; volatile makes those writes visible across the two threads.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Only ever set to true, so once a cancel arrives, every later load or expand handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Creates the service; the name given to the superclass names the worker thread.
	 */
	public Audio541114_PlaylistManager() 
	{
		super("Audio541114_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist tests it only when it is
	 * greater than 0. Without this extra, onHandleIntent would apply its one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent result = new Intent(action_loadPlaylist, null, context, Audio541114_PlaylistManager.class);
		result.putExtra(extraFilename, filename);
		result.putExtra(extraMaxAge, (long)0);
		return result;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. On cancel the
	 * status is left as the caller set it; a failure stores ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)	
	{
		Playlist result = null;
		// Stored in the field rather than a local so that onStartCommand and onDestroy can mark it
		// CANCELLED while load is still running.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null)
		{
    		try
    		{
    			// The time is taken before loading, so the age compares the file's saved timestamp
    			// with the moment this request began.
    			long now = System.currentTimeMillis();
    			this.loader.load(this, filename);
    			if (this.loader.hasFailed()) this.setStatus(PlaylistStatus.ERROR_LOADING);
    			if (!loader.isCancelled() && !loader.hasFailed())
    			{
    				long ageMillis = now - this.loader.timestamp;
    				// Example: maxAge 86,400,000 ms (one day) and a timestamp 90,000,000 ms before
    				// now give an age over the limit, so the status is STALE and null is returned.
    				// A negative age, meaning a timestamp in the future, is also treated as stale.
    				if ((maxAgeMilliSecs > 0) && ((ageMillis < 0) || (ageMillis > maxAgeMilliSecs)))
    				{
    					// saved playlist older than we want to allow
    					this.setStatus(PlaylistStatus.STALE);
    				}
    				else
    				{
    	        		result = this.loader.readPlaylist(this);
    	        		this.setStatus(PlaylistStatus.FRESH);
    	        		// AudioService is told of the playlist here, before onHandleIntent stores
    	        		// it in currentPlaylist and broadcasts PLAYLIST_LOADED.
    	        		AudioService.onPlaylistLoaded(result);
    				}
    			}
    		}
    		catch (FileNotFoundException notFound)
    		{
    			// This handler must stay ahead of the IOException one, because
    			// FileNotFoundException is a subclass of it. A missing file therefore reports
    			// NOT_FOUND rather than ERROR_LOADING.
    			this.setStatus(PlaylistStatus.NOT_FOUND);
    		}
    		catch (IOException ie)
    		{
       			ie.printStackTrace();
       			this.setStatus(PlaylistStatus.ERROR_LOADING);
    		}
		}
		return result;
	}
	
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Reads the value from preferences, so callers need no reference to the service; it
		// returns UNKNOWN if no status has ever been written.
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS"))
		{
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	private void setStatus(PlaylistStatus newStatus)
	{
		// The field is what broadcastError and the not-loaded broadcast put in their STATUS extra,
		// so setStatus must run before those broadcasts.
		this.status = newStatus;
		// save the status in preferences so getStatus can look it up
		saveStatusToPreferences("STATUS", newStatus);
	}
	
	private void saveStatusToPreferences(String key, PlaylistStatus stat)
	{
		SharedPreferences prefs = this.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, stat.name());
				// commit writes synchronously, so the status is in preferences before any
				// broadcast that follows, and a receiver calling getStatus sees the new value.
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();		
		broadcastIntent.setAction(broadcastAction_playlistSaved);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(extraFilename, filename);		
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Lets other components supply the playlist that the next save or expand request will use.
	 */
	static void setCurrentPlaylist(Playlist newPlaylist)
	{
		currentPlaylist = newPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus stat = getStatus(context);
		return (stat == PlaylistStatus.EXPANDING);
	}

	/**
	 * Like the other status queries, this reads the last status written to preferences, not the
	 * field, so it reflects the latest value from any instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus stat = getStatus(context);
		return (stat == PlaylistStatus.LOADING) || (stat == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus stat = getStatus(context);
		return (stat == PlaylistStatus.SAVING) || (stat == PlaylistStatus.EXPANDING);
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean success = false;
		// A null playlist or a null or empty filename skips saving and goes straight to
		// ERROR_SAVING with an error broadcast.
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			this.setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one that wraps the playlist; onDestroy leaves it
			// alone while the status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (this.loader != null)
			{
	    		try
	    		{
	    			this.loader.save(this, filename);
	    			// Set only if save returns without an IOException; the SAVED status and
	    			// broadcast follow only then.
	    			success = true;
	    			this.setStatus(PlaylistStatus.SAVED);
	    			this.broadcastPlaylistSaved(filename);
	    		}
	    		catch (IOException ie)
	    		{
	       			ie.printStackTrace();
	    		}
			}
		}
		if (!success)
		{
			// The status is set before broadcastError because the broadcast copies this.status
			// into its STATUS extra.
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		}
	}
	
	/**
	 * The filename and playlist id extras are added only when they are non-null, so receivers must
	 * allow either to be absent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();		
		broadcastIntent.setAction(broadcastAction_error);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(extraStatus, this.status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(extraFilename, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(extraPlaylistId, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	@Override	
	public void onCreate()
	{
		super.onCreate();		
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override	
	public void onDestroy()
	{
		// stop the load if we are shutting down
		if ((this.status != PlaylistStatus.SAVING)  && (this.loader != null))
		{
			// The loader is cancelled by setting its state directly, while the expander is
			// cancelled through its own cancel method.
			if (loader.isPending() || loader.isRunning())
			{
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		// stop the expansion if we are shutting down
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Runs on the single worker thread, one queued intent at a time, so a load, expand and
			// save never overlap within this service.
			if (action_loadPlaylist.equals(action))
			{
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(extraFilename);
				// by default the saved playlist may be at most a day old
				final long maxAgeMilliSecs = intent.getLongExtra(extraMaxAge, 24 * 60 * 60 * 1000);
				if ((filename != null) && (!"".equals(filename)))
				{
					Playlist playlist = this.loadPlaylist(filename, maxAgeMilliSecs);
					// report a cancelled load if the user already pressed cancel
					if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) || ((this.expander != null) && this.expander.isCancelled()))
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent loadResultIntent = new Intent();
							loadResultIntent.setAction(broadcastAction_playlistLoaded);
							loadResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is set before the broadcast, so a receiver that
							// calls getCurrentPlaylist sees the new playlist.
							currentPlaylist = playlist;
							loadResultIntent.putExtra(extraFilename, filename);
							loadResultIntent.putExtra(extraPlaylistId, playlist.id);
							broadcastManager.sendBroadcast(loadResultIntent);
						}
					}
					else
					{
						Intent loadResultIntent = new Intent();
						loadResultIntent.setAction(broadcastAction_playlistNotLoaded);
						loadResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status tells receivers why nothing loaded: STALE, NOT_FOUND,
						// or ERROR_LOADING.
						loadResultIntent.putExtra(extraStatus, this.status.name());
						loadResultIntent.putExtra(extraFilename, filename);
						broadcastManager.sendBroadcast(loadResultIntent);
					}
				}
				else
				{
					// A null or empty filename is reported as a load error without touching the
					// file system.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
			}
			else if (action_expandPlaylist.equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist p = currentPlaylist; 
				if (p != null)
				{
					final String origPlaylistId = p.id;
					Playlist expandedPlaylist = null;
					// The caller must supply all four array ids. A missing one defaults to 0, and
					// getStringArray(0) throws Resources.NotFoundException, which is not caught
					// here.
					final int filesResId = intent.getIntExtra(extraFilesResId, 0);
					final int titlesResId = intent.getIntExtra(extraTitlesResId, 0);
					final int descrsResId = intent.getIntExtra(extraDescrsResId, 0);
					final int trackTypesResId = intent.getIntExtra(extraTrackTypesResId, 0);
					final String filename = intent.getStringExtra(extraFilename);
					// A null filename still passes the empty-string test here. If the save flag is
					// set, savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(extraSaveAfterExpanding, false);
					
					// The early return skips building the expander, so no resource arrays are read
					// after a cancel.
					if (this.cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, p.id);
						return;
					}
					else if (p != null)
					{
						Resources res = this.getResources();
						if (res != null)
						{
							this.expander = new Playlist.PlaylistExpander(p.id, p.title);
							if (this.expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descrs = res.getStringArray(descrsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// Copies playback settings onto the expander so the built playlist
								// keeps the source, shuffle and repeat modes of the original.
								this.expander.source = p.source;
								this.expander.shuffleMode = p.shuffleMode;
								this.expander.repeatMode = p.repeatMode;
								this.expander.className = p.className;
								expandedPlaylist = this.expander.expand(files, titles, descrs, trackTypes).build();
							}
						}
					}
					// report a cancelled expansion if the user already pressed cancel
					if ((this.expander != null) && (this.expander.isCancelled()))
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, origPlaylistId);
					}
					else if (expandedPlaylist != null)
					{
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives p, the playlist as it was before expansion, and is
						// called before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(p);
						if (expandedPlaylist != null)
						{
							Intent expandResultIntent = new Intent();
							expandResultIntent.setAction(broadcastAction_playlistExpanded);
							expandResultIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							expandResultIntent.putExtra(extraPlaylistId, expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandResultIntent);
						}
						if (saveAfterExpanding)
						{
							// The save runs after the expanded broadcast, so receivers see
							// PLAYLIST_EXPANDED first. The status then moves from EXPANDED to
							// SAVING and then to SAVED or ERROR_SAVING.
							this.savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, origPlaylistId);
					}
				}
				else
				{
					// playlist has not yet been loaded
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
				}
			}	
			else if (action_savePlaylist.equals(action))
			{
				// savePlaylist sets SAVING again if its arguments are valid; if they are not, it
				// overwrites this with ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(currentPlaylist, intent.getStringExtra(extraFilename));
			}
			else if (action_cancel.equals(action))
			{
				// cancellation is handled in onStartCommand
			}
		}
	}	

	@Override 
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			if (action_cancel.equals(intent.getAction()))
			{
				// act on cancel right away instead of waiting for a long-running
				// load or expansion in the queue to finish
				this.cancelled = true;
				if (this.loader != null)
				{
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (this.expander != null)
				{
					this.expander.cancel();
				}
				// This asks the service to stop; onDestroy then cancels again any loader or
				// expander that is still pending or running.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}

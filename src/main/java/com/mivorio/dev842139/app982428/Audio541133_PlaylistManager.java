/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. onHandleIntent dispatches on
 * the intent action to loadPlaylist, to the resource-based expansion, or to savePlaylist. Each
 * step records its progress through setStatus, which keeps the status in a field and writes its
 * name to private SharedPreferences, so the static isLoading, isExpanding and isSavingOrExpanding
 * helpers can read it from other components. The loaded or expanded playlist lives in a static
 * field shared through getCurrentPlaylist and setCurrentPlaylist. A CANCEL intent is caught in
 * onStartCommand, which flags cancellation, cancels the active loader or expander and stops the
 * service.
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

public class Audio541133_PlaylistManager
  extends IntentService
{
  /**
   * Static, so the playlist outlives this service instance, which IntentService stops once its
   * queue drains; EXPAND and SAVE both start from it.
   */
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcaster;
  /**
   * Volatile because onStartCommand and onDestroy write these on the main thread while
   * onHandleIntent reads them on the worker thread.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * In-memory copy of the last status; setStatus also persists it, and the static readers use only
   * the persisted copy.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio541133_PlaylistManager()
  {
    super("Audio541133_PlaylistManager");
  }
  
  /**
   * A max age of 0 turns the staleness test in loadPlaylist off, whereas a LOAD intent without
   * this extra gets one day (86400000 ms) in onHandleIntent.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.mivorio.dev842139.app982428.Audio541133.PlaylistManager.action.LOAD", null, context, Audio541133_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns null when the playlist is stale, missing or unreadable, or when the loader reports
   * done or failed. Exceptions set NOT_FOUND or ERROR_LOADING, and so does a reported failure.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
  {
    // A new loader replaces any earlier one, so CANCEL and onDestroy act on the load now in
    // progress.
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus failureStatus;
      try
      {
        long currentTime = System.currentTimeMillis();
        this.loader.load(this, filename);
        if (this.loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // age of the stored playlist; a negative age means the clock went back
          long age = currentTime - this.loader.timestamp;
          // Example: with maxAge 86400000 and a timestamp 90000000 ms before currentTime, age is
          // 90000000, above the limit, so STALE and null are returned; maxAge 0 skips this test
          // entirely.
          if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.loader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
          AudioService.onPlaylistLoaded(playlist);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        failureStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        failureStatus = PlaylistStatus.ERROR_LOADING;
      }
      // Reached only from the catch blocks, since every path through the try returns.
      setStatus(failureStatus);
    }
    return playlist;
  }
  
  /**
   * Works from any context and across service instances; a missing STATUS key yields UNKNOWN.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev842139.app982428.Audio541133.PlaylistManager", Context.MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return PlaylistStatus.UNKNOWN;
  }
  
  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist or a null or empty filename falls through to ERROR_SAVING and an error
    // broadcast that carries the filename if it is not null.
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replaces this.loader with one wrapping the playlist; onDestroy leaves it uncancelled while
      // the status is SAVING.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * commit writes synchronously, so a status read through readStatus right after this call already
   * sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    putStatus("STATUS", newStatus);
  }
  
  public static String getActionPrefix()
  {
    return "com.mivorio.dev842139.app982428.Audio541133.PlaylistManager.";
  }
  
  /**
   * Either argument may be null, in which case its extra is left out; the status extra is always
   * the current status.
   */
  private void broadcastError(String errorFile, String errorPlaylistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev842139.app982428.Audio541133.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.STATUS", this.status.name());
    if (errorFile != null) {
      intent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.FILENAME", errorFile);
    }
    if (errorPlaylistId != null) {
      intent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.PLAYLIST_ID", errorPlaylistId);
    }
    // LocalBroadcastManager delivers only to receivers registered in this app's process.
    this.broadcaster.sendBroadcast(intent);
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev842139.app982428.Audio541133.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.FILENAME", filename);
    this.broadcaster.sendBroadcast(intent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = readStatus(contextWrapper);
    // EXPANDING also counts as loading here, so callers treat an expansion like a load in
    // progress.
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = readStatus(contextWrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }
  
  private void putStatus(String key, PlaylistStatus newStatus)
  {
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev842139.app982428.Audio541133.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, newStatus.name());
        editor.commit();
      }
    }
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // While a save is running the loader is not marked cancelled, so the write can finish; an
    // expander is still cancelled.
    if (this.status != PlaylistStatus.SAVING) {
      if ((this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
        this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev842139.app982428.Audio541133.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.FILENAME");
        // Default of one day applies only when the intent lacks the extra; createLoadIntent always
        // supplies 0.
        long maxAge = intent.getLongExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
          // Cancellation is checked after loadPlaylist returns, so a cancelled run reports
          // CANCELLED_LOADING even when a playlist came back, and currentPlaylist is then left
          // unchanged.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
          if (loadedPlaylist == null)
          {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev842139.app982428.Audio541133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
            // ERROR_LOADING.
            broadcastIntent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.STATUS", this.status.name());
            broadcastIntent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.FILENAME", filename);
            this.broadcaster.sendBroadcast(broadcastIntent);
            return;
          }
          if (loadedPlaylist != null)
          {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev842139.app982428.Audio541133.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced only when a load succeeds and was not cancelled.
            currentPlaylist = loadedPlaylist;
            broadcastIntent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.FILENAME", filename);
            broadcastIntent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
            this.broadcaster.sendBroadcast(broadcastIntent);
          }
          return;
        }
        // Reached when the filename extra is missing or empty.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      if ("com.mivorio.dev842139.app982428.Audio541133.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND works on whatever currentPlaylist holds, so a successful LOAD or
        // setCurrentPlaylist must come first; otherwise the branch ends in ERROR_EXPANDING with no
        // filename or id in the broadcast.
        Playlist playlist = currentPlaylist;
        if (playlist != null)
        {
          String playlistId = playlist.id;
          boolean saveExpandedPlaylist = false;
          // These four resource ids name string arrays that supply the expanded tracks' files,
          // titles, descriptions and types.
          int filesId = intent.getIntExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesId = intent.getIntExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsId = intent.getIntExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesId = intent.getIntExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String expandedPlaylistFilename = intent.getStringExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.FILENAME");
          // Saving afterwards needs the SAVE_AFTER_EXPANDING flag and a filename that is not
          // empty; a missing filename passes this test, and savePlaylist then reports
          // ERROR_SAVING.
          if ((!"".equals(expandedPlaylistFilename)) && (intent.getBooleanExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveExpandedPlaylist = true;
          }
          Playlist expandedPlaylist = null;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else
          {
            Resources resources = getResources();
            if (resources != null)
            {
              this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesId);
                String[] titles = resources.getStringArray(titlesId);
                String[] descriptions = resources.getStringArray(descriptionsId);
                String[] trackTypes = resources.getStringArray(trackTypesId);
                // Playback settings are copied from the current playlist so the expanded one keeps
                // them.
                this.expander.source = playlist.source;
                this.expander.shuffleMode = playlist.shuffleMode;
                this.expander.repeatMode = playlist.repeatMode;
                this.expander.className = playlist.className;
                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          // Null here means resources were unavailable or the expander produced nothing.
          if (expandedPlaylist == null)
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(playlist);
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.mivorio.dev842139.app982428.Audio541133.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The expanded playlist becomes current before the optional save, and the save below is
          // handed that same expanded playlist.
          currentPlaylist = expandedPlaylist;
          broadcastIntent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          this.broadcaster.sendBroadcast(broadcastIntent);
          if (saveExpandedPlaylist) {
            savePlaylist(expandedPlaylist, expandedPlaylistFilename);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.mivorio.dev842139.app982428.Audio541133.PlaylistManager.action.SAVE".equals(action))
      {
        // savePlaylist sets SAVING again itself and saves the static current playlist under the
        // given filename.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.FILENAME"));
        return;
      }
      if ("com.mivorio.dev842139.app982428.Audio541133.PlaylistManager.action.CANCEL".equals(action))
      {
        // cancelling is handled in onStartCommand
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes effect
    // while a job is still running instead of waiting behind it.
    if ((intent != null) && ("com.mivorio.dev842139.app982428.Audio541133.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // Stopping the service leads to onDestroy, which repeats the cancellation for a loader or
      // expander still pending or running.
      stopSelf();
    }
    // The CANCEL intent is still passed on to be queued, but its branch in onHandleIntent does
    // nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}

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
 * IntentService that loads, expands and saves the shared current playlist one request at a time on
 * its worker thread. Each step is also stored in SharedPreferences so other components can query
 * progress through readStatus.
 */
public class Audio541133_PlaylistManager
  extends IntentService
{
  /**
   * Static so the playlist outlives this service instance; LOAD and EXPAND replace it, and the
   * static accessors read and set it.
   */
  private static Playlist currentPlaylist = null;
  private android.support.v4.content.LocalBroadcastManager broadcaster;
  /**
   * These fields are volatile because onStartCommand writes them on the main thread while
   * onHandleIntent reads them on the worker thread.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio541133_PlaylistManager()
  {
    super("Audio541133_PlaylistManager");
  }
  
  /**
   * Max age 0 turns off the staleness check in loadPlaylist, so a stored playlist of any age is
   * accepted.
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.mivorio.dev842139.app982428.Audio541133.PlaylistManager.action.LOAD", null, paramContext, Audio541133_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  /**
   * Returns null when the playlist is stale, missing or unreadable, or when the loader reports
   * done or failed. Exceptions set NOT_FOUND or ERROR_LOADING, and so does a reported failure.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist localPlaylist = null;
    if (this.loader != null)
    {
      PlaylistStatus localPlaylistStatus;
      try
      {
        // Taken before load so the age is measured from when loading started.
        long l1 = System.currentTimeMillis();
        this.loader.load(this, paramString);
        if (this.loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // age of the stored playlist; a negative age means the clock went back
          long l2 = l1 - this.loader.timestamp;
          // Only a positive max age is checked. Example: with max age 86400000 and a playlist
          // stored 90000000 ms ago, the result is STALE and null is returned.
          if ((paramLong > 0L) && ((l2 < 0L) || (l2 > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return localPlaylist;
          }
          localPlaylist = this.loader.readPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(localPlaylist);
        }
        return localPlaylist;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localPlaylistStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localPlaylistStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localPlaylistStatus);
    }
    return localPlaylist;
  }
  
  /**
   * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the stored
   * text is not a constant name.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev842139.app982428.Audio541133.PlaylistManager", 0);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      return PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return PlaylistStatus.UNKNOWN;
  }
  
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    // A null playlist, or a null or empty filename, skips saving and falls through to ERROR_SAVING
    // with an error broadcast.
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  /**
   * Updating the field and the preference together lets broadcasts from this service and
   * readStatus callers report the same state.
   */
  private void setStatus(PlaylistStatus paramPlaylistStatus)
  {
    this.status = paramPlaylistStatus;
    putStatus("STATUS", paramPlaylistStatus);
  }
  
  public static String getActionPrefix()
  {
    return "com.mivorio.dev842139.app982428.Audio541133.PlaylistManager.";
  }
  
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev842139.app982428.Audio541133.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    this.broadcaster.sendBroadcast(localIntent);
  }
  
  private void broadcastPlaylistSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev842139.app982428.Audio541133.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.FILENAME", paramString);
    this.broadcaster.sendBroadcast(localIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    // EXPANDING counts as loading here as well.
    return (localPlaylistStatus == PlaylistStatus.LOADING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localPlaylistStatus = readStatus(paramContextWrapper);
    return (localPlaylistStatus == PlaylistStatus.SAVING) || (localPlaylistStatus == PlaylistStatus.EXPANDING);
  }
  
  private void putStatus(String paramString, PlaylistStatus paramPlaylistStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev842139.app982428.Audio541133.PlaylistManager", 0);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramPlaylistStatus.name());
        // commit writes synchronously, so the status is stored before the following broadcast is
        // sent.
        localEditor.commit();
      }
    }
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // While SAVING, the loader is not marked cancelled, so an ongoing save is not interrupted by
    // teardown.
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
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String str1 = paramIntent.getAction();
      if ("com.mivorio.dev842139.app982428.Audio541133.PlaylistManager.action.LOAD".equals(str1))
      {
        setStatus(PlaylistStatus.LOADING);
        String str2 = paramIntent.getStringExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.FILENAME");
        // Defaults to 86400000 ms (24 hours) when the extra is absent; createLoadIntent always
        // supplies 0 instead.
        long l = paramIntent.getLongExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((str2 != null) && (!"".equals(str2)))
        {
          Playlist localPlaylist = loadPlaylist(str2, l);
          // If any of these hold, the loaded result is discarded and CANCELLED_LOADING is reported
          // instead.
          if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(str2, null);
            return;
          }
          if (localPlaylist == null)
          {
            Intent localIntent1 = new Intent();
            localIntent1.setAction("com.mivorio.dev842139.app982428.Audio541133.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntent1.addCategory("android.intent.category.DEFAULT");
            // Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND or
            // ERROR_LOADING.
            localIntent1.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.STATUS", this.status.name());
            localIntent1.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.FILENAME", str2);
            this.broadcaster.sendBroadcast(localIntent1);
            return;
          }
          if (localPlaylist != null)
          {
            Intent localIntent2 = new Intent();
            localIntent2.setAction("com.mivorio.dev842139.app982428.Audio541133.PlaylistManager.broadcast.PLAYLIST_LOADED");
            localIntent2.addCategory("android.intent.category.DEFAULT");
            // Replaced before sending so receivers calling getCurrentPlaylist see the new
            // playlist.
            currentPlaylist = localPlaylist;
            localIntent2.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.FILENAME", str2);
            localIntent2.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
            this.broadcaster.sendBroadcast(localIntent2);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(str2, null);
        return;
      }
      if ("com.mivorio.dev842139.app982428.Audio541133.PlaylistManager.action.EXPAND".equals(str1))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist1 = currentPlaylist;
        if (localPlaylist1 != null)
        {
          String str3 = localPlaylist1.id;
          boolean bool = false;
          // Resource ids default to 0. getStringArray throws Resources.NotFoundException for an id
          // that does not exist, so all four ids must be supplied.
          int i = paramIntent.getIntExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.FILES_RES_ID", 0);
          int j = paramIntent.getIntExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.TITLES_RES_ID", 0);
          int k = paramIntent.getIntExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int m = paramIntent.getIntExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String str4 = paramIntent.getStringExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.FILENAME");
          // Saving happens only when requested with a non-empty name. A null name still passes
          // this check, but savePlaylist then reports ERROR_SAVING.
          if ((!"".equals(str4)) && (paramIntent.getBooleanExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            bool = true;
          }
          Playlist localPlaylist2 = null;
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylist1.id);
            return;
          }
          else
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              this.expander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.title);
              if (this.expander != null)
              {
                String[] arrayOfString1 = localResources.getStringArray(i);
                String[] arrayOfString2 = localResources.getStringArray(j);
                String[] arrayOfString3 = localResources.getStringArray(k);
                String[] arrayOfString4 = localResources.getStringArray(m);
                Playlist.PlaylistExpander localPlaylistExpander = this.expander;
                localPlaylistExpander.source = localPlaylist1.source;
                localPlaylistExpander.shuffleMode = localPlaylist1.shuffleMode;
                localPlaylistExpander.repeatMode = localPlaylist1.repeatMode;
                localPlaylistExpander.className = localPlaylist1.className;
                localPlaylist2 = localPlaylistExpander.expand(arrayOfString1, arrayOfString2, arrayOfString3, arrayOfString4).build();
              }
            }
          }
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, str3);
            return;
          }
          if (localPlaylist2 == null)
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, str3);
            return;
          }
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the playlist from before expansion, and this happens before
          // currentPlaylist is swapped.
          AudioService.onPlaylistExpanded(localPlaylist1);
          Intent localIntent3 = new Intent();
          localIntent3.setAction("com.mivorio.dev842139.app982428.Audio541133.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          localIntent3.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = localPlaylist2;
          localIntent3.putExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.PLAYLIST_ID", localPlaylist2.id);
          this.broadcaster.sendBroadcast(localIntent3);
          // The save runs after the EXPANDED broadcast, so the status then moves on to SAVING and
          // then SAVED or ERROR_SAVING.
          if (bool) {
            savePlaylist(localPlaylist2, str4);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.mivorio.dev842139.app982428.Audio541133.PlaylistManager.action.SAVE".equals(str1))
      {
        // savePlaylist sets SAVING again and reports ERROR_SAVING if there is no current playlist.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, paramIntent.getStringExtra("com.mivorio.dev842139.app982428.PlaylistManager.extra.FILENAME"));
        return;
      }
      if ("com.mivorio.dev842139.app982428.Audio541133.PlaylistManager.action.CANCEL".equals(str1))
      {
        // cancelling is handled in onStartCommand
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // CANCEL is handled here on the main thread because IntentService queues intents; in
    // onHandleIntent it would only run after the current job finished.
    if ((paramIntent != null) && ("com.mivorio.dev842139.app982428.Audio541133.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    // The CANCEL intent is still queued by super, and onHandleIntent ignores it.
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}

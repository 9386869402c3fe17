/*
 * Keeps a map of cached audio files keyed by source URI, starts downloads into it, and persists
 * and reloads that map under a named cache file. Downloads are handed to the FileDownloader
 * service. Saves, loads and merges go to AudioCacheSaver and AudioCacheLoader, and downloads
 * finished for another cache file go to AudioCacheUpdater. Each of them replies with local
 * broadcasts, caught by four inner receivers that update item states, the pending set and the
 * active download count, then re-broadcast the outcome to the app. State shared across all of
 * this: the current map, a static registry of maps by file name, the names of the save and load in
 * flight, and change and save times that decide whether a save is due. onCreate must run before
 * any other method, because it sets up the broadcast manager that every send and receiver uses.
 */
package com.mivorio.dev842139.app982428;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mivorio.dev842139.app982428.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Callers reach the service both through intents sent to onStartCommand and through the binder
 * returned by onBind, and both paths act on the same cacheMap field.
 */
@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements CacheServiceHolder {

    /**
     * Starting the service with this action only brings it up; onStartCommand takes no other step
     * for it.
     */
    public final static String ACTION_START = "com.mivorio.dev842139.app982428.AudioCache.action.START";
    final static String ACTION_DELETE = "com.mivorio.dev842139.app982428.AudioCache.action.DELETE";

    /**
     * The source key, a URI, used both on requests to FileDownloader and on the broadcasts this
     * service sends.
     */
    final static String EXTRA_FROM_URI = "com.mivorio.dev842139.app982428.extra.FROM_URI";
    /**
     * Destination path of a download, carried alongside EXTRA_FROM_URI in requests and broadcasts.
     */
    final static String EXTRA_TO_PATH = "com.mivorio.dev842139.app982428.extra.TO_PATH";

    public final static String EXTRA_FILENAME = "com.mivorio.dev842139.app982428.extra.FILENAME";
    /**
     * When true on ACTION_SAVE_CACHE, the save runs only if isChangedSinceSave reports a change
     * after the last completed save.
     */
    private final static String EXTRA_ONLY_IF_CHANGED = "com.mivorio.dev842139.app982428.extra.ONLY_IF_CHANGED";

    public final static String ACTION_LOAD_CACHE = "com.mivorio.dev842139.app982428.AudioCache.action.LOAD_CACHE";
    public final static String ACTION_SAVE_CACHE = "com.mivorio.dev842139.app982428.AudioCache.action.SAVE_CACHE";
    final static String ACTION_SET_ITEM = "com.mivorio.dev842139.app982428.AudioCache.action.SET_ITEM";
    final static String EXTRA_STATUS = "com.mivorio.dev842139.app982428.extra.STATUS";

    /**
     * Sent by internalStatusListener on every item state change, with the enum name in
     * EXTRA_STATUS and the key in FILE.
     */
    public final static String BROADCAST_STATUS_CHANGE = "com.mivorio.dev842139.app982428.AudioCache.broadcast.STATUS_CHANGE";
    final static String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev842139.app982428.AudioCache.broadcast.ALREADY_IN_CACHE";
    final static String BROADCAST_DOWNLOADING = "com.mivorio.dev842139.app982428.AudioCache.broadcast.DOWNLOADING";
    final static String BROADCAST_DOWNLOADED = "com.mivorio.dev842139.app982428.AudioCache.broadcast.DOWNLOADED";
    final static String BROADCAST_ERROR = "com.mivorio.dev842139.app982428.AudioCache.broadcast.ERROR";
    final static String BROADCAST_LOADED = "com.mivorio.dev842139.app982428.AudioCache.broadcast.LOADED";
    private final static String BROADCAST_CANCELLED = "com.mivorio.dev842139.app982428.AudioCache.broadcast.CANCELLED";
    final static String BROADCAST_DELETED = "com.mivorio.dev842139.app982428.AudioCache.broadcast.DELETED";
    public final static String BROADCAST_SAVED = "com.mivorio.dev842139.app982428.AudioCache.broadcast.SAVED";
    /**
     * Used as the SharedPreferences file name that holds the "notfound_" marks.
     */
    private static String KEY_PREFIX = "AudioCacheService";

    /**
     * Holds the item key on status and error broadcasts; the no-argument notifyError sends it as
     * an empty string.
     */
    private final static String FILE = "com.mivorio.dev842139.app982428.extra.FILE";

    public final static String EXTRA_ERROR_MESSAGE = "com.mivorio.dev842139.app982428.extra.ERROR_MESSAGE";

    /**
     * Assigned in onCreate. Every broadcast sent and every receiver registered in this class goes
     * through it, so the traffic stays inside the process.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set when an item state changes and when a load or merge completes; compared with
     * lastSaveTime by isChangedSinceSave.
     */
    private long lastChangeTime;
    /**
     * Copied from savingTime when the saver reports SAVED for the file in flight.
     */
    private long lastSaveTime;
    /**
     * Time the current save was started, recorded by startSaving.
     */
    private long savingTime;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Name of the cache file being saved, or "" when none. startSaving skips a second request for
     * the same name, and every saver result clears it.
     */
    private String savingFile;
    /**
     * Name of the cache file being loaded, or "" when none. loadCache skips a repeat request for
     * the same name while it is set.
     */
    private String loadingFile;
    /**
     * Number of times showForegroundNotification ran, lowered by the receivers as downloads end.
     * When it drops to zero or below, it is clamped to 0, a save-if-changed runs and the
     * foreground state is dropped.
     */
    private int activeDownloads;
    private CacheServiceHolder.StatusListener externalStatusListener;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name under which the current map is stored; "" until setCurrentFile picks a file. Downloads
     * are stamped with it so results can be matched back.
     */
    private String currentFilename = "";
    /**
     * A cache file whose load waits for the running save to end; the saver receiver loads it after
     * any save result, and loadCache clears it when it loads the same name.
     */
    private String queuedFilename = "";

    /**
     * Keys handed to FileDownloader or reported as downloading. It is created lazily and set back
     * to null when it empties, so null means no pending keys.
     */
    private Set<String> pendingDownloads;
    /**
     * Static, so the name-to-map registry is shared by every instance in the process;
     * registerCache creates it lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Attached to every map this service adopts; turns a map's delete result into a DELETED
     * broadcast, or on failure an error whose message names the path.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String key, String toPath, boolean success) {
            if (success) {
                sendDeleted(key, toPath);
            } else {
                notifyError(key, getString(R.string.unable_to_delete_file, toPath));
            }

        }
    };
    /**
     * Field initializers run at construction, before onCreate; onCreate keeps this map unless it
     * is null or AudioCacheMap.EMPTY.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
    /**
     * Setting lastChangeTime here is what makes isChangedSinceSave true, so any state change marks
     * the map as needing a save. The change is broadcast locally and then passed to
     * externalStatusListener when one is set.
     */
    private CacheServiceHolder.StatusListener internalStatusListener = new CacheServiceHolder.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction(BROADCAST_STATUS_CHANGE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, state.name());
            intent.putExtra(FILE, key);
            broadcastManager.sendBroadcast(intent);
            if (externalStatusListener != null) {
                externalStatusListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * The value every AudioCacheMap built in this class receives as its size argument.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Ignores a null or empty name. A null cache removes the entry, and registering a name again
     * replaces the earlier map, so registerCache("a", m2) after registerCache("a", m1) leaves only
     * m2.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0) return;
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps != null) {
            if (cache != null) {
                cacheMaps.put(fileName, cache);
            } else cacheMaps.remove(fileName);
        }
    }

    /**
     * Returns null for a null or empty name and before any map has been registered.
     */
    public static AudioCacheMap getCacheMap(String fileName) {
        if (fileName == null || fileName.length() <= 0) return null;
        return cacheMaps == null ? null : cacheMaps.get(fileName);
    }

    /**
     * Writes "notfound_" plus the name as true in private preferences. apply() writes in the
     * background, and nothing in this class clears the mark, so mergeAndDelete skips that name
     * from then on.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences(KEY_PREFIX, Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }

    /**
     * A null or empty name is never marked; otherwise reads the flag written by markNotFound,
     * defaulting to false.
     */
    private static boolean isNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) return false;
        SharedPreferences prefs = context.getSharedPreferences(KEY_PREFIX, Context.MODE_PRIVATE);
        return prefs != null && prefs.getBoolean("notfound_" + filename, false);
    }

    /**
     * Without a registered map for the name, a fresh empty map is registered and a load is
     * requested; the loader's reply comes back through AudioCacheLoaderReceiver, which calls this
     * again for the current name. With one, its listeners are rebound to this service and, when
     * merge is true and a different map is current, mergeFrom is called on it with the current
     * map. Example: current map A, registered B for "b", switchCache("b", true) calls
     * B.mergeFrom(A) and makes B current. Either way the name becomes currentFilename.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
            cacheMap.statusListener = internalStatusListener;
            registerCache(filename, cacheMap);
            loadCache(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = internalStatusListener;
            if (merge && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFilename = filename;
    }

    /**
     * Registers the current map under currentFilename and starts saving it; it does not start a
     * load itself.
     */
    private void loadCurrentCache() {
        registerCache(currentFilename, cacheMap);
        save(currentFilename);
    }

    /**
     * Always saves the current map, whatever file name is given.
     */
    private void save(String filename) {
        startSaving(filename, cacheMap);
    }


    /**
     * Skips an empty name, a null map, or a name whose save is already in flight. The map is
     * registered under the name before the saver starts, and only the name travels in the intent.
     * savingTime is taken here so the later SAVED reply marks the save as of its start.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) return;
        if (map != null && !filename.equals(savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, map);
            intent.putExtra(EXTRA_FILENAME, filename);
            savingFile = filename;
            savingTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * A repeat request for the name already loading is dropped. Clearing a matching queuedFilename
     * stops the saver receiver from loading the same file a second time.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0) return;
        if (!filename.equals(loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, filename);
            loadingFile = filename;
            startService(intent);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Strictly greater, so when both times are still 0 nothing counts as changed. Example: a save
     * started at 900 finishes, then a change at 1000 gives 1000 > 900, so a new save is due.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Sent only for downloads of the current cache file, or from the updater's reply for another
     * file.
     */
    final void sendDownloaded(String key, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent by deleteListener and by the callback in delete once a file is removed.
     */
    final void sendDeleted(String key, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, key);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a normal load of the current file or after a merge has been applied.
     */
    final void sendLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when the saver or loader reports CANCELLED for the file in flight.
     */
    final void sendCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Creates the set on first use; adding a key already present leaves it unchanged.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Every call adds one to the count, but startForeground reuses the same notification id, so
     * several downloads share one notification while each still needs a matching decrement.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads += 1;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Returns true when the key is already pending (no new request), when a cached file is served,
     * or when the request goes to FileDownloader; returns false with no map, an empty key or no
     * network. force skips the cache check and download is always requested then.
     */
    public final boolean startDownload(String key, boolean force, boolean autoPlay, PendingIntent autoPlayIntent) {
        if (isPending(key)) return true;

        if (cacheMap == null || key == null || key.length() <= 0) return false;

        // A cached entry counts only if its file still exists; when the file is gone, the code
        // falls through and downloads it again.
        if (!force && cacheMap.isCached(key)) {
            String path = cacheMap.getPath(key);
            File file = new File(path);
            if (file.exists()) {
                cacheMap.setState(key, CacheState.READY);
                notifyAlreadyInCache(key, path);
                // For a cache hit the autoplay intent fires right away, since no download result
                // will follow.
                if (autoPlay && autoPlayIntent != null) {
                    try {
                        autoPlayIntent.send();
                    } catch (PendingIntent.CanceledException e) { /* ignore */ }
                }
                return true;
            }
        }
        // The notification is posted and the count raised before the request starts, so the
        // receivers' decrement has something to balance.
        if (ConnectivityHelper.isNetworkAvailable()) {
            showForegroundNotification(getNotificationBuilder()
                    .setContentText("")
                    .build());
            cacheMap.setState(key, CacheState.QUEUED);
            File dir = new File(cacheMap.getDirectory());
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
            // The temp path is computed and written back into the map, while FileDownloader is
            // given the final path from getPath.
            String filename = cacheMap.getTempPath(key);
            cacheMap.setTempPath(key, filename);// Save this to the map
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, key);
            intent.putExtra(EXTRA_TO_PATH, cacheMap.getPath(key));
            intent.putExtra("com.mivorio.dev842139.app982428.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.mivorio.dev842139.app982428.extra.AUTOPLAY", autoPlay);
            // Stamps the cache file name current at request time; the receivers compare it with
            // currentFilename to tell whether the result belongs to the current map.
            intent.putExtra("com.mivorio.dev842139.app982428.extra.AUDIO_CACHE_FILENAME", currentFilename);
            intent.putExtra("com.mivorio.dev842139.app982428.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoPlayIntent != null) intent.putExtra("com.mivorio.dev842139.app982428.extra.AUTOPLAY_INTENT", autoPlayIntent);
            intent.putExtra("com.mivorio.dev842139.app982428.extra.OVERWRITE", false);
            // A list holding only text/html is passed to the downloader as unacceptable MIME
            // types.
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("com.mivorio.dev842139.app982428.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
            startService(intent);
            // Added only after the service request, so the isPending check at the top catches any
            // repeat request for this key.
            addPending(key);
            return true;
        }
        return false;
    }

    /**
     * Null-safe on both the set and the key.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Error broadcast naming the key and carrying a readable message.
     */
    final void notifyError(String key, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(FILE, key);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Tells listeners the file was already present, with the key and its path.
     */
    private void notifyAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Error broadcast with an empty FILE and no message, used when no key or message is known.
     */
    final void notifyError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * After onDestroy the map is null, so this and the following getters return empty defaults
     * instead of reading a map.
     */
    public final CacheItem getItem(String key) {
        return cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty();
    }

    public final boolean contains(String key) {
        return cacheMap != null && cacheMap.contains(key);
    }

    public final boolean isCached(String key) {
        return cacheMap != null && cacheMap.isCached(key);
    }

    public final String getPath(String key) {
        return cacheMap != null ? cacheMap.getPath(key) : "";
    }

    public final String getFileName(String key) {
        return cacheMap != null ? cacheMap.getFileName(key) : "";
    }

    public final String getDirectory() {
        return cacheMap != null ? cacheMap.getDirectory() : "";
    }

    /**
     * Absolute path of a file name from CacheItem.fileName.
     */
    public final String getCachePath(String fileName) {
        return new File(getDirectory(), fileName).getPath();
    }

    /**
     * Like the other setters below, this is a no-op once the map is null.
     */
    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setProgress(String key, int progress, CacheState state) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress, state);
        }

    }

    public final void setCompleted(String key, boolean completed) {
        if (cacheMap != null) {
            cacheMap.setCompleted(key, completed);
        }
    }

    public final void setState(String key, CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    /**
     * Returns false when there is no map, the key is empty or the key is not cached. Otherwise
     * returns true, even when the path is empty and nothing is done.
     */
    public final boolean delete(final String key) {
        // When the file is absent the state is reset right away; when it exists, deletion runs
        // through FileDeleteTask and the state changes only in its callback.
        if (cacheMap != null && key != null && key.length() > 0
                && cacheMap.isCached(key)) {
            final String path = cacheMap.getPath(key);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // The callback may come after onDestroy has cleared cacheMap, so it resets the
                    // map it was asked of.
                    final AudioCacheMap map = cacheMap;
                    // Capturing the map, the key and the path in final locals keeps the callback
                    // on the map that held the entry when delete was called.
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onDeleteResult(boolean success) {
                            if (success) {
                                map.setCompleted(key, false);
                                map.setState(key, CacheState.NONE);
                                sendDeleted(key, path);
                            } else {
                                notifyError(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    // The entry is marked not completed and reset to NONE without any broadcast.
                    cacheMap.setCompleted(key, false);
                    cacheMap.setState(key, CacheState.NONE);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Plain download: uses the cache when possible and does not autoplay.
     */
    public final boolean download(String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. The state is not changed here; the
     * downloader's CANCELLED broadcast sets it in FileDownloaderReceiver.
     */
    public final void cancelDownload(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheState currentState = cacheMap.getState(key);
            if (currentState == CacheState.QUEUED || currentState == CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev842139.app982428.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, key);
                intent.putExtra("com.mivorio.dev842139.app982428.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev842139.app982428.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }


    /**
     * Returns early for an empty name, a name already marked not found, or the current file. The
     * loader is asked to load with MERGE_AND_DELETE, and AudioCacheLoaderReceiver performs the
     * merge when the reply arrives.
     */
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() <= 0 || isNotFound(this, fileName) || fileName.equals(currentFilename)) return;
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra("com.mivorio.dev842139.app982428.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Same name: nothing happens. Another named file is current: that map is registered and saved,
     * then the new file is switched in without merging. No file named yet: switchCache merges the
     * unnamed map into the file's map, so items added before a file was chosen carry over.
     * Example: currentFilename "" with two items, setCurrentFile("x") with a registered map X
     * calls X.mergeFrom on them. A null map goes straight to switchCache without merging.
     */
    public final void setCurrentFile(String fileName) {
        if (fileName.length() <= 0) return;
        if (cacheMap != null) {
            if (fileName.equals(currentFilename)) return;
            if (currentFilename != null && currentFilename.length() > 0) {
                loadCurrentCache();
            } else {
                switchCache(fileName, true);
                return;
            }
        }
        switchCache(fileName, false);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service instance.
        return new AudioBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds to this running service.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; the id "audio_cache" must match the one
        // used in getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Keeps a map set before onCreate unless it is null or the shared EMPTY instance, then
        // attaches the status listener either way.
        if (!(cacheMap!=null && cacheMap != AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        cacheMap.statusListener = internalStatusListener;

        // Each receiver is registered at most once per instance, guarded by its null field;
        // onDestroy unregisters it and nulls the field.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app982428.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev842139.app982428.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev842139.app982428.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev842139.app982428.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app982428.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        // Registering the saver receiver also resets savingFile, so no save counts as in flight at
        // start.
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app982428.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev842139.app982428.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app982428.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }
        // Registering the loader receiver also resets loadingFile in the same way.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app982428.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev842139.app982428.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev842139.app982428.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app982428.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }
        // Receives the replies to the SET_DOWNLOADED requests sent for other cache files.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app982428.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev842139.app982428.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev842139.app982428.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Each action is matched against the intent's action string. SAVE and LOAD fall back to
     * currentFilename when no name is given.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // Nothing to do beyond starting the service.
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                fileName = currentFilename;
            // Without the only-if-changed flag the save always runs; with it, the save runs only
            // after a change.
            if (!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || isChangedSinceSave()) {
                save(fileName);
            }
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                fileName = currentFilename;
            loadCache(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // This action is ignored.
        } else if (action.equals("com.mivorio.dev842139.app982428.AudioCache.action.DOWNLOAD")) {
            startDownload(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra("com.mivorio.dev842139.app982428.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev842139.app982428.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.mivorio.dev842139.app982428.extra.AUTOPLAY_INTENT"));
        } else if (action.equals(ACTION_DELETE)) {
            delete(intent.getStringExtra(EXTRA_FROM_URI));
        }
        // START_NOT_STICKY: the system does not restart the service after killing it unless
        // intents are still pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers go first so no late replies reach the service. Then saveIfChanged runs while the
     * map is still set, and its listeners are detached because the map can remain in the static
     * registry after this service ends.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Uses currentFilename, so nothing is saved while no file is current, even with changes.
     */
    private void saveIfChanged() {
        // Saves the current cache only if it changed since the last save.
        if (isChangedSinceSave()) {
            long timestamp = System.currentTimeMillis();
            startSaving(currentFilename, cacheMap);
        }
    }

    /**
     * One builder is built lazily and reused; progress updates change its text and progress and
     * rebuild the notification, so the last values carry over into the next build.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Each result is acted on only for the file named in savingFile; results for other names are
     * ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app982428.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    // isChangedSinceSave compares lastChangeTime against this time. It is when the
                    // save started, so a change made while it was in flight still counts as unsaved.
                    lastSaveTime = savingTime;
                    Intent bcast = new Intent();
                    bcast.setAction(AudioCacheService.BROADCAST_SAVED);
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    bcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(bcast);
                    savingFile = "";
                    // Any saver result ends the save in flight, so a queued load is started now.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev842139.app982428.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    sendCancelled(fileName);
                    savingFile = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev842139.app982428.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    notifyError();
                    savingFile = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles normal loads of the current file and MERGE_AND_DELETE loads requested by
     * mergeAndDelete.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app982428.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    boolean mergeDelete = intent.getBooleanExtra("com.mivorio.dev842139.app982428.extra.MERGE_AND_DELETE", false);
                    if (mergeDelete) {
                        boolean merged = false;
                        // Merge trace: the loaded file's map gets the current map's entries,
                        // becomes current and is registered under currentFilename. Its own stored
                        // file is then deleted, its name is marked not found so mergeAndDelete
                        // skips it later, and it leaves the registry.
                        if (fileName.length() > 0 && !fileName.equals(currentFilename)) {
                            AudioCacheMap map = getCacheMap(fileName);
                            if (map != null) {
                                map.deleteListener = deleteListener;
                                map.statusListener = internalStatusListener;
                                if (map != cacheMap && cacheMap != null) {
                                    map.mergeFrom(cacheMap);
                                }
                                cacheMap = map;
                                registerCache(currentFilename, cacheMap);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File mergedFile = getFileStreamPath(fileName);
                                String mergedPath = mergedFile.getAbsolutePath();
                                if (mergedFile.exists()) {
                                    // The merged cache file is removed; the outcome is not used.
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onDeleteResult(boolean success) {
                                        }
                                    }).execute(mergedPath);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                if (cacheMaps != null) cacheMaps.remove(fileName);
                                merged = true;
                            }
                        }
                        if (merged) {
                            // Bumping lastChangeTime makes the merged map count as unsaved, so the
                            // next save-if-changed writes it.
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(fileName);
                        }
                    } else {
                        // A normal load whose file is no longer current is not applied.
                        if (fileName.equals(currentFilename)) {
                            // Adopts the registered map for the file, merging into it what the
                            // current map held before the load finished.
                            switchCache(fileName, true);
                            if (fileName.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(fileName);
                            loadingFile = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app982428.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFile)) {
                    sendCancelled(fileName);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev842139.app982428.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeDelete = intent.getBooleanExtra("com.mivorio.dev842139.app982428.extra.MERGE_AND_DELETE", false);
                if (mergeDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                } else if (fileName != null && fileName.equals(loadingFile)) {
                    notifyError();
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev842139.app982428.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                boolean mergeDelete = intent.getBooleanExtra("com.mivorio.dev842139.app982428.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are not reported.
                if (!mergeDelete && fileName != null && fileName.equals(loadingFile)) {
                    notifyError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Every branch acts only when the download was stamped with the current file name or its key
     * is in the current map; other results only reach the updater path in DOWNLOADED.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.mivorio.dev842139.app982428.extra.AUDIO_CACHE_FILENAME");
            // A missing stamp counts as another file.
            boolean isCurrentFile = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);
            if ("com.mivorio.dev842139.app982428.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                //noinspection ConstantConditions
                if (key != null && key.length() > 0 && (isCurrentFile || cacheMap.contains(key))) {
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cacheMap.setState(key, CacheState.DOWNLOADING);
                    addPending(key);
                    Intent bcast = new Intent();
                    bcast.setAction(AudioCacheService.BROADCAST_DOWNLOADING);
                    bcast.addCategory(Intent.CATEGORY_DEFAULT);
                    bcast.putExtra(EXTRA_FROM_URI, key);
                    bcast.putExtra(EXTRA_TO_PATH, toPath);
                    broadcastManager.sendBroadcast(bcast);
                }
            }
            // Uses if rather than else if, but action matches at most one string, so only one
            // branch runs.
            if ("com.mivorio.dev842139.app982428.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(key)) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        // The item is marked completed and DOWNLOADED in the current map.
                        cacheMap.setCompleted(key, true);
                        cacheMap.setState(key, CacheState.DOWNLOADED);
                        boolean bAutoPlay = intent.getBooleanExtra("com.mivorio.dev842139.app982428.extra.AUTOPLAY", false);
                        // A download for another cache file is played and announced from the
                        // updater's reply below, so only once.
                        if (bAutoPlay && isCurrentFile) {
                            PendingIntent autoPlay = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev842139.app982428.extra.AUTOPLAY_INTENT");
                            if (autoPlay != null) {
                                try {
                                    autoPlay.send();
                                } catch (PendingIntent.CanceledException e) { /* ignore */ }
                            }
                        }
                        // Taken before the key is removed, because removing it changes the answer
                        // isPending would give.
                        boolean wasActive = isCurrentFile || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        // Only downloads for the current file are announced here.
                        if (isCurrentFile) sendDownloaded(key, toPath);
                        // The count falls by one per finished download that belongs to the current
                        // file or was pending; at zero the map is saved if changed and the
                        // notification removed.
                        if (wasActive) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // The download belongs to a cache file other than the current one, so the
                    // updater service records it in that file. Both this block and the one above
                    // run when the key is also present in the current map; the updater's reply
                    // then fires the autoplay intent and the DOWNLOADED broadcast.
                    if (!isCurrentFile) {
                        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                        //noinspection ConstantConditions
                        if (audioCacheFilename != null && audioCacheFilename.length() > 0 &&
                                key != null && key.length() > 0 &&
                                toPath != null && toPath.length() > 0) {
                            // Copies every extra of the downloader's broadcast, including the
                            // autoplay flag and intent, then sets the file name, key and path
                            // under the updater's names.
                            Intent savePending = new Intent("com.mivorio.dev842139.app982428.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                savePending.putExtras(intent.getExtras());
                            }
                            savePending.putExtra("com.mivorio.dev842139.app982428.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            savePending.putExtra("com.mivorio.dev842139.app982428.extra.KEY", key);
                            savePending.putExtra("com.mivorio.dev842139.app982428.extra.PATH", toPath);
                            // Let the updater record the download in the cache file it belongs to
                            ContextCompat.startForegroundService(AudioCacheService.this, savePending);
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app982428.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (isCurrentFile || cacheMap.contains(key))) {
                    // Byte counts default to 0, and a non-positive total shows an indeterminate
                    // bar.
                    long progress = intent.getLongExtra("com.mivorio.dev842139.app982428.extra.PROGRESS_BYTES", 0);
                    long max = intent.getLongExtra("com.mivorio.dev842139.app982428.extra.TOTAL_BYTES", 0);
                    String text = "";
                    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    if (toPath != null) {
                        // The text is the last path segment: "/music/song.mp3" becomes "song.mp3";
                        // with no slash, a backslash is tried; with neither, the whole path is
                        // used.
                        int i = toPath.lastIndexOf('/');
                        if (i < 0) i = toPath.lastIndexOf('\\');
                        text = i >= 0 ? toPath.substring(i + 1) : toPath;
                    }
                    // Example: total 5000000 and progress 1200000 fill about a quarter of the bar.
                    Notification notification = getNotificationBuilder()
                            .setContentText(text)
                            .setProgress((int) max, (int) progress, max <= 0)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.mivorio.dev842139.app982428.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (isCurrentFile || cacheMap.contains(key))) {
                    // The item stays in the map, marked CANCELLED.
                    cacheMap.setState(key, CacheState.CANCELLED);
                    // The count is lowered only for the current file or a pending key, matching
                    // the DOWNLOADED branch.
                    if (isCurrentFile || isPending(key)) {
                        boolean wasActive = isCurrentFile || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        if (wasActive) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app982428.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(EXTRA_FROM_URI);
                if (key != null && key.length() > 0 && (isCurrentFile || cacheMap.contains(key))) {
                    // The item is marked ERROR; the downloader's message is forwarded when
                    // present, otherwise a bare error is sent.
                    cacheMap.setState(key, CacheState.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent bcast = new Intent();
                        bcast.setAction(AudioCacheService.BROADCAST_ERROR);
                        bcast.addCategory(Intent.CATEGORY_DEFAULT);
                        bcast.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                        bcast.putExtra(FILE, key);
                        broadcastManager.sendBroadcast(bcast);
                    } else {
                        notifyError();
                    }
                    if (isCurrentFile || isPending(key)) {
                        boolean wasActive = isCurrentFile || isPending(key);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        if (wasActive) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the updater's replies for downloads recorded in another cache file, keyed by the
     * updater's KEY extra.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app982428.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev842139.app982428.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev842139.app982428.extra.PATH");
                    boolean bAutoPlay = intent.getBooleanExtra("com.mivorio.dev842139.app982428.extra.AUTOPLAY", false);
                    // The autoplay intent fires here rather than in FileDownloaderReceiver for
                    // downloads of another cache file.
                    if (bAutoPlay) {
                        PendingIntent autoPlay = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev842139.app982428.extra.AUTOPLAY_INTENT");
                        if (autoPlay != null) {
                            try {
                                autoPlay.send();
                            } catch (PendingIntent.CanceledException e) { /* ignore */ }
                        }
                    }
                    // Whether or not the key was pending, DOWNLOADED is sent; only a pending key
                    // lowers the count and may end the foreground state.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        sendDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        sendDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev842139.app982428.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancel and error replies only release the pending key and the count; no
                // broadcast is sent for them.
                String key = intent.getStringExtra("com.mivorio.dev842139.app982428.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app982428.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev842139.app982428.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}

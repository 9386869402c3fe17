/*
 * Runs on the IntentService worker thread, one request at a time. It looks up the cache map
 * registered in AudioCacheService under the requested file name, writes that map with save, and
 * announces the outcome as a local broadcast. AudioCacheUpdater reuses save.
 */
package com.mivorio.dev842139.app982428;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to that private file and replies SAVED, CANCELLED
 * (nothing registered) or ERROR with FILENAME. Started as a foreground service, so it shows a
 * short notification while it works.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Lets a subclass name its own worker thread.
     */
    public AudioCacheSaver(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Shown each time the service is created, before any request is handled.
        startForeground(R.id.audio_cache_save_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setContentTitle(getString(R.string.status_saving_downloads))
                        .setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        // When no map is registered the reply is CANCELLED and the file is left untouched;
        // otherwise SAVED or ERROR follows the result of save.
        String result = map == null ? "CANCELLED" : save(fileName, map) ? "SAVED" : "ERROR";
        Intent reply = new Intent("com.mivorio.dev842139.app982428.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    final boolean save(String fileName, AudioCacheMap map) {
        // MODE_PRIVATE replaces the file's earlier content. The stream is closed even when writing
        // fails, and any IOException turns into false.
        try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
            map.write(out);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}

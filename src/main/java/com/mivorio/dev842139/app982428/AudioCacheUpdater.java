/*
 * Handles one request per intent on the worker thread it inherits from AudioCacheSaver, together
 * with that class's foreground notification. It reuses save to write the file.
 */
package com.mivorio.dev842139.app982428;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev842139.app982428.CacheItem.CacheState;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * SET_DOWNLOADED: records a finished download in a cache file that is not the current one. The
 * map of AUDIO_CACHE_FILENAME is taken from the registry or read from its file, KEY is marked
 * downloaded and kept, and the file is written. Replies SAVED with all the request's extras (KEY,
 * PATH, AUTOPLAY, AUTOPLAY_INTENT), or ERROR with KEY.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev842139.app982428.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.mivorio.dev842139.app982428.extra.KEY";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        boolean saved;
        try {
            if (map == null) {
                // Without a registered map, the file is read into a new map of the default size
                // with no delete listener, so an eviction while reading deletes a file but is
                // reported to nobody.
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                try (InputStream in = openFileInput(fileName)) {
                    map.read(in);
                } catch (FileNotFoundException e) {
                    // A file not written yet starts empty.
                }
            }
            // Both calls add the entry when it is missing; on a registered map, each change is
            // also reported to its statusListener.
            map.setCompleted(key, true);
            map.setState(key, CacheState.DOWNLOADED);
            saved = save(fileName, map);
        } catch (IOException e) {
            // A read error on a damaged file ends up here, so nothing is written and the file
            // keeps its old content.
            saved = false;
        }
        Intent reply = new Intent("com.mivorio.dev842139.app982428.AudioCacheUpdater.broadcast." + (saved ? "SAVED" : "ERROR"));
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The SAVED reply and the ERROR reply both carry every extra of the request.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}

/*
 * Lets the cache report each key's new CacheItem state to a listener.
 */
package com.mivorio.dev842139.app982428;

/**
 * Implemented by the audio cache service; clients hold it while they wait for the service.
 */
public interface CacheServiceHolder {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}

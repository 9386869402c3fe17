/*
 * Plain mutable record for one cached track, which its users read and write directly. empty gives
 * a fresh entry in state NONE, with keep false and empty name and path strings, so callers never
 * share one instance.
 */
package com.mivorio.dev842139.app982428;

/**
 * One entry of the audio cache: the state of a track's offline copy, whether its downloaded file
 * is kept, the file's name in the cache folder and the track's resume position.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR,
        PLAYING, STREAMING, PAUSED, STOPPED
    }

    public CacheState state = CacheState.NONE;
    /**
     * The downloaded file is complete and kept in the cache.
     */
    public boolean keep;
    /**
     * Name of the cached file, relative to the cache folder.
     */
    public String fileName = "";
    public String tempPath = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}

/*
 * Fills a track's context menu from the track, the bound cache and audio services, and whether the
 * row is the service's current track. A selected item comes back with its group as the action and
 * its item id as the track position, so the handler needs no lookup to find the row.
 */
package com.mivorio.dev842139.app982428;

import android.view.ContextMenu;

/**
 * The offline-copy items of a track's context menu (groups 11 to 19), each shown when the
 * playlist screens' onContextItemSelected can act on it. The item id is the track position.
 */
final class CacheMenu {
    static final int DOWNLOAD_AND_PLAY = 11;
    static final int DOWNLOAD = 12;
    static final int CANCEL_DOWNLOAD = 13;
    static final int PLAY = 15;
    static final int PAUSE = 16;
    static final int STOP = 17;
    static final int REWIND = 18;
    static final int DELETE_DOWNLOAD = 19;

    private CacheMenu() {
    }

    /**
     * @param cache   the bound cache service, or null (downloads then go out as start intents)
     * @param current the service plays this playlist and the row is its current track
     * @param service the bound audio service, or null
     */
    static void addItems(ContextMenu menu, int position, AudioItem item, AudioCacheService cache,
                         boolean current, AudioService service) {
        String url = item.url;
        // Paused and playing are read from the service only for the current row. Every other row
        // counts as neither, so it gets Play but never Pause or Stop.
        boolean paused = current && service.isPaused();
        boolean playing = current && service.isPlaying();
        // Download items are offered for remote, non-live tracks with no finished copy. With no
        // bound cache, every such track qualifies.
        if (item.isRemote() && !item.source.isLive() && (cache == null || !cache.isCached(url))) {
            // Without a bound cache the state counts as NONE, so both download items show instead
            // of Cancel.
            CacheItem.CacheState state = cache != null ? cache.getItem(url).state : CacheItem.CacheState.NONE;
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                menu.add(CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
            } else {
                menu.add(DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(DOWNLOAD, position, 0, R.string.audio_context_menu_download);
            }
        }
        if (!playing) {
            menu.add(PLAY, position, 0, R.string.audio_context_menu_play);
        }
        if (playing) {
            menu.add(PAUSE, position, 0, R.string.audio_context_menu_pause);
        }
        if (playing || paused) {
            menu.add(STOP, position, 0, R.string.audio_context_menu_stop);
        }
        // Rewind is offered for the current track or for any track the cache has an entry for,
        // even one not yet downloaded.
        if (current || (cache != null && cache.contains(url))) {
            menu.add(REWIND, position, 0, R.string.audio_context_menu_rewind);
        }
        if (cache != null && cache.isCached(url)) {
            menu.add(DELETE_DOWNLOAD, position, 0, R.string.audio_context_menu_delete_download);
        }
    }
}

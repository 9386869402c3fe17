package com.mivorio.dev842139.app982428;

/**
 * Receives the result of a {@link MetadataTask} on the main thread.
 */
interface TrackInfoCallback {
    /**
     * @param trackInfo the tags read, or null when the track could not be read
     */
    void onTrackInfo(TrackInfo trackInfo);
}

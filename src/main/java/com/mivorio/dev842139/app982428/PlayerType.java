package com.mivorio.dev842139.app982428;

/**
 * How the audio service plays its tracks.
 */
public enum PlayerType {
    /** Tracks play through MediaPlayer, remote ones streamed from their URL. */
    STREAM
}

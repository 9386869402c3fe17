/*
 * Immutable holder of a track's tags, each trimmed, with null stored as an empty string.
 */
package com.mivorio.dev842139.app982428;

/**
 * The ID3 tags of a track. A tag that is absent is "", never null.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    /** As text, e.g. "1999". */
    final String year;

    TrackInfo(String title, String artist, String album, String year) {
        // " Foo " becomes "Foo" and null becomes "", so readers need no null checks.
        this.title = title != null ? title.trim() : "";
        this.artist = artist != null ? artist.trim() : "";
        this.album = album != null ? album.trim() : "";
        this.year = year != null ? year.trim() : "";
    }
}

/*
 * Immutable holder of the parsed figures. The constructor stores the numbers as given and turns a
 * null title into an empty string, which is what lets getTitle never return null.
 */
package com.mivorio.dev842139.app982428;

/**
 * Statistics of a live stream as its server's status page reports them: the SHOUTcast 7.html line
 * (current listeners, status, peak, max, unique, bitrate, song title) or an Icecast source.
 */
final class ShoutcastInfo {
    /**
     * The shared all-zero instance. Code that means "no statistics" must return empty() rather
     * than build an equal instance, because a zero-valued copy would fail the identity test.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** Non-zero when the server reports the stream online. */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** In kbps. */
    final int bitrate;
    private final String title;

    ShoutcastInfo(int currentListeners, int online, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String title) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.title = title != null ? title : "";
    }

    /**
     * "No statistics": the one instance the screens compare by identity.
     */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /**
     * The current song or stream title; never null.
     */
    String getTitle() {
        return title;
    }
}

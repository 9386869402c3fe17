package com.mivorio.dev842139.app982428;

/**
 * Stand-in for the ad service's banner settings: where a banner goes in its container.
 */
final class AdSettings {
    private AdSettings() {
    }

    enum AdPosition { BOTTOM, CONTENT }
}

package com.mivorio.dev842139.app982428;

/**
 * Stand-in for the outside SDK start-up hook (push/analytics) run from MivorioApplication.onCreate.
 * It does nothing and fetches nothing.
 */
final class AppInitializer {
    private AppInitializer() {
    }

    static void init() {
    }
}

package com.mivorio.dev842139.app982428;

import android.content.Context;

/**
 * Stand-in for the push/analytics SDK's app-visibility tracker, told when the app comes to the
 * foreground or goes to the background. It does nothing and fetches nothing.
 */
final class ForegroundTracker {
    private ForegroundTracker() {
    }

    static void onForeground() {
    }

    static void onBackground(Context context) {
    }
}

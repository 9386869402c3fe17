package com.mivorio.dev842139.app982428;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service (banner ads loaded into a screen's contentAdLayout). It shows
 * nothing and fetches nothing; the container may be null.
 */
final class AdLoader {
    private AdLoader() {
    }

    static void init() {
    }

    static void load(Activity activity, LinearLayout container) {
    }

    static void load(Activity activity, LinearLayout container, AdSettings.AdPosition position, boolean fill) {
    }

    static void refresh() {
    }
}

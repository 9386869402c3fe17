/*
 * Static helpers a web screen uses to sort links by scheme or asset prefix and to turn them into
 * display text or a dial Uri.
 */
package com.mivorio.dev842139.app982428;

import android.net.Uri;

/**
 * Tests and display forms of the links a web screen meets.
 */
final class UriUtils {
    static final String MIVORIO_SCHEME = "mivorio";
    private static final String ASSET_PREFIX = "file:///android_asset/";

    private UriUtils() {
    }

    /** True for the app's own links, mivorio://&lt;Screen&gt;[/page], which open app screens. */
    static boolean isMivorioUri(Uri uri) {
        return MIVORIO_SCHEME.equals(uri.getScheme());
    }

    /** True for the app's bundled pages, which stay in the WebView. */
    static boolean isInternalUri(Uri uri) {
        // A plain, case-sensitive string prefix test on the whole Uri.
        return uri.toString().startsWith(ASSET_PREFIX);
    }

    /** The link as the user reads it, with escapes decoded. */
    static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /** Puts quotes around a displayed link. */
    static String formatForDisplay(String text) {
        return "\"" + text + "\"";
    }

    /** The number of a tel: link as a plain tel: Uri for ACTION_DIAL (drops "//" and the query). */
    static Uri toDialUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        if (number.startsWith("//")) {
            number = number.substring(2);
        }
        int query = number.indexOf('?');
        if (query >= 0) {
            number = number.substring(0, query);
        }
        // Re-encodes the number but keeps "+" as is, so "+123" gives tel:+123.
        return Uri.parse("tel:" + Uri.encode(number, "+"));
    }
}

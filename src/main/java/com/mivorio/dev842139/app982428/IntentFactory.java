/*
 * build hands a link on unchanged for every kind. toExternalUri rejects links with no scheme and
 * lower-cases the scheme through normalizeScheme, so an "HTTPS" scheme becomes "https".
 */
package com.mivorio.dev842139.app982428;

import android.net.Uri;

/**
 * The Uris handed to outside apps by the web screens.
 */
final class IntentFactory {
    private IntentFactory() {
    }

    /**
     * The Uri for the hand-off intent of a link. The kind tells which group of links the caller
     * handles (5432 dial, text and store links, 5418 mail and map links, 5383 video links); every
     * group hands the link on as it is.
     */
    static Uri build(Uri uri, int kind) {
        return uri;
    }

    /**
     * A web link to open outside the app: the scheme lower-cased, as outside apps match it. Throws
     * IllegalArgumentException for a link with no scheme, which no outside app can take.
     */
    static Uri toExternalUri(Uri uri) {
        // A relative link such as "page.html" has no scheme and ends here.
        if (uri.getScheme() == null) {
            throw new IllegalArgumentException("No scheme: " + uri);
        }
        return uri.normalizeScheme();
    }
}

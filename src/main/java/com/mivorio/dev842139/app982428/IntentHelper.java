/*
 * Three static helpers. openUrl sends a view intent to other apps; openUri maps a mivorio link's
 * host to an activity class in the app's package and starts it; buildIntent makes the send-to
 * intent for message links.
 */
package com.mivorio.dev842139.app982428;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * Starts what a web screen's links ask for: outside apps, or the app's own screens.
 */
final class IntentHelper {
    static final String NAVIGATION_PAGE = "com.mivorio.dev842139.app982428.NAVIGATION_PAGE";

    private IntentHelper() {
    }

    /** Opens url in an outside app; throws ActivityNotFoundException when none takes it. */
    static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NEW_TASK allows this call from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens the app screen a mivorio://&lt;Screen&gt;[/page] link names, passing the page (which
     * starts with "/") as the NAVIGATION_PAGE extra. False when the link names no screen of the
     * app.
     */
    static boolean openUri(Activity activity, Uri uri) {
        String screen = uri.getHost();
        if (screen == null || screen.isEmpty()) {
            return false;
        }
        // The host is taken as a class name in the app's package: host Audio541104 targets the
        // package name followed by ".Audio541104".
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + screen);
        try {
            // Looking the component up first turns an unknown screen into false instead of a
            // failed start.
            activity.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        String page = uri.getPath();
        // A bare "/" path has length 1 and is not passed on, so only a real page reaches the
        // screen.
        if (page != null && page.length() > 1) {
            intent.putExtra(NAVIGATION_PAGE, page);
        }
        activity.startActivity(intent);
        return true;
    }

    /** The intent that writes a text message for an sms: or smsto: link. */
    static Intent buildIntent(Uri uri, String scheme) {
        return new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, uri.getSchemeSpecificPart(), null));
    }
}

/*
 * Supplies the app's display name for share texts: getAppLabelId reads the label resource id from
 * the application info, and getAppName turns a kept id back into text, asking the package manager
 * when there is no usable id.
 */
package com.mivorio.dev842139.app982428;

import android.content.Context;

/**
 * The app label the screens put into share texts when a track gives none.
 */
public final class AdConfig {
    private AdConfig() {
    }

    /**
     * Returns the resource id of the app's label (the manifest's android:label), 0 when the label
     * is not a resource. The screens keep it and pass it to getAppName.
     */
    public static int getAppLabelId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /**
     * Returns the string of labelId, or the package's application label when labelId is 0 or -1.
     */
    public static String getAppName(Context context, int labelId) {
        // Any id of zero or below takes the package-manager path, not only 0 and -1; a positive id
        // must name a string resource for getString to succeed.
        if (labelId > 0) {
            return context.getString(labelId);
        }
        return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
    }
}

package com.mivorio.dev842139.app982428;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether the audio cache can be used and downloads can run now.
 */
public final class ConnectivityHelper {

    /**
     * The application context, set by AudioCacheService.onCreate.
     */
    static Context appContext;

    private ConnectivityHelper() {
    }

    private static ConnectivityManager connectivityManager() {
        return appContext == null ? null
                : (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = connectivityManager();
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The cache lives in external app storage, so it is usable while that storage is mounted.
     */
    public static boolean isCacheEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Queued downloads are resumed on their own only on an unmetered network.
     */
    public static boolean shouldDownloadQueued() {
        return isNetworkAvailable() && !connectivityManager().isActiveNetworkMetered();
    }
}

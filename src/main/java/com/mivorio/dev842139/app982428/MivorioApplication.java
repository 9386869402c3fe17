/*
 * Application class that installs MultiDex, tracks whether any activity is started to detect
 * foreground and background, runs app-wide initializers and configures the AppRate rating prompt.
 * Static appContext and resources are set in onCreate, so getAppContext returns null before then.
 * The lifecycle callbacks call the static foregroundListener when the started-activity count
 * crosses zero, and that listener forwards to ForegroundTracker.
 */
package com.mivorio.dev842139.app982428;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDex;

import java.util.Date;

import hotchemi.android.rate.AppRate;

public class MivorioApplication extends AirBopApplication {
    private static Context appContext;
    /**
     * Counts activities between onStart and onStop. Switching activities keeps it above zero
     * because the new activity starts before the old one stops.
     */
    public int startedActivityCount = 0;
    public static ForegroundListener foregroundListener;
    public static Context getAppContext() {
        return appContext;
    }
    private static Resources resources;

    /**
     * Passing false also hands the application context to ForegroundTracker.
     */
    static void dispatchForegroundChange(boolean foreground) {
        if (foreground) {
            ForegroundTracker.onForeground();
        } else {
            ForegroundTracker.onBackground(appContext);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so classes in secondary dex files can
        // load.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The listener is static and null-checked in the callbacks, so replacing it redirects
        // foreground events and setting it to null silences them.
        foregroundListener = MivorioApplication::dispatchForegroundChange;
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public final void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            @Override
            public final void onActivityDestroyed(Activity activity) { }
            @Override
            public final void onActivityResumed(Activity activity) { }
            @Override
            public final void onActivityPaused(Activity activity) { }
            @Override
            public final void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
            @Override
            public final void onActivityStarted(Activity activity) {
                startedActivityCount++;
                if (startedActivityCount == 1 && foregroundListener != null) {
                    // Only the 0 to 1 transition reports foreground, so a second started activity
                    // triggers nothing.
                    foregroundListener.onForegroundChanged(true);
                }
            }
            @Override
            public final void onActivityStopped(Activity activity) {
                startedActivityCount--;
                if (startedActivityCount == 0 && foregroundListener != null) {
                    foregroundListener.onForegroundChanged(false);
                }
            }
        });
        resources = getResources();
        // This is assigned after the callbacks are registered, but before the initializers below,
        // which may rely on getAppContext.
        appContext = getApplicationContext();
        AppInitializer.init();
        AdLoader.init();
        // Sets the prompt's thresholds: one install day, zero launches and a reminder interval of
        // 2.
        AppRate rateConfig = AppRate.with(this);
        rateConfig.setInstallDays(1);
        rateConfig.setLaunchTimes(0);
        rateConfig.setRemindInterval(2);
        rateConfig.setMessage(R.string.rate_popup_text);
        // Store the install date on first launch, then count this launch.
        if (appContext.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).getLong("android_rate_install_date", 0L) == 0L) {
            SharedPreferences.Editor editor = appContext.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit();
            editor.putLong("android_rate_install_date", new Date().getTime());
            editor.apply();
        }
        // Read, increment and write back; apply() persists asynchronously, so the count is updated
        // in memory at once.
        int launchTimes = appContext.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).getInt("android_rate_launch_times", 0) + 1;
        SharedPreferences.Editor editor = appContext.getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE).edit();
        editor.putInt("android_rate_launch_times", launchTimes);
        editor.apply();
    }

    public interface ForegroundListener {
        void onForegroundChanged(boolean isForeground);
    }
}

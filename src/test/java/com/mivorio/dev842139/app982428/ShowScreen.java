package com.mivorio.dev842139.app982428;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (not a test; surefire's default includes skip it):
 * mvn -B -q test -Dtest=ShowScreen -Dsurefire.failIfNoSpecifiedTests=false [-Dscreen=ClassName]
 * Starts the launcher screen (or the screen named by -Dscreen), prints its view tree and writes
 * target/screen-&lt;Screen&gt;.png and, with the drawer open, target/screen-&lt;Screen&gt;-drawer.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowScreen {
    @Test
    public void show() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        String screen = System.getProperty("screen", "");
        Intent intent;
        if (screen.isEmpty()) {
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
            List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
            intent = main.setClassName(pkg, found.get(0).activityInfo.name);
        } else {
            intent = new Intent().setClassName(pkg, screen.contains(".") ? screen : pkg + "." + screen);
        }
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // The playlist screens bind the audio service (the default) and the cache service; the host
        // hands them real binders.
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, AudioService.class),
                Robolectric.buildService(AudioService.class).create().get().onBind(new Intent()));
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                Robolectric.buildService(AudioCacheService.class).create().get().onBind(cache));
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Robolectric only records started services: the app's IntentServices (the playlist
        // managers) are run as the system would run them, with their broadcasts delivered.
        for (Intent started; (started = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
            Class<?> service = Class.forName(started.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(service)) {
                Robolectric.buildIntentService(service.asSubclass(IntentService.class), started).create().handleIntent();
                shadowOf(android.os.Looper.getMainLooper()).idle();
            }
        }
        System.out.println("Application: " + activity.getApplication().getClass().getName());
        System.out.println("Screen: " + cls.getName());
        View root = activity.getWindow().getDecorView();
        print(root, "");
        String name = cls.getSimpleName();
        writePng(root, new File("target/screen-" + name + ".png"));
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        if (drawer != null && drawer.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_UNLOCKED) {
            drawer.openDrawer(GravityCompat.START, false);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            writePng(root, new File("target/screen-" + name + "-drawer.png"));
        }
    }

    private static void print(View view, String indent) {
        String id = view.getId() != View.NO_ID && view.getId() > 0 ? " #" + idName(view) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (view instanceof WebView) {
            text = " " + ((WebView) view).getUrl();
        }
        String hidden = view.getVisibility() == View.VISIBLE ? "" : " (hidden)";
        System.out.println(indent + view.getClass().getSimpleName() + id + text + hidden);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static String idName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return Integer.toString(view.getId());
        }
    }

    private static void writePng(View root, File file) throws Exception {
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}

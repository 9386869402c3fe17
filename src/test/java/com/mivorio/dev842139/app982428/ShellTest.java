/*
 * Robolectric tests of the app shell: the launcher entry, the navigation drawer, the rating
 * prompt, the ratio-sized image view and the preferences fragment. Each test builds a real
 * activity or view against the merged resources and checks what a user would see. The launcher and
 * rating tests read the rating library's own preference file and keys. The rating test changes
 * that file and restores the install date in a finally block.
 */
package com.mivorio.dev842139.app982428;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import hotchemi.android.rate.AppRate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startOpensTheLauncherScreenWithItsToolbarTitle() throws Exception {
        assertTrue(app instanceof MivorioApplication);
        // This is the query a home screen makes, MAIN plus LAUNCHER limited to this package, so
        // the first match is the manifest's entry activity.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        String launcher = launchers.get(0).activityInfo.name;
        // The entry activity must also be the first class in the activity_000_classes array, so
        // reordering one without the other fails here.
        assertEquals(app.getResources().getStringArray(R.array.activity_000_classes)[0], launcher);
        // setup() runs create, start, post-create, resume and visible, so the title and the
        // application's start counters are set before the assertions run.
        MivorioActivity screen = (MivorioActivity) Robolectric.buildActivity(
                Class.forName(launcher).asSubclass(MivorioActivity.class), main).setup().get();
        assertEquals(app.getString(R.string.Website741844_activity_title), screen.getSupportActionBar().getTitle());
        SharedPreferences rate = app.getSharedPreferences("android_rate_pref_file", 0);
        // Opening the launcher screen records an install date and a launch in the rating library's
        // preferences, so both exceed their default 0.
        assertTrue(rate.getLong("android_rate_install_date", 0) > 0);
        assertTrue(rate.getInt("android_rate_launch_times", 0) > 0);
        // Only one activity was started in this test, so the count is exactly 1.
        assertEquals(1, ((MivorioApplication) app).startedActivityCount);
        assertNotNull(MivorioApplication.foregroundListener);
    }

    @Test
    public void drawerFromTheToolbarListsTheScreensAndOpensTheChosenOne() {
        Website741844 screen = Robolectric.buildActivity(Website741844.class).setup().get();
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        // The navigation button has no id, so it is found among the toolbar's children by matching
        // its content description.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (toolbar.getNavigationContentDescription().equals(child.getContentDescription())) {
                child.performClick();
            }
        }
        // The drawer slides in as it is drawn, frame by frame.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888));
        // 30 frames of 50 ms advance the clock 1.5 s in total, which is enough for the slide to
        // finish before isDrawerOpen is checked.
        for (int frame = 0; frame < 30; frame++) {
            shadowOf(screen.getMainLooper()).idleFor(Duration.ofMillis(50));
            screen.getWindow().getDecorView().draw(canvas);
        }
        DrawerLayout drawer = (DrawerLayout) screen.findViewById(R.id.drawer_layout);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        ListView list = (ListView) screen.findViewById(R.id.drawer_list);
        // The list has 16 rows, and position 1 holds the Facebook68685 title, so rows are screens
        // listed by their titles.
        assertEquals(16, list.getCount());
        assertEquals(screen.getString(R.string.Facebook68685_activity_title), list.getItemAtPosition(1));
        // A click on row 1 must start that screen's activity, which the shadow records instead of
        // launching it.
        list.performItemClick(null, 1, 1);
        assertEquals(Facebook68685.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void ratingPromptShowsOnceInstalledForADay() {
        // The library keeps its own context, and reading it by reflection makes the edit land in
        // the file the library reads.
        Context rateContext = ReflectionHelpers.getField(AppRate.with(app), "context");
        SharedPreferences prefs = rateContext.getSharedPreferences("android_rate_pref_file", 0);
        long installed = prefs.getLong("android_rate_install_date", 0);
        // 2 * 24 * 3600 * 1000 ms is 172,800,000 ms, two days back and past the one-day threshold,
        // so the next screen launch shows the prompt.
        prefs.edit().putLong("android_rate_install_date", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L).commit();
        try {
            Robolectric.buildActivity(Facebook68685.class).setup();
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(prompt.isShowing());
            assertEquals(app.getString(R.string.rate_popup_text), shadowOf(prompt).getMessage().toString());
        } finally {
            prefs.edit().putLong("android_rate_install_date", installed).commit();
        }
    }

    @Test
    public void aspectRatioImageViewSizesByItsFourAttributes() {
        // The ratios are taken from this view's 400 x 400 size, and the image view finds it by the
        // id given in ratioReference.
        FrameLayout reference = new FrameLayout(app);
        reference.setId(R.id.shell_content);
        reference.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        // With aspectScale "width|height" both sides are bounded: the width by 0.5 and the height
        // by 0.1 of the reference.
        AspectRatioImageView view = new AspectRatioImageView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectScale, "width|height")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.1")
                .addAttribute(R.attr.ratioReference, "@id/shell_content")
                .build());
        reference.addView(view);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        // Bounds 200 x 40 (400 x 0.5, 400 x 0.1): the 200 x 100 image fits at factor 0.4.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // Factor 0.4 gives 200 x 0.4 = 80 wide and 100 x 0.4 = 40 high, and the EXACTLY 300 width
        // spec does not override it.
        assertEquals(80, view.getMeasuredWidth());
        assertEquals(40, view.getMeasuredHeight());
        // In a vertical scroll container the height is UNSPECIFIED: the 200 width bound alone decides.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // With the height unspecified, 200 / 200 gives factor 1, so the image keeps its own 200 x
        // 100.
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }

    @Test
    public void preferencesFragmentShowsAnEmptyScreen() {
        Website741844 screen = Robolectric.buildActivity(Website741844.class).setup().get();
        // The fragment is added with no preference resource, so it builds its list view but has no
        // preference screen.
        MivorioPreferencesFragment fragment = new MivorioPreferencesFragment();
        screen.getSupportFragmentManager().beginTransaction().add(R.id.shell_content, fragment).commitNow();
        assertNotNull(fragment.getListView());
        assertNull(fragment.getPreferenceScreen());
    }
}

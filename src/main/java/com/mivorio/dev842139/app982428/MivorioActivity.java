/*
 * onCreate lets the subclass set its layout, which setContentView(int) nests inside the shell
 * layout. It then finds the shell's toolbar and drawer, either wires the drawer or locks it
 * closed, and offers the rating dialog on a fresh start. onPostCreate syncs the drawer toggle and
 * reports the theme's primary colour through onToolbarSwatchReady. Subclasses answer the abstract
 * questions that decide toolbar and drawer, and may override the empty hooks.
 */
package com.mivorio.dev842139.app982428;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import hotchemi.android.rate.AppRate;

/**
 * Base of every screen: wraps the screen's layout with a toolbar and a navigation drawer listing
 * the app's top-level screens, and shows the rating prompt when its conditions are met.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    /** Sets the screen's own layout with setContentView(int); called from onCreate. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /** Full class names of the screens the drawer lists. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    /** True when the drawer with the top-level screens is offered. */
    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass must set its layout through setContentView(int) before the lookups below,
        // since only the shell layout holds the toolbar and drawer.
        setContentView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isToolbarEnabled()) {
            setSupportActionBar(toolbar);
        } else {
            // The shell always contains a toolbar, so a screen without one keeps it in the layout
            // but hidden.
            toolbar.setVisibility(View.GONE);
        }
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The drawer needs all three: reachable parents, a screen that is not a detail screen, and
        // a toolbar to host the toggle. Otherwise it is locked closed so it cannot be swiped open.
        if (isParentReachable() && !isDetailActivity() && isToolbarEnabled()) {
            setUpDrawer(toolbar);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        // A null state means a fresh start rather than a recreation after a configuration change,
        // so the rating check runs once per launch of the screen.
        if (savedInstanceState == null) {
            AppRate.showRateDialogIfMeetsConditions(this);
        }
    }

    /**
     * Puts layoutResID into the content frame of the shell layout (toolbar, drawer, content).
     */
    @Override
    public void setContentView(int layoutResID) {
        // Each call replaces the whole content with the shell, then inflates the screen's layout
        // into the shell_content frame with attach set to true.
        super.setContentView(R.layout.mivorio_shell);
        getLayoutInflater().inflate(layoutResID, (ViewGroup) findViewById(R.id.shell_content), true);
    }

    private void setUpDrawer(Toolbar toolbar) {
        final String[] classNames = getParentClassNamesArray();
        String[] titles = new String[classNames.length];
        for (int i = 0; i < classNames.length; i++) {
            // A title comes from a string named after the simple class name. A class name ending
            // in ".Audio541104" looks up Audio541104_activity_title and falls back to
            // "Audio541104" when no such string exists.
            String simpleName = classNames[i].substring(classNames[i].lastIndexOf('.') + 1);
            int titleId = getResources().getIdentifier(simpleName + "_activity_title", "string", getPackageName());
            titles[i] = titleId != 0 ? getString(titleId) : simpleName;
        }
        ListView list = (ListView) findViewById(R.id.drawer_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawer(GravityCompat.START);
                // The clicked position indexes classNames, whose order matches the titles shown.
                startActivity(new Intent().setClassName(MivorioActivity.this, classNames[position]));
            }
        });
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        // The toggle is registered as a listener so its icon follows the drawer as it opens and
        // closes.
        drawerLayout.addDrawerListener(drawerToggle);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // drawerToggle exists only when onCreate set up the drawer.
        if (drawerToggle != null) {
            // syncState runs after onRestoreInstanceState, so the icon matches a drawer state
            // restored there.
            drawerToggle.syncState();
        }
        TypedArray colors = obtainStyledAttributes(new int[]{R.attr.colorPrimary});
        // When the theme has no colorPrimary the colour comes back as -1, the value the hook takes
        // as unknown. The text colour is always passed as -1 here.
        int toolbarColor = colors.getColor(0, -1);
        colors.recycle();
        onToolbarSwatchReady(toolbarColor, -1);
    }

    /** Sets the toolbar title. */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called once the screen is built, with the toolbar's background colour and its text colour;
     * -1 stands for a colour that is not known (the toolbar theme's colour applies).
     */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    /** Called when banner ads become available after the screen was created. */
    public void onDelayedAdLoad() {
    }

    /**
     * Finishes a screen's options menu, already inflated with inflater; commonItems asks for the
     * base's own items, of which there are none. Returns true so the menu shows.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean commonItems) {
        // Nothing is added and the inflater goes unused; the menu already holds the screen's
        // items.
        return super.onCreateOptionsMenu(menu);
    }

    /** Answers whether a screen offers navigation to its top-level screens. */
    public static class ParentHelper {
        /**
         * True for a MivorioActivity with top-level screens to list, in the "material" style (the
         * navigation drawer), the only style the app offers.
         */
        public boolean isReachable(Activity activity, String style) {
            // Any other style, an activity that is not a MivorioActivity, or an empty class list
            // gives false.
            return "material".equals(style) && activity instanceof MivorioActivity
                    && ((MivorioActivity) activity).getParentClassNamesArray().length > 0;
        }
    }
}

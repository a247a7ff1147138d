/*
 * Base activity whose DrawerLayout holds a center area plus left and right drawers, addressed by
 * CENTER, LEFT and RIGHT. Those constants index into views to get the container ids. onCreate ties
 * the action bar's home button to the drawers through an ActionBarDrawerToggle. show opens a side
 * drawer, or for CENTER closes all drawers and restores the action bar to standard mode with the
 * title captured at creation. invalidate swaps the fragment inside any container.
 */
package com.dortaza.weism.activity;

import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import com.dortaza.weism.R;

/**
 * Activity hosting a navigation drawer with center, left and right containers.
 */
public class NavigationDrawerActivity extends ActionBarActivity {
    private static final String TAG = NavigationDrawerActivity.class.getCanonicalName();

    /**
     * Valid only as indexes into views; any other value throws ArrayIndexOutOfBoundsException in
     * show, getContainerId and invalidate.
     */
    public static final int CENTER = 0, LEFT = 1, RIGHT = 2;

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Captured in onCreate so restoreActionBar can put the original title back after other screens
     * change it.
     */
    private CharSequence title = null;
    private int[] views = new int[3];

    public NavigationDrawerActivity() {
        views[CENTER] = R.id.container_center;
        views[LEFT] = R.id.container_left;
        views[RIGHT] = R.id.container_right;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation_drawer);

        title = getSupportActionBar().getTitle();

        // sets up the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                R.drawable.ic_drawer,
                R.string.navigation_drawer_open,
                R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // Rebuilds the options menu once the drawer has fully closed.
                supportInvalidateOptionsMenu();
            }
        };
        // Defer code dependent on restoration of previous instance state.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        drawerLayout.setDrawerListener(drawerToggle);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When the toggle consumes the home press, an open end-side drawer is also closed.
        if (drawerToggle.onOptionsItemSelected(item)) {
            if (drawerLayout.isDrawerVisible(Gravity.END))
                drawerLayout.closeDrawer(Gravity.END);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        // Switches the action bar out of list navigation so the plain title shows again.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(title);
    }

    public View show(int which) {
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (which == CENTER) {
            drawerLayout.closeDrawers();
            restoreActionBar();
        } else {
            drawerLayout.openDrawer(findViewById(views[which]));
        }
        // Returns the container view for every case, including CENTER after the drawers close.
        return findViewById(views[which]);
    }

    DrawerLayout getDrawerLayout() {
        return (DrawerLayout) findViewById(R.id.drawer_layout);
    }

    int getContainerId(int which) {
        return views[which];
    }

    /**
     * Replaces the fragment in the given container.
     *
     * @param position index of the container
     * @param fragment fragment to insert into the pane.
     */
    public void invalidate(int position, Fragment fragment) {
        // commit() schedules the replacement on the fragment manager instead of running it
        // immediately.
        getSupportFragmentManager().beginTransaction().replace(views[position], fragment).commit();
    }
}

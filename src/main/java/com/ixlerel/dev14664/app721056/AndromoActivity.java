/*
 * A base screen for the app's activities: onCreate sets the layout through the abstract
 * setContentView hook, then shows or hides the support action bar and turns Up on or off from
 * isToolbarEnabled and isParentReachable. An Up press finishes the screen. The nested
 * ParentActivityHelper answers isParentReachable for a screen by asking the PackageManager whether
 * one of its getParentClassNamesArray names is a declared activity.
 */
package com.ixlerel.dev14664.app721056;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens. Its onCreate sets the screen's layout through the
 * setContentView() hook and shows Up on the action bar when a parent screen can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Read in onCreate, and only when isToolbarEnabled is true, to decide whether the action bar
     * shows Up.
     */
    protected abstract boolean isParentReachable();

    /**
     * Fully qualified activity class names; ParentActivityHelper treats a null array as an empty
     * list.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before getSupportActionBar, so the bar looked up is the one in place once the
        // layout is set.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                // With the toolbar off the whole bar is hidden and Up is never set.
                actionBar.hide();
            }
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Called with the toolbar's background and text colours once they are known; -1 means none.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /** Called when ads may be loaded after the screen has shown. */
    public void onDelayedAdLoad() {
    }

    /**
     * Adds the base screen's own items to a menu the screen has inflated.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen rather than starting the parent, so whatever screen is below it on
        // the back stack shows again.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen's parent can be reached: one of the parent class names, other than
     * the screen itself, is an activity of this app.
     */
    public static class ParentActivityHelper {

        public boolean isParentReachable(Activity activity, String styleName) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            for (String name : names != null ? names : new String[0]) {
                // The screen's own class is skipped, so a screen listing itself is not its own
                // parent. getActivityInfo throws NameNotFoundException for a name the app does not
                // declare, and the first declared name returns true. Example: names {"x.Main",
                // "x.Detail"} seen from x.Detail give true only if x.Main is declared.
                if (!name.equals(activity.getClass().getName())) {
                    try {
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                        return true;
                    } catch (PackageManager.NameNotFoundException e) {
                        // not one of this app's screens
                    }
                }
            }
            return false;
        }
    }
}

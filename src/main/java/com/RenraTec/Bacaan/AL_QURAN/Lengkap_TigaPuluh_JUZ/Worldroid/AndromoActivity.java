/*
 * Gives every screen the same start-up order: onCreate sets the subclass's layout first. If the
 * subclass enables the toolbar, it then makes the layout's toolbar the action bar, with Up shown
 * as isParentReachable decides. onPostCreate then hands the toolbar colour and a readable
 * foreground colour to onToolbarSwatchReady. Pressing Up just finishes the screen.
 * NavigationHelper gives a ready-made answer for isParentReachable by trying to load each name
 * from getParentClassNamesArray.
 */
package com.RenraTec.Bacaan.AL_QURAN.Lengkap_TigaPuluh_JUZ.Worldroid;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. It sets the subclass's layout, makes the layout's toolbar the action
 * bar, and shows the Up arrow when a parent screen can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Icon used when nothing better is known; -1 until a subclass resolves it.
     */
    protected int fallbackIconRes = -1;

    /**
     * Stays null when isToolbarEnabled returns false, and onPostCreate then skips the colour
     * callback.
     */
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is set here, so the subclass can find its views right after super.onCreate.
        setContentView();

        if (isToolbarEnabled()) {
            // The layout must hold a Toolbar with id toolbar, because it is handed straight to
            // setSupportActionBar.
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Reported after the subclass's onCreate, so the views it inflates there already exist.
        if (toolbar != null) {
            int toolbarColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
            // Light toolbars get black text and dark ones white. A white colorPrimary has
            // luminance 1.0, above 0.5, so the foreground is black; a colour at 0.5 or below gets
            // white.
            onToolbarSwatchReady(toolbarColor,
                    ColorUtils.calculateLuminance(toolbarColor) > 0.5 ? Color.BLACK : Color.WHITE);
        }
    }

    /**
     * Sets the subclass's layout; called from onCreate.
     */
    protected abstract void setContentView();

    /**
     * Called once the toolbar is set up, with its colour and a foreground colour readable on it.
     */
    protected void onToolbarSwatchReady(int toolbarColor, int optimalForegroundColor) {
    }

    /**
     * Called when ads may be loaded later; the base has nothing to load.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Finishes building the options menu; returns whether the menu is to be shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        // The base adds no items and returns showMenu unchanged, so the menu is shown exactly when
        // the caller asked for it.
        return showMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up goes back to the screen this one was opened from.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Class names of the screens Up may lead to.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Decides whether a parent screen is reachable: one of the activity's parent class names must
     * be a class of this app other than the activity's own. The style name does not change this.
     */
    public static class NavigationHelper {
        /**
         * The activity must be an AndromoActivity, or the cast throws ClassCastException. Only a
         * name that loads to a class other than the activity's own makes the parent reachable.
         * Names that fail to load or load to the activity itself are skipped, and an empty array
         * gives false. For example, ["a.Missing", the activity's own class name] gives false.
         */
        public boolean isParentReachable(Activity activity, String style) {
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    if (Class.forName(name) != activity.getClass()) {
                        return true;
                    }
                } catch (ClassNotFoundException e) {
                    // not a class of this app; try the next name
                }
            }
            return false;
        }
    }

    /**
     * The same check as NavigationHelper under the name the audio screen uses.
     */
    public static class ParentChecker extends NavigationHelper {
        public boolean isReachable(Activity activity, String style) {
            return isParentReachable(activity, style);
        }
    }
}

/*
 * Gives every screen the same onCreate order: the subclass sets its layout first, then the action
 * bar shows Up only when isParentReachable says so, or is hidden when isToolbarEnabled is false.
 * Subclasses answer a set of abstract questions (titles, type, parents, whether they are a detail
 * screen) that drive this setup and the Up handling. Up either brings MainActivity back on top of
 * a cleared stack and finishes, or, for a detail screen, just finishes.
 */
package com.ValraDex.SurahAlKahf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: sets the screen's layout and the action bar, whose Up returns to
 * the screen list (MainActivity), or closes a detail screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen can return to its parent list.
     */
    public static class ParentChecker {
        /**
         * True when the screen belongs to a list of screens, so Up has somewhere to go. The style
         * names the navigation style of the app; every style offers Up.
         */
        public boolean isReachable(Activity activity, String style) {
            // The cast assumes the activity passed in is an AndromoActivity; any other activity
            // throws ClassCastException. The style argument is never consulted.
            String[] parents = ((AndromoActivity) activity).getParentClassNamesArray();
            return parents != null && parents.length > 0;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass layout is set before the action bar is read, so an action bar installed
        // along with the layout is the one configured below.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Finishes a screen's options menu. Only the podcast screens offer preferences.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showPreferences) {
        if (!showPreferences) {
            menu.removeItem(R.id.preferences);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (!isDetailActivity()) {
                // CLEAR_TOP brings an existing MainActivity forward and drops the screens above it
                // instead of stacking a second list screen.
                startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            // finish runs on both paths, so a detail screen simply closes back to whatever opened
            // it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called once an ad has loaded late; the ad stand-in loads none. */
    public void onDelayedAdLoad() {
    }

    /**
     * Called with colours taken from a toolbar image; -1 for a colour not found. This build shows
     * no toolbar image.
     */
    protected void onToolbarSwatchReady(int lightColor, int darkColor) {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}

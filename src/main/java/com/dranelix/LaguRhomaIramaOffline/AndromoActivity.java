package com.dranelix.LaguRhomaIramaOffline;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate asks the subclass for its content view, then makes the
 * layout's toolbar (id toolbar) the action bar when the subclass enables it, and tells the
 * subclass the toolbar's colours.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity can go up to a parent screen.
     */
    public static class ParentChecker {
        /**
         * True when one of the activity's parent classes, other than the activity itself, exists
         * in the app. style names the look of the up arrow and does not change the answer.
         */
        public boolean isReachable(Activity activity, String style) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String ownName = activity.getClass().getName();
            for (String parentName : ((AndromoActivity) activity).getParentClassNamesArray()) {
                String className = activity.getPackageName() + "." + parentName;
                if (!className.equals(ownName)) {
                    try {
                        Class.forName(className);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // not part of this app
                    }
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        // No colour swatch is taken from artwork here, so the subclass keeps its theme colours.
        onToolbarSwatchReady(-1, -1);
    }

    /**
     * Sets the screen's layout; called at the start of onCreate.
     */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    /**
     * Finishes a subclass's options menu: the up arrow shows when homeAsUp is asked for and a
     * parent screen is reachable.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean homeAsUp) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(homeAsUp && isParentReachable());
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * colour is the toolbar's swatch colour, or -1 for none; colourPrimary is the primary colour
     * to apply, or -1 to take it from the theme.
     */
    protected void onToolbarSwatchReady(int colour, int colourPrimary) {
    }

    /**
     * Called when ads may be loaded after the screen has settled.
     */
    public void onDelayedAdLoad() {
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();
}

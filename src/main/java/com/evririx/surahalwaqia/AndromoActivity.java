package com.evririx.surahalwaqia;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the subclass's content view and its toolbar before the
 * subclass goes on; once the screen is built the subclass hears the toolbar colors, -1 meaning no
 * swatch color is known.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected void onToolbarSwatchReady(int dominantColor, int themeColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's layout must be in place before the toolbar can be looked up in it.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without a toolbar sets no support action bar, and setToolbarTitle then
            // titles the window instead.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Always -1 for both, and only once the screen is built, so subclasses must take -1 as no
        // known color.
        onToolbarSwatchReady(-1, -1);
    }

    protected void setToolbarTitle(int resId) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * A parent screen is reachable when one of the activity's parent class names is a class of
     * this app.
     */
    public static class ParentChecker {

        /**
         * True on the first parent name that loads. An activity of another type, or one whose
         * names all fail to load, has no reachable parent.
         */
        public static boolean isReachable(Activity activity, String style) {
            if (activity instanceof AndromoActivity) {
                for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                    try {
                        // forName also initializes the class it finds.
                        Class.forName(name);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // Not part of this build
                    }
                }
            }
            return false;
        }
    }
}

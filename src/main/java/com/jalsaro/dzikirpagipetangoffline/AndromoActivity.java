package com.jalsaro.dzikirpagipetangoffline;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. It sets the content view, titles the action bar, offers the up
 * button when a parent screen is reachable, and hands the action bar's colours to the screen once
 * its views exist.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Sets the screen's layout. Called from onCreate before anything else looks up a view.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * True when the screen colours its window itself; the base then leaves the status bar alone.
     */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Class names, relative to the package, of the screens that may be this one's parent.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Receives the action bar's primary colour and the theme's accent, -1 for one that is not set.
     */
    protected void onToolbarSwatchReady(int primary, int accent) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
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

    /**
     * The swatch is handed over after the screen's onCreate, so views it inflated itself (such as
     * a ViewStub's layout) can be coloured.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedArray a = obtainStyledAttributes(new int[]{R.attr.colorPrimary, R.attr.colorAccent});
        int primary = a.getColor(0, -1);
        int accent = a.getColor(1, -1);
        a.recycle();
        if (!getHandleCustomWindowColor() && isToolbarEnabled()) {
            onToolbarSwatchReady(primary, accent);
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Called by a screen at the end of its own onCreateOptionsMenu, after it inflated its items.
     * The flag is true when the screen is a detail view, whose menu the base leaves as it is.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Decides whether a parent screen can be navigated to.
     */
    public static class ActivityHelper {
        /**
         * True when one of the activity's parent class names is another screen of this package
         * that is declared in the manifest. The style names the navigation style; only "material"
         * has an up button.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            if (!"material".equals(style)) {
                return false;
            }
            String pkg = activity.getPackageName();
            PackageManager pm = activity.getPackageManager();
            for (String name : activity.getParentClassNamesArray()) {
                String className = pkg + "." + name;
                if (className.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    pm.getActivityInfo(new ComponentName(pkg, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not a screen of this app.
                }
            }
            return false;
        }
    }
}

package com.garlevex.fulltudj.viralmo;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: it sets up their layout (through the setContentView() hook) and the toolbar
 * as the support action bar, hands the toolbar's colours to the screen once its controls exist,
 * and handles Up.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Null when the screen does not use a toolbar.
     */
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConnectivityUtil.init(getApplicationContext());
        AudioCacheMap.init(getApplicationContext());
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Runs after the screen's onCreate, so its music controls are inflated by now.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            // -1 tells the screen the toolbar has no plain background colour.
            final Drawable background = toolbar.getBackground();
            onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1,
                    ThemeUtil.getControlColor(ThemeUtil.getAttrColor(toolbar.getContext(), android.R.attr.textColorPrimary)));
        }
        getWindow().getDecorView().post(this::onDelayedAdLoad);
    }

    /**
     * Sets the screen's layout; called once from onCreate, before the toolbar is looked up.
     */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleId) {
        // The support action bar takes the activity title.
        setTitle(titleId);
    }

    /**
     * The screens' menu hook. The base has no items of its own, so the flag adds nothing.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Called once, posted after onCreate; the screens load their banner here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * The toolbar's background colour (-1 for none) and the colour for controls drawn on it.
     */
    protected abstract void onToolbarSwatchReady(int bgColor, int controlColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * Class names of the activities Up may lead to.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class ActivityHelper {

        /**
         * True when one of the activity's parent class names is an activity declared in this app.
         * The style ("material") only names the look of the Up arrow.
         */
        public boolean canReach(AndromoActivity activity, String style) {
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not in the manifest: try the next name.
                }
            }
            return false;
        }
    }
}

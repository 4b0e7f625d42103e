package com.mivorio.dev616728.app604422;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the content view, the toolbar and Up navigation to the parent screen,
 * and forwards the lifecycle to the ad manager.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether one of the activity's parent classes is an activity of this app.
     */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String style) {
            return findParent((MivorioActivity) activity) != null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        FallbackAdManager.dispatchCreate(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        FallbackAdManager.dispatchStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        FallbackAdManager.dispatchResume(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent parent = item.getItemId() == android.R.id.home ? findParent(this) : null;
        if (parent == null) {
            return super.onOptionsItemSelected(item);
        }
        startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
        return true;
    }

    /**
     * The intent for the first parent class that is an activity of this app, or null.
     */
    private static Intent findParent(MivorioActivity activity) {
        for (String className : activity.getParentClassNamesArray()) {
            Intent intent = new Intent().setClassName(activity, className);
            if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Called by the screens after they add their own items to the menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Sets the activity's layout.
     */
    protected abstract void setContentView();

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The toolbar's background colour and the colour for its content, -1 to take it from the theme.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }
}

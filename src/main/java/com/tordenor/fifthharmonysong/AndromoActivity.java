package com.tordenor.fifthharmonysong;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens. It sets the screen's layout, shows the title in the action bar (the
 * toolbar of the platform theme) and takes Up from the action bar to the screen's parent.
 */
public abstract class AndromoActivity extends Activity {

    /**
     * Tells whether a screen's parent can be reached: the first of its parent class names must be
     * an activity of this app. The style names the navigation; the action bar's Up ("material")
     * is the only one here.
     */
    public static class ParentChecker {
        public boolean isReachable(Context context, String style) {
            String[] parents = ((AndromoActivity) context).getParentClassNamesArray();
            return parents.length > 0 && new Intent().setClassName(context, parents[0])
                    .resolveActivity(context.getPackageManager()) != null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
    }

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /** Class names of the screen's parents; Up goes to the first. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    /** Colours for the controls; -1 means none. */
    protected abstract void onToolbarSwatchReady(int color, int textColor);

    /** Shows the title in the action bar. */
    public void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /** Called by a screen once its items are in the menu; the base adds none of its own. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0])
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * What a screen keeps across a configuration change; getLastNonConfigurationInstance() gives
     * it back.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }
}

package com.mivorio.dev230101.app214381;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the screen's layout through setContentView(), so a
 * subclass finds its views right after super.onCreate.
 */
public abstract class MivorioActivity extends FragmentActivity {

    /**
     * Decides whether a screen has a parent screen to go up to: one of the classes its
     * getParentClassNamesArray() names (as in activity_000_classes, relative to the package) other
     * than the screen itself.
     */
    public static class ParentChecker {
        public boolean isReachable(Activity activity, String theme) {
            if (activity instanceof MivorioActivity) {
                String[] classes = ((MivorioActivity) activity).getParentClassNamesArray();
                if (classes != null) {
                    String name = activity.getClass().getName();
                    String prefix = activity.getPackageName() + ".";
                    for (String parent : classes) {
                        if (parent != null && parent.length() > 0 && !name.equals(prefix + parent)) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NetworkUtils.init(this);
        setContentView();
    }

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * Returns Activity's own onCreateOptionsMenu result, so the menu the caller filled is shown as
     * the window's options menu. The flag is not used here.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() {
    }

    public void onContextItemSelected_unused() {
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected abstract String getActivityTypeForAnalytics();

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The screen classes, relative to the package, that ParentChecker looks for a parent in.
     */
    public abstract String[] getParentClassNamesArray();

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected void onToolbarSwatchReady(int darkest, int lightest) {
    }
}

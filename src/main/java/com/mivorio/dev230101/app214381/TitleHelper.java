package com.mivorio.dev230101.app214381;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the screens listed in R.array.activity_000_classes.
 */
public final class TitleHelper {
    private TitleHelper() {
    }

    /**
     * The label of the activity at index in activity_000_classes (an entry "Audio20771" names the
     * class package + ".Audio20771"). An index outside the array, or a class the package does not
     * declare, gives the application's label.
     */
    public static String getTitle(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        String appLabel = String.valueOf(context.getApplicationInfo().loadLabel(pm));
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classes.length) {
            return appLabel;
        }
        try {
            ComponentName component = new ComponentName(context, context.getPackageName() + "." + classes[index]);
            return String.valueOf(pm.getActivityInfo(component, 0).loadLabel(pm));
        } catch (PackageManager.NameNotFoundException e) {
            return appLabel;
        }
    }
}

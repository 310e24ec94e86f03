package com.jalsaro.dzikirpagipetangoffline;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Text helpers shared by the screens.
 */
public final class StringUtils {
    private StringUtils() {
    }

    /**
     * The label of the screen at the given index of the activity class list, or the app's label
     * when the index is not in the list.
     */
    public static String getActivityTitle(Context context, int activityIndex) {
        PackageManager pm = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (activityIndex >= 0 && activityIndex < classes.length) {
            String pkg = context.getPackageName();
            try {
                return pm.getActivityInfo(new ComponentName(pkg, pkg + "." + classes[activityIndex]), 0)
                        .loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Falls back to the app's label.
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}

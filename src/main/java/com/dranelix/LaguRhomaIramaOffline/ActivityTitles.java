package com.dranelix.LaguRhomaIramaOffline;

import android.content.Context;

final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The title of the activity at index in activity_000_classes, read from its
     * "<class>_activity_title" string. An unknown index or title gives the app's label.
     */
    static String get(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classNames.length) {
            int titleId = context.getResources().getIdentifier(classNames[index] + "_activity_title", "string", context.getPackageName());
            if (titleId != 0) {
                return context.getString(titleId);
            }
        }
        return appLabel(context);
    }

    static String appLabel(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}

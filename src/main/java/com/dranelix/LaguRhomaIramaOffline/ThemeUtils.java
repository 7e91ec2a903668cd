package com.dranelix.LaguRhomaIramaOffline;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour an attribute resolves to in the context's theme, or 0 when it is not set.
     */
    static int getAttributeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }

    /**
     * The resource an attribute points at, such as a theme overlay, or 0 when it is not set.
     */
    static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /**
     * colorPrimary as the given theme overlay sees it on top of the context's theme.
     */
    static int getPrimaryColor(Context context, int themeResId) {
        return getAttributeColor(new ContextThemeWrapper(context, themeResId), R.attr.colorPrimary);
    }

    /**
     * White over dark backgrounds, near-black over light ones.
     */
    static int getForegroundColor(int background) {
        double luminance = (0.299 * Color.red(background) + 0.587 * Color.green(background) + 0.114 * Color.blue(background)) / 255;
        return luminance < 0.5 ? 0xffffffff : 0xde000000;
    }

    /**
     * The foreground for background at secondary emphasis. A transparent background gives
     * fallback, since there is nothing to contrast with.
     */
    static int getSecondaryForegroundColor(int background, int fallback) {
        if (Color.alpha(background) == 0) {
            return fallback;
        }
        return (getForegroundColor(background) & 0x00ffffff) | 0x99000000;
    }
}

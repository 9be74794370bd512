/*
 * Static helpers that read colours and resources from a context's theme and derive contrasting and
 * muted colours from them. They also report the orientation and the portrait screen width.
 */
package com.ixlerel.dev14664.app721056;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Theme colours and screen sizes.
 */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    /** The resource an attribute of the context's theme points at, 0 when it is not set. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The background colour of a theme or style. */
    public static int getThemeColor(Context context, int themeResId) {
        // Reads only colorBackground from the style and falls back to white when it is unset. The
        // finally block recycles the array even if reading throws.
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[]{android.R.attr.colorBackground});
        try {
            return a.getColor(0, Color.WHITE);
        } finally {
            a.recycle();
        }
    }

    /** Black or white, whichever reads better on the colour. */
    public static int getContrastingColor(int color) {
        // Gives a weighted luminance from 0 to 1. Yellow (255,255,0) gives 0.886, so black is
        // returned. Pure red gives 0.299, so white is returned.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The foreground colour halfway to the background, for inactive icons. */
    public static int getMutedColor(int background, int foreground) {
        // Alpha is taken from the foreground, and each channel is averaged with integer division.
        // For example, black on white gives 127 for each channel.
        return Color.argb(Color.alpha(foreground),
                (Color.red(background) + Color.red(foreground)) / 2,
                (Color.green(background) + Color.green(foreground)) / 2,
                (Color.blue(background) + Color.blue(foreground)) / 2);
    }

    public static int getAttributeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // A non-zero resourceId means the attribute points at a colour resource. Otherwise the
        // colour is stored inline in data.
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId) : value.data;
    }

    /** Columns are fitted to the width in landscape; in portrait the given count stays. */
    public static boolean shouldAdjustColumns(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /** The screen's width in portrait, in pixels. */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Taking the smaller side gives the same value in either orientation, for example 1080 on
        // a 1920x1080 display.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}

package com.elsatec.pd;

import android.content.Context;
import android.content.res.Configuration;

/**
 * What the layout managers need to know of the screen: its size class and its width.
 */
public final class DisplayUtils {

    private DisplayUtils() { }

    /** Whether the screen is of the large or xlarge size class. */
    public static boolean isLargeScreen(Context context) {
        // The mask keeps only the size class bits of screenLayout and drops the other flags.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The size constants grow with the screen, so this also counts xlarge. An undefined size
        // (0) is not large.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The screen's width in pixels, in its current orientation. */
    public static int getScreenWidth(Context context) {
        // This changes with rotation, so read it again after a configuration change.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}

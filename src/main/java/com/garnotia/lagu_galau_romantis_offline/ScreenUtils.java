package com.garnotia.lagu_galau_romantis_offline;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Facts about the screen, from the context's configuration and display metrics.
 */
final class ScreenUtils {

    private ScreenUtils() {
    }

    static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}

package com.dralano.manshawi.jezaam;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts for layout decisions.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * @return true where the screen size is large or more.
     */
    public static boolean isLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * @return the screen's width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}

/*
 * Small helpers that read the screen size class and the screen width from a Context's resources.
 */
package unnamed;

import android.content.Context;
import android.content.res.Configuration;

public class ScreenUtils {
    public static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits of screenLayout. Because the size constants rise from
        // small to xlarge, the >= test counts both large and xlarge.
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * The screen width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}

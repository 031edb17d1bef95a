/*
 * Builds the site address from the app_host resource, and converts text and sizes using the
 * application's resources and display density.
 */
package ch.garnefen.watson;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.view.View;

/**
 * Static helpers. Those that read resources need GlobalApplication.onCreate to have run.
 */
public class WUtils {

    public static String getUrl() {
        // No trailing slash, so callers append paths that begin with "/".
        return "https://" + gethost();
    }

    public static String gethost() {
        return GlobalApplication.getResourses().getString(R.string.app_host);
    }

    public static boolean hasContent(String text) {
        // False for null and empty; a string of spaces counts as content.
        return text != null && !text.isEmpty();
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isPad() {
        int size = GlobalApplication.getResourses().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Masks out the size bits, so large and xlarge screens count as a pad.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static int generateViewId() {
        return View.generateViewId();
    }

    public static int dpToPxRounded(float dp) {
        // Rounds to the nearest pixel: 16 dp at density 1.5 gives 24, and 3 dp at 1.5 gives 4.5,
        // then 5.
        return Math.round(dp * GlobalApplication.getResourses().getDisplayMetrics().density);
    }

    public static String stringWithNonBreakingSpaces(String text) {
        return text.replace(' ', '\u00a0');
    }
}

/*
 * Reads the metrics of an activity's default display into a new DisplayMetrics object; getDensity
 * returns the density scale from those metrics.
 */
package by.pellevan.med.view;

import android.app.Activity;
import android.util.DisplayMetrics;

public final class Screen {

    private Screen() {
    }

    public static DisplayMetrics getMetrics(Activity activity) {
        final DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    public static float getDensity(Activity activity) {
        return getMetrics(activity).density;
    }
}

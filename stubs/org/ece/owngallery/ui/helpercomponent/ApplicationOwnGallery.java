// Stand-in for the gallery helpers org.ece.owngallery, which the package registries do not serve. Not the real
// library: only the members this app calls, written from its callers.
package org.ece.owngallery.ui.helpercomponent;

import android.app.Application;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

/**
 * The app's Application class. It keeps the display's sizes and density for the grid screens;
 * until onCreate has run they come from Resources.getSystem().
 */
public class ApplicationOwnGallery extends Application {

    /** The size of the display area apps draw in, in pixels. */
    public static Point displaySize = systemSize();
    /** The full size of the screen, in pixels. */
    public static Point screenSize = systemSize();

    private static float density = Resources.getSystem().getDisplayMetrics().density;

    @Override
    public void onCreate() {
        super.onCreate();
        density = getResources().getDisplayMetrics().density;
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        display.getSize(displaySize);
        display.getRealSize(screenSize);
    }

    /** dp in pixels at the display's density, rounded up. */
    public static int dpToPx(float dp) {
        return (int) Math.ceil(density * dp);
    }

    private static Point systemSize() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }
}

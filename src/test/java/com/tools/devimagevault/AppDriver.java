/*
 * Lets tests walk the app screen by screen the way the system would. start builds and shows an
 * activity from an intent, and next pops the last intent an activity started and starts that one.
 * texts and find read the view tree, and picture renders it to a PNG. Each call stands alone; next
 * must be called on the activity that did the starting.
 */
package com.tools.devimagevault;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Drives screens as Android would: starts what an activity asked to start, reads and pictures the screen. */
public final class AppDriver {
    /**
     * Only static helpers.
     */
    private AppDriver() {
    }

    /** Starts the activity that {@code from} asked Android to start last, or null when it started none. */
    public static Activity next(Activity from) {
        // getNextStartedActivity removes the intent it returns, so a second call on the same
        // activity sees the one before it, or null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : start(intent);
    }

    /** Creates, starts and resumes the activity an intent names, as Android does on startActivity. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            // The intent must name an explicit component; its class name is loaded reflectively to
            // build the matching controller.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
                    intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            // setup() runs create, start, post-create and resume in order, and visible() attaches
            // the window so views have a size and isShown() is true.
            return controller.setup().visible().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts of every shown TextView (buttons included) of an activity's window. */
    public static List<String> texts(Activity activity) {
        List<String> out = new ArrayList<>();
        // Starts at the decor view so dialogs-in-window, toolbars and content are all covered in
        // depth-first order.
        collect(activity.getWindow().getDecorView(), out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // A hidden view hides its whole subtree, so the walk stops here rather than checking each
        // child.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are skipped, so blank fields and icon-only buttons add nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The first view of a type in a view's tree, depth first, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // The instanceof check in the loop condition makes leaves end the loop at once without a
        // cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Draws the activity's window into a PNG file (real drawing needs GraphicsMode NATIVE). */
    public static void picture(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        // A fixed 1080x1920 portrait frame, so pictures are comparable between runs regardless of
        // the emulated screen.
        int width = 1080;
        int height = 1920;
        // Exact measure and layout are forced before drawing so the tree has real bounds even if
        // it was never laid out.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates target/ if needed; an existing PNG is overwritten.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

/*
 * Checks that a fresh install's launcher icon leads to PIN setup. It resolves the manifest's
 * single MAIN/LAUNCHER activity, starts it with AppDriver, and keeps following every activity each
 * screen starts until one starts none. It then reads that screen's texts, renders it to
 * target/screen.png and asserts it is the passcode setup screen with something shown. Native
 * graphics mode is needed so the PNG holds real pixels.
 */
package com.tools.devimagevault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.robolectric.RuntimeEnvironment;

import com.tools.devimagevault.activities.settings.Activity_Settings_Passcode_Setup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

/**
 * Starts the app as the launcher does (the manifest's MAIN/LAUNCHER entry), follows it to the screen it reaches,
 * prints that screen's activity and texts and saves its picture to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherOpensPinSetupOnFirstRun() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.tools.devimagevault");
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0);
        // Exactly one launcher entry is required; a second one would make the start screen
        // ambiguous.
        assertEquals(1, entries.size());
        // Makes the intent explicit, as the launcher does, since AppDriver.start loads the named
        // class.
        launch.setClassName("com.tools.devimagevault", entries.get(0).activityInfo.name);

        Activity screen = AppDriver.start(launch);
        // Follows redirects such as a splash screen that starts the next screen and finishes. The
        // loop ends when the current screen started nothing.
        for (Activity next = AppDriver.next(screen); next != null; next = AppDriver.next(screen)) {
            screen = next;
        }
        List<String> texts = AppDriver.texts(screen);
        AppDriver.picture(screen, new File("target/screen.png"));
        System.out.println("Screen reached: " + screen.getClass().getName());
        System.out.println("Texts shown: " + texts);
        System.out.println("Picture: " + new File("target/screen.png").getAbsolutePath());

        // No preferences are set in this test, so a first-run install must land on passcode setup.
        assertEquals(Activity_Settings_Passcode_Setup.class, screen.getClass());
        assertTrue(texts.size() > 0);
    }
}

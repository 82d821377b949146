/*
 * Drives MainActivity through Robolectric and checks what each drawer row, the drawer header and
 * the screens they open do to views, preferences, the database, the package manager and the
 * intents started. The setup method writes the preferences a finished first run leaves behind.
 * Each test then calls startMain, which builds a fresh activity through the controller field, and
 * settle, which advances the main looper and steps the drawer's slide. The drawer helpers
 * openDrawer and tapInDrawer assert that the drawer really opened before tapping. Inspection goes
 * through the pref, text, launcherEntries and enabledState helpers. Alert tests write real image
 * files and database rows before the selfie screens load them.
 */
package com.tools.devimagevault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.tools.devimagevault.activities.Activity_Login;
import com.tools.devimagevault.activities.settings.Activity_Settings_Email_Address_Change;
import com.tools.devimagevault.fragments.FakeIconFragment;
import com.tools.devimagevault.fragments.FalseAttemptSelfieFragment;
import com.tools.devimagevault.fragments.FolderListFragment;
import com.tools.devimagevault.fragments.Fragment_False_Attempt_Selfie_Single;
import com.tools.devimagevault.fragments.HideAppIconFragment;
import com.tools.devimagevault.fragments.SettingsFragment;
import com.tools.devimagevault.fragments.VaultFolderFragment;
import com.tools.devimagevault.utils.AppUtils;
import com.tools.devimagevault.utils.VaultDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** MainActivity (reached after unlock), its drawer and the screens the drawer opens. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The package name builds launcher component names, the Picasso provider authority and the
     * expected store and settings data strings.
     */
    private static final String PKG = "com.tools.devimagevault";
    /**
     * Simple class names under the activities package; the fake icon test taps grid position 1 and
     * expects the second name here to be the one enabled, so this order follows the grid's order.
     */
    private static final String[] LAUNCHERS = {"Navigation_Activity", "Navigation_Activity_Clock",
            "Navigation_Activity_Calculator", "Navigation_Activity_Weather", "Navigation_Activity_Calendar",
            "Navigation_Activity_Notes", "Navigation_Activity_Browser", "Navigation_Activity_Radio"};

    private Application app;
    /**
     * Replaced by every startMain call; the theme test reads controller.get() again because the
     * activity is recreated under it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    /** The state the real first run leaves (PIN, security question, e-mail and name set up). */
    @Before
    public void afterFirstRunAndUnlock() {
        // Runs before each test, so every activity started later reads these permissions and
        // preferences when it is created.
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // AsyncTask work runs inline on the calling thread, so lists are loaded before the next
        // assertion; the reload test swaps in a queue instead.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Android creates the manifest's providers at process start (Picasso takes its context there);
        // Robolectric creates them on first use.
        app.getContentResolver().acquireContentProviderClient(PKG + ".com.squareup.picasso").close();
        // Both PIN keys hold the same value; the header and the e-mail screen read the name and
        // address keys set below.
        AppUtils.putStringPref(app, "pref_password", "1234");
        AppUtils.putStringPref(app, "pref_login_pass", "1234");
        AppUtils.putStringPref(app, "question", "First pet?");
        AppUtils.putStringPref(app, "answer", "Rex");
        AppUtils.putStringPref(app, "pref_email_address", "ann@example.com");
        AppUtils.putStringPref(app, "pref_user_name", "Ann");
    }

    private void startMain() {
        // setup() takes the activity through create, start and resume, and visible() attaches its
        // window so clicks and layout happen; settle then lets posted work run.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().visible();
        main = controller.get();
        settle();
    }

    /** Runs the main looper; the drawer slides only when its scroll is computed, which Robolectric never draws. */
    private void settle() {
        // Forty steps of 25 ms advance the looper by one simulated second, and each step calls
        // computeScroll so the drawer's slide moves toward its end position.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            drawer().computeScroll();
        }
    }

    private DrawerLayout drawer() {
        return main.findViewById(R.id.drawer_layout);
    }

    /** Taps the toolbar's drawer toggle. */
    private void openDrawer() {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // The drawer toggle has no id of its own, so every ImageButton child of the toolbar is
        // clicked; the assertion after settling confirms the drawer opened.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        settle();
        assertTrue(drawer().isDrawerOpen(GravityCompat.START));
    }

    private void tapInDrawer(int id) {
        // Rows sit inside the drawer, so it is opened first, the same way a user reaches them;
        // settling afterwards lets the drawer close and the fragment transaction commit.
        openDrawer();
        main.findViewById(id).performClick();
        settle();
    }

    private Fragment shownFragment() {
        // Gives null when nothing has been placed in the main frame.
        return main.getSupportFragmentManager().findFragmentById(R.id.mainframe);
    }

    private String pref(String key) {
        // An unset key reads as the empty string, which the upgrade test compares against.
        return AppUtils.getStringPref(app, key, "");
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static File jpeg(File file, int width, int height) throws Exception {
        // Creates missing folders, such as the hidden alerts folder, before the stream opens;
        // writing would fail without them.
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A solid red fill compressed at quality 90 gives a real, decodable JPEG of the given
        // size.
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private List<String> launcherEntries() {
        // Only launcher activities of this package count, so entries disabled through the package
        // manager drop out of the result.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PKG);
        List<String> names = new ArrayList<>();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launch, 0)) {
            // Keeps the text after the last dot, so a full name ending in
            // ".activities.Navigation_Activity_Clock" becomes "Navigation_Activity_Clock".
            names.add(info.activityInfo.name.substring(info.activityInfo.name.lastIndexOf('.') + 1));
        }
        return names;
    }

    private int enabledState(String launcher) {
        // Reads the setting the app wrote for that launcher; an entry never changed reports the
        // default state rather than enabled or disabled.
        return app.getPackageManager().getComponentEnabledSetting(
                new ComponentName(PKG, PKG + ".activities." + launcher));
    }

    private int themeColorPrimary(Activity activity) {
        TypedValue value = new TypedValue();
        // Passing true resolves references, so data holds the colour value itself rather than a
        // resource id.
        activity.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        return value.data;
    }

    @Test
    public void drawerOpensEachScreenAndBackClosesDrawerThenGoesHomeThenLeaves() {
        startMain();
        // The home screen is shown on start without any drawer tap.
        assertTrue(shownFragment() instanceof FolderListFragment);
        // No theme colour preference is set, so the selected row's label is expected in the
        // default primary colour.
        int accent = ContextCompat.getColor(app, R.color.colorPrimary);
        int[] rows = {R.id.layVault, R.id.laySelfies, R.id.layHideAppIcon, R.id.layFakeIcon, R.id.layHome, R.id.laySettings};
        int[] labels = {R.id.textViewVault, R.id.textViewSelfies, R.id.textViewHideAppIcon, R.id.textViewFakeIcon,
                R.id.textViewHome, R.id.textViewSettings};
        int[] titles = {R.string.vault, R.string.false_attempt_selfies, R.string.hide_app_icon, R.string.fake_icon,
                R.string.app_name, R.string.settings};
        Class<?>[] screens = {VaultFolderFragment.class, FalseAttemptSelfieFragment.class, HideAppIconFragment.class,
                FakeIconFragment.class, FolderListFragment.class, SettingsFragment.class};
        // The arrays run in parallel: tapping rows[i] should close the drawer, show screens[i],
        // set titles[i] and colour only labels[i].
        for (int i = 0; i < rows.length; i++) {
            tapInDrawer(rows[i]);
            assertFalse(drawer().isDrawerOpen(GravityCompat.START));
            assertEquals(screens[i], shownFragment().getClass());
            assertEquals(main.getString(titles[i]), main.getSupportActionBar().getTitle().toString());
            for (int label : labels) {
                // Each label is in the accent colour exactly when it belongs to the row just
                // tapped, so the previous selection must lose its colour.
                assertEquals(label == labels[i], ((TextView) main.findViewById(label)).getCurrentTextColor() == accent);
            }
        }

        openDrawer();
        // With the drawer open, back only closes it and the Settings screen stays.
        main.onBackPressed();
        settle();
        assertFalse(drawer().isDrawerOpen(GravityCompat.START));
        assertTrue(shownFragment() instanceof SettingsFragment);
        // A second back from a screen other than home returns to the folder list and the app title
        // rather than leaving.
        main.onBackPressed();
        settle();
        assertTrue(shownFragment() instanceof FolderListFragment);
        assertEquals(main.getString(R.string.app_name), main.getSupportActionBar().getTitle().toString());
        assertFalse(main.isFinishing());
        // Back on the home screen finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    // Header and name
    @Test
    public void headerShowsProfileAndNameDialogRefusesBlank() {
        startMain();
        openDrawer();
        // The header repeats the name and address prefs written in setup.
        assertEquals("Ann", text(main, R.id.textViewName));
        assertEquals("ann@example.com", text(main, R.id.textViewEmail));

        // Tapping the name opens a dialog that is prefilled with the current name.
        main.findViewById(R.id.textViewName).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.editText1);
        assertEquals("Ann", name.getText().toString());
        name.setText("");
        // A blank name is refused with a toast; the dialog stays open and the stored name is
        // unchanged.
        dialog.findViewById(R.id.Button01).performClick();
        assertEquals(main.getString(R.string.name_can_not_be_blank), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertEquals("Ann", pref("pref_user_name"));

        name.setText("Bob");
        // A non-blank name closes the dialog, is saved and replaces the header text without a
        // restart.
        dialog.findViewById(R.id.Button01).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("Bob", pref("pref_user_name"));
        assertEquals("Bob", text(main, R.id.textViewName));
    }

    // Picture from the camera, then from the gallery (turned by its EXIF rotation)
    @Test
    public void profilePictureFromCameraAndFromGalleryIsStoredAsBase64AndShown() throws Exception {
        startMain();
        openDrawer();
        main.findViewById(R.id.imageViewProfile).performClick();
        // Item 0 of the chooser is the camera and item 1 the gallery, as the actions asserted
        // below show.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Bitmap photo = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        // The camera thumbnail arrives in the "data" extra; a 300 by 200 picture is expected back
        // at 150 by 100, its longer side brought to 150.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        Bitmap stored = storedPicture();
        assertEquals(150, stored.getWidth());
        assertEquals(100, stored.getHeight());
        assertEquals(150, shownPicture().getWidth());

        // The gallery file is 400 by 200 and tagged as turned 90 degrees, so the stored picture is
        // expected upright at 200 by 400 scaled to 75 by 150.
        File picked = jpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/me.jpg"), 400, 200);
        ExifInterface exif = new ExifInterface(picked.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // Robolectric's MediaStore.Images.Media.getBitmap gives a blank bitmap of the hinted size.
        ShadowBitmapFactory.provideWidthAndHeightHints(Uri.fromFile(picked), 400, 200);
        main.findViewById(R.id.imageViewProfile).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        stored = storedPicture();
        assertEquals(75, stored.getWidth());
        assertEquals(150, stored.getHeight());

        // A new activity shows the stored picture, so the preference alone carries it across
        // starts.
        startMain();
        assertEquals(75, shownPicture().getWidth());
    }

    private Bitmap storedPicture() {
        // The preference holds the encoded picture in Base64; decoding both layers gives back the
        // bitmap whose size the tests check.
        byte[] png = Base64.decode(pref("pref_user_pic"), Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(png, 0, png.length);
    }

    private Bitmap shownPicture() {
        // The header image is read as a BitmapDrawable, so the picture shown must be set from a
        // bitmap.
        return ((BitmapDrawable) ((ImageView) main.findViewById(R.id.imageViewProfile)).getDrawable()).getBitmap();
    }

    // A gallery item whose provider gives no file path is still used
    @Test
    public void profilePictureFromGalleryItemWithoutFilePath() throws Exception {
        startMain();
        openDrawer();
        main.findViewById(R.id.imageViewProfile).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult gallery = shadowOf(main).getNextStartedActivityForResult();
        // A content URI with no file behind it; the picture can come only from the stream
        // registered below.
        Uri item = Uri.parse("content://com.example.photos/picked/7");
        File picked = jpeg(new File(app.getCacheDir(), "picked.jpg"), 400, 200);
        shadowOf(app.getContentResolver()).registerInputStream(item, new FileInputStream(picked));
        RoboCursor row = new RoboCursor();
        // The cursor offers only a display name and no data column, so no file path can be found.
        row.setColumnNames(Collections.singletonList(OpenableColumns.DISPLAY_NAME));
        row.setResults(new Object[][]{{"picked.jpg"}});
        shadowOf(app.getContentResolver()).setCursor(item, row);
        // The 400 by 200 picture is stored at 150 wide and shown; the cursor must also have been
        // closed.
        shadowOf(main).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(item));
        assertEquals(150, storedPicture().getWidth());
        assertEquals(150, shownPicture().getWidth());
        assertTrue(row.isClosed());
    }

    @Test
    public void themeColourIsStoredAndScreensRecreateInIt() {
        startMain();
        tapInDrawer(R.id.layAppThemeColor);
        Dialog dialog = ShadowDialog.getLatestDialog();
        GridView colours = dialog.findViewById(R.id.gridViewAppColor);
        // Twenty-four colour choices; only the first is ticked because no colour has been chosen
        // yet.
        assertEquals(24, colours.getAdapter().getCount());
        assertEquals(View.VISIBLE, colours.getChildAt(0).findViewById(R.id.ImageViewColor1).getVisibility());
        assertEquals(View.GONE, colours.getChildAt(5).findViewById(R.id.ImageViewColor1).getVisibility());

        // Choosing position 5 stores its colour, its dark colour and the number 5, closes the
        // dialog and recreates the activity.
        colours.getChildAt(5).performClick();
        settle();
        int colour5 = ContextCompat.getColor(app, R.color.colorPrimary5);
        assertFalse(dialog.isShowing());
        assertEquals(colour5, AppUtils.getIntPref(app, "pref_selected_app_color", 0));
        assertEquals(ContextCompat.getColor(app, R.color.colorPrimaryDark5), AppUtils.getIntPref(app, "pref_selected_app_color_dark", 0));
        assertEquals(5, AppUtils.getIntPref(app, "pref_selected_app_color_number", 0));

        // Recreation puts a new MainActivity into the controller, so main is fetched again before
        // checking the new theme and the home label colour.
        assertNotSame(main, controller.get());
        main = controller.get();
        settle();
        assertEquals(colour5, themeColorPrimary(main));
        assertEquals(colour5, ((TextView) main.findViewById(R.id.textViewHome)).getCurrentTextColor());

        openDrawer();
        main.findViewById(R.id.textViewEmail).performClick();
        // A screen opened from the header also starts in the chosen primary colour.
        assertEquals(colour5, themeColorPrimary(AppDriver.next(main)));
    }

    private void writeAlert(VaultDatabase db, File file, String time, String pin) throws Exception {
        // The image is written before the row is added, so every row points at a file that exists.
        jpeg(file, 120, 160);
        db.addAlert(time, file.getAbsolutePath(), pin);
    }

    private File alertsDir() {
        // The hidden folder where alert pictures are expected; the delete tests check that it ends
        // up empty.
        return new File(Environment.getExternalStorageDirectory(), "Image Vault/.Alerts");
    }

    // List, single view, swipe, share and delete
    @Test
    public void intruderSelfiesListOpensTheTappedAlertWhichSharesAndDeletes() throws Exception {
        VaultDatabase db = new VaultDatabase(app);
        // This alert's file lies outside the alerts folder; four rows are written, yet the list
        // below is expected to show three.
        writeAlert(db, new File(Environment.getExternalStorageDirectory(), "DCIM/.01-01-2024 09_00_00"), "01-01-2024 09_00_00", "1111");
        String[] times = {"02-01-2024 10_00_00", "03-01-2024 11_30_15", "04-01-2024 12_45_30"};
        for (int i = 0; i < times.length; i++) {
            // The PINs become "900", "901" and "902", so row 1 shows "901".
            writeAlert(db, new File(alertsDir(), "." + times[i]), times[i], "90" + i);
        }
        startMain();
        tapInDrawer(R.id.laySelfies);
        ListView list = main.findViewById(R.id.listView1);
        assertEquals(3, list.getAdapter().getCount());
        View row = list.getAdapter().getView(1, null, list);
        // The list shows the stored time with its underscores turned into colons.
        assertEquals("03-01-2024 11:30:15", text(row, R.id.textViewDnT));
        assertEquals("901", text(row, R.id.textViewPin));

        list.performItemClick(list.getChildAt(1), 1, 0);
        // The controller is paused so the main activity's resume can be driven later, when the
        // single screen finishes.
        controller.pause();
        Activity single = AppDriver.next(main);
        assertEquals(Fragment_False_Attempt_Selfie_Single.class, single.getClass());
        // The single view labels its picture with the date in slashes and the time in colons, and
        // paging to position 2 shows the last alert.
        assertTrue(text(single, R.id.textViewText).endsWith("03/01/2024 11:30:15"));
        ViewPager pager = single.findViewById(R.id.viewpager);
        pager.setCurrentItem(2);
        assertTrue(text(single, R.id.textViewText).endsWith("04/01/2024 12:45:30"));

        // No media provider here: the first MediaStore insert answers .../media/1, whose stream the test holds.
        Uri shared = Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1");
        ByteArrayOutputStream sharedBytes = new ByteArrayOutputStream();
        // Whatever the share step writes for the inserted image lands in sharedBytes, so a
        // non-empty buffer proves the picture was copied out.
        shadowOf(app.getContentResolver()).registerOutputStream(shared, sharedBytes);
        single.findViewById(R.id.layShareImage).performClick();
        // Sharing goes through a chooser that wraps an ACTION_SEND carrying the inserted image's
        // URI as its stream.
        Intent share = shadowOf(single).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(shared, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(sharedBytes.size() > 0);

        single.findViewById(R.id.layDeleteImage).performClick();
        // Confirming the delete removes the file, drops the pager to two pages and removes one of
        // the four database rows, leaving three.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(alertsDir(), "." + times[2]).exists());
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(3, db.getAlerts().getCount());
        single.findViewById(R.id.layBack).performClick();
        assertTrue(single.isFinishing());

        // Resuming main reloads the list, which now holds two alerts.
        controller.resume();
        settle();
        assertEquals(2, list.getAdapter().getCount());
    }

    private String text(View view, int id) {
        // The row overload, for views that are not an activity, such as list rows built from the
        // adapter.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    // Delete all, then nothing left
    @Test
    public void deleteAllAsksThenRemovesEveryAlertFileAndRow() throws Exception {
        VaultDatabase db = new VaultDatabase(app);
        // Two alerts, both inside the alerts folder, so both are listed.
        writeAlert(db, new File(alertsDir(), ".05-01-2024 08_00_00"), "05-01-2024 08_00_00", "4321");
        writeAlert(db, new File(alertsDir(), ".06-01-2024 08_00_00"), "06-01-2024 08_00_00", "5555");
        startMain();
        tapInDrawer(R.id.laySelfies);
        ListView list = main.findViewById(R.id.listView1);
        assertEquals(2, list.getAdapter().getCount());

        shadowOf(main).clickMenuItem(R.id.deleteAll);
        // After confirmation every file in the folder and every row are gone, the list is empty
        // and the empty-state layout shows.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(0, alertsDir().listFiles().length);
        assertEquals(0, db.getAlerts().getCount());
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layNoImagesFound).getVisibility());

        // With nothing left, delete-all shows a toast instead of asking again.
        shadowOf(main).clickMenuItem(R.id.deleteAll);
        assertEquals(main.getString(R.string.no_false_attempts_found), ShadowToast.getTextOfLatestToast());
    }

    // A resume reloads the list; the attached adapter's count changes only with the main thread's notification
    @Test
    public void intruderSelfiesReloadOnResumeReachesTheListOnlyOnTheMainThread() throws Exception {
        VaultDatabase db = new VaultDatabase(app);
        writeAlert(db, new File(alertsDir(), ".07-01-2024 08_00_00"), "07-01-2024 08_00_00", "1212");
        startMain();
        tapInDrawer(R.id.laySelfies);
        ListView list = main.findViewById(R.id.listView1);
        assertEquals(1, list.getAdapter().getCount());

        List<Runnable> background = new ArrayList<>();
        // Background work is queued from here on, so the reload started by resume runs only when
        // the test says so.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        controller.pause();
        writeAlert(db, new File(alertsDir(), ".08-01-2024 08_00_00"), "08-01-2024 08_00_00", "3434");
        controller.resume();
        // The queued load runs while its result has not reached the main thread yet.
        background.forEach(Runnable::run);
        // ListView throws on its next layout when the adapter's count differs from the one it was told of.
        assertEquals(list.getCount(), list.getAdapter().getCount());
        // Once the looper runs, both counts show the second alert.
        settle();
        assertEquals(2, list.getCount());
        assertEquals(2, list.getAdapter().getCount());
    }

    // An alert picture that cannot be decoded is not shared and the screen stays
    @Test
    public void sharingAnUndecodableAlertKeepsTheScreenAndSharesNothing() throws Exception {
        File damaged = new File(alertsDir(), ".09-01-2024 08_00_00");
        // Three arbitrary bytes under the alerts folder, which no image decoder accepts.
        damaged.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(damaged)) {
            out.write(new byte[]{1, 2, 3});
        }
        new VaultDatabase(app).addAlert("09-01-2024 08_00_00", damaged.getAbsolutePath(), "7878");
        // Robolectric's decoder now refuses invalid data instead of returning a blank bitmap, so
        // decoding this alert fails.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Activity single = AppDriver.start(new Intent(app, Fragment_False_Attempt_Selfie_Single.class));
        single.findViewById(R.id.layShareImage).performClick();
        // The failed share starts no activity and does not close the screen.
        assertNull(shadowOf(single).getNextStartedActivity());
        assertFalse(single.isFinishing());
    }

    @Test
    public void hideAppIconSwitchDisablesEveryLauncherEntryAndManageSpaceLeadsBackIn() throws Exception {
        startMain();
        tapInDrawer(R.id.layHideAppIcon);
        SwitchCompat hide = main.findViewById(R.id.SwitchHideApp);
        assertFalse(hide.isChecked());

        // Switching on disables every launcher entry in the list and stores "true", so no launcher
        // entry of the package resolves.
        hide.performClick();
        for (String launcher : LAUNCHERS) {
            assertEquals(launcher, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabledState(launcher));
        }
        assertEquals("true", pref("pref_hide_app"));
        assertTrue(launcherEntries().isEmpty());

        // Switching off brings back only the plain entry, not the other launcher entries.
        hide.performClick();
        assertEquals("false", pref("pref_hide_app"));
        assertEquals(Collections.singletonList("Navigation_Activity"), launcherEntries());

        // This link opens the system details page for this package and finishes the main screen.
        main.findViewById(R.id.textViewTryManageSpace).performClick();
        Intent details = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:" + PKG, details.getDataString());
        assertTrue(main.isFinishing());

        // The manifest's manage-space activity is the way back in while the icon is hidden;
        // starting it is expected to start the login screen.
        String manageSpace = app.getPackageManager().getApplicationInfo(PKG, 0).manageSpaceActivityName;
        Activity hidden = AppDriver.start(new Intent().setClassName(PKG, manageSpace));
        assertEquals(Activity_Login.class.getName(), shadowOf(hidden).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fakeIconTapEnablesExactlyThatLauncherEntryAndTicksIt() {
        startMain();
        tapInDrawer(R.id.layFakeIcon);
        GridView grid = main.findViewById(R.id.gridView1);
        // Eight icons, one per launcher entry; the first is ticked at the start.
        assertEquals(8, grid.getAdapter().getCount());
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.imageViewIconSelected).getVisibility());

        // Tapping position 1 enables only the clock entry, disables the rest, stores the clock
        // label and moves the tick.
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        settle();
        for (String launcher : LAUNCHERS) {
            assertEquals(launcher, launcher.equals("Navigation_Activity_Clock") ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, enabledState(launcher));
        }
        assertEquals(Collections.singletonList("Navigation_Activity_Clock"), launcherEntries());
        assertEquals(main.getString(R.string.label_fake_clock), pref("pref_fake_icon"));
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.imageViewIconSelected).getVisibility());
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.imageViewIconSelected).getVisibility());
    }

    @Test
    public void upgradeStaysUnpaidWithoutStoreAndOnlyAPurchasedPurchaseUnlocksPro() throws Exception {
        startMain();
        tapInDrawer(R.id.layUpgradeToPro);
        Dialog upgrade = ShadowDialog.getLatestDialog();
        // Robolectric has no billing service, so the upgrade attempt only closes the dialog;
        // nothing is stored and the upgrade row stays.
        upgrade.findViewById(R.id.buttonUpgrade).performClick();
        settle();
        assertFalse(upgrade.isShowing());
        assertEquals("", pref("pref_pro_app_purchased"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layUpgradeToPro).getVisibility());

        // The listener is private, so reflection reads it from this activity to feed it purchase
        // updates directly.
        Field field = MainActivity.class.getDeclaredField("purchasesUpdatedListener");
        field.setAccessible(true);
        PurchasesUpdatedListener listener = (PurchasesUpdatedListener) field.get(main);
        BillingResult ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build();
        // A pending purchase (state 4) with an OK result must not unlock anything.
        listener.onPurchasesUpdated(ok, Collections.singletonList(purchase(4)));
        assertEquals("", pref("pref_pro_app_purchased"));

        // A purchased one (state 0) stores "true" and hides the upgrade row and its divider, and a
        // new start keeps them hidden.
        listener.onPurchasesUpdated(ok, Collections.singletonList(purchase(0)));
        settle();
        assertEquals("true", pref("pref_pro_app_purchased"));
        assertEquals(View.GONE, main.findViewById(R.id.layUpgradeToPro).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.viewUpgradeToPro).getVisibility());

        startMain();
        assertEquals(View.GONE, main.findViewById(R.id.layUpgradeToPro).getVisibility());
    }

    /** A purchase as Google Play reports it (purchaseState 0 = purchased, 4 = pending). */
    private static Purchase purchase(int state) throws Exception {
        // The JSON fields are read by the billing library's Purchase; only purchaseState changes
        // between calls.
        return new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"" + PKG + "\",\"productId\":"
                + "\"image_vault_pro_upgrade\",\"purchaseTime\":1,\"purchaseState\":" + state
                + ",\"purchaseToken\":\"token\",\"acknowledged\":false}", "signature");
    }

    @Test
    public void emailChangeFromHeaderSavesValidShakesOnInvalidAndCancelKeeps() {
        startMain();
        openDrawer();
        main.findViewById(R.id.textViewEmail).performClick();
        settle();
        // Paused so the header's refresh can be seen when the controller resumes after the e-mail
        // screen finishes.
        controller.pause();
        Activity change = AppDriver.next(main);
        assertEquals(Activity_Settings_Email_Address_Change.class, change.getClass());
        EditText email = change.findViewById(R.id.editText1);
        assertEquals("ann@example.com", email.getText().toString());

        email.setText("not an address");
        // textView2 saves; an invalid address gets an animation on the field, keeps the screen
        // open and leaves the stored address as it was.
        change.findViewById(R.id.textView2).performClick();
        assertNotNull(email.getAnimation());
        assertFalse(change.isFinishing());
        assertEquals("ann@example.com", pref("pref_email_address"));

        email.setText("bob@example.org");
        // A valid address is saved and closes the screen, and the resumed header shows it.
        change.findViewById(R.id.textView2).performClick();
        assertTrue(change.isFinishing());
        assertEquals("bob@example.org", pref("pref_email_address"));
        controller.resume();
        assertEquals("bob@example.org", text(main, R.id.textViewEmail));

        openDrawer();
        main.findViewById(R.id.textViewEmail).performClick();
        Activity again = AppDriver.next(main);
        ((EditText) again.findViewById(R.id.editText1)).setText("carol@example.net");
        // textView1 closes without saving, so the stored address stays the one saved before.
        again.findViewById(R.id.textView1).performClick();
        assertTrue(again.isFinishing());
        assertEquals("bob@example.org", pref("pref_email_address"));
    }

    // Drawer rows
    @Test
    public void rateShareMoreAppsAndExit() {
        startMain();
        tapInDrawer(R.id.layShareApp);
        // Sharing wraps an ACTION_SEND whose text contains the store page address for this
        // package.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=" + PKG));

        // A fake browser resolves http view intents; with checkActivities on, an intent that
        // nothing resolves would fail to start.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Web");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        shadowOf(app).checkActivities(true);
        tapInDrawer(R.id.layRateApp);
        // Rate opens this package's store page and more apps opens the publisher page named by the
        // dev_pub_account string.
        assertEquals("http://play.google.com/store/apps/details?id=" + PKG, shadowOf(main).getNextStartedActivity().getDataString());
        tapInDrawer(R.id.layMoreApps);
        assertEquals("http://play.google.com/store/apps/developer?id=" + main.getString(R.string.dev_pub_account),
                shadowOf(main).getNextStartedActivity().getDataString());

        // The exit row finishes the activity.
        tapInDrawer(R.id.layExit);
        assertTrue(main.isFinishing());
    }

    // The rate prompt
    @Test
    public void ratePromptAppearsOnEveryFourthStartWhileLater() {
        List<Integer> prompted = new ArrayList<>();
        // Twelve starts, each a fresh activity that is destroyed afterwards, so the start count
        // kept by the app grows by one each time.
        for (int start = 1; start <= 12; start++) {
            ShadowDialog.reset();
            startMain();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The prompt is recognised by its TextView02 view, since other dialogs may also be
            // showing.
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.TextView02) != null) {
                prompted.add(start);
                // At start 4 textView2 is tapped and the prompt returns at start 8; there
                // TextView03 stores "NEVER", so start 12 shows nothing and the list is 4 and 8.
                dialog.findViewById(start == 4 ? R.id.textView2 : R.id.TextView03).performClick();
            }
            controller.pause().stop().destroy();
        }
        assertEquals(Arrays.asList(4, 8), prompted);
        assertEquals("NEVER", pref("pref_rate_app"));
    }
}

/*
 * Robolectric tests that drive the vault's real unlock screens from the outside, through first-run
 * setup, PIN, pattern, fingerprint, intruder selfie, forgotten-PIN, login-theme and hidden-entry
 * flows. Each test seeds shared preferences through AppUtils and enters through the launcher
 * activity with AppDriver. It then follows the screen the router opens by reading the intents each
 * activity started. Preferences, the external "Image Vault/.Alerts" folder and the VaultDatabase
 * alerts table carry state from one step of a test to the next. The camera shadow only delivers
 * its picture when the test moves the main looper's clock forward, so every wrong entry that
 * should save a selfie must be followed by waitForCamera.
 */
package com.tools.devimagevault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.pro100svitlo.fingerprintAuthHelper.FingerprintAuthHelper;
import com.squareup.picasso.PicassoProvider;
import com.tools.devimagevault.activities.Activity_Login;
import com.tools.devimagevault.activities.Navigation_Activity;
import com.tools.devimagevault.activities.Navigation_Activity_Hidden;
import com.tools.devimagevault.activities.settings.Activity_Settings_Change_Login_Theme;
import com.tools.devimagevault.activities.settings.Activity_Settings_Email_Address_Setup;
import com.tools.devimagevault.activities.settings.Activity_Settings_Passcode_Change;
import com.tools.devimagevault.activities.settings.Activity_Settings_Passcode_Setup;
import com.tools.devimagevault.activities.settings.Activity_Settings_Security_Question_Forget;
import com.tools.devimagevault.activities.settings.Activity_Settings_Security_Question_Setup;
import com.tools.devimagevault.activities.settings.ThemeAppFragment;
import com.tools.devimagevault.patternlockactivities.Confirm_Pattern_Activity;
import com.tools.devimagevault.patternlockactivities.Set_Pattern_Activity;
import com.tools.devimagevault.utils.AppUtils;
import com.tools.devimagevault.utils.VaultDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import me.zhanghai.android.patternlock.PatternUtils;
import me.zhanghai.android.patternlock.PatternView;

/** First run, PIN / pattern / fingerprint unlock, intruder selfie, forgot PIN, login theme, hidden entry. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = UnlockTest.JpegCamera.class)
public class UnlockTest {

    /** How long the front camera takes from the shutter to handing back its JPEG. */
    private static final long CAPTURE_MILLIS = 800;

    /** The device's camera, handing back a real JPEG on the thread that opened it a moment later, as a phone does. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * The Camera being shadowed, handed back to the JPEG callback just as the real device
         * would pass its own camera.
         */
        @RealObject
        private Camera camera;

        /**
         * Only the jpeg callback is ever fired; the shutter and raw callbacks are ignored, so app
         * code relying on them never runs here.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                   Camera.PictureCallback jpeg) {
            // A 64 by 48 frame; the selfie test reads the saved file's decoded width, so this size
            // is what its expectation is checked against.
            Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            // Any solid fill works, because the tests check only that a decodable file exists and
            // what size it has.
            picture.eraseColor(0xFF3366AA);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The frame is encoded as a real JPEG at quality 90 so that BitmapFactory can decode
            // the stored file later.
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
            // Posting with a delay means the picture arrives only after the test advances the main
            // looper by CAPTURE_MILLIS. Without waitForCamera, no file or alert row would be
            // written.
            new Handler(Looper.getMainLooper()).postDelayed(() -> jpeg.onPictureTaken(out.toByteArray(), camera),
                    CAPTURE_MILLIS);
        }
    }

    /** A device on which the fingerprint helper cannot be built. */
    @Implements(FingerprintAuthHelper.Builder.class)
    public static class NoFingerprintHelper {
        /**
         * Replaces the builder's build method, so any screen that constructs the fingerprint
         * helper gets an IllegalStateException instead of a helper.
         */
        @Implementation
        public FingerprintAuthHelper build() {
            throw new IllegalStateException("no fingerprint support");
        }
    }

    /**
     * The ten keypad labels in layout order. Unshuffled, they read 1 through 9 and then 0, which
     * is the order the random-keypad test compares against.
     */
    private static final int[] KEYS = {R.id.Button01, R.id.Button02, R.id.Button03, R.id.Button04, R.id.Button05,
            R.id.Button06, R.id.Button07, R.id.Button08, R.id.Button09, R.id.Button10};
    /**
     * Pattern cells are numbered 0 to 8 row by row. This one runs 0, 3, 6 down the left column,
     * then 7 at the bottom middle.
     */
    private static final int[] L_SHAPE = {0, 3, 6, 7};
    /**
     * Cells 0, 1, 2 across the top, then 5 at the right middle; it differs from L_SHAPE at every
     * step, so it always counts as a wrong pattern.
     */
    private static final int[] TOP_ROW = {0, 1, 2, 5};

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test. It sets up the device state that the lock screens need before any
     * activity starts.
     */
    @Before
    public void device() {
        // Async tasks run inline on the calling thread, so the work they start is finished by the
        // time the triggering call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Camera id 0 faces back and id 1 faces front, so a search for the front camera finds id
        // 1.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        // Both permissions are granted up front, so the screens take their normal path rather than
        // asking the user.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    // ---- what the user does -------------------------------------------------------------------------------------------------

    @Test
    public void firstRunSetsPinQuestionAndEmailThenOpensMain() {
        // With no preferences stored, the router opens PIN setup.
        Activity setup = launch();
        assertEquals(Activity_Settings_Passcode_Setup.class, setup.getClass());
        EditText pin = setup.findViewById(R.id.editText1);
        EditText again = setup.findViewById(R.id.EditText01);
        TextView status = setup.findViewById(R.id.textView1);
        pin.setText("1234");
        // With only the first field filled, the status line still asks the user to submit.
        assertEquals(app.getString(R.string.submit_to_continue), status.getText().toString());
        again.setText("4321");
        tap(setup.findViewById(R.id.TextView02));
        assertEquals(app.getString(R.string.pins_not_match), status.getText().toString());
        // A mismatch stores nothing; pref returns "" for a missing key.
        assertEquals("", pref("pref_password"));
        again.setText("1234");
        tap(setup.findViewById(R.id.TextView02));
        assertEquals("1234", pref("pref_password"));
        // A successful setup writes the PIN both as the password and as the last login PIN.
        assertEquals("1234", pref("pref_login_pass"));

        Activity question = opened(setup, Activity_Settings_Security_Question_Setup.class);
        ((Spinner) question.findViewById(R.id.spChooseQuestion)).setSelection(6);
        // The spinner's selection callback is posted to the looper, so it has to be idled before
        // the card's visibility can be checked.
        idle();
        assertTrue(question.findViewById(R.id.cardViewQuestion).isShown());
        ((EditText) question.findViewById(R.id.editTextCustomQuestion)).setText("First pet?");
        tap(question.findViewById(R.id.btnSubmit));
        // A blank answer shows a toast and leaves the question unstored.
        assertEquals(app.getString(R.string.security_answer_can_not_be_blank), ShadowToast.getTextOfLatestToast());
        assertEquals("", pref("question"));
        ((EditText) question.findViewById(R.id.editTextAnswer)).setText("Rex");
        tap(question.findViewById(R.id.btnSubmit));
        assertEquals("First pet?", pref("question"));
        assertEquals("Rex", pref("answer"));

        Activity email = opened(question, Activity_Settings_Email_Address_Setup.class);
        // The email screen starts an account picker for a result as soon as it opens; cancelling
        // it leaves the fields for manual entry.
        Intent picker = shadowOf(email).getNextStartedActivityForResult().intent;
        shadowOf(email).receiveResult(picker, Activity.RESULT_CANCELED, null);
        EditText address = email.findViewById(R.id.editText1);
        EditText name = email.findViewById(R.id.EditText01);
        address.setText("not an address");
        tap(email.findViewById(R.id.textView1));
        // An invalid address is rejected by running an animation on the field, not by a message,
        // so the animation is what the test checks.
        assertNotNull(address.getAnimation());
        address.setText("me@example.com");
        tap(email.findViewById(R.id.textView1));
        // A valid address with an empty name animates the name field instead, and still stores
        // nothing.
        assertNotNull(name.getAnimation());
        assertEquals("", pref("pref_email_address"));
        name.setText("Ann");
        tap(email.findViewById(R.id.textView1));
        assertEquals("me@example.com", pref("pref_email_address"));
        assertEquals("Ann", pref("pref_user_name"));
        assertStarted(email, MainActivity.class);
    }

    @Test
    public void rightPinUnlocksInBothLoginThemes() {
        givenPin();
        for (int theme = 1; theme <= 2; theme++) {
            // Each pass seeds a different login PIN so the assertion after unlocking proves the
            // screen wrote the PIN that was typed.
            AppUtils.putIntPref(app, "pref_theme", theme);
            AppUtils.putStringPref(app, "pref_login_pass", "5678");
            Activity login = launch();
            assertEquals(Activity_Login.class, login.getClass());
            // theme 1 (circle) taps the digit's cell, theme 2 (app colour) the digit itself
            assertEquals(theme == 1, login.findViewById(R.id.layOne).hasOnClickListeners());
            typePin(login, "1234");
            assertStarted(login, MainActivity.class);
            assertEquals("1234", pref("pref_login_pass"));
        }
    }

    @Test
    public void wrongPinTakesIntruderSelfieUnlessDisabled() throws Exception {
        givenPin();
        Activity login = launch();
        // The selfie needs the preview surface, which comes up only after the surface callbacks
        // fire.
        showSurface(login);
        typePin(login, "9999");
        // Advances the clock so the delayed JPEG is delivered and saved.
        waitForCamera();
        File alerts = new File(Environment.getExternalStorageDirectory(), "Image Vault/.Alerts");
        File[] pictures = alerts.listFiles();
        assertEquals(1, pictures.length);
        byte[] jpeg = Files.readAllBytes(pictures[0].toPath());
        // The frame is delivered 64 wide and 48 tall, so a stored width of 48 holds only if the
        // saving path turns or rescales the picture.
        assertEquals(48, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        try (Cursor rows = new VaultDatabase(app).getAlerts()) {
            assertTrue(rows.moveToFirst());
            assertEquals(1, rows.getCount());
            assertEquals(pictures[0].getAbsolutePath(), rows.getString(rows.getColumnIndex("Alerts_Image")));
            assertEquals("9999", rows.getString(rows.getColumnIndex("Alerts_PIN")));
            // The file is named as a dot followed by the stored time, which makes it a hidden file
            // in the alerts folder.
            assertEquals("." + rows.getString(rows.getColumnIndex("Alerts_Time")), pictures[0].getName());
        }

        // With selfies set to "disable", the second wrong PIN must add neither a file nor a row,
        // so both counts stay at 1.
        AppUtils.putStringPref(app, "pref_false_attempt_selfie", "disable");
        login = launch();
        showSurface(login);
        typePin(login, "8888");
        waitForCamera();
        assertEquals(1, alerts.listFiles().length);
        try (Cursor rows = new VaultDatabase(app).getAlerts()) {
            assertEquals(1, rows.getCount());
        }
    }

    @Test
    public void randomKeypadShufflesDigitsAndStillUnlocks() {
        givenPin();
        AppUtils.putStringPref(app, "pref_random_keyboard", "true");
        Activity login = launch();
        List<String> digits = new ArrayList<>();
        for (int i = 0; i < KEYS.length; i++) {
            digits.add(((TextView) login.findViewById(KEYS[i])).getText().toString());
        }
        // The shuffled keypad must still show each digit exactly once.
        assertEquals(new HashSet<>(Arrays.asList("0", "1", "2", "3", "4", "5", "6", "7", "8", "9")),
                new HashSet<>(digits));
        // The default order is only one of 10! = 3,628,800 orders, so a shuffle almost never
        // reproduces it.
        assertNotEquals(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "0"), digits);
        // typePin looks each digit up by its label, so it still works with the keys shuffled.
        typePin(login, "1234");
        assertStarted(login, MainActivity.class);
    }

    @Test
    public void forgotPinGoesThroughQuestionToNewPin() {
        givenPin();
        Activity login = launch();
        // This view opens a popup menu rather than a new screen, so the looper is idled before the
        // popup is read.
        tap(login.findViewById(R.id.TextView01));
        idle();
        ListView menu = AppDriver.find(shadowOf(app).getLatestPopupWindow().getContentView(), ListView.class);
        assertEquals("Forgot PIN", AppDriver.find(menu.getChildAt(0), TextView.class).getText().toString());
        // Clicks through the list's own item-click path so the menu's listener receives the
        // position and id of the first entry.
        menu.performItemClick(menu.getChildAt(0), 0, menu.getAdapter().getItemId(0));

        Activity forget = opened(login, Activity_Settings_Security_Question_Forget.class);
        assertEquals("Pet?", ((TextView) forget.findViewById(R.id.editTextQuestion)).getText().toString());
        EditText answer = forget.findViewById(R.id.editTextAnswer);
        answer.setText("cat");
        tap(forget.findViewById(R.id.btnSave));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.answer_not_match_try_agan),
                shadowOf(dialog).getMessage().toString());
        // The negative button only dismisses the dialog; the forget screen stays open for another
        // try.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // "REX" unlocks against the stored "Rex", so the answer comparison ignores case.
        answer.setText("REX");
        tap(forget.findViewById(R.id.btnSave));

        Activity change = opened(forget, Activity_Settings_Passcode_Change.class);
        ((EditText) change.findViewById(R.id.editText1)).setText("2468");
        ((EditText) change.findViewById(R.id.EditText01)).setText("2468");
        tap(change.findViewById(R.id.buttonSubmit));
        assertEquals("2468", pref("pref_password"));
        // After a PIN change from the reset flow, the next screen is the login screen, not the
        // main screen.
        Activity again = opened(change, Activity_Login.class);
        typePin(again, "2468");
        assertStarted(again, MainActivity.class);
    }

    @Test
    public void patternIsSetConfirmedAndWrongPatternIsCaught() {
        givenPin();
        AppUtils.putStringPref(app, "pref_unlock_type", "pattern");
        Activity set = launch();
        assertEquals(Set_Pattern_Activity.class, set.getClass());
        setPattern(set, L_SHAPE);
        // Patterns are stored as PatternUtils' SHA-1 string of the cell list, so the test derives
        // the expected value with the same helper.
        assertEquals(sha1(L_SHAPE), pref("pref_pattern"));
        assertEquals("pattern", pref("pref_unlock_type"));
        // On a first setup the set screen closes itself rather than opening the main screen;
        // compare the forgot-pattern flow.
        assertTrue(set.isFinishing());

        AppUtils.putStringPref(app, "pref_login_pass", "5678");
        Activity confirm = launch();
        assertEquals(Confirm_Pattern_Activity.class, confirm.getClass());
        // Without a visibility preference the drawn path is shown, meaning stealth mode is off.
        assertFalse(patternView(confirm).isInStealthMode());
        showSurface(confirm);
        draw(confirm, TOP_ROW);
        assertEquals(app.getString(R.string.pl_wrong_pattern),
                ((TextView) confirm.findViewById(R.id.pl_message_text)).getText().toString());
        assertEquals(PatternView.DisplayMode.Wrong, patternView(confirm).getDisplayMode());
        waitForCamera();
        // A wrong pattern saves a selfie just as a wrong PIN does, provided the surface is up and
        // the clock has moved on.
        assertEquals(1, new File(Environment.getExternalStorageDirectory(), "Image Vault/.Alerts").list().length);
        try (Cursor rows = new VaultDatabase(app).getAlerts()) {
            assertEquals(1, rows.getCount());
        }
        // A wrong pattern opens no screen.
        assertNull(shadowOf(confirm).getNextStartedActivity());

        draw(confirm, L_SHAPE);
        assertStarted(confirm, MainActivity.class);
        // After a correct pattern, the login PIN is reset to the real PIN, 1234, over the seeded
        // 5678.
        assertEquals("1234", pref("pref_login_pass"));
    }

    @Test
    public void forgotPatternSetsNewOneAndInvisiblePatternHidesPath() {
        givenPin();
        givenPattern(L_SHAPE);
        AppUtils.putStringPref(app, "pref_pattern_visibility", "invisible");
        Activity confirm = launch();
        // The "invisible" visibility setting puts the pattern view into stealth mode, so the drawn
        // path is not shown.
        assertTrue(patternView(confirm).isInStealthMode());
        // On the confirm screen the right-hand button leads to the security question.
        tap(confirm.findViewById(R.id.pl_right_button));

        Activity forget = opened(confirm, Activity_Settings_Security_Question_Forget.class);
        ((EditText) forget.findViewById(R.id.editTextAnswer)).setText("rex");
        tap(forget.findViewById(R.id.btnSave));
        Activity set = opened(forget, Set_Pattern_Activity.class);
        setPattern(set, TOP_ROW);
        assertEquals(sha1(TOP_ROW), pref("pref_pattern"));
        // Setting a pattern after a forgotten one goes straight to the main screen, unlike a first
        // setup.
        assertStarted(set, MainActivity.class);
    }

    @Test
    public void enrolledFingerprintUnlocksLoginAndPatternScreens() {
        givenPin();
        // The system FingerprintManager is replaced by its shadow; hardware plus one enrolled
        // print make the device count as supported.
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);

        AppUtils.putStringPref(app, "pref_login_pass", "5678");
        Activity login = launch();
        // The login screen records fingerprint support in preferences as the string "true".
        assertEquals("true", pref("pref_fingerprint_supported"));
        // Completes the pending authentication; idling then delivers the success callback that
        // starts the main screen.
        fingerprints.authenticationSucceeds();
        idle();
        assertStarted(login, MainActivity.class);
        assertEquals("1234", pref("pref_login_pass"));

        givenPattern(L_SHAPE);
        AppUtils.putStringPref(app, "pref_login_pass", "5678");
        Activity confirm = launch();
        assertEquals(Confirm_Pattern_Activity.class, confirm.getClass());
        fingerprints.authenticationSucceeds();
        idle();
        assertStarted(confirm, MainActivity.class);
        assertEquals("1234", pref("pref_login_pass"));
    }

    @Test
    public void loginThemeScreenStoresThemeAndNextLoginUsesIt() {
        givenPin();
        givenPattern(L_SHAPE);
        // Picasso gets its context from this provider, so it has to be registered before the theme
        // pages load their images.
        Robolectric.setupContentProvider(PicassoProvider.class, app.getPackageName() + ".com.squareup.picasso");
        Activity themes = AppDriver.start(new Intent(app, Activity_Settings_Change_Login_Theme.class));
        ViewPager pager = themes.findViewById(R.id.viewpager);
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        idle();
        // Page 1 of the pager is ThemeAppFragment; fragment fails the test if no fragment of that
        // type is attached.
        View page = fragment((FragmentActivity) themes, ThemeAppFragment.class).getView();
        CheckBox tick = page.findViewById(R.id.radioButton1);
        assertFalse(tick.isChecked());
        tap(page.findViewById(R.id.textView1));
        assertTrue(tick.isChecked());
        // The fallback of 1 passed here is only used if no theme was stored, so reading 2 proves
        // the tap wrote it.
        assertEquals(2, AppUtils.getIntPref(app, "pref_theme", 1));
        // Choosing a login theme also switches the unlock type back to PIN, even though a pattern
        // was stored.
        assertEquals("pin", pref("pref_unlock_type"));

        Activity login = launch();
        assertEquals(Activity_Login.class, login.getClass());
        // Theme 2 puts click listeners on the digit labels rather than on their cells.
        assertFalse(login.findViewById(R.id.layOne).hasOnClickListeners());
        assertTrue(login.findViewById(R.id.Button01).hasOnClickListeners());
    }

    @Test
    public void hiddenIconEntryRoutesAsTheLauncher() {
        // The manifest's manage-space activity is the hidden entry, and the assertion below pins
        // it to Navigation_Activity_Hidden.
        Intent hidden = new Intent().setComponent(new ComponentName(app,
                app.getApplicationInfo().manageSpaceActivityName));
        assertEquals(Navigation_Activity_Hidden.class.getName(), hidden.getComponent().getClassName());
        Class<?>[] expected = {Activity_Settings_Passcode_Setup.class, Activity_Settings_Security_Question_Setup.class,
                Activity_Login.class, Set_Pattern_Activity.class, Confirm_Pattern_Activity.class};
        // Each pass adds one preference to the last. Nothing stored routes to PIN setup, a
        // password alone to question setup, and a question as well to the login screen. Pattern
        // type without a pattern routes to pattern setup, and a stored pattern to confirmation.
        for (int state = 0; state < expected.length; state++) {
            if (state == 1) {
                AppUtils.putStringPref(app, "pref_password", "1234");
            } else if (state == 2) {
                AppUtils.putStringPref(app, "question", "Pet?");
            } else if (state == 3) {
                AppUtils.putStringPref(app, "pref_unlock_type", "pattern");
            } else if (state == 4) {
                AppUtils.putStringPref(app, "pref_pattern", sha1(L_SHAPE));
            }
            assertEquals(expected[state].getName(), routeOf(hidden));
            // The launcher entry must route exactly as the hidden entry does in every state.
            assertEquals(expected[state].getName(), routeOf(launcherIntent()));
        }
    }

    // ---- rules ------------------------------------------------------------------------------------------------

    @Test
    public void wrongPinShakesAndClearsWhileFakePinOpensFakeVault() {
        givenPin();
        Activity login = launch();
        TextView status = login.findViewById(R.id.textView2);
        // Two digits and then back leaves one digit, so only the first dot is lit; a lit dot shows
        // as an enabled view.
        typePin(login, "99");
        tap(backKey(login));
        assertTrue(login.findViewById(R.id.buttonCircle1).isEnabled());
        assertFalse(login.findViewById(R.id.buttonCircle2).isEnabled());
        // The one remaining digit plus three more makes the four-digit PIN 9999, which is wrong.
        typePin(login, "999");
        assertNotNull(login.findViewById(R.id.layCircleDot).getAnimation());
        // While the dots shake, the keypad cells stop taking clicks and no screen opens.
        assertFalse(login.findViewById(R.id.layOne).isClickable());
        assertNull(shadowOf(login).getNextStartedActivity());
        // After 500 ms the message appears and the dots are cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(app.getString(R.string.wrong_passcode_try_again), status.getText().toString());
        assertFalse(login.findViewById(R.id.buttonCircle1).isEnabled());

        // The fake PIN opens the main screen too, and the typed PIN is kept as the last login PIN.
        typePin(login, "5678");
        assertStarted(login, MainActivity.class);
        assertEquals("5678", pref("pref_login_pass"));
    }

    @Test
    public void anotherAppOnTopClosesTheScreenButTheAppsOwnScreensDoNot() {
        givenPin();
        for (boolean covered : new boolean[]{false, true}) {
            ActivityController<Activity_Login> login = Robolectric.buildActivity(Activity_Login.class).setup();
            // Android lists only the app's own task: another app shows as that task being hidden
            ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
            task.topActivity = covered ? login.get().getComponentName() : new ComponentName(app, MainActivity.class);
            task.isVisible = !covered;
            shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Arrays.asList(task));
            // The check runs as the screen pauses and stops; only the covered case must end with
            // the login screen finishing.
            login.pause().stop();
            assertEquals(covered, login.get().isFinishing());
        }
    }

    @Test
    @Config(shadows = NoFingerprintHelper.class)
    public void lockScreensCloseWhenTheFingerprintHelperCannotBeBuilt() {
        givenPin();
        givenPattern(L_SHAPE);
        // Even when created and destroyed at once, the router has already started the
        // confirm-pattern screen.
        Activity router = Robolectric.buildActivity(Navigation_Activity.class).create().destroy().get();
        assertStarted(router, Confirm_Pattern_Activity.class);
        for (Class<? extends Activity> screen : Arrays.asList(Activity_Login.class, Confirm_Pattern_Activity.class)) {
            Bundle state = new Bundle();
            // The saved state is captured so the second build can recreate the screen from it, as
            // happens after a process restart.
            Robolectric.buildActivity(screen).setup().pause().saveInstanceState(state).stop().destroy();
            // Each screen must get through its whole lifecycle, including recreation, while the
            // helper build keeps throwing.
            assertTrue(Robolectric.buildActivity(screen).setup(state).pause().stop().destroy().get().isDestroyed());
        }
    }

    @Test
    public void mismatchedEntriesStoreNothing() {
        givenPin();
        // The extra marks this change screen as reached from a PIN reset.
        Activity change = AppDriver.start(new Intent(app, Activity_Settings_Passcode_Change.class)
                .putExtra("FROM_PASSCODE_RESET", true));
        EditText pin = change.findViewById(R.id.editText1);
        EditText again = change.findViewById(R.id.EditText01);
        pin.setText("2468");
        again.setText("2469");
        tap(change.findViewById(R.id.buttonSubmit));
        assertEquals(app.getString(R.string.pins_not_match),
                ((TextView) change.findViewById(R.id.textView1)).getText().toString());
        pin.setText("5678");
        again.setText("5678");
        tap(change.findViewById(R.id.buttonSubmit));
        // 5678 is the fake PIN, so choosing it as the new PIN is refused with a toast and the old
        // PIN stays.
        assertEquals(app.getString(R.string.choose_different_pin), ShadowToast.getTextOfLatestToast());
        assertEquals("1234", pref("pref_password"));
        assertNull(shadowOf(change).getNextStartedActivity());

        AppUtils.putStringPref(app, "pref_unlock_type", "pattern");
        Activity set = launch();
        // The first drawing is accepted, then the second drawing differs, so the confirm button
        // stays disabled and no pattern is stored.
        draw(set, L_SHAPE);
        tap(set.findViewById(R.id.pl_right_button));
        draw(set, TOP_ROW);
        assertEquals(app.getString(R.string.pl_wrong_pattern),
                ((TextView) set.findViewById(R.id.pl_message_text)).getText().toString());
        assertFalse(set.findViewById(R.id.pl_right_button).isEnabled());
        assertEquals("", pref("pref_pattern"));
    }

    // ---- helpers ----------------------------------------------------------------------------------------------

    private void givenPin() {
        // Real PIN 1234, fake PIN 5678, and the question "Pet?" with the answer "Rex". With no
        // unlock type stored, the router picks the PIN login.
        AppUtils.putStringPref(app, "pref_password", "1234");
        AppUtils.putStringPref(app, "pref_fake_pin", "5678");
        AppUtils.putStringPref(app, "question", "Pet?");
        AppUtils.putStringPref(app, "answer", "Rex");
    }

    private void givenPattern(int[] cells) {
        AppUtils.putStringPref(app, "pref_unlock_type", "pattern");
        AppUtils.putStringPref(app, "pref_pattern", sha1(cells));
    }

    /**
     * Missing keys read as "", so an unwritten preference can be checked with assertEquals.
     */
    private String pref(String key) {
        return AppUtils.getStringPref(app, key, "");
    }

    /**
     * The package manager is asked for the app's launcher activity, and the first match becomes
     * the explicit component.
     */
    private Intent launcherIntent() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        return launch.setClassName(app, app.getPackageManager().queryIntentActivities(launch, 0).get(0).activityInfo.name);
    }

    /** Taps the launcher icon and returns the screen the router opens. */
    private Activity launch() {
        // The router finishes itself once it has decided; AppDriver.next returns the screen it
        // started.
        Activity router = AppDriver.start(launcherIntent());
        assertTrue(router.isFinishing());
        return AppDriver.next(router);
    }

    private static String routeOf(Intent entry) {
        // Returns only the class the entry starts, without bringing that screen up.
        return shadowOf(AppDriver.start(entry)).getNextStartedActivity().getComponent().getClassName();
    }

    private static Activity opened(Activity from, Class<? extends Activity> screen) {
        // Fails if the given screen started nothing or something other than the expected class.
        Activity next = AppDriver.next(from);
        assertNotNull(next);
        assertEquals(screen, next.getClass());
        return next;
    }

    private static void assertStarted(Activity from, Class<?> screen) {
        // getNextStartedActivity removes the intent it returns, so a later call sees the next one.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    private static void idle() {
        // Runs only tasks that are already due; posted delays such as the camera's are left
        // pending.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitForCamera() {
        // Advancing the clock by exactly CAPTURE_MILLIS is enough to deliver the posted JPEG.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CAPTURE_MILLIS));
    }

    private static void tap(View view) {
        // A view that is hidden, disabled or not clickable fails the test instead of being clicked
        // behind the user's back.
        assertTrue(view.isShown() && view.isEnabled() && view.isClickable());
        view.performClick();
    }

    /** Taps the keys showing the PIN's digits. */
    private static void typePin(Activity login, String pin) {
        // Each digit taps whichever key currently shows it, so shuffled keypads work too. In theme
        // 1 the label has no listener, so its parent cell is tapped instead; a digit no key shows
        // is silently skipped.
        for (char digit : pin.toCharArray()) {
            for (int key : KEYS) {
                TextView label = login.findViewById(key);
                if (label.getText().toString().equals(String.valueOf(digit))) {
                    tap(label.hasOnClickListeners() ? label : (View) label.getParent());
                    break;
                }
            }
        }
    }

    private static View backKey(Activity login) {
        // The back key is the last child of the row that holds the zero key.
        ViewGroup row = (ViewGroup) login.findViewById(R.id.layZero).getParent();
        return row.getChildAt(row.getChildCount() - 1);
    }

    /** The camera preview's surface comes up, as the window manager does once the screen shows. */
    private static void showSurface(Activity screen) {
        SurfaceView view = screen.findViewById(R.id.surfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        // The callbacks are copied first, so a callback that adds or removes itself during
        // surfaceCreated does not disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // A 640 by 480 surface change follows creation, which is the order the window manager
        // delivers them in.
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 640, 480);
    }

    private static Fragment fragment(FragmentActivity activity, Class<?> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        throw new AssertionError(type.getName());
    }

    private static PatternView patternView(Activity screen) {
        return screen.findViewById(R.id.pl_pattern);
    }

    private static String sha1(int[] cells) {
        List<PatternView.Cell> pattern = new ArrayList<>();
        for (int cell : cells) {
            // Index to cell: row is index / 3 and column is index % 3. For example, 7 gives row 2,
            // column 1 and 5 gives row 1, column 2.
            pattern.add(PatternView.Cell.of(cell / 3, cell % 3));
        }
        return PatternUtils.patternToSha1String(pattern);
    }

    /** Draws through the centres of the cells (0..8, row by row) with one finger. */
    private static void draw(Activity screen, int[] cells) {
        PatternView view = patternView(screen);
        // Width and height of one cell inside the padding. For example, a 300 by 300 view with no
        // padding gives 100, so cell 5 is hit at (250, 150).
        float width = (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / 3f;
        float height = (view.getHeight() - view.getPaddingTop() - view.getPaddingBottom()) / 3f;
        // A zero size means the view has not been laid out yet, and every touch would miss its
        // cells.
        assertTrue(width > 0 && height > 0);
        long down = SystemClock.uptimeMillis();
        float x = 0;
        float y = 0;
        for (int i = 0; i < cells.length; i++) {
            x = view.getPaddingLeft() + (cells[i] % 3 + 0.5f) * width;
            y = view.getPaddingTop() + (cells[i] / 3 + 0.5f) * height;
            // All events share one down time and are spaced 20 ms apart. The first is a DOWN and
            // the rest are MOVEs through each cell centre.
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * i,
                    i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y, 0));
        }
        // The finger lifts at the last cell; idling then runs the pattern listener's posted
        // updates.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20 * cells.length, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Draws the pattern, Continue, draws it again, Confirm. */
    private static void setPattern(Activity set, int[] cells) {
        // The first tap is the Continue step and the second is Confirm; both drawings must match
        // for a pattern to be stored.
        draw(set, cells);
        tap(set.findViewById(R.id.pl_right_button));
        draw(set, cells);
        tap(set.findViewById(R.id.pl_right_button));
    }
}

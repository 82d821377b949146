/*
 * Drives the vault's settings screen under Robolectric the way a user would, then checks the
 * stored preferences, the vault files on disk and the database rows that each action leaves
 * behind. Each test first seeds pictures through capture(), which logs in with a chosen PIN and
 * hides a camera picture so that its row is tagged with that PIN. It then opens Settings through
 * settings(), clicks rows and answers dialogs through the small helpers at the end. AsyncTask work
 * runs inline and the main looper is idled after every click, so each assertion sees the finished
 * result. One test swaps the executor to pause a task while its screen is destroyed.
 */
package com.tools.devimagevault;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.tools.devimagevault.activities.Activity_Login;
import com.tools.devimagevault.activities.settings.Activity_Settings_Change_Login_Theme;
import com.tools.devimagevault.activities.settings.Activity_Settings_Email_Address_Change;
import com.tools.devimagevault.activities.settings.Activity_Settings_FakePin_Change;
import com.tools.devimagevault.activities.settings.Activity_Settings_FakePin_Setup;
import com.tools.devimagevault.activities.settings.Activity_Settings_Passcode_Change;
import com.tools.devimagevault.activities.settings.Activity_Settings_Passcode_Confirm;
import com.tools.devimagevault.activities.settings.Activity_Settings_Security_Question_Change;
import com.tools.devimagevault.patternlockactivities.Set_Pattern_Activity;
import com.tools.devimagevault.utils.AppUtils;
import com.tools.devimagevault.utils.VaultDatabase;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** Every row of the settings screen (drawer, Settings), driven as a user does. Real PIN 1234. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Shared by every helper for preferences, string lookups and shadows. JUnit 4 builds a new
     * test instance per method, so hiddenBytes and screen also start fresh for each test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /** The JPEG bytes of each picture capture() hid, by its original path. */
    private final java.util.Map<File, byte[]> hiddenBytes = new java.util.HashMap<>();
    /** The controller of the MainActivity settings() opened last. */
    private ActivityController<MainActivity> screen;

    /**
     * Runs before every test so each one starts logged in with the real PIN 1234 and with
     * background tasks finishing synchronously.
     */
    @Before
    public void setUp() {
        // Makes every AsyncTask run on the calling thread, so a click followed by idle() has
        // already finished its background step and posted its result. The midway test swaps this
        // out for a queue and then puts it back.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Grants storage and camera access up front, so the camera and unhide paths never stop at
        // a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        // pref_password holds the real PIN that the change-PIN and fake-PIN screens compare
        // against.
        AppUtils.putStringPref(app, "pref_password", "1234");
        // pref_login_pass holds the PIN the session logged in with. capture() and settings()
        // overwrite it to choose which set of pictures the session sees.
        AppUtils.putStringPref(app, "pref_login_pass", "1234");
    }

    // ---- what the user does ----

    @Test
    public void changePin_refusesWrongMismatchedAndFake_storesNewAndRetagsRows_showPinRow() throws Exception {
        // Hidden while logged in with 1234, so its row's PIN column starts as 1234 and must follow
        // the PIN change.
        File photo = capture("1234");
        // A fake PIN is set here so the change screen can be shown to refuse it as a new real PIN.
        AppUtils.putStringPref(app, "pref_fake_pin", "5678");
        MainActivity main = settings();
        click(main, R.id.layChangePIN);
        Activity confirm = AppDriver.next(main);
        assertEquals(Activity_Settings_Passcode_Confirm.class, confirm.getClass());
        EditText current = confirm.findViewById(R.id.editText1);
        assertTrue(current.getTransformationMethod() instanceof PasswordTransformationMethod);
        // A wrong current PIN keeps the confirm screen open and shows an error line rather than
        // moving on.
        current.setText("9999");
        click(confirm, R.id.buttonSubmit);
        assertEquals(str(R.string.pin_not_match_try_again), text(confirm, R.id.textView1));
        current.setText("1234");
        click(confirm, R.id.buttonSubmit);
        // The correct PIN opens the change screen and finishes the confirm screen, so Back cannot
        // return to it.
        Activity change = AppDriver.next(confirm);
        assertEquals(Activity_Settings_Passcode_Change.class, change.getClass());
        assertTrue(confirm.isFinishing());

        type(change, R.id.editText1, "4321");
        // Two different entries, 4321 and 4322, are refused with an inline message before anything
        // is stored.
        type(change, R.id.EditText01, "4322");
        click(change, R.id.buttonSubmit);
        assertEquals(str(R.string.pins_not_match), text(change, R.id.textView1));
        type(change, R.id.editText1, "5678");
        // Matching entries equal to the fake PIN are refused with a toast, and the real PIN stays
        // 1234.
        type(change, R.id.EditText01, "5678");
        click(change, R.id.buttonSubmit);
        assertEquals(str(R.string.choose_different_pin), ShadowToast.getTextOfLatestToast());
        assertEquals("1234", AppUtils.getStringPref(app, "pref_password", ""));
        type(change, R.id.editText1, "4321");
        type(change, R.id.EditText01, "4321");
        click(change, R.id.buttonSubmit);
        assertTrue(change.isFinishing());
        // Both the real PIN and the current login PIN move to 4321, so the session keeps its
        // identity after the change.
        assertEquals("4321", AppUtils.getStringPref(app, "pref_password", ""));
        assertEquals("4321", AppUtils.getStringPref(app, "pref_login_pass", ""));
        // Column 2 of the row, its PIN, was 1234 and is now 4321: changing the PIN re-tags the
        // pictures hidden under the old one.
        assertEquals("4321", rowOf(photo)[2]);

        // Makes the PIN visible. The pref and its switch flip together, and the next confirm
        // screen shows digits as plain text instead of masked.
        click(main, R.id.layMakePINVisible);
        assertEquals("true", AppUtils.getStringPref(app, "pref_password_visible", ""));
        assertTrue(((SwitchCompat) main.findViewById(R.id.checkBox2)).isChecked());
        click(main, R.id.layChangePIN);
        EditText shown = AppDriver.next(main).findViewById(R.id.editText1);
        assertTrue(shown.getTransformationMethod() instanceof HideReturnsTransformationMethod);
    }

    @Test
    public void fakePinRow_setsUpRefusingTheRealPin_thenChangeRetagsTheFakeRows() throws Exception {
        MainActivity main = settings();
        // With no fake PIN stored, the row offers setup and the remove row stays hidden.
        assertEquals(str(R.string.setup_fake_pin), text(main, R.id.TextViewFakePIN));
        assertEquals(View.GONE, main.findViewById(R.id.layFakePINRemove).getVisibility());
        click(main, R.id.layFakePINSetup);
        Activity setup = AppDriver.next(main);
        assertEquals(Activity_Settings_FakePin_Setup.class, setup.getClass());
        // The real PIN is refused as a fake one: a toast appears and pref_fake_pin stays empty.
        type(setup, R.id.editText1, "1234");
        type(setup, R.id.editText2, "1234");
        click(setup, R.id.buttonSubmit);
        assertEquals(str(R.string.choose_different_pin), ShadowToast.getTextOfLatestToast());
        assertEquals("", AppUtils.getStringPref(app, "pref_fake_pin", ""));
        type(setup, R.id.editText1, "5678");
        type(setup, R.id.editText2, "5678");
        click(setup, R.id.buttonSubmit);
        assertTrue(setup.isFinishing());
        assertEquals("5678", AppUtils.getStringPref(app, "pref_fake_pin", ""));

        // Hidden one under each PIN, so the change below can be shown to re-tag only the fake set.
        File fake = capture("5678");
        File real = capture("1234");
        // A fresh settings screen is built, because the row label and the remove row's visibility
        // are read when the screen is set up.
        main = settings();
        assertEquals(str(R.string.change_fake_pin), text(main, R.id.TextViewFakePIN));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layFakePINRemove).getVisibility());
        click(main, R.id.layFakePINSetup);
        Activity change = AppDriver.next(main);
        // With a fake PIN stored, the same row opens the change screen instead of the setup
        // screen.
        assertEquals(Activity_Settings_FakePin_Change.class, change.getClass());
        type(change, R.id.editText1, "2468");
        type(change, R.id.EditText01, "2468");
        click(change, R.id.buttonSubmit);
        assertTrue(change.isFinishing());
        assertEquals("2468", AppUtils.getStringPref(app, "pref_fake_pin", ""));
        // Only rows tagged with the old fake PIN 5678 move to 2468; the real picture keeps 1234.
        assertEquals("2468", rowOf(fake)[2]);
        assertEquals("1234", rowOf(real)[2]);
    }

    @Test
    public void removeFakePin_asksThenUnhidesTheFakeSetAndClearsIt() throws Exception {
        // A fake PIN with one picture under each PIN, so the remove count and the restore can be
        // checked against the fake set alone.
        AppUtils.putStringPref(app, "pref_fake_pin", "5678");
        File fake = capture("5678");
        File real = capture("1234");
        byte[] fakeBytes = hiddenBytes.get(fake);
        MainActivity main = settings();
        click(main, R.id.layFakePINRemove);
        // The confirmation counts only the fake set's pictures: one here, even though two are
        // hidden.
        assertTrue(message().startsWith(str(R.string.there_are) + " 1 "));
        answer(DialogInterface.BUTTON_POSITIVE);

        // Removing the fake PIN unhides its pictures. The original file returns byte for byte, and
        // the vault copy and row both go.
        assertArrayEquals(fakeBytes, FileUtils.readFileToByteArray(fake));
        assertFalse(vaultFile(fake).exists());
        assertEquals(null, rowOf(fake));
        // The fallback x differs from the expected empty string, so this check cannot pass on the
        // fallback alone.
        assertEquals("", AppUtils.getStringPref(app, "pref_fake_pin", "x"));
        assertEquals(str(R.string.setup_fake_pin), text(main, R.id.TextViewFakePIN));
        // The real picture stays hidden: its original is still absent and its vault file remains.
        assertFalse(real.exists());
        assertTrue(vaultFile(real).exists());
    }

    @Test
    public void securityQuestionRow_showsTheStoredCustomQuestion_refusesBlanks_storesTheNewOne() {
        // A question that the test writes as free text, so the screen has to show it as a custom
        // one.
        AppUtils.putStringPref(app, "question", "Name of my cat?");
        AppUtils.putStringPref(app, "answer", "Tom");
        MainActivity main = settings();
        click(main, R.id.layChangeSecurityQuestion);
        Activity screen = AppDriver.next(main);
        assertEquals(Activity_Settings_Security_Question_Change.class, screen.getClass());
        Spinner spinner = screen.findViewById(R.id.spChooseQuestion);
        // A stored free-text question puts the spinner at position 6 and fills both the
        // custom-question and answer fields.
        assertEquals(6, spinner.getSelectedItemPosition());
        assertEquals("Name of my cat?", text(screen, R.id.editTextCustomQuestion));
        assertEquals("Tom", text(screen, R.id.editTextAnswer));

        // A blank custom question is refused with a toast before the answer is checked.
        type(screen, R.id.editTextCustomQuestion, "");
        click(screen, R.id.btnSubmit);
        assertEquals(str(R.string.strQuestionMustNotBeBlank), ShadowToast.getTextOfLatestToast());
        // Choosing position 2 switches to a built-in question. idle() lets the spinner's selection
        // callback run before the next click.
        spinner.setSelection(2);
        idle();
        type(screen, R.id.editTextAnswer, "");
        click(screen, R.id.btnSubmit);
        assertEquals(str(R.string.strAnswerMustNotBeBlank), ShadowToast.getTextOfLatestToast());
        // Both refusals leave the stored question untouched.
        assertEquals("Name of my cat?", AppUtils.getStringPref(app, "question", ""));
        type(screen, R.id.editTextAnswer, "Beetle");
        click(screen, R.id.btnSubmit);
        assertTrue(screen.isFinishing());
        // Position 2 stores the text of the first-car question, and the new answer replaces the
        // old one.
        assertEquals(str(R.string.strQuestionWhatWasYourFirstCar), AppUtils.getStringPref(app, "question", ""));
        assertEquals("Beetle", AppUtils.getStringPref(app, "answer", ""));
    }

    @Test
    public void unlockTypeAndPatternRows() {
        MainActivity main = settings();
        SwitchCompat pin = main.findViewById(R.id.SwitchPIN);
        SwitchCompat pattern = main.findViewById(R.id.SwitchPattern);
        // With no saved pattern, choosing pattern unlock sets the type to pattern at once and
        // opens the pattern screen.
        click(main, R.id.layUnlockWithPattern);
        Intent setPattern = shadowOf(main).getNextStartedActivity();
        assertEquals(Set_Pattern_Activity.class.getName(), setPattern.getComponent().getClassName());
        assertEquals("pattern", AppUtils.getStringPref(app, "pref_unlock_type", ""));
        // Cancelling the pattern screen rolls the type back to pin, shows a toast and resets both
        // switches.
        shadowOf(main).receiveResult(setPattern, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(str(R.string.pattern_not_saved), ShadowToast.getTextOfLatestToast());
        assertEquals("pin", AppUtils.getStringPref(app, "pref_unlock_type", ""));
        assertTrue(pin.isChecked() && !pattern.isChecked());

        click(main, R.id.layChangePattern);
        assertEquals(Set_Pattern_Activity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Once a pattern is saved, the same row switches straight to pattern unlock without
        // starting any screen.
        AppUtils.putStringPref(app, "pref_pattern", "a pattern");
        click(main, R.id.layUnlockWithPattern);
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        assertEquals("pattern", AppUtils.getStringPref(app, "pref_unlock_type", ""));
        assertTrue(!pin.isChecked() && pattern.isChecked());
        SwitchCompat visible = main.findViewById(R.id.SwitchPatternVisibility);
        // Pattern visibility is on by default. Each click flips both the pref, between visible and
        // invisible, and its switch.
        assertTrue(visible.isChecked());
        click(main, R.id.layPatternVisibility);
        assertEquals("invisible", AppUtils.getStringPref(app, "pref_pattern_visibility", ""));
        assertFalse(visible.isChecked());
        click(main, R.id.layPatternVisibility);
        assertEquals("visible", AppUtils.getStringPref(app, "pref_pattern_visibility", ""));
        click(main, R.id.layUnlockWithPIN);
        assertEquals("pin", AppUtils.getStringPref(app, "pref_unlock_type", ""));
        assertTrue(pin.isChecked() && !pattern.isChecked());
    }

    @Test
    public void toggleRows_flipTheirPreferenceAndSwitch_andTheLoginScreenFollows() {
        // Robolectric's fingerprint shadow reports hardware with one enrolled fingerprint, so the
        // fingerprint row and login hint can appear.
        FingerprintManager fingerprints = app.getSystemService(FingerprintManager.class);
        ShadowFingerprintManager shadowFingerprints = Shadow.extract(fingerprints);
        shadowFingerprints.setIsHardwareDetected(true);
        shadowFingerprints.setDefaultFingerprints(1);
        AppUtils.putStringPref(app, "pref_fingerprint_supported", "true");
        MainActivity main = settings();

        // Each toggle row stores a string pref and mirrors it on its switch. Selfie on false
        // attempts is stored as enable or disable rather than true or false.
        click(main, R.id.layRandomKeyboard);
        assertEquals("true", AppUtils.getStringPref(app, "pref_random_keyboard", ""));
        assertTrue(((SwitchCompat) main.findViewById(R.id.checkBox3)).isChecked());
        click(main, R.id.layDisableFalseAttemptSelfie);
        assertEquals("disable", AppUtils.getStringPref(app, "pref_false_attempt_selfie", ""));
        assertFalse(((SwitchCompat) main.findViewById(R.id.checkBoxSelfie)).isChecked());
        click(main, R.id.layDisableFalseAttemptSelfie);
        assertEquals("enable", AppUtils.getStringPref(app, "pref_false_attempt_selfie", ""));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layFingerprint).getVisibility());
        // Fingerprint unlock is still on, so a fresh login screen asks for a fingerprint or the
        // PIN.
        assertEquals(str(R.string.use_fingerprint_or_enter_pin), text(login(), R.id.textView2));
        click(main, R.id.layFingerprint);
        assertEquals("false", AppUtils.getStringPref(app, "pref_fingerprint_unlock", ""));
        assertFalse(((SwitchCompat) main.findViewById(R.id.SwitchFingerprint)).isChecked());

        // Built after the toggles, so it reads the updated prefs: a PIN-only prompt and a shuffled
        // keypad.
        Activity login = login();
        assertEquals(str(R.string.enter_pin_to_unlock), text(login, R.id.textView2));
        List<String> keys = new ArrayList<>();
        for (int id : new int[]{R.id.Button01, R.id.Button02, R.id.Button03, R.id.Button04, R.id.Button05,
                R.id.Button06, R.id.Button07, R.id.Button08, R.id.Button09, R.id.Button10}) {
            keys.add(text(login, id));
        }
        // The ten key labels must be out of order yet all different. If the ten keys were shuffled
        // uniformly, the plain order would still turn up about once in 3,628,800 runs.
        assertFalse(keys.equals(Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "0")));
        assertEquals(10, new java.util.HashSet<>(keys).size());

        // without fingerprint support the row stays hidden once the screen has resumed
        AppUtils.putStringPref(app, "pref_fingerprint_supported", "false");
        main = settings();
        // This settings screen is built after support was turned off.
        assertEquals(View.GONE, main.findViewById(R.id.layFingerprint).getVisibility());
    }

    @Test
    public void loginThemeAndEmailRows_openTheirScreens() {
        MainActivity main = settings();
        click(main, R.id.layLoginTheme);
        // The theme screen is checked only by the intent the row sends. The email screen is
        // actually opened and checked by class.
        assertEquals(Activity_Settings_Change_Login_Theme.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        click(main, R.id.laySetEmail);
        assertEquals(Activity_Settings_Email_Address_Change.class, AppDriver.next(main).getClass());
    }

    @Test
    public void unhideAll_asksThenUnhidesEveryPictureOfTheCurrentVaultOnly() throws Exception {
        // A fake PIN with one picture under each PIN, while the session is logged in with the real
        // one.
        AppUtils.putStringPref(app, "pref_fake_pin", "5678");
        File real = capture("1234");
        File fake = capture("5678");
        byte[] realBytes = hiddenBytes.get(real);
        MainActivity main = settings();
        click(main, R.id.layUnhideAll);
        // The count covers only the current vault, so one picture out of the two hidden.
        assertTrue(message().startsWith(str(R.string.there_are) + " 1 "));
        answer(DialogInterface.BUTTON_POSITIVE);

        assertEquals(str(R.string.unhide_complete), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(realBytes, FileUtils.readFileToByteArray(real));
        // Unhiding removes the vault file, its _thumb companion and the row, and restores the
        // original bytes.
        assertFalse(vaultFile(real).exists());
        assertFalse(new File(vaultFile(real) + "_thumb").exists());
        assertEquals(null, rowOf(real));
        assertFalse(fake.exists());
        assertTrue(vaultFile(fake).exists());
        // The fake picture is untouched: still hidden and still tagged 5678.
        assertEquals("5678", rowOf(fake)[2]);
    }

    @Test
    public void restoreLostPictures_decryptsUntrackedVaultFilesOnly() throws Exception {
        File tracked = capture("1234");
        // The tracked picture's encrypted vault bytes, kept to show that restore leaves tracked
        // files alone.
        byte[] trackedVault = FileUtils.readFileToByteArray(vaultFile(tracked));
        byte[] lostBytes = jpeg(Color.BLUE);
        File lost = new File(AppUtils.getPrimaryVaultPath(), "LOST_1");
        // A vault file with its _thumb but no database row, written with the app's own key and
        // cipher. This is what restore treats as lost.
        FileUtils.writeByteArrayToFile(lost, AppUtils.encrypt(AppUtils.getSecretKey(), lostBytes));
        FileUtils.writeByteArrayToFile(new File(lost + "_thumb"), AppUtils.encrypt(AppUtils.getSecretKey(), lostBytes));

        MainActivity main = settings();
        click(main, R.id.layRestoreData);
        // The count is 1: the _thumb companion and the tracked file are not counted as lost
        // pictures.
        assertTrue(message().startsWith("1 "));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(str(R.string.restore_complete), ShadowToast.getTextOfLatestToast());
        // A lost file is decrypted into the Image Vault folder under its vault name plus .jpg,
        // here LOST_1.jpg.
        File restored = new File(Environment.getExternalStorageDirectory(), "Image Vault/LOST_1.jpg");
        assertArrayEquals(lostBytes, FileUtils.readFileToByteArray(restored));
        assertFalse(lost.exists());
        assertFalse(new File(lost + "_thumb").exists());
        // The tracked picture stays encrypted, keeps its row and is not written back out.
        assertArrayEquals(trackedVault, FileUtils.readFileToByteArray(vaultFile(tracked)));
        assertNotNull(rowOf(tracked));
        assertFalse(tracked.exists());

        click(main, R.id.layRestoreData);
        // With nothing untracked left, the dialog only reports that no lost images were found.
        assertEquals(str(R.string.no_lost_images_found), message());
    }

    @Test
    public void uninstallRow_asksToRestoreFirst_elseSendsDelete_andPreventionRowBlocksIt() throws Exception {
        AppUtils.putStringPref(app, "pref_fake_pin", "5678");
        File fake = capture("5678");
        MainActivity main = settings();
        click(main, R.id.layUninstallApp);
        // With hidden pictures present, uninstall first asks to restore them and starts nothing.
        assertEquals(str(R.string.retore_hidden_images), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        try (VaultDatabase database = new VaultDatabase(app)) {
            // The row is gone but the vault file remains. The prompt below shows that leftover
            // vault files alone still trigger it.
            database.deleteImage(rowOf(fake)[1]); // as after the app's data was cleared: files, no row
        }
        main = settings();
        click(main, R.id.layUninstallApp);
        assertEquals(str(R.string.retore_hidden_images), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // With the vault files removed as well, nothing is left to restore.
        vaultFile(fake).delete();
        new File(vaultFile(fake) + "_thumb").delete();
        // Prevention is stored as pref_device_admin. While it is on, uninstall shows a dialog to
        // disable it instead of proceeding.
        click(main, R.id.layUninstallPrevention);
        assertEquals("true", AppUtils.getStringPref(app, "pref_device_admin", ""));
        assertTrue(((SwitchCompat) main.findViewById(R.id.switchUninstallPrevention)).isChecked());
        click(main, R.id.layUninstallApp);
        assertEquals("Disable uninstall prevention", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        click(main, R.id.layUninstallPrevention);
        assertEquals("false", AppUtils.getStringPref(app, "pref_device_admin", ""));
        click(main, R.id.layUninstallApp);
        // With no pictures and prevention off, uninstall sends ACTION_DELETE for this package.
        Intent delete = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals(Uri.parse("package:" + app.getPackageName()), delete.getData());
    }

    @Test
    public void supportRows_sendTheirIntents_andAboutShowsTheDialog() {
        MainActivity main = settings();
        click(main, R.id.layRateApp);
        // Each support row is checked only by the intent it starts, read from the activity's
        // shadow.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
        click(main, R.id.layShareApp);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The chooser wraps the real share intent, whose text carries the store link for this
        // package.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("details?id=" + app.getPackageName()));
        click(main, R.id.layMoreApps);
        assertEquals("market://search?q=pub:" + str(R.string.dev_pub_account),
                shadowOf(main).getNextStartedActivity().getDataString());
        click(main, R.id.layFeedback);
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        // The feedback mail goes to the support address from resources as its only recipient.
        assertArrayEquals(new String[]{str(R.string.email_id_support)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        click(main, R.id.layPrivacyPolicy);
        Intent policy = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertTrue(policy.getDataString().startsWith("https://"));
        click(main, R.id.layAbout);
        // About opens a plain dialog rather than an AlertDialog, so it is read through
        // ShadowDialog.
        android.app.Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals("1.1.8", ((TextView) about.findViewById(R.id.TextView01)).getText().toString());
        // The dialog's close text dismisses it.
        about.findViewById(R.id.textView2).performClick();
        assertFalse(about.isShowing());
    }

    // ---- rules ----

    @Test
    public void loggedInWithTheFakePin_securityRowsHide_andUnhideAllTakesOnlyTheFakeSet() throws Exception {
        // A fake PIN with one picture under each PIN. The settings screen is then opened by a
        // login with the fake PIN.
        AppUtils.putStringPref(app, "pref_fake_pin", "5678");
        File real = capture("1234");
        File fake = capture("5678");
        byte[] fakeBytes = hiddenBytes.get(fake);
        MainActivity main = settings("5678");
        // A fake-PIN session hides every row that could reveal or change the real PIN, the fake
        // PIN, the security question, uninstall or lost pictures.
        for (int id : new int[]{R.id.layChangePIN, R.id.layFakePINSetup, R.id.layFakePINRemove,
                R.id.layChangeSecurityQuestion, R.id.layUninstallApp, R.id.layRestoreData}) {
            assertEquals(View.GONE, main.findViewById(id).getVisibility());
        }
        click(main, R.id.layUnhideAll);
        // Unhide all in a fake session counts and restores only the fake set.
        assertTrue(message().startsWith(str(R.string.there_are) + " 1 "));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertArrayEquals(fakeBytes, FileUtils.readFileToByteArray(fake));
        assertEquals(null, rowOf(fake));
        assertFalse(real.exists());
        assertNotNull(rowOf(real));
        // Unhiding in a fake session leaves the fake PIN set.
        assertEquals("5678", AppUtils.getStringPref(app, "pref_fake_pin", ""));
    }

    @Test
    public void aFailedDecryptLosesNothing() throws Exception {
        // Every vault file and the lost file are overwritten with four bytes that cannot decrypt,
        // so every decrypting action must fail.
        AppUtils.putStringPref(app, "pref_fake_pin", "5678");
        File real = capture("1234");
        File fake = capture("5678");
        byte[] garbage = {9, 9, 9, 9};
        FileUtils.writeByteArrayToFile(vaultFile(real), garbage);
        FileUtils.writeByteArrayToFile(vaultFile(fake), garbage);
        File lost = new File(AppUtils.getPrimaryVaultPath(), "LOST_3");
        FileUtils.writeByteArrayToFile(lost, garbage);
        MainActivity main = settings();

        click(main, R.id.layUnhideAll);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Unhide all reports failure with a toast.
        assertEquals(str(R.string.something_happened), ShadowToast.getTextOfLatestToast());
        click(main, R.id.layFakePINRemove);
        answer(DialogInterface.BUTTON_POSITIVE);
        // A failed fake-PIN removal keeps the fake PIN.
        assertEquals("5678", AppUtils.getStringPref(app, "pref_fake_pin", ""));
        click(main, R.id.layRestoreData);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(str(R.string.something_happened), ShadowToast.getTextOfLatestToast());

        // After all three failures, each picture still has its encrypted file unchanged, its row
        // present and no original written back.
        for (File photo : new File[]{real, fake}) {
            assertFalse(photo.exists());
            assertArrayEquals(garbage, FileUtils.readFileToByteArray(vaultFile(photo)));
            assertNotNull(rowOf(photo));
        }
        assertArrayEquals(garbage, FileUtils.readFileToByteArray(lost));
        // The failed restore leaves the lost file as it was and writes no .jpg.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Image Vault/LOST_3.jpg").exists());
    }

    @Test
    public void removeFakePin_finishesWhenTheUserLeavesTheScreenMidway() throws Exception {
        AppUtils.putStringPref(app, "pref_fake_pin", "5678");
        File fake = capture("5678");
        MainActivity main = settings();
        click(main, R.id.layFakePINRemove);
        // Background tasks are collected here instead of run, so the removal can be paused
        // mid-task.
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        answer(DialogInterface.BUTTON_POSITIVE);
        // The controller saved by settings() lets the test tear down the very screen that started
        // the task.
        screen.pause().stop().destroy(); // the user leaves the app while the task runs
        // Restored before the queued task runs, so any further tasks it starts run inline again.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Runs the removal's background step after its screen is gone. idle() then delivers its
        // posted result.
        background.get(0).run();
        idle();

        // The removal still completes: the picture is restored, its row is dropped and the fake
        // PIN is cleared.
        assertArrayEquals(hiddenBytes.get(fake), FileUtils.readFileToByteArray(fake));
        assertFalse(vaultFile(fake).exists());
        assertEquals(null, rowOf(fake));
        assertEquals("", AppUtils.getStringPref(app, "pref_fake_pin", "x"));
    }

    // ---- helpers ----

    /** Logs in with pin (pref_login_pass) and hides a new camera picture through the vault's camera button. */
    private File capture(String pin) throws Exception {
        // The picture is tagged with whichever PIN this pref holds when it is hidden.
        AppUtils.putStringPref(app, "pref_login_pass", pin);
        // setup() takes the activity through create, start and resume. idle() then runs what those
        // steps posted.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        click(main, R.id.layVault);
        shadowOf(main).clickMenuItem(R.id.actionCamera);
        // The camera intent names the file the app expects the camera to write; that path is read
        // from EXTRA_OUTPUT.
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The original is placed in the Image Vault folder under the output URI's last segment,
        // for example IMG_1.jpg.
        File photo = new File(Environment.getExternalStorageDirectory(), "Image Vault/" + output.getLastPathSegment());
        // The red channel steps by 60 per picture already hidden in this test (0, then 60), so
        // every picture has different bytes.
        byte[] bytes = jpeg(Color.rgb(hiddenBytes.size() * 60, 120, 30));
        FileUtils.writeByteArrayToFile(photo, bytes);
        // RESULT_OK makes the app hide the new file. idle() lets that finish before the checks
        // below.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        idle();
        // A successful hide removes the original and leaves its encrypted copy in the vault.
        assertFalse(photo.exists());
        assertTrue(vaultFile(photo).exists());
        // Recorded only after the hide succeeds. Keyed by original path so later checks can
        // compare restored bytes.
        hiddenBytes.put(photo, bytes);
        return photo;
    }

    /** MainActivity opened by a login with the real PIN, drawer, Settings. */
    private MainActivity settings() {
        // Every test logs in with 1234 unless it passes a different PIN.
        return settings("1234");
    }

    /** MainActivity opened by a login with pin (as pref_login_pass), drawer, Settings. */
    private MainActivity settings(String pin) {
        // Set before the activity is built, so the new session belongs to this PIN's vault.
        AppUtils.putStringPref(app, "pref_login_pass", pin);
        // Cleared so that getLatestAlertDialog() can only return a dialog this settings screen
        // opened.
        ShadowAlertDialog.reset();
        // Drains every intent started earlier, so getNextStartedActivity() afterwards sees only
        // what this screen starts.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // what earlier screens started is not this screen's doing
        }
        // Kept in the screen field so a test can pause, stop and destroy this exact activity.
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        idle();
        // Opens the settings page within MainActivity. click() idles, so the page's rows are ready
        // on return.
        click(main, R.id.laySettings);
        return main;
    }

    private Activity login() {
        // A fresh login screen built from the prefs as they are now, so it reflects the latest
        // toggles.
        return AppDriver.start(new Intent(app, Activity_Login.class));
    }

    /** A real JPEG of one colour (written with ImageIO, as a camera would). */
    private static byte[] jpeg(int color) throws Exception {
        // A 40 by 30 RGB image filled with one colour. ImageIO's JPEG writer turns it into real
        // JPEG bytes, so the app handles a genuine image.
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 30; y++) {
                image.setRGB(x, y, color);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static File vaultFile(File original) {
        String name = original.getName();
        // The vault copy is the original name without its extension, in the primary vault folder:
        // IMG_1.jpg becomes IMG_1. A name with no dot makes lastIndexOf return -1, and substring
        // then throws.
        return new File(AppUtils.getPrimaryVaultPath(), name.substring(0, name.lastIndexOf('.')));
    }

    /** The row (original path, vault path, PIN) whose original path is the file, or null. */
    private String[] rowOf(File original) {
        // Opens the database, scans every row and closes both the cursor and the database when the
        // try block ends.
        try (VaultDatabase database = new VaultDatabase(app); Cursor cursor = database.getAllFiles()) {
            while (cursor.moveToNext()) {
                // Matches on column 1, the original path, compared as the exact string
                // File.getPath() gives.
                if (cursor.getString(1).equals(original.getPath())) {
                    return new String[]{cursor.getString(1), cursor.getString(2), cursor.getString(3)};
                }
            }
        }
        // Returned when no row holds this path, as after an unhide.
        return null;
    }

    private static void idle() {
        // Runs every task queued on the main looper, so posted UI work and AsyncTask results land
        // before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after every click means each row's handler, dialog or started screen is in place
        // when the click returns.
        idle();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        // Reads a label or an edit field alike, since EditText extends TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String message() {
        // Reads the message of the latest AlertDialog, which settings() reset before this screen
        // opened.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        idle();
    }

    private String str(int id) {
        // Resolves expected texts from the app's own resources, so the assertions follow whatever
        // those strings contain.
        return app.getString(id);
    }
}

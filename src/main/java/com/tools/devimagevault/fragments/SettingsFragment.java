/*
 * Runs the vault's settings screen. String preferences are read into switches and labels, and rows
 * either write them back or open the PIN, pattern, fake PIN, email, security question and theme
 * screens. onResume starts two background loaders that fill parallel lists from the database, one
 * for the current login pass and one for the fake PIN. UnhideAllTask and FakePinUnhideTask decrypt
 * those rows back to their original paths, and LostImageRecoveryTask decrypts untracked files
 * found by scanLostImages. Each task then clears lists and restarts both loaders. Files under the
 * external storage root use plain File calls, and other files may go through the pref_uri document
 * tree.
 */
package com.tools.devimagevault.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import com.tools.devimagevault.R;
import com.tools.devimagevault.activities.settings.Activity_Settings_Change_Login_Theme;
import com.tools.devimagevault.activities.settings.Activity_Settings_Email_Address_Change;
import com.tools.devimagevault.activities.settings.Activity_Settings_FakePin_Change;
import com.tools.devimagevault.activities.settings.Activity_Settings_FakePin_Setup;
import com.tools.devimagevault.activities.settings.Activity_Settings_Passcode_Confirm;
import com.tools.devimagevault.activities.settings.Activity_Settings_Security_Question_Change;
import com.tools.devimagevault.patternlockactivities.Set_Pattern_Activity;
import com.tools.devimagevault.utils.AppUtils;
import com.tools.devimagevault.utils.VaultDatabase;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class SettingsFragment extends Fragment implements View.OnClickListener
{
    /**
     * These are parallel lists: index i in original paths, hidden paths and encoded keys always describes the same
     * database row. Every add, clear and replace has to keep the three in step.
     */
    private ArrayList<String> hiddenOriginalPaths = new ArrayList<>(), hiddenPaths = new ArrayList<>(), hiddenEncodedKeys = new ArrayList<>();
    /**
     * Same three-way parallel layout as the hidden lists, for rows whose PIN column equals the
     * stored fake PIN. FakePinLoadTask fills them, and FakePinUnhideTask walks them by index and
     * then clears all three.
     */
    private ArrayList<String> fakePinOriginalPaths = new ArrayList<>(), fakePinPaths = new ArrayList<>(), fakePinEncodedKeys = new ArrayList<>();

    /**
     * Child of the pref_uri tree named VAULT_FOLDER_NAME, looked up once by loadHiddenFolder from
     * onCreateView. It stays null when no tree is granted or the child is absent, and the unhide
     * and recovery tasks then fall back to plain File writes and deletes.
     */
    private DocumentFile hiddenFolderDoc;
    /**
     * Rows kept as fields because updateFakePinVisibility shows and hides them together. Rows that
     * are only wired to the click listener stay locals in onCreateView.
     */
    private LinearLayout layFakePinSetup, layFakePinRemove, layPatternVisibility, layRestoreData, layUninstallApp, layChangePIN, layChangePattern, layUnlockWithPIN, layUnlockWithPattern, layFingerprint, layChangeSecurityQuestion;
    /**
     * Each switch mirrors a string preference. Every handler flips the switch and writes the
     * matching preference in the same step, and onResume puts some of them back from the stored
     * values.
     */
    private SwitchCompat pinSwitch, patternSwitch, patternVisibilitySwitch, uninstallPreventionSwitch, passwordVisibleSwitch, randomKeyboardSwitch, falseAttemptSelfieSwitch, fingerprintSwitch;
    /**
     * Absolute paths of untracked vault files. Each scanLostImages call replaces it with a new
     * list, and LostImageRecoveryTask walks whatever the last scan produced.
     */
    private ArrayList<String> lostImagePaths = new ArrayList<>();
    /**
     * fakePinText doubles as state: openFakePinScreen picks the setup or change screen by
     * comparing this label's text with the setup string.
     */
    private TextView fakePinText, changePatternText, changePatternSubText;
    /**
     * Source of every list. Rows are read through getAllFiles and removed with deleteImage after a
     * file has been restored.
     */
    private VaultDatabase vaultDatabase;
    /**
     * Destination folder for recovered lost images, built from the external storage root in
     * onCreateView. confirmRecoverLostImages creates it when it is missing.
     */
    private java.io.File vaultFolder;
    /**
     * Divider views that updateFakePinVisibility hides and shows together with their rows.
     */
    private View viewChangePin, viewChangePattern, viewUnlockWithPin, viewUnlockWithPattern, viewPatternVisibility, viewFingerprint, viewSetupFakePin, viewRestoreData, viewFakePinRemove, viewChangeSecurityQuestion, viewDisableFalseAttemptSelfie, viewRandomKeyboard;
    /**
     * loginPass is read once in onCreateView and compared with the PIN column and with
     * pref_fake_pin. vaultPath and storagePath are the primary and secondary vault folders, and an
     * empty storagePath means there is no secondary folder. deviceAdminFlag is read again before
     * each use.
     */
    private String loginPass = "", deviceAdminFlag = "", vaultPath = "", storagePath = "";
    private RelativeLayout layDisableFalseAttemptSelfie;
    // Captured in onCreateView. The tasks and the helpers they call use it, so work that
    // outlives the screen (the user leaves while a restore runs) still has its activity.
    private Activity activity;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Without a container no view is built, and every view field stays unset.
        if(container==null)
        {return null;}

        View view;
        view=inflater.inflate(R.layout.fragment_settings, container, false);
        // Keeps the options-menu callback active, so onCreateOptionsMenu gets the chance to clear
        // the menu.
        setHasOptionsMenu(true);

        activity = requireActivity();
        // Both vault paths are read once here, and the tasks use these copies. scanLostImages
        // reads fresh values into locals of its own.
        vaultPath = AppUtils.getPrimaryVaultPath();
        storagePath = AppUtils.getSecondaryVaultPath(requireActivity());
        vaultFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Image Vault");
        vaultDatabase = new VaultDatabase(requireActivity());

        TextView textViewAppVersion = view.findViewById(R.id.textViewAppVersion2);
        textViewAppVersion.setText("1.1.8");

        passwordVisibleSwitch = view.findViewById(R.id.checkBox2);
        randomKeyboardSwitch = view.findViewById(R.id.checkBox3);
        falseAttemptSelfieSwitch = view.findViewById(R.id.checkBoxSelfie);

        pinSwitch = view.findViewById(R.id.SwitchPIN);
        patternSwitch = view.findViewById(R.id.SwitchPattern);
        fingerprintSwitch = view.findViewById(R.id.SwitchFingerprint);
        patternVisibilitySwitch = view.findViewById(R.id.SwitchPatternVisibility);

        // Preferences are strings, not booleans. Here they are "true" or "false", and the selfie
        // preference uses "enable" or "disable". Any value other than the expected one unchecks
        // the switch. With nothing stored, the selfie and fingerprint switches start checked and
        // the other two start unchecked.
        if(AppUtils.getStringPref(requireActivity(),"pref_password_visible","false").equals("true"))
        {passwordVisibleSwitch.setChecked(true);}
        else
        {passwordVisibleSwitch.setChecked(false);}

        if(AppUtils.getStringPref(requireActivity(),"pref_random_keyboard","false").equals("true"))
        {randomKeyboardSwitch.setChecked(true);}
        else
        {randomKeyboardSwitch.setChecked(false);}

        if(AppUtils.getStringPref(requireActivity(),"pref_false_attempt_selfie","enable").equals("enable"))
        {falseAttemptSelfieSwitch.setChecked(true);}
        else
        {falseAttemptSelfieSwitch.setChecked(false);}

        if(AppUtils.getStringPref(requireActivity(),"pref_fingerprint_unlock","true").equals("true"))
        {fingerprintSwitch.setChecked(true);}
        else
        {fingerprintSwitch.setChecked(false);}

        layFingerprint = view.findViewById(R.id.layFingerprint);
        viewFingerprint = view.findViewById(R.id.viewFingerprint);

        // The fingerprint row shows only when support is stored as "true", as the login screens
        // read it.
        if(!AppUtils.getStringPref(requireActivity(),"pref_fingerprint_supported","false").equals("true"))
        {
            layFingerprint.setVisibility(View.GONE);
            viewFingerprint.setVisibility(View.GONE);
        }

        layFakePinRemove = view.findViewById(R.id.layFakePINRemove);
        viewFakePinRemove = view.findViewById(R.id.viewFakePINRemove);
        layFakePinSetup = view.findViewById(R.id.layFakePINSetup);
        viewSetupFakePin = view.findViewById(R.id.setupfakepinview);
        fakePinText = view.findViewById(R.id.TextViewFakePIN);

        // The label starts from whether any fake PIN is stored. updateFakePinVisibility sets it
        // again on every resume.
        if(AppUtils.getStringPref(requireActivity(),"pref_fake_pin","").equals(""))
        {fakePinText.setText(getString(R.string.setup_fake_pin));}
        else
        {fakePinText.setText(getString(R.string.change_fake_pin));}

        // Snapshot of the session's login pass. Later changes to pref_login_pass are not seen
        // until the view is built again.
        loginPass = AppUtils.getStringPref(requireActivity(),"pref_login_pass","");
        uninstallPreventionSwitch = view.findViewById(R.id.switchUninstallPrevention);
        RelativeLayout layUninstallPrevention = view.findViewById(R.id.layUninstallPrevention);
        // Tapping the row flips the switch and stores "true" or "false" in pref_device_admin.
        // confirmUninstall reads that value to refuse uninstall, and onResume reads it to set the
        // switch again.
        layUninstallPrevention.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if(uninstallPreventionSwitch.isChecked())
                {
                    uninstallPreventionSwitch.setChecked(false);
                    AppUtils.putStringPref(requireActivity(),"pref_device_admin","false");
                }
                else
                {
                    uninstallPreventionSwitch.setChecked(true);
                    AppUtils.putStringPref(requireActivity(),"pref_device_admin","true");
                }
            }
        });

        TextView TextViewDeviceAdminSub = view.findViewById(R.id.TextViewDeviceAdminSub);
        TextViewDeviceAdminSub.setText(getString(R.string.prevent) + " " + getString(R.string.app_name) + " " + getString(R.string.prevent_desc));

        TextView TextViewUninstallApp = view.findViewById(R.id.TextViewUninstallApp);
        TextViewUninstallApp.setText(getString(R.string.uninstall) + " " + getString(R.string.app_name));

        changePatternText = view.findViewById(R.id.textViewChangePattern);
        changePatternSubText = view.findViewById(R.id.textViewChangePatternSub);
        // Must run after storagePath is set, because getPrefUriFolder returns null while
        // storagePath is empty, and hiddenFolderDoc would then stay null.
        loadHiddenFolder();

        viewChangePin = view.findViewById(R.id.viewChangePIN);
        viewChangePattern = view.findViewById(R.id.viewChangePattern);
        viewUnlockWithPin = view.findViewById(R.id.viewUnlockWithPIN);
        viewUnlockWithPattern = view.findViewById(R.id.viewUnlockWithPattern);
        viewPatternVisibility = view.findViewById(R.id.viewPatternVisibility);
        viewChangeSecurityQuestion = view.findViewById(R.id.viewChangeSecurityQuestion);
        viewDisableFalseAttemptSelfie = view.findViewById(R.id.viewDisableFalseAttemptSelfie);
        viewRandomKeyboard = view.findViewById(R.id.viewRandomKeyboard);
        viewRestoreData = view.findViewById(R.id.viewRestoreData);

        LinearLayout layLoginTheme = view.findViewById(R.id.layLoginTheme);
        layChangePIN = view.findViewById(R.id.layChangePIN);
        layChangePattern = view.findViewById(R.id.layChangePattern);
        layUnlockWithPIN = view.findViewById(R.id.layUnlockWithPIN);
        RelativeLayout layMakePinVisible = view.findViewById(R.id.layMakePINVisible);
        RelativeLayout layRandomKeyboard = view.findViewById(R.id.layRandomKeyboard);
        layUnlockWithPattern = view.findViewById(R.id.layUnlockWithPattern);
        layPatternVisibility = view.findViewById(R.id.layPatternVisibility);
        layDisableFalseAttemptSelfie = view.findViewById(R.id.layDisableFalseAttemptSelfie);
        LinearLayout laySetEmail = view.findViewById(R.id.laySetEmail);
        layChangeSecurityQuestion = view.findViewById(R.id.layChangeSecurityQuestion);
        layUninstallApp = view.findViewById(R.id.layUninstallApp);
        LinearLayout layUnhideAll = view.findViewById(R.id.layUnhideAll);
        layRestoreData = view.findViewById(R.id.layRestoreData);
        LinearLayout layRateApp = view.findViewById(R.id.layRateApp);
        LinearLayout layShareApp = view.findViewById(R.id.layShareApp);
        LinearLayout layMoreApps = view.findViewById(R.id.layMoreApps);
        LinearLayout layFeedback = view.findViewById(R.id.layFeedback);
        LinearLayout layPrivacyPolicy = view.findViewById(R.id.layPrivacyPolicy);
        LinearLayout layAbout = view.findViewById(R.id.layAbout);

        // Every row registered here is routed to onClick by its id. The uninstall-prevention row
        // has its own listener above and is not part of onClick's switch.
        layLoginTheme.setOnClickListener(this);
        layChangePIN.setOnClickListener(this);
        layChangePattern.setOnClickListener(this);
        layUnlockWithPIN.setOnClickListener(this);
        layMakePinVisible.setOnClickListener(this);
        layRandomKeyboard.setOnClickListener(this);
        layUnlockWithPattern.setOnClickListener(this);
        layPatternVisibility.setOnClickListener(this);
        layFingerprint.setOnClickListener(this);
        layDisableFalseAttemptSelfie.setOnClickListener(this);
        laySetEmail.setOnClickListener(this);
        layChangeSecurityQuestion.setOnClickListener(this);
        layFakePinSetup.setOnClickListener(this);
        layFakePinRemove.setOnClickListener(this);
        layUninstallApp.setOnClickListener(this);
        layUnhideAll.setOnClickListener(this);
        layRestoreData.setOnClickListener(this);
        layRateApp.setOnClickListener(this);
        layShareApp.setOnClickListener(this);
        layMoreApps.setOnClickListener(this);
        layFeedback.setOnClickListener(this);
        layPrivacyPolicy.setOnClickListener(this);
        layAbout.setOnClickListener(this);

        TextView textViewBasic = view.findViewById(R.id.textViewBasic);
        TextView textViewSecurity = view.findViewById(R.id.textViewSecurity);
        TextView textViewUnhide = view.findViewById(R.id.textViewUnhide);
        TextView textViewTagOthers = view.findViewById(R.id.textViewTagOthers);
        TextView textViewTagSupportUs = view.findViewById(R.id.textViewTagSupportUs);
        // The accent colour falls back to colorPrimary when none has been chosen. The same lookup
        // colours the close text of the About dialog.
        int color = AppUtils.getIntPref(requireActivity(),"pref_selected_app_color",ContextCompat.getColor(requireActivity(),R.color.colorPrimary));
        textViewBasic.setTextColor(color);
        textViewSecurity.setTextColor(color);
        textViewUnhide.setTextColor(color);
        textViewTagOthers.setTextColor(color);
        textViewTagSupportUs.setTextColor(color);

        return view;
    }

    /**
     * Returns the document tree granted in pref_uri. It returns null when no tree URI is stored or
     * when there is no secondary vault path, so every caller has to handle null.
     */
    private DocumentFile getPrefUriFolder()
    {
        String prefUri = AppUtils.getStringPref(activity,"pref_uri","");
        Uri uri;
        DocumentFile uriDoc = null;

        if(!prefUri.equals("") && !storagePath.equals(""))
        {
            uri = Uri.parse(prefUri);

            if (uri != null)
            {uriDoc = DocumentFile.fromTreeUri(activity, uri);}
        }

        return uriDoc;
    }

    /**
     * Picks the document folder to write a restored file into. It strips PATH_SEPARATOR +
     * VAULT_FOLDER_NAME from storagePath; if the remainder equals path, the tree root itself is
     * used. Otherwise, paths containing the vault's relative part yield null, and any other path
     * is looked up under the tree. Callers treat null as a signal to use plain File I/O.
     */
    private DocumentFile getDocumentFolderForPath(String path)
    {
        DocumentFile parentFolder = getPrefUriFolder();
        Log.d("FOLDER PATH", path);
        // Example: when storagePath is R plus PATH_SEPARATOR plus VAULT_FOLDER_NAME and path is
        // exactly R, this test is false and the tree root comes back unchanged.
        if(!storagePath.replace(AppUtils.PATH_SEPARATOR + AppUtils.VAULT_FOLDER_NAME,"").equals(path))
        {
            // Example: if vaultPath without its vault suffix is P, then P itself and any deeper
            // path such as P + "/Pictures" get null here. That sends the callers to direct File
            // writes.
            if(!path.contains(vaultPath.replace(AppUtils.PATH_SEPARATOR + AppUtils.VAULT_FOLDER_NAME,"")))
            {parentFolder = AppUtils.findDocumentFolder(activity,path,parentFolder);}
            else
            {parentFolder=null;}
        }

        return parentFolder;
    }

    /**
     * When no tree is granted, hiddenFolderDoc is left as it was, which is null on first use.
     * findFile returns null when the tree has no child with that name.
     */
    private void loadHiddenFolder()
    {
        DocumentFile uriDoc = getPrefUriFolder();
        if(uriDoc!=null)
        {hiddenFolderDoc = uriDoc.findFile(AppUtils.VAULT_FOLDER_NAME);}
    }

    /**
     * ACTION_SENDTO with a bare mailto: URI limits the choice to email apps. The recipient and the
     * subject, which carries the app name and package, are passed as extras.
     */
    private void sendFeedback()
    {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.email_id_support)});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Mail to " + getString(R.string.app_name) + " (" + requireActivity().getPackageName() + ")");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
        startActivity(emailIntent);
    }

    /**
     * Background tasks call this because toasts have to be shown from the UI thread. It posts the
     * toast to the activity captured in onCreateView.
     */
    private void showToastOnUiThread(final String message)
    {activity.runOnUiThread(new Runnable() {
        @Override
        public void run()
        {AppUtils.showToast(activity,message);}
    });}

    /**
     * Builds a title-less dialog from dialog_about. Its close text dismisses the dialog and uses
     * the app accent colour.
     */
    private void showAboutDialog()
    {
        final Dialog dialog = new Dialog(requireActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_about);
        TextView textViewAppVersion = dialog.findViewById(R.id.TextView01);
        textViewAppVersion.setText("1.1.8");
        TextView textViewClose = dialog.findViewById(R.id.textView2);
        textViewClose.setTextColor(AppUtils.getIntPref(requireActivity(),"pref_selected_app_color",ContextCompat.getColor(requireActivity(),R.color.colorPrimary)));
        textViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {dialog.dismiss();} });
        dialog.show();
    }

    /**
     * Not cancelable, so only the OK button closes it. That button's handler adds nothing to the
     * default dismissal.
     */
    private void showMessageDialog(String title, String message)
    {
        new AlertDialog.Builder(requireActivity())
                .setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                })
                .show();
    }

    private void openChangePatternScreen()
    {startActivity(new Intent(requireActivity(), Set_Pattern_Activity.class));}

    private void openChangePinScreen()
    {startActivity(new Intent(requireActivity(), Activity_Settings_Passcode_Confirm.class));}

    /**
     * Passes "change" under the PASSWORD extra, which is how the security question screen is
     * opened from here.
     */
    private void openSecurityQuestionChange()
    { Intent intent = new Intent(requireActivity(), Activity_Settings_Security_Question_Change.class);
        intent.putExtra("PASSWORD","change");
        startActivity(intent);
    }

    /**
     * Flips the switch and stores "enable" or "disable". onCreateView treats any stored value
     * other than "enable" as off.
     */
    private void toggleFalseAttemptSelfie()
    {
        if(falseAttemptSelfieSwitch.isChecked())
        {
            falseAttemptSelfieSwitch.setChecked(false);
            AppUtils.putStringPref(requireActivity(),"pref_false_attempt_selfie","disable");
        }
        else
        {
            falseAttemptSelfieSwitch.setChecked(true);
            AppUtils.putStringPref(requireActivity(),"pref_false_attempt_selfie","enable");
        }
    }

    /**
     * When the stored fake PIN equals the login pass, every security, restore and uninstall row is
     * hidden. Otherwise all of them are shown (the fingerprint row only where fingerprint unlock is
     * supported), and the remove row and the label then follow whether a fake PIN is set.
     */
    private void updateFakePinVisibility()
    {
        // loginPass is the snapshot taken in onCreateView, so this compares the stored fake PIN
        // against the pass the screen was opened with.
        if(AppUtils.getStringPref(activity,"pref_fake_pin","").equals(loginPass))
        {
            layFakePinRemove.setVisibility(View.GONE);
            viewFakePinRemove.setVisibility(View.GONE);
            layFakePinSetup.setVisibility(View.GONE);
            viewSetupFakePin.setVisibility(View.GONE);
            layChangePIN.setVisibility(View.GONE);
            viewChangePin.setVisibility(View.GONE);
            layChangePattern.setVisibility(View.GONE);
            viewChangePattern.setVisibility(View.GONE);
            layUnlockWithPIN.setVisibility(View.GONE);
            viewUnlockWithPin.setVisibility(View.GONE);
            layUnlockWithPattern.setVisibility(View.GONE);
            viewUnlockWithPattern.setVisibility(View.GONE);
            layPatternVisibility.setVisibility(View.GONE);
            viewPatternVisibility.setVisibility(View.GONE);
            layFingerprint.setVisibility(View.GONE);
            viewFingerprint.setVisibility(View.GONE);
            layChangeSecurityQuestion.setVisibility(View.GONE);
            viewChangeSecurityQuestion.setVisibility(View.GONE);
            viewRandomKeyboard.setVisibility(View.GONE);
            layDisableFalseAttemptSelfie.setVisibility(View.GONE);
            layUninstallApp.setVisibility(View.GONE);
            viewDisableFalseAttemptSelfie.setVisibility(View.GONE);
            layRestoreData.setVisibility(View.GONE);
            viewRestoreData.setVisibility(View.GONE);
        }
        else
        {
            layFakePinRemove.setVisibility(View.VISIBLE);
            viewFakePinRemove.setVisibility(View.VISIBLE);
            layFakePinSetup.setVisibility(View.VISIBLE);
            viewSetupFakePin.setVisibility(View.VISIBLE);
            layChangePIN.setVisibility(View.VISIBLE);
            viewChangePin.setVisibility(View.VISIBLE);
            layChangePattern.setVisibility(View.VISIBLE);
            viewChangePattern.setVisibility(View.VISIBLE);
            layUnlockWithPIN.setVisibility(View.VISIBLE);
            viewUnlockWithPin.setVisibility(View.VISIBLE);
            layUnlockWithPattern.setVisibility(View.VISIBLE);
            viewUnlockWithPattern.setVisibility(View.VISIBLE);
            layPatternVisibility.setVisibility(View.VISIBLE);
            viewPatternVisibility.setVisibility(View.VISIBLE);
            int fingerprintVisibility = AppUtils.getStringPref(activity,"pref_fingerprint_supported","false").equals("true") ? View.VISIBLE : View.GONE;
            layFingerprint.setVisibility(fingerprintVisibility);
            viewFingerprint.setVisibility(fingerprintVisibility);
            layChangeSecurityQuestion.setVisibility(View.VISIBLE);
            viewChangeSecurityQuestion.setVisibility(View.VISIBLE);
            viewRandomKeyboard.setVisibility(View.VISIBLE);
            layDisableFalseAttemptSelfie.setVisibility(View.VISIBLE);
            layUninstallApp.setVisibility(View.VISIBLE);
            viewDisableFalseAttemptSelfie.setVisibility(View.VISIBLE);
            layRestoreData.setVisibility(View.VISIBLE);
            viewRestoreData.setVisibility(View.VISIBLE);

            // This label text is what openFakePinScreen compares against, so it decides whether
            // the setup row opens the setup screen or the change screen.
            if(AppUtils.getStringPref(activity,"pref_fake_pin","").equals(""))
            {
                fakePinText.setText(activity.getString(R.string.setup_fake_pin));
                layFakePinRemove.setVisibility(View.GONE);
                viewFakePinRemove.setVisibility(View.GONE);
            }
            else
            {
                fakePinText.setText(activity.getString(R.string.change_fake_pin));
                layFakePinRemove.setVisibility(View.VISIBLE);
                viewFakePinRemove.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Relies on fakePinText holding the setup string exactly when no fake PIN is stored, as
     * onCreateView and updateFakePinVisibility set it.
     */
    private void openFakePinScreen()
    {
        if(fakePinText.getText().toString().equals(getString(R.string.setup_fake_pin)))
        {startActivity(new Intent(requireActivity(), Activity_Settings_FakePin_Setup.class));}
        else
        {startActivity(new Intent(requireActivity(), Activity_Settings_FakePin_Change.class));}
    }

    /**
     * Removing the fake PIN first unhides its images. The positive button runs FakePinUnhideTask,
     * whose onPostExecute clears pref_fake_pin only when no file failed. The count shown is taken
     * from fakePinPaths as the loader last filled it.
     */
    private void confirmRemoveFakePin()
    {
        String message = "";

        // Zero images selects a different description string. Both messages still show the count,
        // so the user reads, for example, "0" or "4" followed by the text.
        if(fakePinPaths.size()==0)
        {
            message = getString(R.string.there_are) + " " + fakePinPaths.size() + " " + getString(R.string.remove_fake_pin_description);
        }
        else
        {
            message = getString(R.string.there_are) + " " + fakePinPaths.size() + " " + getString(R.string.remove_fake_pin_description2);
        }

        new AlertDialog.Builder(requireActivity())
                .setTitle(getString(R.string.are_you_sure))
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton)
                    {new FakePinUnhideTask().execute();}})
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }})
                .show();
    }

    /**
     * A lost image is any non-thumbnail file in the vault folder or the storage folder that no
     * database row tracks. Rows hold the vault path with the original extension while the files on
     * disk have none, so the rows' paths are compared without it.
     */
    private void scanLostImages()
    {
        // A new list on every call, so results from an earlier scan never carry over.
        lostImagePaths = new ArrayList<>();

        // These locals shadow the fields with fresh reads of both vault paths.
        String vaultPath = AppUtils.getPrimaryVaultPath();
        String storagePath = AppUtils.getSecondaryVaultPath(requireActivity());

        // Read from the database, not hiddenPaths, which a running or finished task may have
        // cleared.
        ArrayList<String> trackedPaths = new ArrayList<>();
        Cursor cursor = vaultDatabase.getAllFiles();
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                String filePath = cursor.getString(2);
                // Example: a row path /v/abc.jpg is kept as /v/abc, which matches the file without
                // an extension on disk.
                trackedPaths.add(new File(filePath.substring(0,filePath.lastIndexOf("."))).getAbsolutePath());
            }
            cursor.close();
        }

        File vaultFolder = new File(vaultPath).getAbsoluteFile();
        // list() returns null when the folder is missing or unreadable, and then nothing is added
        // from it.
        String[] vaultFilesPathNames = vaultFolder.list();

        if(vaultFilesPathNames!=null)
        {
            for (String entryName: vaultFilesPathNames)
            {
                File file = new File(vaultPath + "/" + entryName);

                // Example: with entries abc, abc_thumb and zzz, and only abc tracked, one lost
                // path results, .../zzz. The thumbnail is left out by its suffix.
                if (file.exists() && !trackedPaths.contains(file.getAbsolutePath()) && !file.getAbsolutePath().endsWith("_thumb"))
                {lostImagePaths.add(file.getAbsolutePath());}
            }
        }

        // An empty storagePath means there is no secondary folder, so only the primary vault is
        // scanned.
        if(!storagePath.equals(""))
        {
            File storageFolder = new File(storagePath).getAbsoluteFile();
            String[] storageFilesPathNames = storageFolder.list();

            if(storageFilesPathNames!=null)
            {
                for (String entryName: storageFilesPathNames)
                {
                    File file = new File(storagePath + "/" + entryName);

                    // files still tracked by a row are not lost
                    if (file.exists() && !trackedPaths.contains(file.getAbsolutePath()) && !file.getAbsolutePath().endsWith("_thumb"))
                    {lostImagePaths.add(file.getAbsolutePath());}
                }
            }
        }
    }

    /**
     * Stores the opposite of the switch's current state. When checked, it stores "invisible" and
     * unchecks; when unchecked, it stores "visible" and checks. Either way the unlock type becomes
     * pattern and the PIN switch is cleared.
     */
    private void togglePatternVisibility()
    {
        if(patternVisibilitySwitch.isChecked())
        {
            AppUtils.putStringPref(requireActivity(),"pref_pattern_visibility","invisible");
            AppUtils.putStringPref(requireActivity(),"pref_unlock_type","pattern");
            pinSwitch.setChecked(false);
            patternSwitch.setChecked(true);
            patternVisibilitySwitch.setChecked(false);
        }
        else
        {
            AppUtils.putStringPref(requireActivity(),"pref_pattern_visibility","visible");
            AppUtils.putStringPref(requireActivity(),"pref_unlock_type","pattern");
            pinSwitch.setChecked(false);
            patternSwitch.setChecked(true);
            patternVisibilitySwitch.setChecked(true);
        }

        // With no pattern stored, pattern setup is launched under request code 11.
        // onActivityResult switches back to PIN if it returns still without one.
        if(patternSwitch.isChecked() && AppUtils.getStringPref(requireActivity(),"pref_pattern","").equals(""))
        {startActivityForResult(new Intent(requireActivity(), Set_Pattern_Activity.class),11);}
    }

    /**
     * Same flip-and-store step with "true" or "false" in pref_password_visible, the value
     * onCreateView reads to set the switch.
     */
    private void toggleVisiblePassword()
    {
        if(passwordVisibleSwitch.isChecked())
        {
            passwordVisibleSwitch.setChecked(false);
            AppUtils.putStringPref(requireActivity(),"pref_password_visible","false");
        }
        else
        {
            passwordVisibleSwitch.setChecked(true);
            AppUtils.putStringPref(requireActivity(),"pref_password_visible","true");
        }
    }

    /**
     * Flip-and-store with "true" or "false" in pref_random_keyboard.
     */
    private void toggleRandomKeyboard()
    {
        if(randomKeyboardSwitch.isChecked())
        {
            randomKeyboardSwitch.setChecked(false);
            AppUtils.putStringPref(requireActivity(),"pref_random_keyboard","false");
        }
        else
        {
            randomKeyboardSwitch.setChecked(true);
            AppUtils.putStringPref(requireActivity(),"pref_random_keyboard","true");
        }
    }

    /**
     * Scans first, so the count shown is current. When nothing is found, only an OK dialog appears
     * and no task runs.
     */
    private void confirmRecoverLostImages()
    {
        scanLostImages();

        if(lostImagePaths.size() == 0)
        {
            new AlertDialog.Builder(requireActivity())
                    .setTitle("")
                    .setMessage(getString(R.string.no_lost_images_found))
                    .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                        }})
                    .show();
        }
        else
        {
            new AlertDialog.Builder(requireActivity())
                    .setTitle("")
                    .setMessage(lostImagePaths.size() + " " + getString(R.string.lost_images_found_description))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                            // mkdir creates only the last folder level, and its result is only
                            // logged.
                            if (!vaultFolder.exists())
                            {Log.d("RESULT", String.valueOf(vaultFolder.mkdir()));}
                            // The task walks lostImagePaths exactly as this scan left it.
                            new LostImageRecoveryTask().execute();
                        }})
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton)
                        {
                        }})
                    .show();
        }
    }

    private void openEmailChange()
    {startActivity(new Intent(requireActivity(), Activity_Settings_Email_Address_Change.class));}

    /**
     * Call only from the UI thread. Background code uses showToastOnUiThread instead.
     */
    private void showToast(String message)
    {AppUtils.showToast(activity,message);}

    /**
     * When the session's login pass equals the fake PIN, only the fake PIN set is unhidden.
     * Otherwise the set of the current login pass is.
     */
    private void confirmUnhideAll()
    {
        if(AppUtils.getStringPref(requireActivity(),"pref_fake_pin","").equals(loginPass))
        {
            // Both sizes come from the lists that the background loaders started in onResume fill.
            // The message counts the original-path list, which has the same length by the
            // parallel-list rule.
            if(fakePinPaths.size() == 0)
            {showToast(getString(R.string.no_images_found_in_vault));}
            else
            {
                new AlertDialog.Builder(requireActivity())
                        .setTitle(getString(R.string.are_you_sure))
                        .setMessage(getString(R.string.there_are) + " " + fakePinOriginalPaths.size() + " " + getString(R.string.unhideall_description))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                new FakePinUnhideTask().execute();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .show();
            }
        }
        else
        {
            if(hiddenPaths.size() == 0)
            {showToast(getString(R.string.no_images_found_in_vault));}
            else
            {
                new AlertDialog.Builder(requireActivity())
                        .setTitle(getString(R.string.are_you_sure))
                        .setMessage(getString(R.string.there_are) + " " + hiddenOriginalPaths.size() + " " + getString(R.string.unhideall_description))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                new UnhideAllTask().execute();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Uninstall is offered only when uninstall prevention is off, no hidden picture is left in the
     * vault and scanLostImages finds nothing left to recover.
     */
    private void confirmUninstall()
    {
        // Read fresh each time, because the uninstall-prevention row may have changed it since
        // onResume.
        deviceAdminFlag = AppUtils.getStringPref(requireActivity(),"pref_device_admin","false");
        scanLostImages();

        // Prevention is checked first, so its message is shown even when images remain.
        if(deviceAdminFlag.equals("true"))
        {showMessageDialog("Disable uninstall prevention", "To uninstall " + getString(R.string.app_name)  + " you need to first disable uninstall prevention.");}
        else if(lostImagePaths.size() == 0 && hiddenPaths.size() == 0 && fakePinPaths.size() == 0)
        {
            // ACTION_DELETE with a package: URI asks the system to uninstall this app, and the
            // user confirms in the system's own dialog.
            Intent intent = new Intent(Intent.ACTION_DELETE);
            intent.setData(Uri.parse("package:" + requireActivity().getPackageName()));
            startActivity(intent);
        }
        else
        {showMessageDialog(getString(R.string.retore_hidden_images),getString(R.string.retore_hidden_images_description) + " " + getString(R.string.app_name) + ".");}
    }

    /**
     * Stores "true" or "false" in pref_fingerprint_unlock. The row itself is shown only when
     * fingerprint support is stored as "true".
     */
    private void toggleFingerprint()
    {
        if(fingerprintSwitch.isChecked())
        {
            AppUtils.putStringPref(requireActivity(),"pref_fingerprint_unlock","false");
            fingerprintSwitch.setChecked(false);
        }
        else
        {
            AppUtils.putStringPref(requireActivity(),"pref_fingerprint_unlock","true");
            fingerprintSwitch.setChecked(true);
        }
    }

    /**
     * Only the unlock type changes. Both switches are set so that exactly one of them is checked.
     */
    private void selectPinUnlock()
    {
        AppUtils.putStringPref(requireActivity(),"pref_unlock_type","pin");
        pinSwitch.setChecked(true);
        patternSwitch.setChecked(false);
    }

    /**
     * Pattern unlock needs a stored pattern. If pref_pattern is empty, setup is launched with
     * request code 11, and onActivityResult falls back to PIN if it is still empty.
     */
    private void selectPatternUnlock()
    {
        AppUtils.putStringPref(requireActivity(),"pref_unlock_type","pattern");
        pinSwitch.setChecked(false);
        patternSwitch.setChecked(true);

        if(patternSwitch.isChecked() && AppUtils.getStringPref(requireActivity(),"pref_pattern","").equals(""))
        {startActivityForResult(new Intent(requireActivity(), Set_Pattern_Activity.class),11);}
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Any exception here is shown as a toast instead of being thrown on.
        try
        {
            super.onActivityResult(requestCode, resultCode, data);

            if (requestCode == 123)
            {Log.d("TAG", "SUCCESS");}
            else if(requestCode == 11 && AppUtils.getStringPref(requireActivity(),"pref_pattern","").equals(""))
            {
                showToast(getString(R.string.pattern_not_saved));
                AppUtils.putStringPref(requireActivity(),"pref_unlock_type","pin");
                pinSwitch.setChecked(true);
                patternSwitch.setChecked(false);
            }
        }
        catch(Exception e)
        {showToast(e.toString());}
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes every item added so far, including those of the host activity, so this screen
        // shows no menu options.
        menu.clear();
    }

    @Override
    public void onClick(View v)
    {
        Intent intent;

        // Dispatches by view id to the helpers above. An id not listed here does nothing.
        switch (v.getId())
        {
            case R.id.layLoginTheme:
                intent = new Intent(requireActivity(), Activity_Settings_Change_Login_Theme.class);
                startActivity(intent);
                break;

            case R.id.layChangePIN:
                openChangePinScreen();
                break;

            case R.id.layChangePattern:
                openChangePatternScreen();
                break;

            case R.id.layUnlockWithPIN:
                selectPinUnlock();
                break;

            case R.id.layMakePINVisible:
                toggleVisiblePassword();
                break;

            case R.id.layRandomKeyboard:
                toggleRandomKeyboard();
                break;

            case R.id.layUnlockWithPattern:
                selectPatternUnlock();
                break;

            case R.id.layPatternVisibility:
                togglePatternVisibility();
                break;

            case R.id.layDisableFalseAttemptSelfie:
                toggleFalseAttemptSelfie();
                break;

            case R.id.laySetEmail:
                openEmailChange();
                break;

            case R.id.layChangeSecurityQuestion:
                openSecurityQuestionChange();
                break;

            case R.id.layFakePINSetup:
                openFakePinScreen();
                break;

            case R.id.layFakePINRemove:
                confirmRemoveFakePin();
                break;

            case R.id.layUninstallApp:
                confirmUninstall();
                break;

            case R.id.layUnhideAll:
                confirmUnhideAll();
                break;

            case R.id.layRestoreData:
                confirmRecoverLostImages();
                break;

            case R.id.layFingerprint:
                toggleFingerprint();
                break;

            case R.id.layPrivacyPolicy:
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://privacy.example/policy"));
                startActivity(intent);
                break;

            case R.id.layRateApp:
                // The market: scheme opens the store app's page for this package name.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + requireActivity().getPackageName()));
                startActivity(intent);
                break;

            case R.id.layShareApp:
                // The share text joins the app name with a store web link built from the package
                // name.
                String shareBody = "Securely hide your images with " +  getString(R.string.app_name) + "!" + "\n" + "Download URL:" + " https://play.google.com/store/apps/details?id=" + requireActivity().getPackageName();
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                intent.putExtra(Intent.EXTRA_TEXT, shareBody);
                // createChooser always shows the app picker rather than opening a default app.
                intent = Intent.createChooser(intent, "Share Via");
                startActivity(intent);
                break;

            case R.id.layMoreApps:
                try
                {
                    // If no app handles the market: search link, ActivityNotFoundException is
                    // caught and the same developer page opens as a web link instead.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("market://search?q=pub:"+getString(R.string.dev_pub_account))));
                }
                catch (ActivityNotFoundException anfe)
                {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri
                            .parse("http://play.google.com/store/apps/developer?id="+getString(R.string.dev_pub_account))));
                }
                break;

            case R.id.layFeedback:
                sendFeedback();
                break;

            case R.id.layAbout:
                showAboutDialog();
                break;
        }
    }

    /**
     * Restores every fake-PIN row to its original path on a background thread, walking the three
     * fakePin lists by index. A file counts as restored when its destination was written, and only
     * then is the media store told and its row deleted.
     */
    private class FakePinUnhideTask extends AsyncTask<Void, Integer, Void>
    {
        private ProgressDialog progressDialog = null;
        /**
         * Counts files whose destination was not created. onPostExecute removes the fake PIN only
         * while this stays at zero.
         */
        private int failures = 0;

        @Override
        protected Void doInBackground(Void... params)
        {
            for (int a = 0; a < fakePinOriginalPaths.size(); a++)
            {
                publishProgress(a+1);

                File sourceFile, destinationFile, destinationParentFile;
                String fileName, sourcePath, destinationPath, key;
                boolean parentCreated, sourceDeleted = false, destinationCreated = false;

                fileName = fakePinOriginalPaths.get(a);
                // Example: original path /storage/emulated/0/DCIM/a.jpg gives fileName a.jpg. The
                // hidden file is then the vault folder plus "/a", and its thumbnail is the vault
                // folder plus "/a_thumb".
                fileName = fileName.substring(fileName.lastIndexOf("/")+1,fileName.length());

                sourcePath = fakePinPaths.get(a);
                sourceFile = new File(sourcePath);

                destinationPath = fakePinOriginalPaths.get(a);
                destinationFile = new File(destinationPath);
                destinationParentFile = destinationFile.getParentFile();

                // Missing parent folders of the original path are created before anything is
                // written, and the result is only logged.
                if(destinationParentFile!=null && !destinationParentFile.exists())
                {
                    parentCreated = destinationParentFile.mkdirs();
                    Log.d("PARENT", String.valueOf(parentCreated));
                }

                // A substring test against the external storage root picks the branch. Originals
                // under it are read from vaultPath, and anything else is read from storagePath.
                if (fakePinOriginalPaths.get(a).contains(""+ Environment.getExternalStorageDirectory()))
                {
                    // An existing file at the original path is never overwritten. The row is
                    // skipped with a toast and then counted as a failure below.
                    if (!destinationFile.exists())
                    {
                        key = fakePinEncodedKeys.get(a);
                        // The row keeps its key as Base64 text, which is decoded to raw bytes for
                        // AppUtils.decrypt.
                        byte[] keyData = Base64.decode(key, Base64.DEFAULT);
                        byte[] fileData = null;

                        try
                        {
                            fileData = FileUtils.readFileToByteArray(new File(vaultPath + "/" + (fileName.substring(0, fileName.lastIndexOf(".")))));
                            fileData = AppUtils.decrypt(keyData, fileData);
                            AppUtils.writeFile(destinationFile, fileData);

                            // The deletes run only after the write has returned, so a failed read,
                            // decrypt or write leaves the encrypted file and its thumbnail in
                            // place.
                            sourceDeleted = new File(vaultPath + "/" + (fileName.substring(0, fileName.lastIndexOf(".")))).delete();
                            Log.d("ENC FILE DELETE: ", String.valueOf(sourceDeleted));

                            sourceDeleted = new File(vaultPath + "/" + (fileName.substring(0, fileName.lastIndexOf("."))) + "_thumb").delete();
                            Log.d("ENC THUMB DELETE: ", String.valueOf(sourceDeleted));

                            // An exception before this point skips both flags, so the file is
                            // counted as a failure.
                            destinationCreated = true;
                            sourceDeleted = true;
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            sourceDeleted = false;
                        }

                        Log.d("FINAL DELETE RESULT: ", String.valueOf(sourceDeleted));
                    }
                    else
                    {showToastOnUiThread(activity.getString(R.string.file_name_already_exists));}
                }
                else
                { //if storage path is sdcard
                    if(!destinationFile.exists())
                    {
                        key = fakePinEncodedKeys.get(a);
                        byte[] fileData = new byte[(int) sourceFile.length()];
                        byte[] keyData = Base64.decode(key, Base64.DEFAULT);

                        try
                        {
                            // Same naming as the primary branch, but the encrypted file is read
                            // from the secondary folder, for example storagePath plus "/a".
                            fileData = FileUtils.readFileToByteArray(new File(storagePath + "/" + (fileName.substring(0, fileName.lastIndexOf(".")))));
                            fileData = AppUtils.decrypt(keyData, fileData);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            fileData = null;
                        }

                        // destParent is the original path up to its last slash, for example
                        // /storage/x/DCIM for /storage/x/DCIM/a.jpg.
                        String destParent = fakePinOriginalPaths.get(a);
                        destParent = destParent.substring(0,destParent.lastIndexOf("/"));
                        DocumentFile destParentFile = getDocumentFolderForPath(destParent);

                        // A failed read or decrypt leaves fileData null: nothing is written or deleted.
                        if(fileData!=null && destParentFile!=null && hiddenFolderDoc!=null)
                        {
                            // saveToFolder writes into the document folder under the original file
                            // name. The hidden copies are deleted only when it reports success.
                            destinationCreated = AppUtils.saveToFolder(activity.getContentResolver(),destParentFile, fileData, fileName);

                            if(destinationCreated)
                            {
                                // The extension is dropped so the name matches the hidden file and
                                // its thumbnail in the tree.
                                fileName = fileName.substring(0, fileName.lastIndexOf("."));

                                DocumentFile sourceDoc = hiddenFolderDoc.findFile(fileName);
                                // sourceDeleted does not take part in this task's success test;
                                // only destinationCreated decides it.
                                if(sourceDoc!=null)
                                {sourceDeleted = sourceDoc.delete();}
                                Log.d("ENC FILE DELETE: ", String.valueOf(sourceDeleted));

                                sourceDoc = hiddenFolderDoc.findFile(fileName+"_thumb");
                                if(sourceDoc!=null)
                                {sourceDeleted = sourceDoc.delete();}
                                Log.d("ENC THUMB DELETE: ", String.valueOf(sourceDeleted));
                            }
                        }
                        else if(fileData!=null)
                        { //no document folder for the destination or the hidden file, write the file directly
                            try
                            {
                                AppUtils.writeFile(destinationFile, fileData);

                                sourceDeleted = new File(storagePath + "/" + fileName.substring(0, fileName.lastIndexOf("."))).delete();
                                Log.d("ENC FILE DELETE: ", String.valueOf(sourceDeleted));

                                sourceDeleted = new File(storagePath + "/" + (fileName.substring(0, fileName.lastIndexOf("."))) + "_thumb").delete();
                                Log.d("ENC THUMB DELETE: ", String.valueOf(sourceDeleted));

                                destinationCreated = true;
                                sourceDeleted = true;
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                sourceDeleted = false;
                            }
                        }
                    }
                    else
                    {showToastOnUiThread(activity.getString(R.string.file_name_already_exists));}
                }

                Log.d("SOURCE DELETED",""+sourceDeleted);
                Log.d("DESTINATION CREATED",""+destinationCreated);

                // The restored path is passed to AppUtils.updateMediaStore, and the row is then
                // deleted by its hidden path, the value from column 2.
                if(destinationCreated)
                {
                    AppUtils.updateMediaStore(activity.getContentResolver(),activity,destinationFile.toString(),false);
                    vaultDatabase.deleteImage(sourceFile.toString());
                }
                else
                { //if file was not created, show toast
                    failures++;
                    showToastOnUiThread(activity.getString(R.string.something_happened));
                }
            }

            // These are cleared whatever each file's outcome was. onPostExecute reloads both sets
            // from the database, so entries that failed are listed again.
            fakePinPaths.clear();
            fakePinOriginalPaths.clear();
            fakePinEncodedKeys.clear();

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            // Runs on the UI thread after doInBackground. The two loaders queue one behind the
            // other and refill both list sets from the database.
            progressDialog.dismiss();

            new HiddenLoadTask().execute();
            new FakePinLoadTask().execute();

            // The fake PIN is cleared only when every file was restored. A partial run leaves it
            // set, and its remaining rows are listed again.
            if(failures==0)
            { //if all are un-hidden successfully, remove stored preference of fake pin
                if(!AppUtils.getStringPref(activity,"pref_fake_pin","").equals(loginPass))
                {AppUtils.putStringPref(activity,"pref_fake_pin","");}
                // Shows the rows again and resets the setup or change label from the updated
                // preference.
                updateFakePinVisibility();
            }
            else
            {
                showToast(activity.getString(R.string.something_happened));
            }

            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            super.onProgressUpdate(progress);
            // During the loop the list still holds every row, so the message reads like "3 of 5
            // images".
            String progressText = activity.getString(R.string.decrypting) + " " + progress[0] + " " + activity.getString(R.string.of) + " " + fakePinOriginalPaths.size() + " images";
            progressDialog.setMessage(progressText);
        }

        @Override
        protected void onCancelled()
        {super.onCancelled();}

        @Override
        protected void onPreExecute()
        {
            // Created before the background work starts. It is not cancelable, so the dialog stays
            // until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(requireActivity());
            String progressText = getString(R.string.decrypting) + " "  + "0" + " " + getString(R.string.of) + " " + fakePinOriginalPaths.size() + " images";
            progressDialog.setMessage(progressText);
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }
    }

    /**
     * Decrypts each path found by scanLostImages into vaultFolder, naming it after the hidden file
     * plus ".jpg". It uses the key from AppUtils.getSecretKey because these files have no row
     * holding a stored key.
     */
    private class LostImageRecoveryTask extends AsyncTask<Void, Integer, Void>
    {
        private ProgressDialog progressDialog = null;
        private int failures = 0;

        @Override
        protected Void doInBackground(Void... params)
        {
            File destinationFile, sourceFile;
            String fileName;
            boolean sourceDeleted = false;
            // Declared outside the loop, so each pass has to set them before use. sourceDeleted is
            // reset at the bottom of the loop.
            byte[] keyData = null, fileData = null;

            for (int a = 0; a < lostImagePaths.size(); a++)
            {
                publishProgress(a+1);

                fileName = lostImagePaths.get(a);
                // Example: lost path /v/zzz gives fileName zzz.jpg and the destination
                // vaultFolder/zzz.jpg.
                fileName = fileName.substring(fileName.lastIndexOf("/")+1) + ".jpg";
                sourceFile = new File(lostImagePaths.get(a));

                // Same substring test on the external storage root as the unhide tasks use.
                if(lostImagePaths.get(a).contains(""+ Environment.getExternalStorageDirectory()))
                { //file on primary external storage: decrypt it from the vault path into the image vault folder
                    destinationFile = new File(vaultFolder + "/" + fileName);

                    if (!destinationFile.exists())
                    {
                        keyData = AppUtils.getSecretKey();

                        try
                        {
                            // This branch reads vaultPath plus the name without ".jpg", then
                            // deletes the lost path itself and its _thumb file.
                            fileData = FileUtils.readFileToByteArray(new File(vaultPath + "/" + fileName.substring(0,fileName.lastIndexOf("."))));
                            fileData = AppUtils.decrypt(keyData, fileData);
                            AppUtils.writeFile(destinationFile, fileData);

                            // The later assignment wins, so the value tested after the branch is
                            // the result of the thumbnail delete.
                            sourceDeleted = new File(lostImagePaths.get(a)).delete();
                            Log.d("ENC FILE DELETE: ", String.valueOf(sourceDeleted));

                            sourceDeleted = new File(lostImagePaths.get(a) + "_thumb").delete();
                            Log.d("ENC THUMB DELETE: ", String.valueOf(sourceDeleted));
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            sourceDeleted = false;
                        }

                        Log.d("SUCCESS",String.valueOf(sourceDeleted));
                    }
                    else
                    {showToastOnUiThread(activity.getString(R.string.file_name_already_exists));}
                }
                else
                { //file elsewhere: decrypt it into the image vault folder and remove the source
                    // Both branches write into vaultFolder, and a name already taken there is
                    // skipped with a toast.
                    destinationFile = new File(vaultFolder.getAbsolutePath() + "/" + fileName);

                    if (!destinationFile.exists())
                    {
                        keyData = AppUtils.getSecretKey();

                        try
                        {
                            fileData = FileUtils.readFileToByteArray(new File(lostImagePaths.get(a)));
                            fileData = AppUtils.decrypt(keyData, fileData);
                            AppUtils.writeFile(new File(vaultFolder.getAbsolutePath() + "/" + fileName), fileData);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            fileData = null;
                        }

                        // Drops ".jpg" again so the name matches the hidden file in the document
                        // tree.
                        fileName = fileName.substring(0,fileName.lastIndexOf("."));
                        // A failed read, decrypt or write leaves fileData null and the source in
                        // place. When the hidden folder document exists, deletion goes through the
                        // tree. sourceDeleted becomes true when either document is found.
                        // Otherwise plain File deletes decide it.
                        if(fileData!=null && hiddenFolderDoc !=null)
                        {
                            DocumentFile sourceDoc = hiddenFolderDoc.findFile(fileName);

                            if(sourceDoc!=null)
                            {
                                sourceDoc.delete();
                                sourceDeleted = true;
                            }

                            sourceDoc = hiddenFolderDoc.findFile(fileName+"_thumb");

                            if(sourceDoc!=null)
                            {
                                sourceDoc.delete();
                                sourceDeleted = true;
                            }
                        }
                        else if(fileData!=null)
                        {
                            sourceDeleted = new File(lostImagePaths.get(a)).delete();
                            Log.d("ENC FILE DELETE: ", String.valueOf(sourceDeleted));

                            sourceDeleted = new File(lostImagePaths.get(a) + "_thumb").delete();
                            Log.d("ENC THUMB DELETE: ", String.valueOf(sourceDeleted));
                        }
                    }
                    else
                    {showToastOnUiThread(activity.getString(R.string.file_name_already_exists));}
                }

                Log.d("DESTINATION CREATED",""+sourceDeleted);
                // Success is judged by the source being deleted, not by the write. The restored
                // file is then passed to updateMediaStore, and deleteImage is called with the lost
                // path.
                if(sourceDeleted)
                { //update media store and remove the database entry
                    AppUtils.updateMediaStore(activity.getContentResolver(),activity,destinationFile.toString(),false);
                    vaultDatabase.deleteImage(sourceFile.toString()); //delete details from db
                }
                else
                {
                    failures++;
                    showToastOnUiThread(activity.getString(R.string.something_happened));
                }

                // Reset because the flag outlives each pass. Without this, one success would mark
                // the next file as recovered as well.
                sourceDeleted = false;
            }

            // Recovery clears the hidden lists rather than lostImagePaths. onPostExecute reloads
            // them from the database.
            hiddenPaths.clear();
            hiddenOriginalPaths.clear();
            hiddenEncodedKeys.clear();

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            progressDialog.dismiss();

            new HiddenLoadTask().execute();
            new FakePinLoadTask().execute();

            // restore_complete is shown only when no file failed.
            if(failures==0)
            {showToast(activity.getString(R.string.restore_complete));}
            else
            {showToast(activity.getString(R.string.something_happened));}

            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            super.onProgressUpdate(progress);
            // Reads lostImagePaths for the total, and this task never clears that list.
            String progressText = activity.getString(R.string.decrypting) + " " + progress[0] + " " + activity.getString(R.string.of) + " " + lostImagePaths.size() + " images";
            progressDialog.setMessage(progressText);
        }

        @Override
        protected void onCancelled()
        {super.onCancelled();}

        @Override
        protected void onPreExecute()
        {
            progressDialog = new ProgressDialog(requireActivity());
            String progressText = getString(R.string.decrypting) + " "  + "0" + " " + getString(R.string.of) + " " + lostImagePaths.size() + " images";
            progressDialog.setMessage(progressText);
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }
    }

    /**
     * Same per-file flow as FakePinUnhideTask, but over the hidden lists. Here a file counts as
     * restored only when its destination was created and sourceDeleted is also true.
     */
    private class UnhideAllTask extends AsyncTask<Void, Integer, Void>
    {
        private ProgressDialog progressDialog = null;
        private int failures = 0;

        @Override
        protected Void doInBackground(Void... params)
        {
            for (int a = 0; a < hiddenOriginalPaths.size(); a++)
            {
                publishProgress(a+1);

                File sourceFile, destinationFile, destinationParentFile;

                String fileName, sourcePath, destinationPath, key;
                boolean parentCreated, sourceDeleted = false, destinationCreated = false;

                fileName = hiddenOriginalPaths.get(a);
                // Example: /storage/emulated/0/DCIM/b.png gives b.png. The hidden file is then
                // "/b" under the vault folder, and its thumbnail is "/b_thumb".
                fileName = fileName.substring(fileName.lastIndexOf("/")+1);

                sourcePath = hiddenPaths.get(a);
                sourceFile = new File(sourcePath);

                destinationPath = hiddenOriginalPaths.get(a);
                destinationFile = new File(destinationPath);
                destinationParentFile = destinationFile.getParentFile();

                if(destinationParentFile!=null && !destinationParentFile.exists())
                {
                    parentCreated = destinationParentFile.mkdirs();
                    Log.d("PARENT", String.valueOf(parentCreated));
                }

                if (hiddenOriginalPaths.get(a).contains(""+ Environment.getExternalStorageDirectory()))
                { //destination on primary external storage: decrypt from the vault path directly
                    // An existing file at the original path is skipped with a toast, and it is
                    // counted as a failure below.
                    if (!destinationFile.exists())
                    {
                        key = hiddenEncodedKeys.get(a);
                        // Decodes the row's Base64 key into the raw bytes that AppUtils.decrypt
                        // takes.
                        byte[] keyData = Base64.decode(key, Base64.DEFAULT);
                        byte[] fileData = null;

                        try
                        {
                            fileData = FileUtils.readFileToByteArray(new File(vaultPath + "/" + (fileName.substring(0, fileName.lastIndexOf(".")))));
                            fileData = AppUtils.decrypt(keyData, fileData);
                            AppUtils.writeFile(destinationFile, fileData);

                            // Reached only when the write returned, so a failure leaves the hidden
                            // file and its thumbnail where they were.
                            sourceDeleted = new File(vaultPath + "/" + (fileName.substring(0, fileName.lastIndexOf(".")))).delete();
                            Log.d("ENC FILE DELETE: ", String.valueOf(sourceDeleted));

                            sourceDeleted = new File(vaultPath + "/" + (fileName.substring(0, fileName.lastIndexOf("."))) + "_thumb").delete();
                            Log.d("ENC THUMB DELETE: ", String.valueOf(sourceDeleted));

                            destinationCreated = true;
                            sourceDeleted = true;
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            sourceDeleted = false;
                        }

                        Log.d("FINAL DELETE RESULT: ", String.valueOf(sourceDeleted));
                    }
                    else
                    {showToastOnUiThread(activity.getString(R.string.file_name_already_exists));}
                }
                else
                { //if storage path is sdcard, make read/write copy and delete the original file
                    if(!destinationFile.exists())
                    {
                        key = hiddenEncodedKeys.get(a);
                        byte[] fileData = new byte[(int) sourceFile.length()];
                        byte[] keyData = Base64.decode(key, Base64.DEFAULT);

                        try
                        {
                            fileData = FileUtils.readFileToByteArray(new File(storagePath + "/" + (fileName.substring(0, fileName.lastIndexOf(".")))));
                            fileData = AppUtils.decrypt(keyData, fileData);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            fileData = null;
                        }

                        String destParent = hiddenOriginalPaths.get(a);
                        destParent = destParent.substring(0,destParent.lastIndexOf("/"));
                        // Null here, or a null hiddenFolderDoc, sends the file to the direct write
                        // in the next branch.
                        DocumentFile destParentFile = getDocumentFolderForPath(destParent);
                        // A failed read or decrypt leaves fileData null: nothing is written or deleted.
                        if(fileData!=null && destParentFile!=null && hiddenFolderDoc!=null)
                        {
                            // Deletes in the tree follow only a successful save. sourceDeleted
                            // stays false unless a hidden document was found and deleted.
                            destinationCreated = AppUtils.saveToFolder(activity.getContentResolver(),destParentFile, fileData, fileName);

                            if(destinationCreated)
                            {
                                fileName = fileName.substring(0, fileName.lastIndexOf("."));

                                DocumentFile sourceDoc = hiddenFolderDoc.findFile(fileName);
                                if(sourceDoc!=null)
                                {sourceDeleted = sourceDoc.delete();}
                                Log.d("ENC FILE DELETE: ", String.valueOf(sourceDeleted));

                                sourceDoc = hiddenFolderDoc.findFile(fileName+"_thumb");
                                if(sourceDoc!=null)
                                {sourceDeleted = sourceDoc.delete();}
                                Log.d("ENC THUMB DELETE: ", String.valueOf(sourceDeleted));
                            }
                        }
                        else if(fileData!=null)
                        { //no document folder for the destination or the hidden file, write the file directly
                            try
                            {
                                AppUtils.writeFile(destinationFile, fileData);

                                sourceDeleted = new File(storagePath + "/" + fileName.substring(0, fileName.lastIndexOf("."))).delete();
                                Log.d("ENC FILE DELETE: ", String.valueOf(sourceDeleted));

                                sourceDeleted = new File(storagePath + "/" + (fileName.substring(0, fileName.lastIndexOf("."))) + "_thumb").delete();
                                Log.d("ENC THUMB DELETE: ", String.valueOf(sourceDeleted));

                                destinationCreated = true;
                                sourceDeleted = true;
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                sourceDeleted = false;
                            }
                        }
                    }
                    else
                    {showToastOnUiThread(activity.getString(R.string.file_name_already_exists));}
                }

                Log.d("SOURCE DELETED",""+sourceDeleted);
                Log.d("DESTINATION CREATED",""+destinationCreated);

                // Both flags are needed before the media store update and the row delete.
                // Otherwise the file counts as a failure, and its row stays in the database for
                // the reload.
                if(destinationCreated && sourceDeleted)
                {
                    AppUtils.updateMediaStore(activity.getContentResolver(),activity,destinationFile.toString(),false);
                    vaultDatabase.deleteImage(sourceFile.toString());
                }
                else
                { //if file was not deleted or created, show toast
                    failures++;
                    showToastOnUiThread(activity.getString(R.string.something_happened));
                }
            }

            // These are cleared regardless of per-file outcome. onPostExecute reloads both sets
            // from the database, so entries that failed are listed again.
            hiddenPaths.clear();
            hiddenOriginalPaths.clear();
            hiddenEncodedKeys.clear();

            return null;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            progressDialog.dismiss();

            new HiddenLoadTask().execute();
            new FakePinLoadTask().execute();

            // unhide_complete is shown only when every file passed both checks.
            if(failures==0)
            {showToast(activity.getString(R.string.unhide_complete));}
            else
            {showToast(activity.getString(R.string.something_happened));}

            super.onPostExecute(result);
        }

        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            super.onProgressUpdate(progress);
            // The hidden lists are cleared only after the loop, so during it this shows the full
            // total.
            String progressText = activity.getString(R.string.decrypting) + " " + progress[0] + " " + activity.getString(R.string.of) + " " + hiddenOriginalPaths.size() + " images";
            progressDialog.setMessage(progressText);
        }

        @Override
        protected void onCancelled()
        {super.onCancelled();}

        @Override
        protected void onPreExecute()
        {
            progressDialog = new ProgressDialog(requireActivity());
            String progressText = getString(R.string.decrypting) + " "  + "0" + " " + getString(R.string.of) + " " + hiddenOriginalPaths.size() + " images";
            progressDialog.setMessage(progressText);
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }
    }

    /**
     * Fills the hidden lists from every database row of the current vault (pref_login_pass) whose
     * hidden file and thumbnail exist on disk.
     */
    private class HiddenLoadTask extends AsyncTask<String, String, String>
    {
        /**
         * Runs off the UI thread and appends to the lists that onPreExecute has just created.
         */
        @Override
        protected String doInBackground(String... strings)
        {
            Cursor cursor;
            cursor = vaultDatabase.getAllFiles();

            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    do
                    {
                        String filePath = cursor.getString(2);

                        String orgFilePath, thumbFilePath;
                        // Example: a column 2 value of /v/abc.jpg checks /v/abc and /v/abc_thumb
                        // on disk.
                        orgFilePath = filePath.substring(0,filePath.lastIndexOf("."));
                        thumbFilePath = orgFilePath + "_thumb";

                        File orgFile = new File(orgFilePath);
                        File thumbFile = new File(thumbFilePath);

                        // A row is listed only when it belongs to the current vault (column 3 is
                        // its PIN) and both its hidden file and its thumbnail still exist. Column 1
                        // is the original path, used later as the restore destination, and column
                        // 4 is the Base64 key.
                        if(cursor.getString(3).equals(loginPass) && orgFile.exists() && thumbFile.exists())
                        {
                            hiddenOriginalPaths.add(cursor.getString(1));
                            hiddenPaths.add(cursor.getString(2));
                            hiddenEncodedKeys.add(cursor.getString(4));
                        }

                    } while (cursor.moveToNext());
                }

                // Closed whether or not any row matched.
                cursor.close();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {super.onPostExecute("");}

        @Override
        protected void onPreExecute()
        {
            // New lists replace the old ones on the UI thread before the background read, so the
            // fields hold empty lists until doInBackground fills them.
            hiddenOriginalPaths = new ArrayList<>();
            hiddenPaths = new ArrayList<>();
            hiddenEncodedKeys = new ArrayList<>();
        }
    }

    /**
     * Does the same as HiddenLoadTask for the fake-PIN vault. It keeps rows whose PIN column
     * equals the stored pref_fake_pin and whose hidden file and thumbnail both exist.
     */
    private class FakePinLoadTask extends AsyncTask<String, String, String>
    {
        @Override
        protected String doInBackground(String... strings)
        {
            Cursor cursor;
            cursor = vaultDatabase.getAllFiles();

            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    do
                    {
                        // The preference is read again for each row on the background thread,
                        // rather than once before the loop.
                        if(cursor.getString(3).equals(AppUtils.getStringPref(activity,"pref_fake_pin","")))
                        {
                            String filePath = cursor.getString(2);

                            String orgFilePath, thumbFilePath;
                            orgFilePath = filePath.substring(0,filePath.lastIndexOf("."));
                            thumbFilePath = orgFilePath + "_thumb";

                            File orgFile = new File(orgFilePath);
                            File thumbFile = new File(thumbFilePath);

                            if(orgFile.exists() && thumbFile.exists())
                            {
                                fakePinOriginalPaths.add(cursor.getString(1));
                                fakePinPaths.add(cursor.getString(2));
                                fakePinEncodedKeys.add(cursor.getString(4));
                            }
                        }
                    } while (cursor.moveToNext());
                }

                // Closed whether or not any row matched.
                cursor.close();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result)
        {super.onPostExecute("");}

        @Override
        protected void onPreExecute()
        {
            // Replaced on the UI thread before the background read, like the hidden lists in
            // HiddenLoadTask.
            fakePinOriginalPaths = new ArrayList<>();
            fakePinPaths = new ArrayList<>();
            fakePinEncodedKeys = new ArrayList<>();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Both loaders go to AsyncTask's serial executor, so they run one after the other and
        // after any unhide or recovery task still in progress.
        new HiddenLoadTask().execute(); //load hidden data
        new FakePinLoadTask().execute(); //load fake pin data
        // Reads only preferences, so it does not wait for the loaders.
        updateFakePinVisibility();

        // The label offers "set" or "change" depending on whether a pattern is stored.
        if(AppUtils.getStringPref(requireActivity(),"pref_pattern","").equals(""))
        {
            changePatternText.setText(getString(R.string.set_pattern));
            changePatternSubText.setText(getString(R.string.set_login_pattern));
        }
        else
        {
            changePatternText.setText(getString(R.string.change_pattern));
            changePatternSubText.setText(getString(R.string.change_login_pattern));
        }

        // With nothing stored, visibility defaults to "visible" and the unlock type to "pin".
        if(AppUtils.getStringPref(requireActivity(),"pref_pattern_visibility","visible").equals("visible"))
        {patternVisibilitySwitch.setChecked(true);}
        else
        {patternVisibilitySwitch.setChecked(false);}

        if(AppUtils.getStringPref(requireActivity(),"pref_unlock_type","pin").equals("pin"))
        {
            pinSwitch.setChecked(true);
            patternSwitch.setChecked(false);
        }
        else
        {
            pinSwitch.setChecked(false);
            patternSwitch.setChecked(true);
        }

        // Keeps the switch in line with pref_device_admin, which the row's own listener writes.
        deviceAdminFlag = AppUtils.getStringPref(requireActivity(),"pref_device_admin","false");
        if(deviceAdminFlag.equals("true"))
        {uninstallPreventionSwitch.setChecked(true);}
        else
        {uninstallPreventionSwitch.setChecked(false);}
    }
}

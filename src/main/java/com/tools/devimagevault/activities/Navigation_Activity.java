/*
 * Sends the user, at launch, to the first screen that is still needed: passcode setup, then
 * security question setup, then pattern setup, pattern unlock or PIN login. Each choice rests only
 * on string preferences read through AppUtils. Before routing it builds a fingerprint helper just
 * to test for hardware and enrolled fingerprints, and stores the answer as a preference. The
 * activity closes itself after starting the next screen, so it never stays in the back stack. The
 * helper built in onCreate is stopped in onStop and released in onDestroy.
 */
package com.tools.devimagevault.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pro100svitlo.fingerprintAuthHelper.FahListener;
import com.pro100svitlo.fingerprintAuthHelper.FingerprintAuthHelper;
import com.tools.devimagevault.MainActivity;
import com.tools.devimagevault.R;
import com.tools.devimagevault.activities.settings.Activity_Settings_Passcode_Setup;
import com.tools.devimagevault.activities.settings.Activity_Settings_Security_Question_Setup;
import com.tools.devimagevault.patternlockactivities.Confirm_Pattern_Activity;
import com.tools.devimagevault.patternlockactivities.Set_Pattern_Activity;
import com.tools.devimagevault.utils.AppUtils;

public class Navigation_Activity extends AppCompatActivity implements FahListener {
    /**
     * Null when building the helper throws, which is why onStop and onDestroy check before using
     * it.
     */
    FingerprintAuthHelper fingerprintHelper;

    private void setupFingerprint() {
        try {
            FingerprintAuthHelper.Builder builder = new FingerprintAuthHelper.Builder(this, this);
            builder.setTryTimeOut(1000 * 90);//times out after 90 seconds in milliseconds
            // The key name comes from MainActivity's simple class name rather than this class.
            builder.setKeyName(MainActivity.class.getSimpleName());
            builder.setLoggingEnable(true);
            fingerprintHelper = builder.build();

            // Stored as the text "true" or "false", not as a boolean. It stays "false" when there
            // is no hardware or no enrolled finger.
            String fingerPrintEnabled = "false";

            if (fingerprintHelper.isHardwareEnable()) {
                if (fingerprintHelper.isFingerprintEnrolled()) {
                    fingerPrintEnabled = "true";
                }
            }

            // Written on every launch, so it follows current enrollment. If an earlier step
            // throws, this line is skipped and any old value is kept.
            AppUtils.putStringPref(this, "pref_fingerprint_supported", fingerPrintEnabled);

        } catch (Exception ex) {
            // A fingerprint failure is only logged, and onCreate still goes on to route the user.
            ex.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);

        setupFingerprint();

        // An empty stored password means no passcode was ever set, so setup comes before any other
        // check.
        if (AppUtils.getStringPref(this, "pref_password", "").equals("")) {
            Intent intent = new Intent(this, Activity_Settings_Passcode_Setup.class);
            startActivity(intent);
        } else {
            // With no saved unlock type, PIN login is assumed.
            String unlockType = AppUtils.getStringPref(this, "pref_unlock_type", "pin");

            String pattern = AppUtils.getStringPref(Navigation_Activity.this, "pref_pattern", "");

            // A passcode without a security question still counts as unfinished setup.
            if (AppUtils.getStringPref(Navigation_Activity.this, "question", "").equals("")) {
                Intent intent = new Intent(this, Activity_Settings_Security_Question_Setup.class);
                startActivity(intent);
            } else {

                if (unlockType.equals("pattern")) {

                    // Pattern unlock is chosen but no pattern is saved yet, so the user must draw
                    // one first.
                    if (pattern.equals("")) {
                        Intent intent = new Intent(this, Set_Pattern_Activity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(this, Confirm_Pattern_Activity.class);
                        startActivity(intent);
                    }

                } else if (unlockType.equals("pin")) {
                    Intent intent = new Intent(this, Activity_Login.class);
                    startActivity(intent);
                } else {
                    // Unknown unlock type: stay on this screen
                    return;
                }

            }
        }

        // Reached on every branch except an unknown unlock type, which returns early and leaves
        // this screen open.
        finish();

    }

    /**
     * Required by FahListener. Left empty because the helper here only probes support.
     */
    @Override
    public void onFingerprintStatus(boolean withFingerprint, int requestCode,
                  CharSequence crypto) {

    }

    @Override
    public void onFingerprintListening(boolean cancelled, long reason) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (fingerprintHelper != null) {
            fingerprintHelper.onDestroy();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (fingerprintHelper != null) {
            // Stops any fingerprint listening when the screen is no longer visible.
            fingerprintHelper.stopListening();
        }
    }
}

/*
 * Runs the same launch routing as Navigation_Activity, reading the same preference keys in the
 * same order, but skips fingerprint probing. An empty password leads to passcode setup, an empty
 * question to question setup, and otherwise the unlock type picks pattern setup, pattern unlock or
 * PIN login. The activity then finishes itself, except when the unlock type is unknown.
 */
package com.tools.devimagevault.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.tools.devimagevault.R;
import com.tools.devimagevault.activities.settings.Activity_Settings_Passcode_Setup;
import com.tools.devimagevault.activities.settings.Activity_Settings_Security_Question_Setup;
import com.tools.devimagevault.patternlockactivities.Confirm_Pattern_Activity;
import com.tools.devimagevault.patternlockactivities.Set_Pattern_Activity;
import com.tools.devimagevault.utils.AppUtils;

public class Navigation_Activity_Hidden extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);
        // An empty stored password means first run, so passcode setup is started.
        if (AppUtils.getStringPref(this, "pref_password", "").equals("")) {
            Intent intent = new Intent(this, Activity_Settings_Passcode_Setup.class);
            startActivity(intent);
        } else {
            // Falls back to "pin" when no unlock type was saved.
            String unlockType = AppUtils.getStringPref(this, "pref_unlock_type", "pin");

            String pattern = AppUtils.getStringPref(Navigation_Activity_Hidden.this, "pref_pattern", "");

            // The security question must exist before any unlock screen is shown.
            if (AppUtils.getStringPref(Navigation_Activity_Hidden.this, "question", "").equals("")) {
                Intent intent = new Intent(this, Activity_Settings_Security_Question_Setup.class);
                startActivity(intent);
            } else {
                if (unlockType.equals("pattern")) {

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
        // Removes this routing screen so Back from the next screen does not return here.
        finish();
    }
}

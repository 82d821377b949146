/*
 * Collects the user's email address and name during setup. On creation it opens the account
 * picker; an account chosen there fills the email field, and the user can still edit it. The
 * finish button checks the email first and the name second, shaking whichever field fails. When
 * both pass, it stores both preferences, opens MainActivity and closes this screen.
 */
package com.tools.devimagevault.activities.settings;

import android.accounts.AccountManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.AccountPicker;
import com.tools.devimagevault.MainActivity;
import com.tools.devimagevault.R;
import com.tools.devimagevault.activities.ScreenLockActivity;
import com.tools.devimagevault.utils.AppUtils;

public class Activity_Settings_Email_Address_Setup extends ScreenLockActivity {
    private EditText emailField;
    private EditText nameField;

    /**
     * Fails on empty text first; otherwise the text must match the platform email pattern in full.
     */
    private boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    private void shakeEmailField() {
        Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
        emailField.startAnimation(shake);
    }

    private void shakeNameField() {
        Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
        nameField.startAnimation(shake);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 111 is the request code used when the picker is launched in onCreate.
        if (requestCode == 111) {
            // If the picker is cancelled, the field keeps whatever the user typed.
            if (resultCode == RESULT_OK) {
                String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                emailField.setText(accountName);
                // Selecting the filled address makes it easy to replace by typing.
                emailField.selectAll();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_email_address_setup);
        setTitle(getResources().getString(R.string.setup));
        nameField = findViewById(R.id.EditText01);
        emailField = findViewById(R.id.editText1);
        // Focus starts on the email field, which is validated first.
        emailField.requestFocus();
        Button finishSetupButton = findViewById(R.id.textView1);
        finishSetupButton.getBackground().setColorFilter(AppUtils.getIntPref(this,
                "pref_selected_app_color",
                ContextCompat.getColor(this, R.color.colorPrimary)),
                PorterDuff.Mode.SRC_ATOP);
        finishSetupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A bad email is reported before the name is looked at, so at most one field
                // shakes per tap.
                if (emailField.getText().toString().equals("") || !isValidEmail(emailField.getText().toString())) {
                    shakeEmailField();
                } else if (isValidEmail(emailField.getText().toString()) &&
                        nameField.getText().toString().equals("")) {
                    // Moves focus to the empty name field so the user can type straight away.
                    nameField.requestFocus();
                    shakeNameField();
                } else if (isValidEmail(emailField.getText().toString()) &&
                        !nameField.getText().toString().equals("")) {
                    // Both values are saved before MainActivity starts, so it can read them.
                    AppUtils.putStringPref(Activity_Settings_Email_Address_Setup.this,
                            "pref_email_address",
                            emailField.getText().toString());
                    AppUtils.putStringPref(Activity_Settings_Email_Address_Setup.this,
                            "pref_user_name",
                            nameField.getText().toString());
                    Intent intent = new Intent(Activity_Settings_Email_Address_Setup.this,
                            MainActivity.class);
                    startActivity(intent);
                    // Finishing keeps Back in MainActivity from returning to setup.
                    finish();
                }
            }
        });
        try {
            // Lists only accounts of the "com.google" type. The false argument lets the picker
            // return without asking when only one account can be chosen.
            Intent intent = AccountPicker.newChooseAccountIntent(null, null,
                    new String[]{"com.google"},
                    false, null, null, null, null);
            startActivityForResult(intent, 111);
        } catch (ActivityNotFoundException e) {
            // With no activity to pick accounts, the error is only logged and the user types the
            // address by hand.
            e.printStackTrace();
        }
    }

}

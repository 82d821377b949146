/*
 * Lets the user pick a new PIN by typing it twice, then saves it and moves related data over to
 * it. onCreate applies the saved color theme, builds the form and wires up the listeners. Two text
 * watchers enable or disable Submit based on length. The Submit handler checks both fields and
 * compares them, and refuses a PIN equal to the stored fake PIN. On success it writes
 * "pref_password", calls VaultDatabase.replacePin with the old and new values, and updates
 * "pref_login_pass" if it held the old PIN. The FROM_PASSCODE_RESET extra decides whether the
 * screen just closes or restarts at the login screen with the task cleared.
 */
package com.tools.devimagevault.activities.settings;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.tools.devimagevault.R;
import com.tools.devimagevault.activities.Activity_Login;
import com.tools.devimagevault.activities.ScreenLockActivity;
import com.tools.devimagevault.utils.AppUtils;
import com.tools.devimagevault.utils.VaultDatabase;

public class Activity_Settings_Passcode_Change extends ScreenLockActivity {

    /**
     * First entry field; while it is being edited, its length alone decides whether Submit is
     * enabled.
     */
    private EditText editText_pin1;
    /**
     * Confirmation field; its watcher enables Submit only when both fields hold at least four
     * characters.
     */
    private EditText editText_pin2;

    /**
     * Starts disabled and grey. The watchers enable it and turn it white, and it is disabled again
     * whenever a length check fails or focus jumps to the second field.
     */
    private Button submitButton;
    /**
     * Status line showing the four-character hint, the prompt to submit, or the mismatch message.
     */
    private TextView textView1;

    // whether we came from Passcode Reset
    private boolean isFrom_PasscodeReset = false;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // retrive user selected color theme
        int colorTheme = AppUtils.getIntPref(this, "pref_selected_app_color_number", 0);
        // Maps the stored theme index 0 to 23 onto a style; any other value matches no branch and
        // leaves the activity's default theme. The theme must be set before setContentView so the
        // inflated views use it.
        if (colorTheme == 0) {
            this.setTheme(R.style.AppThemeForAll);
        }
        if (colorTheme == 1) {
            this.setTheme(R.style.AppThemeForAll1);
        }
        if (colorTheme == 2) {
            this.setTheme(R.style.AppThemeForAll2);
        }
        if (colorTheme == 3) {
            this.setTheme(R.style.AppThemeForAll3);
        }
        if (colorTheme == 4) {
            this.setTheme(R.style.AppThemeForAll4);
        }
        if (colorTheme == 5) {
            this.setTheme(R.style.AppThemeForAll5);
        }
        if (colorTheme == 6) {
            this.setTheme(R.style.AppThemeForAll6);
        }
        if (colorTheme == 7) {
            this.setTheme(R.style.AppThemeForAll7);
        }
        if (colorTheme == 8) {
            this.setTheme(R.style.AppThemeForAll8);
        }
        if (colorTheme == 9) {
            this.setTheme(R.style.AppThemeForAll9);
        }
        if (colorTheme == 10) {
            this.setTheme(R.style.AppThemeForAll10);
        }
        if (colorTheme == 11) {
            this.setTheme(R.style.AppThemeForAll11);
        }
        if (colorTheme == 12) {
            this.setTheme(R.style.AppThemeForAll12);
        }
        if (colorTheme == 13) {
            this.setTheme(R.style.AppThemeForAll13);
        }
        if (colorTheme == 14) {
            this.setTheme(R.style.AppThemeForAll14);
        }
        if (colorTheme == 15) {
            this.setTheme(R.style.AppThemeForAll15);
        }
        if (colorTheme == 16) {
            this.setTheme(R.style.AppThemeForAll16);
        }
        if (colorTheme == 17) {
            this.setTheme(R.style.AppThemeForAll17);
        }
        if (colorTheme == 18) {
            this.setTheme(R.style.AppThemeForAll18);
        }
        if (colorTheme == 19) {
            this.setTheme(R.style.AppThemeForAll19);
        }
        if (colorTheme == 20) {
            this.setTheme(R.style.AppThemeForAll20);
        }
        if (colorTheme == 21) {
            this.setTheme(R.style.AppThemeForAll21);
        }
        if (colorTheme == 22) {
            this.setTheme(R.style.AppThemeForAll22);
        }
        if (colorTheme == 23) {
            this.setTheme(R.style.AppThemeForAll23);
        }

        // The view ids looked up below all come from this layout, so findViewById only works after
        // this call.
        setContentView(R.layout.activity_passcode_change);

        // Show the Up button in the action bar.
        if (getSupportActionBar() != null) {
            // Both the Up arrow and the title are skipped when the theme provides no action bar.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(getResources().getString(R.string.choose_new_pin));
        }

        // obtain passed parameter from previous class (if any)
        Bundle extras = getIntent().getExtras();
        // With no extras, or no such key, getBoolean yields false and the screen acts as a plain
        // settings change.
        if (extras != null) {
            isFrom_PasscodeReset = extras.getBoolean("FROM_PASSCODE_RESET");
        }

        editText_pin1 = (EditText) findViewById(R.id.editText1);
        editText_pin2 = (EditText) findViewById(R.id.EditText01);

        // Focus starts on the first field, and the Submit handler checks that focus to decide
        // whether to jump to the second field. Only the exact stored string "false" masks the
        // characters in both fields; any other value shows them.
        editText_pin1.requestFocus();
        // make the password char visible or not based on user setting
        if (AppUtils.getStringPref(this, "pref_password_visible", "false").equals("false")) {
            editText_pin1.setTransformationMethod(PasswordTransformationMethod.getInstance());
            editText_pin2.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            editText_pin1.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            editText_pin2.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }

        // initialize the Submit button
        submitButton = (Button) findViewById(R.id.buttonSubmit);
        // set Background color for the button based on user selected theme
        int mi = AppUtils.getIntPref(this, "pref_selected_app_color",
                ContextCompat.getColor(this, R.color.colorPrimary));
        // SRC_ATOP tints the button's existing background with the stored app color, falling back
        // to colorPrimary when none is saved.
        submitButton.getBackground().setColorFilter(mi, PorterDuff.Mode.SRC_ATOP);

        final TextView cancelButton = (TextView) findViewById(R.id.buttonCancel);

        // initialize the status text view
        textView1 = (TextView) findViewById(R.id.textView1);
        submitButton.setTextColor(ContextCompat.getColor(this, R.color.textColorGreyLight));
        // Submit cannot be pressed until a watcher sees at least four characters in the first
        // field.
        submitButton.setEnabled(false);

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        submitButton.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                // if user forgot to enter the second pin
                if (editText_pin1.hasFocus()
                        && editText_pin2.getText().toString().length() == 0) {
                    // Pressing Submit with the first field focused and the second empty only moves
                    // focus and disables the button again. For example, with "1234" typed and
                    // nothing in the second field, the user must type the confirmation before
                    // Submit works.
                    editText_pin2.requestFocus();

                    submitButton.setTextColor(ContextCompat.getColor(Activity_Settings_Passcode_Change.this,
                            R.color.textColorGreyLight));
                    submitButton.setEnabled(false);

                } else {

                    // These empty checks are reached only when the first field no longer has focus
                    // or the second field already holds text.
                    if (editText_pin1.getText().toString().equals("")) {
                        shakeView(editText_pin1);
                    } else if (editText_pin2.getText().toString().equals("")) {
                        shakeView(editText_pin2);
                    } else {
                        // check if 2 pin matched

                        if (editText_pin1
                                .getText()
                                .toString()
                                .equals(editText_pin2.getText()
                                        .toString())) {

                            // check if PIN already set at FakePin
                            if (AppUtils.getStringPref(Activity_Settings_Passcode_Change.this, "pref_fake_pin", "")
                                    .equals(editText_pin1.getText().toString())) {
                                // a pin equal to the fake pin is rejected for new pin
                                shakeView(editText_pin2);
                                // Nothing is written in this branch, so the stored PIN, the vault
                                // data and the login value stay unchanged.
                                AppUtils.showToast(Activity_Settings_Passcode_Change.this, getResources().getString(
                                        R.string.choose_different_pin));
                            } else {

                                // save PIN at shared preference
                                String oldPin = AppUtils.getStringPref(Activity_Settings_Passcode_Change.this, "pref_password", "");
                                // The old PIN is read before this write because both replacePin
                                // and the login check below need the previous value.
                                AppUtils.putStringPref(Activity_Settings_Passcode_Change.this, "pref_password",
                                        editText_pin1.getText().toString());
                                // the vault rows and the login PIN move from the old PIN to the new one
                                new VaultDatabase(Activity_Settings_Passcode_Change.this).replacePin(oldPin, editText_pin1.getText().toString());
                                // pref_login_pass follows the new PIN only when it held the old
                                // one; any other stored value is left as it was.
                                if (AppUtils.getStringPref(Activity_Settings_Passcode_Change.this, "pref_login_pass", "").equals(oldPin)) {
                                    AppUtils.putStringPref(Activity_Settings_Passcode_Change.this, "pref_login_pass", editText_pin1.getText().toString());
                                }

                                // if we come from Passcode Reset, show Login
                                if (isFrom_PasscodeReset) {
                                    // call Login screen
                                    Intent i = new Intent(
                                            Activity_Settings_Passcode_Change.this,
                                            Activity_Login.class);
                                    // finishAffinity closes every activity in this task, so Back
                                    // from the login screen cannot return to the settings screens.
                                    startActivity(i);

                                    // close all the activity here
                                    finishAffinity();
                                }

                                // close current screen
                                finish();
                            }
                        } else {
                            // On a mismatch both entries are kept, so the user can correct either
                            // field and press Submit again.
                            shakeView(editText_pin2);
                            textView1.setText(getResources().getString(
                                    R.string.pins_not_match));
                        }

                    }
                }

            }
        });
        // Watches only the first field: four or more characters enable Submit, fewer disable it.
        // For example, typing a fourth character enables Submit even while the second field is
        // empty, which is why the Submit handler then moves focus instead of comparing.
        editText_pin1.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s,
                                                  int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (editText_pin1.getText().toString().length() >= 4) {
                            submitButton.setEnabled(true);
                            submitButton.setTextColor(ContextCompat.getColor(Activity_Settings_Passcode_Change.this,
                                    R.color.colorWhite));
                            submitButton.setText(getResources().getString(
                                    R.string.submit));
                            textView1.setText(getResources().getString(
                                    R.string.submit_to_continue));
                        } else {
                            textView1.setText(getResources().getString(
                                    R.string.pin_mustbe_4_characters));
                            submitButton.setTextColor(ContextCompat.getColor(Activity_Settings_Passcode_Change.this,
                                    R.color.textColorGreyLight));
                            submitButton.setEnabled(false);
                        }

                    }
                });

        // Needed after the focus jump has disabled Submit: it re-enables Submit only when both
        // fields reach four characters. For example, "1234" with "12" keeps Submit disabled until
        // the second field gets two more characters.
        editText_pin2.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s,
                                                  int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (editText_pin2.getText().toString().length() >= 4
                                && editText_pin1.getText().toString().length() >= 4) {
                            submitButton.setEnabled(true);
                            submitButton.setTextColor(ContextCompat.getColor(Activity_Settings_Passcode_Change.this,
                                    R.color.colorWhite));

                            textView1.setText(getResources().getString(
                                    R.string.submit_to_continue));
                        } else {

                            submitButton.setTextColor(ContextCompat.getColor(Activity_Settings_Passcode_Change.this,
                                    R.color.textColorGreyLight));
                            submitButton.setEnabled(false);
                            textView1.setText(getResources().getString(
                                    R.string.pin_mustbe_4_characters));
                        }

                    }
                });
    }

    /**
     * Plays the shaking animation on the given field.
     */
    private void shakeView(EditText editText) {
        // shaking animation
        editText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow goes through onBackPressed, and the item is still passed on to the
        // superclass afterwards.
        if (item.getItemId() == android.R.id.home) {
            // This ID represents the Home or Up button.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }


}

/*
 * Asks for the current PIN before the user may choose a new one. After the saved theme is applied
 * and the form is built, a text watcher enables Submit once at least four characters are typed.
 * The Submit handler then compares the entry with "pref_password". A match opens
 * Activity_Settings_Passcode_Change without extras, so that screen simply closes after saving, and
 * this screen finishes so Back does not return to it. A mismatch clears the field and shows an
 * error.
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
import com.tools.devimagevault.activities.ScreenLockActivity;
import com.tools.devimagevault.utils.AppUtils;

public class Activity_Settings_Passcode_Confirm extends ScreenLockActivity {

    /**
     * Single PIN field; its length gates Submit, and its text is compared with the stored PIN.
     */
    private EditText editText_pin;

    private Button submitButton;

    /**
     * Shows either the empty-entry prompt or the wrong-PIN message.
     */
    private TextView statusText;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // retrive user selected color theme
        int colorTheme = AppUtils.getIntPref(this, "pref_selected_app_color_number", 0);
        // Index 0 to 23 picks a style; any other value leaves the default theme. This must run
        // before setContentView to affect the inflated views.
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

        setContentView(R.layout.activity_passcode_confirm);

        // Show the Up button in the action bar.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(getResources().getString(R.string.confirm_pin));
        }

        // Focus starts here, and the stored "pref_password_visible" string decides masking; only
        // the exact value "false" hides the characters.
        editText_pin = (EditText) findViewById(R.id.editText1);

        editText_pin.requestFocus();
        // make the password char visible or not based on user setting
        if (AppUtils.getStringPref(this, "pref_password_visible", "false").equals("false")) {
            editText_pin.setTransformationMethod(PasswordTransformationMethod.getInstance());
        } else {
            editText_pin.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }

        // initialize the Submit button
        submitButton = (Button) findViewById(R.id.buttonSubmit);
        // set Background color for the button based on user selected theme
        int appColor = AppUtils.getIntPref(this, "pref_selected_app_color",
                ContextCompat.getColor(this, R.color.colorPrimary));
        // Tints the Submit background with the stored app color, or with colorPrimary when none is
        // saved.
        submitButton.getBackground().setColorFilter(appColor, PorterDuff.Mode.SRC_ATOP);

        final Button cancelButton = (Button) findViewById(R.id.buttonCancel);

        // initialize the status text view
        statusText = (TextView) findViewById(R.id.textView1);
        submitButton.setTextColor(ContextCompat.getColor(this, R.color.textColorGreyLight));
        // Disabled until the watcher counts four characters, so an empty entry normally cannot be
        // submitted.
        submitButton.setEnabled(false);

        submitButton.setOnClickListener(new Button.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty field gets a prompt rather than the wrong-PIN message.
                if (editText_pin.getText().toString().equals("")) {
                    shakeView(editText_pin);
                    statusText.setText(getResources().getString(R.string.enter_your_pin));
                } else {
                    // check if the entered pin matched
                    if (editText_pin.getText().toString()
                            .equals(AppUtils.getStringPref(Activity_Settings_Passcode_Confirm.this, "pref_password",
                                    ""))) {

                        // No extras are added, so the change screen reads FROM_PASSCODE_RESET as
                        // false and only finishes after saving.
                        Intent i = new Intent(
                                Activity_Settings_Passcode_Confirm.this,
                                Activity_Settings_Passcode_Change.class);
                        // open the screen for choosing the new pin
                        startActivity(i);

                        // close activity here
                        finish();

                    } else {
                        // clear the input and shake it
                        editText_pin.setText("");
                        // Clearing the text above has already fired the watcher with an empty
                        // field, which greys out and disables Submit until four new characters are
                        // typed.
                        statusText.setText(getResources().getString(R.string.pin_not_match_try_again));
                        shakeView(editText_pin);
                    }

                }
            }

            /**
             * Plays the shaking animation on the given field.
             */
            private void shakeView(EditText editText) {

                // This helper belongs to the anonymous listener, so it passes the outer activity
                // as the Context for loading the animation.
                editText.startAnimation(AnimationUtils.loadAnimation(
                        Activity_Settings_Passcode_Confirm.this, R.anim.shake));
            }

        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Cancel finishes directly, while the Up arrow goes through onBackPressed.
                finish();
            }
        });

        editText_pin.addTextChangedListener(new TextWatcher() {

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
                        // Only the length is checked here, for example four characters enable
                        // Submit; whether the PIN is correct is decided on Submit.
                        if (editText_pin.getText().toString().length() >= 4) {
                            submitButton.setEnabled(true);
                            submitButton.setTextColor(ContextCompat.getColor(Activity_Settings_Passcode_Confirm.this,
                                    R.color.colorWhite));
                        } else {
                            submitButton.setTextColor(ContextCompat.getColor(Activity_Settings_Passcode_Confirm.this,
                                    R.color.textColorGreyLight));
                            submitButton.setEnabled(false);
                        }

                    }
                });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // This ID represents the Home or Up button.
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

}

/*
 * Lets the user set a fake PIN for the first time, entered twice, with at least four characters
 * and a value different from the one stored under pref_password. Both fields have text watchers
 * that enable the submit button or grey it out as the lengths change. On submit, the handler
 * either moves focus to the confirm field, shakes an empty or mismatched field, or saves. Saving
 * writes only the pref_fake_pin preference and then finishes.
 */
package com.tools.devimagevault.activities.settings;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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

public class Activity_Settings_FakePin_Setup extends ScreenLockActivity {
    private EditText pinInput;
    private EditText confirmPinInput;
    private Button submitButton;
    private TextView statusText;

    /**
     * Picks the AppThemeForAll style whose suffix matches the stored colour number from 0 to 23,
     * using 0 when nothing was saved. A number outside that range keeps the current theme.
     */
    private void applyTheme() {
        int colorNumber = AppUtils.getIntPref(this, "pref_selected_app_color_number", 0);
        if (colorNumber == 0) setTheme(R.style.AppThemeForAll);
        if (colorNumber == 1) setTheme(R.style.AppThemeForAll1);
        if (colorNumber == 2) setTheme(R.style.AppThemeForAll2);
        if (colorNumber == 3) setTheme(R.style.AppThemeForAll3);
        if (colorNumber == 4) setTheme(R.style.AppThemeForAll4);
        if (colorNumber == 5) setTheme(R.style.AppThemeForAll5);
        if (colorNumber == 6) setTheme(R.style.AppThemeForAll6);
        if (colorNumber == 7) setTheme(R.style.AppThemeForAll7);
        if (colorNumber == 8) setTheme(R.style.AppThemeForAll8);
        if (colorNumber == 9) setTheme(R.style.AppThemeForAll9);
        if (colorNumber == 10) setTheme(R.style.AppThemeForAll10);
        if (colorNumber == 11) setTheme(R.style.AppThemeForAll11);
        if (colorNumber == 12) setTheme(R.style.AppThemeForAll12);
        if (colorNumber == 13) setTheme(R.style.AppThemeForAll13);
        if (colorNumber == 14) setTheme(R.style.AppThemeForAll14);
        if (colorNumber == 15) setTheme(R.style.AppThemeForAll15);
        if (colorNumber == 16) setTheme(R.style.AppThemeForAll16);
        if (colorNumber == 17) setTheme(R.style.AppThemeForAll17);
        if (colorNumber == 18) setTheme(R.style.AppThemeForAll18);
        if (colorNumber == 19) setTheme(R.style.AppThemeForAll19);
        if (colorNumber == 20) setTheme(R.style.AppThemeForAll20);
        if (colorNumber == 21) setTheme(R.style.AppThemeForAll21);
        if (colorNumber == 22) setTheme(R.style.AppThemeForAll22);
        if (colorNumber == 23) setTheme(R.style.AppThemeForAll23);
    }

    /**
     * Reloads the shake animation on each call and plays it on the field that failed the check.
     */
    private void shakeView(EditText editText) {
        editText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Set before setContentView so the inflated layout picks up the chosen theme.
        applyTheme();
        setContentView(R.layout.activity_settings_fake_pin_setup);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(getResources().getString(R.string.setup_fake_pin));
        }
        ((TextView) findViewById(R.id.TextView03)).setText(
                getResources().getString(R.string.fake_pin_description1) + " " +
                getResources().getString(R.string.app_name) + " " +
                getResources().getString(R.string.fake_pin_description2)
        );
        pinInput = (EditText) findViewById(R.id.editText1);
        pinInput.requestFocus();
        confirmPinInput = (EditText) findViewById(R.id.editText2);
        submitButton = (Button) findViewById(R.id.buttonSubmit);
        Button btnCancel = (Button) findViewById(R.id.buttonCancel);
        statusText = (TextView) findViewById(R.id.TextView01);
        // Background tint uses the saved app colour, or colorPrimary if none is stored.
        submitButton.getBackground().setColorFilter(
                AppUtils.getIntPref(this, "pref_selected_app_color", ContextCompat.getColor(this, R.color.colorPrimary)),
                PorterDuff.Mode.SRC_ATOP
        );
        submitButton.setTextColor(ContextCompat.getColor(this, R.color.textColorGreyLight));
        // The button stays disabled until a text watcher sees at least four characters.
        submitButton.setEnabled(false);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Cancel closes the screen directly without saving anything.
                finish();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Full validation is skipped only when focus is still in the first field and the
                // confirm field is empty. In that case focus moves to the confirm field and submit
                // is disabled again.
                if (!pinInput.hasFocus() || confirmPinInput.getText().toString().length() != 0) {
                    if (pinInput.getText().toString().equals("")) {
                        shakeView(pinInput);
                        return;
                    }
                    if (confirmPinInput.getText().toString().equals("")) {
                        shakeView(confirmPinInput);
                    } else if (pinInput.getText().toString().equals(confirmPinInput.getText().toString())) {
                        // A fake PIN equal to the pref_password value is refused, both fields are
                        // cleared, and the screen stays open.
                        if (pinInput.getText().toString().equals(AppUtils.getStringPref(Activity_Settings_FakePin_Setup.this, "pref_password", ""))) {
                            AppUtils.showToast(Activity_Settings_FakePin_Setup.this, getResources().getString(R.string.choose_different_pin));
                            pinInput.setText("");
                            confirmPinInput.setText("");
                            return;
                        }
                        // Only the preference is written here, and no database update is made,
                        // unlike the change screen.
                        AppUtils.putStringPref(Activity_Settings_FakePin_Setup.this, "pref_fake_pin", pinInput.getText().toString());
                        finish();
                    } else {
                        shakeView(confirmPinInput);
                        // A mismatch keeps both entries and shows a message, so the user can
                        // retype the confirmation.
                        statusText.setText(getResources().getString(R.string.pins_not_match));
                    }
                } else {
                    // Once disabled here, submit returns only when the confirm watcher sees four
                    // or more characters in both fields.
                    confirmPinInput.requestFocus();
                    submitButton.setTextColor(ContextCompat.getColor(Activity_Settings_FakePin_Setup.this, R.color.textColorGreyLight));
                    submitButton.setEnabled(false);
                }
            }
        });

        pinInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                // Looks only at the first field: 123 keeps submit grey, while 1234 enables it and
                // resets its label.
                if (pinInput.getText().toString().length() >= 4) {
                    submitButton.setEnabled(true);
                    submitButton.setTextColor(ContextCompat.getColor(Activity_Settings_FakePin_Setup.this, R.color.colorWhite));
                    submitButton.setText(getResources().getString(R.string.submit));
                    statusText.setText(getResources().getString(R.string.submit_to_continue));
                    return;
                }
                statusText.setText(getResources().getString(R.string.pin_mustbe_4_characters));
                submitButton.setTextColor(ContextCompat.getColor(Activity_Settings_FakePin_Setup.this, R.color.textColorGreyLight));
                submitButton.setEnabled(false);
            }

            public void beforeTextChanged(CharSequence charSequence, int i, int before, int count) {
            }

            public void onTextChanged(CharSequence charSequence, int i, int before, int count) {
            }
        });
        confirmPinInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                // Both fields need four or more characters. For example, 1234 with a confirm of 12
                // leaves submit disabled.
                if (confirmPinInput.getText().toString().length() < 4 || pinInput.getText().toString().length() < 4) {
                    submitButton.setTextColor(ContextCompat.getColor(Activity_Settings_FakePin_Setup.this, R.color.textColorGreyLight));
                    submitButton.setEnabled(false);
                    statusText.setText(getResources().getString(R.string.pin_mustbe_4_characters));
                    return;
                }
                submitButton.setEnabled(true);
                submitButton.setTextColor(ContextCompat.getColor(Activity_Settings_FakePin_Setup.this, R.color.colorWhite));
                statusText.setText(getResources().getString(R.string.submit_to_continue));
            }

            public void beforeTextChanged(CharSequence charSequence, int i, int before, int count) {
            }

            public void onTextChanged(CharSequence charSequence, int i, int before, int count) {
            }
        });
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Home is treated as back, and the superclass result is still returned.
        if (item.getItemId() == android.R.id.home) onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}

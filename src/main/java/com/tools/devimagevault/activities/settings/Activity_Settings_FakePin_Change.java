/*
 * Lets the user choose a new fake PIN, entered twice, that has at least four characters and
 * differs from the value stored under pref_password. Text watchers on both fields enable or grey
 * out the submit button as the lengths change. The submit handler does one of three things: it
 * moves focus from the first field to the second, shakes an empty or mismatched field, or saves.
 * On save it reads the previous pref_fake_pin value, stores the new one, passes both to
 * VaultDatabase.replacePin, and then finishes.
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
import com.tools.devimagevault.utils.VaultDatabase;

public class Activity_Settings_FakePin_Change extends ScreenLockActivity {
    /**
     * The four views are looked up once in onCreate and shared by the click handler and both text
     * watchers.
     */
    private EditText pinInput;
    private EditText confirmPinInput;
    private Button submitButton;
    private TextView statusText;

    /**
     * Maps the stored colour number 0 to 23 onto the AppThemeForAll style with the same suffix,
     * using 0 when nothing was saved. For example, 5 selects AppThemeForAll5. Any other number
     * leaves the current theme unchanged.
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
     * Loads the shake animation afresh on each call and plays it on the given field to flag an
     * empty or wrong entry.
     */
    private void shakeView(EditText editText) {
        editText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Runs after super.onCreate but before setContentView, because a theme set after inflation
        // would not reach views that already exist.
        applyTheme();
        setContentView(R.layout.activity_passcode_change);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(getResources().getString(R.string.choose_new_fake_pin));
        }
        pinInput = (EditText) findViewById(R.id.editText1);
        confirmPinInput = (EditText) findViewById(R.id.EditText01);
        // Focus starts in the first field, and the submit handler checks that focus to decide
        // whether to advance to the confirm field.
        pinInput.requestFocus();
        submitButton = (Button) findViewById(R.id.buttonSubmit);
        // Tints the button background with the stored app colour, falling back to colorPrimary
        // when none was saved.
        submitButton.getBackground().setColorFilter(
                AppUtils.getIntPref(this, "pref_selected_app_color", ContextCompat.getColor(this, R.color.colorPrimary)),
                PorterDuff.Mode.SRC_ATOP
        );
        Button btnCancel = (Button) findViewById(R.id.buttonCancel);
        statusText = (TextView) findViewById(R.id.textView1);
        submitButton.getBackground().setColorFilter(
                AppUtils.getIntPref(this, "pref_selected_app_color", ContextCompat.getColor(this, R.color.colorPrimary)),
                PorterDuff.Mode.SRC_ATOP
        );
        submitButton.setTextColor(ContextCompat.getColor(this, R.color.textColorGreyLight));
        // Submit starts grey and disabled, and the text watchers enable it once enough characters
        // are typed.
        submitButton.setEnabled(false);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Cancel acts like the back key and leaves pref_fake_pin as it was.
                Activity_Settings_FakePin_Change.this.onBackPressed();
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Full validation is skipped only when focus is still in the first field and the
                // confirm field is empty. Example: with 1234 in the first field, focus there and
                // confirm empty, pressing submit just moves focus to the confirm field.
                if (!pinInput.hasFocus() || confirmPinInput.getText().toString().length() != 0) {
                    if (pinInput.getText().toString().equals("")) {
                        shakeView(pinInput);
                        return;
                    }
                    if (confirmPinInput.getText().toString().equals("")) {
                        shakeView(confirmPinInput);
                    } else if (pinInput.getText().toString().equals(confirmPinInput.getText().toString())) {
                        // The fake PIN must differ from the value stored under pref_password. On a
                        // clash both fields are cleared and nothing is saved.
                        if (pinInput.getText().toString().equals(AppUtils.getStringPref(Activity_Settings_FakePin_Change.this, "pref_password", ""))) {
                            AppUtils.showToast(Activity_Settings_FakePin_Change.this, getResources().getString(R.string.choose_different_pin));
                            pinInput.setText("");
                            confirmPinInput.setText("");
                            return;
                        }
                        // Read before the preference is overwritten, so replacePin receives
                        // the previous value. It is "" when no fake PIN was set yet.
                        String oldPin = AppUtils.getStringPref(Activity_Settings_FakePin_Change.this, "pref_fake_pin", "");
                        // The preference is written first, then the database is updated, and only
                        // then does the screen close.
                        AppUtils.putStringPref(Activity_Settings_FakePin_Change.this, "pref_fake_pin", pinInput.getText().toString());
                        VaultDatabase db=new VaultDatabase(Activity_Settings_FakePin_Change.this);
                        db.replacePin(oldPin,pinInput.getText().toString());
                        finish();
                    } else {
                        shakeView(confirmPinInput);
                        // Both entries are kept so the user can correct the confirm field in
                        // place.
                        statusText.setText(getResources().getString(R.string.pins_not_match));
                    }
                } else {
                    // After this the confirm watcher must see four or more characters in both
                    // fields before submit works again.
                    confirmPinInput.requestFocus();
                    submitButton.setTextColor(ContextCompat.getColor(Activity_Settings_FakePin_Change.this, R.color.textColorGreyLight));
                    submitButton.setEnabled(false);
                }
            }
        });

        pinInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                // Enables submit once the first field reaches four characters without looking at
                // the confirm field, which the click handler then checks. Example: 123 keeps it
                // grey, 1234 enables it and restores the submit label.
                if (pinInput.getText().toString().length() >= 4) {
                    submitButton.setEnabled(true);
                    submitButton.setTextColor(ContextCompat.getColor(Activity_Settings_FakePin_Change.this, R.color.colorWhite));
                    submitButton.setText(getResources().getString(R.string.submit));
                    statusText.setText(getResources().getString(R.string.submit_to_continue));
                    return;
                }
                statusText.setText(getResources().getString(R.string.pin_mustbe_4_characters));
                submitButton.setTextColor(ContextCompat.getColor(Activity_Settings_FakePin_Change.this, R.color.textColorGreyLight));
                submitButton.setEnabled(false);
            }

            public void beforeTextChanged(CharSequence charSequence, int i, int before, int count) {
            }

            public void onTextChanged(CharSequence charSequence, int i, int before, int count) {
            }
        });
        confirmPinInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                // Unlike the first watcher, this one needs both fields at four or more characters.
                // Example: 1234 with a confirm of 12 keeps submit disabled.
                if (confirmPinInput.getText().toString().length() < 4 || pinInput.getText().toString().length() < 4) {
                    submitButton.setTextColor(ContextCompat.getColor(Activity_Settings_FakePin_Change.this, R.color.textColorGreyLight));
                    submitButton.setEnabled(false);
                    statusText.setText(getResources().getString(R.string.pin_mustbe_4_characters));
                    return;
                }
                submitButton.setEnabled(true);
                submitButton.setTextColor(ContextCompat.getColor(Activity_Settings_FakePin_Change.this, R.color.colorWhite));
                statusText.setText(getResources().getString(R.string.submit_to_continue));
            }

            public void beforeTextChanged(CharSequence charSequence, int i, int before, int count) {
            }

            public void onTextChanged(CharSequence charSequence, int i, int before, int count) {
            }
        });
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like back, and the superclass result is still returned.
        if (item.getItemId() == android.R.id.home) onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}

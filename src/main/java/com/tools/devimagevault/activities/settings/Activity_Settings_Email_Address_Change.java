/*
 * Lets the user change the stored email address. The field is prefilled with the current value,
 * and it is saved only if it passes the platform email pattern. Invalid input makes the field
 * shake and keeps the screen open. Cancel and the up arrow close without saving. The saved colour
 * number picks the theme before inflation, and the saved colour tints the save button.
 */
package com.tools.devimagevault.activities.settings;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.tools.devimagevault.R;
import com.tools.devimagevault.activities.ScreenLockActivity;
import com.tools.devimagevault.utils.AppUtils;

public class Activity_Settings_Email_Address_Change extends ScreenLockActivity {
    private EditText emailField;

    private boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Maps the saved colour number 0 to 23 onto the matching style. Other numbers keep the default
     * theme.
     */
    private void applyTheme() {
        int selectColorNumber = AppUtils.getIntPref(this, "pref_selected_app_color_number", 0);
        if (selectColorNumber == 0) setTheme(R.style.AppThemeForAll);
        if (selectColorNumber == 1) setTheme(R.style.AppThemeForAll1);
        if (selectColorNumber == 2) setTheme(R.style.AppThemeForAll2);
        if (selectColorNumber == 3) setTheme(R.style.AppThemeForAll3);
        if (selectColorNumber == 4) setTheme(R.style.AppThemeForAll4);
        if (selectColorNumber == 5) setTheme(R.style.AppThemeForAll5);
        if (selectColorNumber == 6) setTheme(R.style.AppThemeForAll6);
        if (selectColorNumber == 7) setTheme(R.style.AppThemeForAll7);
        if (selectColorNumber == 8) setTheme(R.style.AppThemeForAll8);
        if (selectColorNumber == 9) setTheme(R.style.AppThemeForAll9);
        if (selectColorNumber == 10) setTheme(R.style.AppThemeForAll10);
        if (selectColorNumber == 11) setTheme(R.style.AppThemeForAll11);
        if (selectColorNumber == 12) setTheme(R.style.AppThemeForAll12);
        if (selectColorNumber == 13) setTheme(R.style.AppThemeForAll13);
        if (selectColorNumber == 14) setTheme(R.style.AppThemeForAll14);
        if (selectColorNumber == 15) setTheme(R.style.AppThemeForAll15);
        if (selectColorNumber == 16) setTheme(R.style.AppThemeForAll16);
        if (selectColorNumber == 17) setTheme(R.style.AppThemeForAll17);
        if (selectColorNumber == 18) setTheme(R.style.AppThemeForAll18);
        if (selectColorNumber == 19) setTheme(R.style.AppThemeForAll19);
        if (selectColorNumber == 20) setTheme(R.style.AppThemeForAll20);
        if (selectColorNumber == 21) setTheme(R.style.AppThemeForAll21);
        if (selectColorNumber == 22) setTheme(R.style.AppThemeForAll22);
        if (selectColorNumber == 23) setTheme(R.style.AppThemeForAll23);
    }

    /**
     * Plays the shake animation on the email field as feedback for rejected input.
     */
    private void shakeEmailField() {
        Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
        emailField.startAnimation(shake);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView so the inflated layout uses the chosen style.
        applyTheme();
        setContentView(R.layout.activity_settings_email_address_change);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle(getResources().getString(R.string.change_email_address));
        }

        emailField = findViewById(R.id.editText1);
        TextView cancelButton = findViewById(R.id.textView1);
        TextView saveButton = findViewById(R.id.textView2);

        // SRC_ATOP tints only the drawn pixels of the background, keeping its shape. Without a
        // saved colour, colorPrimary is used.
        saveButton.getBackground().setColorFilter(AppUtils.getIntPref(this, "pref_selected_app_color",
                ContextCompat.getColor(this, R.color.colorPrimary)),
                PorterDuff.Mode.SRC_ATOP);

        // Empty when no address is stored yet.
        emailField.setText(AppUtils.getStringPref(this,
                "pref_email_address", ""));
        // Selecting the text lets typing replace the old address in one go.
        emailField.selectAll();

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only valid text is written to the preference, and only then does the screen
                // close.
                if (!emailField.getText().toString().equals("") &&
                        isValidEmail(emailField.getText().toString())) {
                    AppUtils.putStringPref(Activity_Settings_Email_Address_Change.this,
                            "pref_email_address", emailField.getText().toString());
                    finish();
                } else {
                    // On rejection nothing is saved and the screen stays open for another try.
                    shakeEmailField();
                }

            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Closes the screen, but the event is still passed to the superclass, whose result is
            // returned.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

}

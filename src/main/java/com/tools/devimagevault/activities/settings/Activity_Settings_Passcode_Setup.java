/*
 * Collects a new passcode twice and saves it once both entries match. Two text watchers enable the
 * submit label only when the entered text is at least four characters long. The click handler then
 * works through the focus, blank, match and mismatch cases in that order. On a match the passcode
 * is written to preferences through AppUtils, and the next screen depends on whether a security
 * question is stored: the question setup screen if not, the main screen otherwise. Submit starts
 * disabled, so a watcher must fire before any click can happen.
 */
package com.tools.devimagevault.activities.settings;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.TextView;

import com.tools.devimagevault.MainActivity;
import com.tools.devimagevault.R;
import com.tools.devimagevault.activities.ScreenLockActivity;
import com.tools.devimagevault.utils.AppUtils;

public class Activity_Settings_Passcode_Setup extends ScreenLockActivity {

    /**
     * First entry field. It gets focus at start, and the click handler relies on that to treat the
     * first Submit as a move to the confirmation field.
     */
    private EditText                passcodeInput;
    private EditText                confirmInput;
    /**
     * Text view used as a button. It is enabled and white only while the watchers see enough
     * characters, and grey and disabled otherwise.
     */
    private TextView                submitView;
    /**
     * Status line that shows the length hint, the continue prompt or the mismatch message.
     */
    private TextView                messageView;

    /**
     * Plays the shake animation on a field to flag blank or mismatched input without opening a
     * dialog.
     */
    private void shakeField(EditText editText) {
        editText.startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_passcode_setup);
        setTitle(getResources().getString(R.string.setup));
        this.passcodeInput = (EditText) findViewById(R.id.editText1);
        this.confirmInput = (EditText) findViewById(R.id.EditText01);
        this.passcodeInput.requestFocus();
        this.submitView = (TextView) findViewById(R.id.TextView02);
        this.messageView = (TextView) findViewById(R.id.textView1);
        // Submit starts grey and disabled, and only the text watchers below turn it on.
        this.submitView.setTextColor(getResources().getColor(R.color.textColorGreyLight));
        this.submitView.setEnabled(false);
        this.submitView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // While focus is still on the first field and the confirmation is empty, Submit
                // acts as a next step. It moves focus, then disables itself again until the
                // confirmation watcher sees four characters.
                if (Activity_Settings_Passcode_Setup.this.passcodeInput.hasFocus() && Activity_Settings_Passcode_Setup.this.confirmInput.getText().toString().length() == 0) {
                    Activity_Settings_Passcode_Setup.this.confirmInput.requestFocus();
                    Activity_Settings_Passcode_Setup.this.submitView.setTextColor(Activity_Settings_Passcode_Setup.this.getResources().getColor(R.color.textColorGreyLight));
                    Activity_Settings_Passcode_Setup.this.submitView.setEnabled(false);
                } else if (Activity_Settings_Passcode_Setup.this.passcodeInput.getText().toString().equals("")) {
                    // A blank first field only shakes, so nothing below can save an empty
                    // passcode.
                    Activity_Settings_Passcode_Setup.this.shakeField(Activity_Settings_Passcode_Setup.this.passcodeInput);
                } else if (Activity_Settings_Passcode_Setup.this.confirmInput.getText().toString().equals("")) {
                    Activity_Settings_Passcode_Setup.this.shakeField(Activity_Settings_Passcode_Setup.this.confirmInput);
                } else if (Activity_Settings_Passcode_Setup.this.passcodeInput.getText().toString().equals(Activity_Settings_Passcode_Setup.this.confirmInput.getText().toString())) {
                    AppUtils.putStringPref(Activity_Settings_Passcode_Setup.this, "pref_password", Activity_Settings_Passcode_Setup.this.passcodeInput.getText().toString());
                    // An empty stored question means no security question exists yet. In that case
                    // the passcode is also written under pref_login_pass and the user goes on to
                    // set a question; otherwise they go straight to the main screen.
                    if (AppUtils.getStringPref(Activity_Settings_Passcode_Setup.this, "question", "").equals("")) {
                        AppUtils.putStringPref(Activity_Settings_Passcode_Setup.this, "pref_login_pass", Activity_Settings_Passcode_Setup.this.passcodeInput.getText().toString());
                        Activity_Settings_Passcode_Setup.this.startActivity(new Intent(Activity_Settings_Passcode_Setup.this, Activity_Settings_Security_Question_Setup.class));
                    } else {
                        Activity_Settings_Passcode_Setup.this.startActivity(new Intent(Activity_Settings_Passcode_Setup.this, MainActivity.class));
                    }
                    // Finishing removes this screen from the back stack, so Back from the next
                    // screen does not return here.
                    Activity_Settings_Passcode_Setup.this.finish();
                } else {
                    // On a mismatch nothing is saved: the confirmation field shakes, the status
                    // line explains, and both entries stay in place for correction.
                    Activity_Settings_Passcode_Setup.this.shakeField(Activity_Settings_Passcode_Setup.this.confirmInput);
                    Activity_Settings_Passcode_Setup.this.messageView.setText(Activity_Settings_Passcode_Setup.this.getResources().getString(R.string.pins_not_match));
                }
            }
        });
        // Enables Submit once the first field holds four or more characters, whatever the
        // confirmation holds. For example, typing 123 shows the length hint and keeps Submit
        // disabled, and the fourth character enables it.
        this.passcodeInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                if (Activity_Settings_Passcode_Setup.this.passcodeInput.getText().toString().length() < 4) {
                    Activity_Settings_Passcode_Setup.this.messageView.setText(Activity_Settings_Passcode_Setup.this.getResources().getString(R.string.pin_mustbe_4_characters));
                    Activity_Settings_Passcode_Setup.this.submitView.setTextColor(Activity_Settings_Passcode_Setup.this.getResources().getColor(R.color.textColorGreyLight));
                    Activity_Settings_Passcode_Setup.this.submitView.setEnabled(false);
                    return;
                }
                Activity_Settings_Passcode_Setup.this.submitView.setEnabled(true);
                Activity_Settings_Passcode_Setup.this.submitView.setTextColor(Activity_Settings_Passcode_Setup.this.getResources().getColor(R.color.colorWhite));
                // Resets the label text as well as the colour, so it reads Submit whenever it
                // becomes enabled.
                Activity_Settings_Passcode_Setup.this.submitView.setText(Activity_Settings_Passcode_Setup.this.getResources().getString(R.string.submit));
                Activity_Settings_Passcode_Setup.this.messageView.setText(Activity_Settings_Passcode_Setup.this.getResources().getString(R.string.submit_to_continue));
            }

            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }
        });
        // Requires both fields to hold at least four characters. With 1234 and 12, Submit stays
        // disabled and the length hint shows; with 1234 and 1243 it is enabled, and the click
        // handler deals with the mismatch.
        this.confirmInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
                TextView textView;
                Resources resources;
                int i;
                if (Activity_Settings_Passcode_Setup.this.confirmInput.getText().toString().length() < 4 || Activity_Settings_Passcode_Setup.this.passcodeInput.getText().toString().length() < 4) {
                    Activity_Settings_Passcode_Setup.this.submitView.setTextColor(Activity_Settings_Passcode_Setup.this.getResources().getColor(R.color.textColorGreyLight));
                    Activity_Settings_Passcode_Setup.this.submitView.setEnabled(false);
                    textView = Activity_Settings_Passcode_Setup.this.messageView;
                    resources = Activity_Settings_Passcode_Setup.this.getResources();
                    i = R.string.pin_mustbe_4_characters;
                } else {
                    Activity_Settings_Passcode_Setup.this.submitView.setEnabled(true);
                    Activity_Settings_Passcode_Setup.this.submitView.setTextColor(Activity_Settings_Passcode_Setup.this.getResources().getColor(R.color.colorWhite));
                    textView = Activity_Settings_Passcode_Setup.this.messageView;
                    resources = Activity_Settings_Passcode_Setup.this.getResources();
                    i = R.string.submit_to_continue;
                }
                // Both branches only choose the message resource, which is applied here once.
                textView.setText(resources.getString(i));
            }

            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }
        });
        ((TextView) findViewById(R.id.TextView03)).setText(getResources().getString(R.string.pin_is_required_to_launch) + " " + getResources().getString(R.string.app_name));
    }

    /**
     * Adds nothing to the inherited resume handling.
     */
    public void onResume() {
        super.onResume();
    }
}

/*
 * Asks the user to answer the stored security question and, if the answer is correct, sends them
 * on to set a new pattern or a new PIN. The question is shown read-only from preferences. The
 * FROM_PATTERN extra read in onCreate decides which reset screen follows. The save button passes
 * the typed answer to the checking method, which compares it case-insensitively with the stored
 * answer and shows a dialog when they differ.
 */
package com.tools.devimagevault.activities.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import com.tools.devimagevault.R;
import com.tools.devimagevault.activities.ScreenLockActivity;
import com.tools.devimagevault.patternlockactivities.Set_Pattern_Activity;
import com.tools.devimagevault.utils.AppUtils;

public class Activity_Settings_Security_Question_Forget extends ScreenLockActivity {

    private EditText                    answerInput;
    /**
     * Set from the FROM_PATTERN extra; when true, it selects the pattern reset path over the PIN
     * reset path.
     */
    private boolean                     fromPattern                 = false;

    /**
     * Clears the field before comparing, so each attempt starts empty whether it passes or fails.
     * Both sides are lower-cased, so Paris and paris count as a match.
     */
    private void checkAnswer(String answer) {
        this.answerInput.setText("");
        if (answer.toLowerCase().equals(AppUtils.getStringPref(this, "answer", "").toLowerCase())) {
            // The pattern path tags the new screen with a FROM_FORGET string extra of true, then
            // finishes this screen.
            if (this.fromPattern) {
                AppUtils.showToast(this, getString(R.string.strPleaseSetupNewPattern));
                Intent intent = new Intent(this, Set_Pattern_Activity.class);
                intent.putExtra("FROM_FORGET", "true");
                startActivity(intent);
                finish();
                return;
            }
            AppUtils.showToast(this, getString(R.string.strPleaseSetupNewPIN));
            // The PIN path sends FROM_PASSCODE_RESET as a boolean extra, whereas the pattern path
            // uses a string extra. It then hides the soft keyboard for the answer field, checking
            // first that the input service lookup returned an object.
            Intent passcodeIntent = new Intent(this, Activity_Settings_Passcode_Change.class);
            passcodeIntent.putExtra("FROM_PASSCODE_RESET", true);
            startActivity(passcodeIntent);
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(this.answerInput.getWindowToken(), 0);
            }
        } else {
            // A wrong answer leaves the user on this screen, and the dialog's OK button only
            // dismisses it.
            new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.pin)).setMessage(getResources().getString(R.string.answer_not_match_try_agan)).setNegativeButton("OK", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialogInterface, int i) {
                }
            }).show();
        }
    }

    /**
     * Same index-to-style mapping as on the question change screen: 0 to 23 pick a style, and
     * other values leave the theme unchanged.
     */
    private void applyTheme() {
        int selectedColor = AppUtils.getIntPref(
                this, "pref_selected_app_color_number", 0);
        if (selectedColor == 0) {
            setTheme(R.style.AppThemeForAll);
        }
        if (selectedColor == 1) {
            setTheme(R.style.AppThemeForAll1);
        }
        if (selectedColor == 2) {
            setTheme(R.style.AppThemeForAll2);
        }
        if (selectedColor == 3) {
            setTheme(R.style.AppThemeForAll3);
        }
        if (selectedColor == 4) {
            setTheme(R.style.AppThemeForAll4);
        }
        if (selectedColor == 5) {
            setTheme(R.style.AppThemeForAll5);
        }
        if (selectedColor == 6) {
            setTheme(R.style.AppThemeForAll6);
        }
        if (selectedColor == 7) {
            setTheme(R.style.AppThemeForAll7);
        }
        if (selectedColor == 8) {
            setTheme(R.style.AppThemeForAll8);
        }
        if (selectedColor == 9) {
            setTheme(R.style.AppThemeForAll9);
        }
        if (selectedColor == 10) {
            setTheme(R.style.AppThemeForAll10);
        }
        if (selectedColor == 11) {
            setTheme(R.style.AppThemeForAll11);
        }
        if (selectedColor == 12) {
            setTheme(R.style.AppThemeForAll12);
        }
        if (selectedColor == 13) {
            setTheme(R.style.AppThemeForAll13);
        }
        if (selectedColor == 14) {
            setTheme(R.style.AppThemeForAll14);
        }
        if (selectedColor == 15) {
            setTheme(R.style.AppThemeForAll15);
        }
        if (selectedColor == 16) {
            setTheme(R.style.AppThemeForAll16);
        }
        if (selectedColor == 17) {
            setTheme(R.style.AppThemeForAll17);
        }
        if (selectedColor == 18) {
            setTheme(R.style.AppThemeForAll18);
        }
        if (selectedColor == 19) {
            setTheme(R.style.AppThemeForAll19);
        }
        if (selectedColor == 20) {
            setTheme(R.style.AppThemeForAll20);
        }
        if (selectedColor == 21) {
            setTheme(R.style.AppThemeForAll21);
        }
        if (selectedColor == 22) {
            setTheme(R.style.AppThemeForAll22);
        }
        if (selectedColor == 23) {
            setTheme(R.style.AppThemeForAll23);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the layout inflates with it.
        applyTheme();
        setContentView(R.layout.activity_security_question);
        if (getSupportActionBar() != null) {
            setTitle(getResources().getString(R.string.security_question));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Shows the stored question but cannot take focus, so only the answer is editable.
        EditText editText = findViewById(R.id.editTextQuestion);
        editText.setFocusable(false);
        editText.setText(AppUtils.getStringPref(this, "question", ""));
        answerInput = findViewById(R.id.editTextAnswer);
        answerInput.requestFocus();

        Button button = findViewById(R.id.btnSave);
        button.getBackground().setColorFilter(
                AppUtils.getIntPref(this, "pref_selected_app_color",
                        ContextCompat.getColor(this, R.color.colorPrimary)), PorterDuff.Mode.SRC_ATOP);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                checkAnswer(answerInput.getText().toString());
            }
        });
        // The extra must be the string true. A missing bundle, a missing extra or any other value
        // keeps the PIN path.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String string = extras.getString("FROM_PATTERN");
            if (string != null && string.equals("true")) {
                this.fromPattern = true;
            }
        }
    }


    /**
     * The up arrow closes the screen without checking the answer.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        finish();
        return true;
    }
}

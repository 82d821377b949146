/*
 * Lets the user replace the stored security question and answer. On creation it applies the saved
 * colour theme and builds a spinner of six preset questions plus a final custom entry. It
 * preselects the stored question, or falls back to the custom entry with that text filled in when
 * the stored question is not a preset. The custom input row is shown only while the custom entry
 * is selected. Submit takes the question from the spinner or the custom field, rejects blanks with
 * a toast, and otherwise writes both values to preferences and closes.
 */
package com.tools.devimagevault.activities.settings;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.tools.devimagevault.R;
import com.tools.devimagevault.activities.ScreenLockActivity;
import com.tools.devimagevault.utils.AppUtils;

import java.util.ArrayList;

public class Activity_Settings_Security_Question_Change extends ScreenLockActivity {

    /**
     * Answer field, prefilled from the stored answer so that submitting it unchanged keeps the
     * same answer.
     */
    private EditText        answerInput;
    /**
     * Free-text question, read only when the spinner sits on the custom entry at position 6.
     */
    private EditText        customQuestionInput;
    /**
     * This label and the card below wrap the custom question input, and both are always shown or
     * hidden together.
     */
    private TextView        questionLabel;
    private Spinner         questionSpinner;
    private CardView        questionCard;


    /**
     * Maps the stored colour index 0 to 23 onto the matching theme style, with 0 as the default
     * when nothing is stored. Any other value leaves the current theme in place.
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
        // The theme is applied before setContentView so the inflated views pick up its attributes.
        applyTheme();
        setContentView(R.layout.activity_security_question_setup);
        // The action bar can be absent, so the title and up arrow are set only when one exists.
        if (getSupportActionBar() != null) {
            setTitle(getResources().getString(R.string.change_security_question));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        answerInput = findViewById(R.id.editTextAnswer);
        answerInput.requestFocus();
        questionSpinner = findViewById(R.id.spChooseQuestion);
        questionLabel = findViewById(R.id.textViewQuestion);
        questionCard = findViewById(R.id.cardViewQuestion);
        customQuestionInput = findViewById(R.id.editTextCustomQuestion);
        // Order matters: the custom entry is added last, at position 6, and the initial selection,
        // the selection listener and the submit handler all test for that position.
        ArrayList arrayList = new ArrayList<>();
        arrayList.add(getString(R.string.strQuestionWhoIsYourBestFriend));
        arrayList.add(getString(R.string.strQuestionWhatIsYourBirthMonth));
        arrayList.add(getString(R.string.strQuestionWhatWasYourFirstCar));
        arrayList.add(getString(R.string.strQuestionWhichIsYourFavouriteMovie));
        arrayList.add(getString(R.string.strQuestionInWhatTownWasYourFirstJob));
        arrayList.add(getString(R.string.strQuestionWhatIsYourFavouriteBook));
        arrayList.add(getString(R.string.strCustom));
        ArrayAdapter arrayAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, arrayList);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        questionSpinner.setAdapter(arrayAdapter);
        // indexOf gives the preset's position, or -1 when the stored question is not a preset; in
        // that case the check below moves the selection to the custom entry.
        questionSpinner.setSelection(arrayList.indexOf(AppUtils.getStringPref(this, "question", "")));
        // A stored question outside the presets is treated as custom. Its text goes into the
        // custom field, and the row is made visible directly because the selection listener is
        // attached only afterwards.
        if (!arrayList.contains(AppUtils.getStringPref(this, "question", ""))) {
            questionSpinner.setSelection(6);
            customQuestionInput.setText(AppUtils.getStringPref(this, "question", ""));
            questionCard.setVisibility(View.VISIBLE);
            questionLabel.setVisibility(View.VISIBLE);
        }
        answerInput.setText(AppUtils.getStringPref(this, "answer", ""));
        // Places the cursor after the prefilled answer.
        answerInput.setSelection(answerInput.getText().toString().length());
        questionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            // Position 6 shows the custom label and card, and any preset hides both. The submit
            // handler likewise reads the custom text only at position 6.
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                int visibility;
                if (position == 6) {
                    questionLabel.setVisibility(View.VISIBLE);
                    visibility = View.VISIBLE;
                } else {
                    questionLabel.setVisibility(View.GONE);
                    visibility = View.GONE;
                }
                questionCard.setVisibility(visibility);
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        Button button = findViewById(R.id.btnSubmit);
        // Tints the button with the stored app colour, or with the primary colour resource when
        // none is stored.
        button.getBackground().setColorFilter(
                AppUtils.getIntPref(this, "pref_selected_app_color",
                        ContextCompat.getColor(this, R.color.colorPrimary)), PorterDuff.Mode.SRC_ATOP);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String selectedItem = questionSpinner.getSelectedItem().toString();
                String answer = answerInput.getText().toString();
                // On the custom entry, the typed text replaces the spinner label as the question
                // to save.
                if (questionSpinner.getSelectedItemPosition() == 6) {
                    selectedItem = customQuestionInput.getText().toString();
                }
                // The blank question check comes before the blank answer check, so with both empty
                // only the question toast appears. Nothing is saved until both are non-empty.
                if (selectedItem.equals("")) {
                    Toast.makeText(Activity_Settings_Security_Question_Change.this, getString(R.string.strQuestionMustNotBeBlank), Toast.LENGTH_SHORT).show();
                } else if (answer.equals("")) {
                    Toast.makeText(Activity_Settings_Security_Question_Change.this, getString(R.string.strAnswerMustNotBeBlank), Toast.LENGTH_SHORT).show();
                } else {
                    // Overwrites both keys, which are the same question and answer keys the
                    // forgot-answer screen reads.
                    AppUtils.putStringPref(Activity_Settings_Security_Question_Change.this, "question", selectedItem);
                    AppUtils.putStringPref(Activity_Settings_Security_Question_Change.this, "answer", answer);
                    Activity_Settings_Security_Question_Change.this.finish();
                }
            }
        });
    }

    /**
     * The up arrow closes the screen without saving, and other items go to the default handling.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        finish();
        return true;
    }
}

/*
 * Builds a seven-entry question list in onCreate, with the last entry standing for a custom
 * question, and wires two listeners that share the view fields. The selection listener only shows
 * or hides the custom-question label and card. The submit listener checks the spinner position
 * again, so the custom text is used only while index 6 is selected, even if the custom field still
 * holds text. A valid submit writes the "question" and "answer" preferences, then reads
 * "pref_email_address" to pick the next screen, and finishes so Back does not return here.
 */
package com.tools.devimagevault.activities.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.tools.devimagevault.MainActivity;
import com.tools.devimagevault.R;
import com.tools.devimagevault.activities.ScreenLockActivity;
import com.tools.devimagevault.utils.AppUtils;

import java.util.ArrayList;

/**
 * Screen for choosing a preset security question or typing a custom one. On a valid submit it
 * saves the question and answer and moves on to e-mail setup on the first run, else to MainActivity.
 */
public class Activity_Settings_Security_Question_Setup extends ScreenLockActivity {
	private EditText answerInput;
	private Spinner questionSpinner;
	/**
	 * Shown together with questionCard only while the custom entry is selected; positions 0 to 5
	 * hide both.
	 */
	private TextView questionLabel;
	private CardView questionCard;
	private EditText customQuestionInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_security_question_setup);
		setTitle(getString(R.string.security_question_setup));

		answerInput = (EditText)findViewById(R.id.editTextAnswer);
		answerInput.requestFocus();
		questionSpinner = (Spinner)findViewById(R.id.spChooseQuestion);
		questionLabel = (TextView)findViewById(R.id.textViewQuestion);
		questionCard = (CardView)findViewById(R.id.cardViewQuestion);
		customQuestionInput = (EditText)findViewById(R.id.editTextCustomQuestion);

		// Entry order matters: the custom entry must stay at index 6, because both listeners
		// compare against that literal position, and adding or removing a preset shifts it.
		ArrayList<String> spinnerArray = new ArrayList<String>();
		spinnerArray.add(getString(R.string.strQuestionWhoIsYourBestFriend));
		spinnerArray.add(getString(R.string.strQuestionWhatIsYourBirthMonth));
		spinnerArray.add(getString(R.string.strQuestionWhatWasYourFirstCar));
		spinnerArray.add(getString(R.string.strQuestionWhichIsYourFavouriteMovie));
		spinnerArray.add(getString(R.string.strQuestionInWhatTownWasYourFirstJob));
		spinnerArray.add(getString(R.string.strQuestionWhatIsYourFavouriteBook));
		spinnerArray.add(getString(R.string.strCustom));

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, spinnerArray);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		questionSpinner.setAdapter(adapter);
		questionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// the last entry lets the user type a custom question
				if(position==6){
					questionLabel.setVisibility(View.VISIBLE);
                    questionCard.setVisibility(View.VISIBLE);
				}
				else{
					questionLabel.setVisibility(View.GONE);
					questionCard.setVisibility(View.GONE);
				}

			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		Button buttonSubmit=(Button)findViewById(R.id.btnSubmit);
		buttonSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// For a preset, the saved question is the displayed string itself.
				String txtQuestion = questionSpinner.getSelectedItem().toString();
				String txtAnswer = answerInput.getText().toString();
				if (questionSpinner.getSelectedItemPosition()==6) {
					txtQuestion = customQuestionInput.getText().toString();
				}
				// The checks compare raw text, so a question or answer made only of spaces counts
				// as filled in and is saved as typed. The question is checked first, so when both
				// are empty only the question toast shows.
				if (txtQuestion.equals("")) {
					AppUtils.showToast(Activity_Settings_Security_Question_Setup.this, getString(R.string.security_can_not_be_blank));
				} else if (txtAnswer.equals("")) {
					AppUtils.showToast(Activity_Settings_Security_Question_Setup.this, getString(R.string.security_answer_can_not_be_blank));
				}else {
					AppUtils.putStringPref(Activity_Settings_Security_Question_Setup.this, "question", txtQuestion);
					AppUtils.putStringPref(Activity_Settings_Security_Question_Setup.this, "answer", txtAnswer);
					// An empty or absent "pref_email_address" (default "") sends the user on to
					// e-mail setup; once an address is stored, the flow goes to MainActivity
					// instead.
					Intent intent = new Intent(Activity_Settings_Security_Question_Setup.this,
							AppUtils.getStringPref(Activity_Settings_Security_Question_Setup.this, "pref_email_address", "").equals("")
									? Activity_Settings_Email_Address_Setup.class : MainActivity.class);
					startActivity(intent);
					finish();
				}
			}
		});
	}
}

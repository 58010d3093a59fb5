/*
 * Identification form. The button checks the three fields in the order editTextViews returns them,
 * then stores them through the Application's Identification and finishes with RESULT_OK for the
 * caller. Nothing is stored while any field is blank.
 */
package com.zenmebex.android.activities;

import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatEditText;

import com.zenmebex.android.R;

/**
 * Takes the visitor's name and email. All three are required; once given, the visitor counts as
 * identified and the screen closes with RESULT_OK.
 */
public class VisitorIdentificationActivity extends AppActivity {

  AppCompatEditText firstNameText;
  AppCompatEditText lastNameText;
  AppCompatEditText emailText;
  AppCompatButton identifyButton;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.visitor_identification_view);
    firstNameText = (AppCompatEditText) findViewById(R.id.identification_first_name);
    lastNameText = (AppCompatEditText) findViewById(R.id.identification_last_name);
    emailText = (AppCompatEditText) findViewById(R.id.identification_email);
    identifyButton = (AppCompatButton) findViewById(R.id.identification_submit);
    applyDesignCustomizations();

    identifyButton.setOnClickListener(view -> identify());
  }

  void identify() {
    // The first empty field is marked and nothing is stored.
    for (AppCompatEditText input : editTextViews()) {
      if (input.getText().toString().trim().isEmpty()) {
        input.setError(getString(R.string.message_field_required));
        input.requestFocus();
        return;
      }
    }

    // Once this is stored, isAuthenticated returns true, because it checks only the email.
    getGDApplication().getIdentification().identify(
        firstNameText.getText().toString().trim(),
        lastNameText.getText().toString().trim(),
        emailText.getText().toString().trim());
    // RESULT_OK tells the opening screen, through onActivityResult, that identification succeeded.
    setResult(RESULT_OK);
    finish();
  }

  @Override
  protected int actionBarTitleResource() {
    return R.string.title_visitor_identification;
  }

  @Override
  protected AppCompatButton[] buttons() {
    return new AppCompatButton[] { identifyButton };
  }

  @Override
  protected AppCompatEditText[] editTextViews() {
    return new AppCompatEditText[] { firstNameText, lastNameText, emailText };
  }
}

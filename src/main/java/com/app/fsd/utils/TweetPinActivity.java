/*
 * Screen that returns the PIN typed by the user to its caller: the button puts the field's text
 * under the "result" extra, sets RESULT_OK and finishes, and TweetToTwitterActivity reads it from
 * there.
 */
package com.app.fsd.utils;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.app.fsd.BaseWindow;
import com.app.fsd.R;

public class TweetPinActivity extends BaseWindow {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tweet_pin);

		titleText.setText(getResources().getText(R.string.title_activity_tweet_pin));
		titleLeftButton.setVisibility(View.VISIBLE);

		final Button btnContinue   = (Button)   findViewById(R.id.btnTwitterPIN);
		final EditText edtPIN      = (EditText) findViewById(R.id.edtTwitterPIN);


		btnContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The text is returned as typed, including an empty string; no check is made here.
				String pin = edtPIN.getText().toString();
				Intent returnIntent = new Intent();
				returnIntent.putExtra("result",pin);
				setResult(RESULT_OK,returnIntent);
				finish();	
			}
		});

	}

	/**
	 * Returning true without adding items leaves the options menu empty.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

}

/*
 * Shows the text passed in the "dlg_content_string" extra with a single OK button, and closes when
 * that button is tapped. Touches outside the window do not close it. It is an Activity laid out
 * from goal_dialog.
 */
package com.welberel.wellfit;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class NotifyDialog extends Activity implements View.OnClickListener {

	String contentString; //remind content
	TextView contentTextView; //Display content
	TextView btnTextView; //bottom button

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.goal_dialog);
		this.setFinishOnTouchOutside(false);
		// When the extra is absent this is null, and the TextView shows empty text.
		contentString = getIntent().getStringExtra("dlg_content_string");
		
		initView();
	}
	
	private void initView(){
		contentTextView = (TextView) findViewById(R.id.goalContent);
		contentTextView.setText(contentString);
		
		btnTextView = (TextView) findViewById(R.id.goalDlgBtn);
		btnTextView.setText(getString(android.R.string.ok));
		btnTextView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		finish();
	}

}

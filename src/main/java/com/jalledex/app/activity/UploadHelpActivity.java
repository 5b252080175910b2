/*
 * Shows a notice before an upload, with a checkbox that saves its checked state through
 * AuthorizationManager on every change. The confirm button forwards the caller's intent, meaning
 * its action and all its extras, to ExternalApplicationActivity and then closes this screen.
 */
package com.jalledex.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.jalledex.app.activity.base.InformationFragmentActivity;
import com.jalledex.app.security.AuthorizationManager;
import com.thruincandroid.application.R;

public class UploadHelpActivity extends InformationFragmentActivity {

	private Button mConfirAndUpload;
	private CheckBox mDoNotShowAgain;
	private AuthorizationManager mAuthorizationManager;

	@Override
	protected boolean isParentActivity() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_upload_help_);

		mAuthorizationManager = new AuthorizationManager(this);

		mConfirAndUpload = (Button) findViewById(R.id.btnConfirmAndSend);
		mConfirAndUpload.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(UploadHelpActivity.this,
						ExternalApplicationActivity.class);

				// The option extra defaults to 1 only when the caller set none. If the caller did
				// supply one, putExtras on the next line copies all caller extras and writes the
				// same value again.
				intent.putExtra("option",
						getIntent().getIntExtra("option", 1));

				intent.putExtras(getIntent());
				intent.setAction(getIntent().getAction());
				startActivity(intent);
				// Finishing removes the notice from the back stack, so Back from the next screen
				// does not return here.
				finish();
			}

		});

		mDoNotShowAgain = (CheckBox) findViewById(R.id.checkBoxShowWarning);
		mDoNotShowAgain
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						// Saved on each toggle, so unchecking the box before confirming reverses
						// an earlier check.
						mAuthorizationManager.saveDoNotShowUploadAlert(isChecked);
					}

				});
	}

	@Override
	public void errorRecived(int requestCode, String resultMessage) {

	}
}

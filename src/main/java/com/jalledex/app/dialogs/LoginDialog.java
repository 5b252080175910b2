/*
 * Builds a login dialog with a user name field and a password field, colours its title and title
 * divider green, and opens the soft keyboard on the user name field. Each button hands off to the
 * hosting activity, which must implement LoginDialogListener. The login button passes the two
 * field texts as they stand when it is clicked, and the cancel button only reports the cancel.
 * Neither button dismisses the dialog here.
 */
package com.jalledex.app.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.thruincandroid.application.R;

public class LoginDialog extends DialogFragment {
	
	private EditText mEditTextPassword;
	private EditText mEditTextUserName;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_login, container);
		mEditTextUserName = (EditText) view.findViewById(R.id.txt_name);
		mEditTextPassword = (EditText) view.findViewById(R.id.password);
        
        // Set title
        getDialog().setTitle(Html.fromHtml("<font color='#5bbf21'>Login</font>"));
        
        // Set title line
        int titleDividerId = getResources().getIdentifier("titleDivider", "id", "android");
        // The divider id is looked up by name in the android package at runtime; if it is missing,
        // getIdentifier gives 0, nothing is found, and the null check skips the colouring.
        View titleDivider = getDialog().getWindow().getDecorView().findViewById(titleDividerId);
        if (titleDivider != null)
            titleDivider.setBackgroundColor(getResources().getColor(R.color.green_thru));
        
        // Show soft keyboard when enter the dialog.
         mEditTextUserName.requestFocus();
         // Focus must already be on the user name field when the window asks for the keyboard, so
         // typing starts there.
         getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		Button loginBtn = (Button) view.findViewById(R.id.dialog_login_btn_login);
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cast throws ClassCastException if the host activity does not implement
				// LoginDialogListener.
				LoginDialogListener activity = (LoginDialogListener) getActivity();
				// Empty fields arrive as empty strings, not null, with no trimming or checks.
				activity.onFinishLoginDialog(mEditTextUserName.getText().toString(), mEditTextPassword.getText().toString());
			}
		});
		
		Button cancelBtn = (Button) view.findViewById(R.id.dialog_login_btn_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LoginDialogListener activity = (LoginDialogListener) getActivity();
				activity.onCancelLoginDialog();
			}
		});
        
		return view;
	}

	// Define the listener of the interface type
    // listener is the activity itself
    public interface LoginDialogListener {
    	public void onFinishLoginDialog(String user, String password);
    	public void onCancelLoginDialog();
    }
}

/*
 * Builds a dialog that asks for one folder name, with a green title and divider and the soft
 * keyboard opened on the name field. The host activity must implement NewFolderDialogListener. The
 * confirm button sends it the typed name, and the cancel button only reports the cancel. The
 * layout reuses the login button ids for its confirm and cancel buttons.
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

public class NewFolderDialog extends DialogFragment {
	
	private EditText mEditTextName;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_new_folder, container);
		mEditTextName = (EditText) view.findViewById(R.id.txt_name);
	
        
        // Set title
        getDialog().setTitle(Html.fromHtml("<font color='#5bbf21'>" + getString(R.string.dialog_title_new_folder) + "</font>"));
        
        // Set title line
        int titleDividerId = getResources().getIdentifier("titleDivider", "id", "android");
        // A divider id that is not found resolves to 0, so this lookup gives null and the
        // colouring is skipped.
        View titleDivider = getDialog().getWindow().getDecorView().findViewById(titleDividerId);
        if (titleDivider != null)
            titleDivider.setBackgroundColor(getResources().getColor(R.color.green_thru));
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme);
        
        // Show soft keyboard when enter the dialog.
         mEditTextName.requestFocus();
         // The keyboard shows on the name field, which was given focus just above.
         getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		Button loginBtn = (Button) view.findViewById(R.id.dialog_login_btn_login);
		loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cast throws ClassCastException if the host does not implement
				// NewFolderDialogListener.
				NewFolderDialogListener activity = (NewFolderDialogListener) getActivity();
				// The name is passed raw, so an empty or blank name reaches the listener
				// unchanged.
				activity.onFinishNewFolderDialog(mEditTextName.getText().toString());
			}
		});
		
		Button cancelBtn = (Button) view.findViewById(R.id.dialog_login_btn_cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NewFolderDialogListener activity = (NewFolderDialogListener) getActivity();
				activity.onCancelNewFolderDialog();
			}
		});
        
		return view;
	}

	// Define the listener of the interface type
    // listener is the activity itself
    public interface NewFolderDialogListener {
    	public void onFinishNewFolderDialog(String folderName);
    	public void onCancelNewFolderDialog();
    }
}

/*
 * Shows a title and an editable text taken from the fragment arguments, and reports whether the
 * user changed that text. The field stays disabled until enableEditable or setEditModeOn unlocks
 * it. onCreateView reads "title" and "text_to_show" and stores the text as the baseline.
 * whereChangesMade compares the field with the baseline taken by the last call of onCreateView or
 * enableEditable.
 */
package com.jalledex.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.thruincandroid.application.R;

public class EditTextFragment extends Fragment {

	private EditText mEditText;
	/**
	 * Kept apart from the view so that onCreateView and onResume can apply it again after the view
	 * is rebuilt.
	 */
	private boolean mEditModeOn = false;
	
	String mOriginalText;
	private String mShowingText;

	public void setShowingText(String showingText) {
		this.mShowingText = showingText;
	}
	
	public String getShowingText(){
		return this.mShowingText;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		// mEditText is set in onCreateView, which runs before onResume, so it exists here.
		mEditText.setEnabled(mEditModeOn);
		super.onResume();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.edit_text_fragment_layout,
				container, false);
		Bundle params = this.getArguments();

        ((TextView) rootView.findViewById(R.id.elementTitle)).setText(params
				.getString("title"));
        mEditText = (EditText) rootView.findViewById(R.id.editableShowingText);
        
        mOriginalText = params.getString("text_to_show");
        mEditText.setText(mOriginalText);
        
        mEditText.setEnabled(mEditModeOn);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

    public void enableEditable(int position) {
        mEditText.setEnabled(true);
        // Resets the baseline to the text shown now, so edits made before this call no longer
        // count as changes.
        mOriginalText = mEditText.getText().toString();
        mEditText.requestFocus();
	}

    /**
     * With no baseline, any non-empty text counts as a change: a null baseline with "a" gives
     * true, and with "" gives false.
     */
    public boolean whereChangesMade() {
        boolean ret = false;

        if (this.mOriginalText == null) {
            if (mEditText.getText().toString().length() > 0) {
                ret = true;
            }
        } else {
            ret = !this.mOriginalText.equals(mEditText.getText().toString());
        }

        return ret;
    }

    public String getShownText() {
        return mEditText.getText().toString();
    }

	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}

	public boolean isEditModeOn() {
		return mEditModeOn;
	}

	public void setEditModeOn(boolean editModeOn) {
		this.mEditModeOn = editModeOn;

		// The view may not exist yet. In that case onCreateView applies the stored flag when it
		// runs.
		if(mEditText != null)
			mEditText.setEnabled(mEditModeOn);
	}

}

package com.jalledex.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalledex.app.utils.Contants;
import com.thruincandroid.application.R;

/**
 * Shows the text of a message, public or private, given as the "messageToShow" argument.
 */
public class EmailTextFragment extends Fragment 
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.text_fragment_layout, container, false);
		// The message has no title of its own
		view.findViewById(R.id.folderTitle).setVisibility(View.GONE);
		((TextView) view.findViewById(R.id.showingText)).setText(getArguments().getString(Contants.MESSAGES.MESSAGE_TO_SHOW));
		return view;
	}
}

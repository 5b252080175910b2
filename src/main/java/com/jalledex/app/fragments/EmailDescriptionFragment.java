/*
 * Shows the details of one message, found by the "message_id" argument: tracking number, days
 * until expiry, priority, and the notification and login flags. A spinner swaps a child fragment
 * between the public text, the private text, the attachments and the recipients. onCreateView
 * loads the message and binds the views, and onActivityCreated gets the service helper. onStart
 * fills the views and shows the child for the current spinner position. The expire button asks the
 * service to expire the message and then leaves the screen.
 */
package com.jalledex.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalledex.app.ThruApplication;
import com.jalledex.app.helper.DateHelper;
import com.jalledex.app.rest.resource.MessageInfo;
import com.jalledex.app.service.ThruServiceHelper;
import com.thruincandroid.application.R;

import java.util.Date;

public class EmailDescriptionFragment extends Fragment 
							implements View.OnClickListener, AdapterView.OnItemSelectedListener {

	ThruApplication mApp;
	ThruServiceHelper mThruServiceHelper;
	
	String mMessageId;
	MessageInfo mMessageInfo;
	TextView mTrackinNo;
	TextView mWillExpire;
	Button mExpireNow;
	
	Spinner mEmailOptions;
	
	TextView mPriorityC;
	TextView mNotificationC;
	TextView mRequireLoginC;
	
	/**
	 * The order of these constants must match the spinner's item order, because spinner positions
	 * are turned into constants by index.
	 */
	enum EmailOptions {EMAIL_MESSAGE, ENCRYPTED_MESSAGE, ATTACHMENTS, RECIPIENTS}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		mThruServiceHelper = ThruServiceHelper.getInstance(getActivity());
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.email_description_acitivity, container, false);
        mApp = (ThruApplication) getActivity().getApplication();
        mMessageInfo = mApp.getCurrentUserMessageSystemInterface().getMessage(getArguments().getString("message_id"));

        mTrackinNo = ((TextView)rootView.findViewById(R.id.trackingNo));
        mWillExpire = ((TextView)rootView.findViewById(R.id.lblWillExpireIn));
        mExpireNow = ((Button)rootView.findViewById(R.id.btnExpireNow));

        mEmailOptions = ((Spinner)rootView.findViewById(R.id.spinnerEmailOptions));
        mPriorityC = ((TextView)rootView.findViewById(R.id.priorityContent));
        mNotificationC = ((TextView)rootView.findViewById(R.id.notificationsContent));
        mRequireLoginC = ((TextView)rootView.findViewById(R.id.requireLoginContent));

        ((TextView)rootView.findViewById(R.id.subjectTitle)).setText(mMessageInfo.getSubject());
        return rootView;
    }

	
	@Override
	public void onItemSelected(AdapterView<?> adapter, View v, int pos,
    		long id) {
		// Position 2, for example, maps to ATTACHMENTS. A position past the four constants would
		// throw.
		EmailOptions selectedOption = EmailOptions.values()[pos];
    	
		changeSelectedOption(selectedOption);
	}
	
	public void changeSelectedOption(EmailOptions selectedOption) {
		Fragment newFragment;
		FragmentTransaction ft;
    	
    	Bundle params;
        switch (selectedOption) {
            case EMAIL_MESSAGE:
            case ENCRYPTED_MESSAGE:
			newFragment = new EmailTextFragment();
			params = new Bundle();
            // Both text options use the same child fragment type. Only the message body passed
            // under "messageToShow" differs.
            if(selectedOption != EmailOptions.ENCRYPTED_MESSAGE)
			    params.putString("messageToShow", mMessageInfo.getPublicMessage());
            else
                params.putString("messageToShow", mMessageInfo.getPrivateMessage());

			newFragment.setArguments(params);

			// The child manager keeps the swapped views inside this fragment. Each choice replaces
			// the previous child in the same container.
			ft = getChildFragmentManager().beginTransaction();
			ft.replace(R.id.emailDescriptionExtraFragment, newFragment,
					getString(R.string.email)).commit();

			break;

            case ATTACHMENTS:
		case RECIPIENTS:
			// These children get only the id and load the message themselves, unlike the text
			// child, which receives the content directly.
			newFragment = (selectedOption == EmailOptions.RECIPIENTS) ? new EmailRecipientsFragment() : new EmailAttachmentsFragment();
			params = new Bundle();
			params.putString("message_id", mMessageInfo.getMessageId());
			newFragment.setArguments(params);

			ft = getChildFragmentManager().beginTransaction();
			ft.replace(R.id.emailDescriptionExtraFragment, newFragment,
					getString(R.string.email)).commit();

			break;
		default:
			break;
		}
	}

	
	@Override
	public void onStart() {
		super.onStart();
		
		init();
	}
	
	private void init() {
		// The expiry string is parsed once and used for both the day count and the readable date.
		Date dateExpires = DateHelper.FromString(mMessageInfo.getDateExpired());
		mTrackinNo.setText(String.format(getString(R.string.trackingNo), mMessageInfo.getTrackingNo()));
		// The days left: from today to the expiry date.
		mWillExpire.setText(String.format(getString(R.string.willExpireIn), DateHelper.daysBetweenDates(dateExpires, new Date()), DateHelper.prettyDate(dateExpires)));

        mWillExpire.setOnClickListener(this);
        mExpireNow.setOnClickListener(this);

        // An expired message disables both the expiry label and the button, so the expire action
        // cannot be clicked again here.
        if(mMessageInfo.getIsExpired()) {
            mWillExpire.setEnabled(false);
            mExpireNow.setEnabled(false);
        } else {
            mWillExpire.setEnabled(true);
            mExpireNow.setEnabled(true);
        }

        mEmailOptions.setOnItemSelectedListener(this);

        // Priority counts from 1 while the array counts from 0, so priority 2 shows entry 1. A
        // value outside the array's range throws.
        mPriorityC.setText(getActivity().getResources().getStringArray(R.array.priority)[mMessageInfo.getPriority() - 1]);
        mNotificationC.setText(mMessageInfo.getNotifyFlag()? getString(R.string.yesM) : getString(R.string.noM));
        mRequireLoginC.setText(mMessageInfo.getRequestLogin()? getString(R.string.yesM) : getString(R.string.noM));

        // Shows the child for the spinner's current position straight away, without waiting for
        // the listener to report a selection.
        changeSelectedOption( EmailOptions.values()[mEmailOptions.getSelectedItemPosition()] );
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnExpireNow:
			// The screen is left at once, without waiting for the service's result.
			mThruServiceHelper.updateMessageInformationExpired(mMessageInfo);
			getActivity().onBackPressed();
			break;

		default:
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

}

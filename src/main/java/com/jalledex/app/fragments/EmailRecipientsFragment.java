/*
 * Shows who a stored message was sent to, split into To, Cc and Bcc sections. onCreateView reads
 * the "message_id" argument and fetches the message from the current user's message system. It
 * then hands each recipient list, with its container and the inflater, to insertRecipients.
 * insertRecipients adds one row per recipient and records that row in mRecipientsViews.
 * insertRecipients reads the expiry flag from mMessageInfo, so that field must be set before it
 * runs.
 */
package com.jalledex.app.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalledex.app.ThruApplication;
import com.jalledex.app.rest.resource.MessageInfo;
import com.jalledex.app.rest.resource.MessageRecipientInfo;
import com.thruincandroid.application.R;

import java.util.ArrayList;
import java.util.HashMap;

public class EmailRecipientsFragment extends Fragment 
{
	ThruApplication mApp;
	MessageInfo mMessageInfo;
	/**
	 * Row views keyed by each recipient's message ID. A repeated ID replaces the earlier entry
	 * here, while both rows stay in the layout.
	 */
	HashMap<String, View> mRecipientsViews = new HashMap<String, View>();
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View rootView = inflater.inflate(R.layout.email_recipients_acitivity, container, false);
		mApp = (ThruApplication) getActivity().getApplication();
		
		
		// The fragment expects arguments holding "message_id", and a message that the message
		// system can return for that ID.
		String messageId= getArguments().getString("message_id");
		mMessageInfo = mApp.getCurrentUserMessageSystemInterface().getMessage(messageId);

		//to recipients
		ArrayList<MessageRecipientInfo> toRecipients = mMessageInfo.getToRecipients();
		LinearLayout ToRecipientContainer = (LinearLayout) rootView.findViewById(R.id.toRecipientsContainer);
		insertRecipients(toRecipients, ToRecipientContainer, inflater);
		
		//cc recipients
		ArrayList<MessageRecipientInfo> CcRecipients = mMessageInfo.getCcRecipients();
		LinearLayout CcRecipientContainer = (LinearLayout) rootView.findViewById(R.id.ccRecipientsContainer);
		insertRecipients(CcRecipients, CcRecipientContainer, inflater);
		
		//bcc recipients
		ArrayList<MessageRecipientInfo> bccRecipients = mMessageInfo.getBccRecipients();
		LinearLayout bccRecipientContainer = (LinearLayout) rootView.findViewById(R.id.bccRecipientsContainer);
		insertRecipients(bccRecipients, bccRecipientContainer, inflater);
		
		return rootView;
	}
	
	private void insertRecipients(ArrayList<MessageRecipientInfo> Recipients, LinearLayout recipientsContainer, LayoutInflater inflater)
	{
		for (MessageRecipientInfo recipientInfo : Recipients)
		{
			// The row is inflated with no parent, so it joins the container only through addView
			// below.
			View v = inflater.inflate(R.layout.recipient_layout, null);
			// Icon choice: a collected recipient gets the one-download icon, an uncollected one on
			// an expired message gets the expired icon, and any other recipient keeps the
			// not-expired default.
			int imageSrc = R.drawable.ic_not_expired;
			if (recipientInfo.isCollected())
			{
				imageSrc = R.drawable.ic_one_download;
			}
			else if (mMessageInfo.getIsExpired() && !recipientInfo.isCollected())
			{
				imageSrc = R.drawable.ic_expired_not_downloaded;
			}
			ImageView readStatus = (ImageView) v.findViewById(R.id.emailReadedStatus);
			readStatus.setImageResource(imageSrc);
			
			TextView recipientEmail =  (TextView) v.findViewById(R.id.recipientEmail);
			recipientEmail.setText(recipientInfo.getRecipientEmail());
			
			recipientsContainer.addView(v);
			mRecipientsViews.put(recipientInfo.getMsgID(), v);
			
		}
		
		return;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}

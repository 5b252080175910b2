/*
 * Lets the user confirm a new message and hand it to a mail app on the device. Pressing confirm
 * asks ThruServiceHelper to create a message from the static mMessageInfo and keeps the returned
 * request id. The broadcast receiver is registered only between onResume and onPause, and it
 * matches each result by that id. On success it stores the returned message id and calls SendMail,
 * which reads the message, fills its template tokens, writes an HTML copy to the cache and opens a
 * mail chooser. When the chooser returns, the message id goes back to the caller.
 */
package com.jalledex.app.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.jalledex.app.ThruApplication;
import com.jalledex.app.activity.base.InformationFragmentActivity;
import com.jalledex.app.interfaces.MessageSystemInteface;
import com.jalledex.app.rest.resource.MessageInfo;
import com.jalledex.app.rest.resource.MessageRecipientInfo;
import com.jalledex.app.security.AuthorizationManager;
import com.jalledex.app.service.ThruServiceConstants;
import com.jalledex.app.service.ThruServiceHelper;
import com.jalledex.app.utils.Contants;
import com.jalledex.app.utils.MyArrays;
import com.thruincandroid.application.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;

public class SendMailTabActivity extends InformationFragmentActivity {
	private AuthorizationManager mAuthorizationManager;
	private ThruApplication mApp;
	private ThruServiceHelper mThruServiceHelper;
	private Button mConfirAndSend;
	private CheckBox mDoNotShowAgain;
	/**
	 * Set from newMessage when confirm is pressed and zero before that; a broadcast without a
	 * request id extra also reads as 0.
	 */
	private long mRequestId;
	private String mMessageId;
	/**
	 * Only read here, when confirm is pressed, so it must be set before this screen is used.
	 */
	public static MessageInfo mMessageInfo;
	private MessageSystemInteface mMessageSystem;
	private String mStrFile;
	


	/**
	 * Handles result broadcasts from ThruServiceHelper; only the one whose request id equals
	 * mRequestId moves on to sending or to an error notice.
	 */
	BroadcastReceiver mRequestReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final int resultCode = intent.getIntExtra(
					ThruServiceHelper.EXTRA_RESULT_CODE, 0);
			String resultMessage = intent
					.getStringExtra(ThruServiceHelper.EXTRA_RESULT_MESSAGE);

			long requestId = intent.getLongExtra(
					ThruServiceHelper.EXTRA_REQUEST_ID, 0);

			// Runs for every result broadcast, before the request id is checked.
			DiscardMessage();
			if (requestId == mRequestId) {
				if (resultCode == ThruServiceConstants.RESPONSE_CODE) {
					// SendMail reads and deletes the message by this id, so it must be set before
					// that call.
					mMessageId = intent.getStringExtra("com.jalledex.app.service.ID_EXTRA");
					SendMail();
	                 
				} else {
					setInformationNotice(resultMessage);
				}
			}
		}
	};

	@Override
	protected boolean isParentActivity() {
		return false;
	}

	@Override
	protected void onResume() {
		IntentFilter updatefilter = new IntentFilter(
				ThruServiceHelper.ACTION_REQUEST_RESULT);
		// Paired with the unregister in onPause, so results that arrive while the screen is paused
		// are not received here.
		registerReceiver(mRequestReceiver, updatefilter);
		
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (mRequestReceiver != null) {
			try {
				unregisterReceiver(mRequestReceiver);
			} catch (IllegalArgumentException e) {
				Log.d("Folder", e.getLocalizedMessage(), e);
			}
		}
		super.onPause();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_send_mail_tab);
		mApp = (ThruApplication) getApplication();
		mAuthorizationManager = new AuthorizationManager(this);
		mMessageSystem = mApp.getCurrentUserMessageSystemInterface();
		mConfirAndSend = (Button) findViewById(R.id.btnConfirmAndSend);
		mConfirAndSend.setOnClickListener(new View.OnClickListener() {					
			@Override
			public void onClick(View v) {
				// mThruServiceHelper is assigned later in onCreate, but a click can only arrive
				// after onCreate has returned.
				mRequestId = mThruServiceHelper.newMessage(mMessageInfo,"");
				setRefreshing("Loading");				
			}
		});
		mThruServiceHelper = ThruServiceHelper.getInstance(this);
		mDoNotShowAgain = (CheckBox) findViewById(R.id.checkBoxShowWarning);
		mDoNotShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The choice is stored as soon as the box changes, not when the screen closes.
				mAuthorizationManager.saveDoNotShowAlert(isChecked);
				
			}
		});

	}

	@Override
	public void errorRecived(int errorcode, String resultMessage) {

	}

	// Send mail

	public void SendMail() {
        // The message is fetched before the delete call, and everything below reads from m.
        MessageInfo m = mMessageSystem.getMessage(mMessageId);
        mMessageSystem.deleteMessage(mMessageId);
	   Intent sendIntent = new Intent(Intent.ACTION_SEND);
	   sendIntent.setType("text/html");		
	   // Recipient lists are joined into one string and split back into an array through MyArrays,
	   // for To here and for Cc and Bcc below.
	   sendIntent.putExtra(Intent.EXTRA_EMAIL,MyArrays.stringToArray(MyArrays.arrayToString(m.getToRecipients().toArray())));
	   sendIntent.putExtra(Intent.EXTRA_CC,MyArrays.stringToArray(MyArrays.arrayToString(m.getCcRecipients().toArray())));
	   sendIntent.putExtra(Intent.EXTRA_BCC,MyArrays.stringToArray(MyArrays.arrayToString(m.getBccRecipients().toArray())));
	   sendIntent.putExtra(Intent.EXTRA_SUBJECT,m.getSubject());
	   // The password token is filled from the first recipient: the first To, else the first Cc,
	   // else the first Bcc. With none kept, the token stays.
	   ArrayList<MessageRecipientInfo> recipients = new ArrayList<MessageRecipientInfo>(m.getToRecipients());
	   recipients.addAll(m.getCcRecipients());
	   recipients.addAll(m.getBccRecipients());
	   if(m.getMsgTextTemplate().contains("<thru:passwordToken/>") && !recipients.isEmpty())
		   m.setMsgTextTemplate(m.getMsgTextTemplate().replace("<thru:passwordToken/>", recipients.get(0).getMsgRecipientLevelPublicId()));
	   
	   if(m.getMsgTextTemplate().contains("<thru:bodyToken/>"))
		   m.setMsgTextTemplate(m.getMsgTextTemplate().replace("<thru:bodyToken/>",m.getPublicMessage()));
	   // The HTML template holds the tokens entity-escaped, so the search uses the escaped forms.
	   if(m.getMsgHtmlTemplate().contains("&lt;thru:passwordToken/&gt;") && !recipients.isEmpty())
		   m.setMsgHtmlTemplate(m.getMsgHtmlTemplate().replace("&lt;thru:passwordToken/&gt;", recipients.get(0).getMsgRecipientLevelPublicId()));
	   
	   if(m.getMsgHtmlTemplate().contains("&lt;thru:bodyToken/&gt;"))
		   m.setMsgHtmlTemplate(m.getMsgHtmlTemplate().replace("&lt;thru:bodyToken/&gt;",m.getPublicMessage()));
	   
	   // Setting 0 selects the HTML template. The first fromHtml decodes entities and the second
	   // renders the markup. For example, "&lt;b&gt;x" becomes "<b>x", which becomes a bold "x".
	   if(mApp.getLocalSettings().getMessageTemplate() == 0)
		   sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(Html.fromHtml(m.getMsgHtmlTemplate()).toString()));
	   else sendIntent.putExtra(Intent.EXTRA_TEXT, m.getMsgTextTemplate());
	   
	   // The file is overwritten on every send, in the app's own cache, which other apps cannot
	   // read. Write failures are only logged, and the send goes ahead anyway.
	   mStrFile = getCacheDir().getAbsolutePath()+ "/temp";		     
	     File objFile = new File(mStrFile);  
	     if(!objFile.exists())
	     {
	     // Creates the temp folder under the cache directory when it is missing.
	     objFile.mkdirs();
	     }
	     // The final path is the cache directory followed by /temp/report.html.
	     mStrFile +="/report.html";
	   
	   try{
		   FileOutputStream fos = new FileOutputStream(mStrFile);
		   Writer out = new OutputStreamWriter(fos, "UTF-8");
		   // One fromHtml pass is written, so entities are decoded and tags are stripped; for
		   // example, "&lt;b&gt;x" is written as "<b>x".
		   out.write(Html.fromHtml(m.getMsgHtmlTemplate()).toString());
		   out.flush();
		   out.close();
	   }
	   catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	   catch (UnsupportedEncodingException e) {
		   e.printStackTrace();
	   } catch (IOException e) {
		   e.printStackTrace();
	   }	
	   try {
		   // The request code brings the chooser's return to onActivityResult.
		   startActivityForResult(Intent.createChooser(sendIntent, "Send mail..."), Contants.NEW_MESSAGE_ANDROID.NEW_MESSAGE);
		   
		   }
	       catch (android.content.ActivityNotFoundException ex) {
		         // Reached when no app can take the send intent.
		         Toast.makeText(SendMailTabActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		   }
	   
	   
	   

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {	 
		switch (requestCode) {
		// resultCode is not checked: any return from the chooser, cancel included, reports
		// RESULT_OK with the message id and closes this screen.
		case Contants.NEW_MESSAGE_ANDROID.NEW_MESSAGE:
			Intent result = new Intent();
			result.putExtra("com.jalledex.app.service.ID_EXTRA", mMessageId);
			setResult(Activity.RESULT_OK,result);
			finish();
			break;
		
		default:
			break;
		}

	}

	@Override
	public void onBackPressed() {
		// Back reports a cancel and passes the launching intent back as the result data.
		setResult(Activity.RESULT_CANCELED,getIntent());		
		super.onBackPressed();
	}

}

/*
 * Lets the user write a message, gathering its recipients, subject, public or private text, expiry
 * date, priority, login and download-notification flags, and attachments, then sends it in one of
 * two ways. Attachment ids arrive in the launch intent or come back from the file-chooser, camera
 * and upload screens. They are turned into FileInfo rows that are kept both in mArrayFiles and as
 * views in mAttachedFiles. Send either queues the message through ThruServiceHelper and waits for
 * a matching broadcast, or hands it to SendMailTabActivity. A ready message is then passed to an
 * external mail app, and the activity finishes after the server copy is marked complete.
 */
package com.jalledex.app.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garsarex.chipsedittextlibrary.ChipsAdapter;
import com.garsarex.chipsedittextlibrary.ChipsItem;
import com.garsarex.chipsedittextlibrary.ChipsMultiAutoCompleteTextview;
import com.jalledex.app.ThruApplication;
import com.jalledex.app.activity.base.InformationFragmentActivity;
import com.jalledex.app.helper.DateHelper;
import com.jalledex.app.interfaces.FileSystemInterface;
import com.jalledex.app.interfaces.MessageSystemInteface;
import com.jalledex.app.rest.resource.FileInfo;
import com.jalledex.app.rest.resource.MessageInfo;
import com.jalledex.app.rest.resource.MessageRecipientInfo;
import com.jalledex.app.security.AuthorizationManager;
import com.jalledex.app.service.ThruServiceConstants;
import com.jalledex.app.service.ThruServiceHelper;
import com.jalledex.app.utils.AlertDialogManager;
import com.jalledex.app.utils.Contants;
import com.jalledex.app.utils.MyArrays;
import com.jalledex.app.widgets.DatePickerFragment;
import com.thruincandroid.application.R;

import de.ankri.views.Switch;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.localfile.LocalFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class NewEmailActivity extends InformationFragmentActivity implements
		AdapterView.OnItemSelectedListener {

	private ThruApplication mApp;
	ChipsMultiAutoCompleteTextview mBcc;
	ChipsMultiAutoCompleteTextview mCc;

	/**
	 * Created in onCreate on the main thread, so runnables posted to it from
	 * InitAttachmentsAndAdapters run on the UI thread.
	 */
	private Handler mTimer;
	ChipsMultiAutoCompleteTextview mTo;
	Spinner mPriority;
	

	DatePickerFragment newFragment;
	EditText mSubject;

	Switch mRequireLogin;
	Switch mNotifyOnFilesDonwload;
	public TextView mExpirationDate;

	private ThruServiceHelper mThruServiceHelper;
	/**
	 * Pattern used for the expiration label: abbreviated weekday, day of month, abbreviated month
	 * name and four-digit year.
	 */
	public static final String DATE_FORMAT = "EEE, d MMM yyyy";
	private MessageSystemInteface mMessageSystem;
	private AuthorizationManager mAuthorizationManager;

	EditText mPublicContent;
	EditText mPrivateContent;

	Spinner mTypeOfCompouse;
	private Intent mMyLocalIntent;
	private ArrayList<String> mFolders;
	private ArrayList<String> mFiles;
	/**
	 * Maps a file id to the attachment row view created for it, so the row's remove button can
	 * take that view out of the container.
	 */
	private HashMap<String, View> mAttachedFiles;
	/**
	 * The attachments that will be sent; createView adds a row for each entry, and the row's
	 * remove button takes the entry out again.
	 */
	private HashSet<FileInfo> mArrayFiles = new HashSet<FileInfo>();
	AlertDialogManager mAlert = new AlertDialogManager();
	Button mConfirAndSend;
	/**
	 * Static, so the value is shared by every instance of this activity; it is written to and read
	 * back from the saved instance state.
	 */
	private static String mFolder = null;
	private static String DEBUG_TAG = "NEW EMAIL";
	Date mDate;
	/**
	 * Id returned by ThruServiceHelper.newMessage, used to tell this screen's result broadcast
	 * apart from any other request's.
	 */
	private long mRequestId;
	/**
	 * Set by SendMail and used later by onActivityResult to mark the message complete once the
	 * mail chooser or SendMailTabActivity returns.
	 */
	private String mMessageId;

	/**
	 * Registered in onResume and unregistered in onPause, so results that arrive while the screen
	 * is paused are not seen here.
	 */
	BroadcastReceiver mRequestReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			int resultCode = intent.getIntExtra(
					ThruServiceHelper.EXTRA_RESULT_CODE, 0);
			String resultMessage = intent
					.getStringExtra(ThruServiceHelper.EXTRA_RESULT_MESSAGE);
			long resultRequestId = intent.getLongExtra(
					ThruServiceHelper.EXTRA_REQUEST_ID, 0);
			// A broadcast without a request id reads as 0, so it only matches while no request has
			// been made yet.
			if (resultRequestId == mRequestId) {
				if (resultCode == ThruServiceConstants.RESPONSE_CODE) {
					String messageId = intent
							.getStringExtra("com.jalledex.app.service.ID_EXTRA");
					// A success without a usable message id is dropped without notice; only a
					// non-success code shows its message.
					if (messageId != null && !messageId.equals("")) {
						SendMail(messageId);
					}
				} else {
					setInformationNotice(resultMessage);
				}
			}
		}
	};

	/**
	 * Saves the attachment list as a single string, along with the static folder and the subject,
	 * so onRestoreInstanceState can rebuild the attachment rows.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("FILES", MyArrays.arrayToString(mArrayFiles
				.toArray()));
		outState.putString("FOLDER", mFolder);
		outState.putString("SUBJECT", mSubject.getText().toString());
	}

	/**
	 * Runs after onCreate, which skipped creating rows on a restore, so the rows are built only
	 * once here. Each saved entry is trimmed and looked up as a file-or-folder id, and entries the
	 * database cannot resolve are dropped.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null
				&& savedInstanceState.containsKey("FILES")) {
			mFolder = savedInstanceState.getString("FOLDER");
			mSubject.setText(savedInstanceState.getString("SUBJECT"));
			String[] array = MyArrays.stringToArray(savedInstanceState
					.getString("FILES"));
			mArrayFiles = new HashSet<FileInfo>();
			mAttachedFiles = new HashMap<String, View>();
			FileInfo f;
			if (array != null) {
				for (String s : array) {
					f = mApp.getCurrentUserDataBase().getFileOrFolderInfo(
							s.trim());
					if (f != null && !mArrayFiles.contains(s)) {
						mArrayFiles.add(f);
					}
				}
			}
			// The row map was just replaced with an empty one, so every restored attachment gets a
			// fresh row view.
			for (FileInfo fileInfo : mArrayFiles) {
				createView(fileInfo);
			}
		} else {
			mFolder = null;
		}

	}

	/**
	 * mApp and the message system must be set before init and the click handlers run, and the view
	 * fields must be bound before init writes the expiration label.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mMyLocalIntent = getIntent();
		setContentView(R.layout.new_email_activity);
		mApp = (ThruApplication) getApplication();
		mMessageSystem = mApp.getCurrentUserMessageSystemInterface();
		mAttachedFiles = new HashMap<String, View>();

		// Both lists go through a HashSet to drop duplicate ids, which also loses their order; for
		// example files [a, b, a] become two entries in any order.
		if (getIntent().getExtras() != null) {
			mFiles = getIntent().getExtras().getStringArrayList("files");
			mFolders = getIntent().getExtras().getStringArrayList("folders");
			HashSet<String> hs = new HashSet<String>();
			hs.addAll(mFiles);
			mFiles.clear();
			mFiles.addAll(hs);
			hs.clear();
			hs.addAll(mFolders);
			mFolders.clear();
			mFolders.addAll(hs);
		} else {

			mFiles = new ArrayList<String>();
			mFolders = new ArrayList<String>();
		}

		mTimer = new Handler();

		mTo = (ChipsMultiAutoCompleteTextview) findViewById(R.id.emailToEntry);
		mCc = (ChipsMultiAutoCompleteTextview) findViewById(R.id.emailCcEntry);
		mBcc = (ChipsMultiAutoCompleteTextview) findViewById(R.id.emailBccEntry);
		mSubject = (EditText) findViewById(R.id.emailSubjectEntry);
		mPublicContent = (EditText) findViewById(R.id.messageContent);
		mPrivateContent = (EditText) findViewById(R.id.privateContent);
		mRequireLogin = (Switch) findViewById(R.id.switchRequireLogin);
		mNotifyOnFilesDonwload = (Switch) findViewById(R.id.switchNotifyOnDownload);
		mExpirationDate = (TextView) findViewById(R.id.expirationDateLbl);
		mPriority = (Spinner) findViewById(R.id.emailPriority);
		mTypeOfCompouse = (Spinner) findViewById(R.id.compouseType);
		mConfirAndSend = (Button) findViewById(R.id.btnConfirmAndSend);

		((ImageButton) findViewById(R.id.btnAddTo)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.btnAddCc)).setOnClickListener(this);
		((ImageButton) findViewById(R.id.btnAddBcc)).setOnClickListener(this);
		mExpirationDate.setOnClickListener(this);
		mConfirAndSend.setOnClickListener(this);
		mTypeOfCompouse.setOnItemSelectedListener(this);
		newFragment = new DatePickerFragment();
		// Download notification starts on. Priority starts at position 2, which onClick sends as
		// priority 3.
		mNotifyOnFilesDonwload.setChecked(true);
		mPriority.setSelection(2);

		

		// On a restore the attachment rows are rebuilt by onRestoreInstanceState, so init must not
		// create them as well.
		boolean createViews = savedInstanceState == null;

		init(createViews);

		mThruServiceHelper = ThruServiceHelper.getInstance(NewEmailActivity.this);

		// Settings value 1 forces the login switch off and 2 forces it on, both locking the
		// switch. Value 3 sets the user's default and leaves the switch editable; any other value
		// leaves the layout's state.
		switch (mApp.getMessageSettings().getMsgRequestLoginTypet()) {

		case 1:
			mRequireLogin.setChecked(false);
			mRequireLogin.setEnabled(false);
			break;
		case 2:
			mRequireLogin.setChecked(true);
			mRequireLogin.setEnabled(false);
			break;
		case 3:
			mRequireLogin.setChecked(mApp.getMessageSettings()
					.getMsgRequestLoginUserChoiceDefault());
			break;
		default:
			break;
		}
		// The action bar Up button exists only from Honeycomb on; pressing it is routed to
		// onBackPressed by onOptionsItemSelected.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}
	
	/**
	 * Reads every contact email off the UI thread, then posts back to mTimer so the three
	 * recipient fields get their shared ChipsAdapter on the UI thread.
	 */
	class InitAttachmentsAndAdapters extends Thread {

		ArrayList<ChipsItem> emails;

		@Override
		public void run() {

			ArrayList<String> emailsStr = getEmails();
			emails = new ArrayList<ChipsItem>();
			for (String email : emailsStr) {
				emails.add(new ChipsItem(email, R.drawable.ic_email));
			}
			mTimer.post(new Runnable() {

				@Override
				public void run() {

					ChipsAdapter chipsAdapter = new ChipsAdapter(
							NewEmailActivity.this, emails);
					mTo.setAdapter(chipsAdapter);
					mCc.setAdapter(chipsAdapter);
					mBcc.setAdapter(chipsAdapter);
				}
			});
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.new_email_menu, menu);

		return true;

	}

	/**
	 * Each attachment source requires a subject first, because the subject is forwarded to
	 * UploadingFileToAttachActivity. The result stays false for these items, so they are also
	 * passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		Intent intent;
		switch (item.getItemId()) {
		case android.R.id.home:
			
			onBackPressed();
			result = true;
			
			break;
		// ConfirmImageActivity is set up through its static showcamera flag before launch; the
		// picked or captured file's path comes back in the URI extra.
		case R.id.choosePhoto:
			if (!mSubject.getText().toString().equals("")) {
				ConfirmImageActivity.showcamera = false;
				intent = new Intent(this, ConfirmImageActivity.class);
				intent.putExtra("Option", ConfirmImageActivity.SELECT_PICTURE);
				
				this.startActivityForResult(intent, Contants.PHOTO_VIDEO.CHOOSE);
			} else {
				setErrorNotice(getString(R.string.subjectError));
			}

			break;
		case R.id.takePhoto:
			if (!mSubject.getText().toString().equals("")) {
				ConfirmImageActivity.showcamera = false;
				intent = new Intent(this, ConfirmImageActivity.class);
				intent.putExtra("Option", ConfirmImageActivity.MAKE_PICTURE);
				this.startActivityForResult(intent, Contants.PHOTO_VIDEO.TAKE);
			} else {
				setErrorNotice(getString(R.string.subjectError));
			}
			break;
		case R.id.takeVideo:
			if (!mSubject.getText().toString().equals("")) {
				ConfirmImageActivity.showcamera = false;
				intent = new Intent(this, ConfirmImageActivity.class);
				intent.putExtra("Option", ConfirmImageActivity.MAKE_VIDEO);
				this.startActivityForResult(intent, Contants.PHOTO_VIDEO.VIDEO);
			} else {
				setErrorNotice(getString(R.string.subjectError));
			}
			break;
		case R.id.newAttachment:
			if (!mSubject.getText().toString().equals("")) {
				// Clears the stored localIds preference before the file chooser opens.
				destroyLocalIds();
				Intent getContentIntent = new Intent(this, FileChooserActivity.class);
				getContentIntent.putExtra(FileChooserActivity._MultiSelection, true);
				// The chooser is rooted at external storage and allows multi-selection; its picked
				// LocalFile list comes back under _Results.
				getContentIntent.putExtra(FileChooserActivity._Rootpath, (Parcelable) new LocalFile(Environment.getExternalStorageDirectory()));
				this.startActivityForResult(getContentIntent, Contants.FILE_CHOOSER.FILE_CHOOSER);
			} else {
				setErrorNotice(getString(R.string.subjectError));
			}

			break;
		}
		if (!result)
			result = super.onOptionsItemSelected(item);

		return result;
	}

	/**
	 * Dispatches on request code. Picked or captured files go to the upload screen, and uploaded
	 * file ids become attachment rows. Picked contacts are appended to To, Cc or Bcc. The send
	 * screens' results complete the message and finish the activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case Contants.FILE_CHOOSER.FILE_CHOOSER:
			if (resultCode == Activity.RESULT_OK) {
				List<LocalFile> files = (List<LocalFile>) data.getSerializableExtra(FileChooserActivity._Results);
				if (files!=null && !files.isEmpty()){
					Intent uploadAttachmentActivity = new Intent(this,
							UploadingFileToAttachActivity.class);
					// The picked list is passed on unchanged so the upload screen can upload every
					// selected file.
					uploadAttachmentActivity.putExtra(FileChooserActivity._Results, data.getSerializableExtra(FileChooserActivity._Results));
					uploadAttachmentActivity.putExtra("Subject",
							mSubject.getText().toString());
					this.startActivityForResult(uploadAttachmentActivity, Contants.NEW_MESSAGE.NEW_ATTACHMENT);
				}
			}
			break;
		// The three contact cases differ only in which chips field receives the address.
		case Contants.CONTACTS.TO_CONTACT: {
			// Let's read the returned data
			if (resultCode == Activity.RESULT_OK) {
				
				String email = "";
				Cursor cursor = null;
				try {
				// Get the URI that points to the selected contact
				Uri result = data.getData();
				cursor = getContentResolver().query(result, null, null, null,
						null);
				// The picker was limited to the email content type, so the returned URI points at
				// an email row, and the first row's DATA column is the address.
				int emailIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
				// let's just get the first email
				if (cursor.moveToFirst()) {
					email = cursor.getString(emailIdx);
					
				} else {
					Log.w(DEBUG_TAG, "No results");
				}
				} catch (Exception e) {
					Log.e(DEBUG_TAG, "Failed to get email data", e);
				} finally {
					if (cursor != null) {
						cursor.close();
					}
					// Runs in finally, so a failed query also ends in the "No email found" toast,
					// because email is still empty.
					if (email.length() == 0) {
						Toast.makeText(this, "No email found for contact.",
								Toast.LENGTH_LONG).show();
					} else {
						mTo.setText(mTo.getText()+ (!mTo.getText().toString().equals("") && !mTo.getText().toString().equals("") && !mTo.getText().toString().trim().endsWith(",")? "," : "") + email);
						// Any exception from turning the text into chips is swallowed, leaving the
						// plain text in the field.
						try{
						mTo.setChips();
						}catch (Exception e) {
						}
						
					}
				}

			}
		}
			break;
		case Contants.CONTACTS.CC_CONTACT: {
			// Let's read the returned data
			if (resultCode == Activity.RESULT_OK) {
				
				String email = "";
				Cursor cursor = null;
				try {
				// Get the URI that points to the selected contact
				Uri result = data.getData();
				cursor = getContentResolver().query(result, null, null, null,
						null);
				int emailIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
				// let's just get the first email
				if (cursor.moveToFirst()) {
					email = cursor.getString(emailIdx);
					
				} else {
					Log.w(DEBUG_TAG, "No results");
				}
				} catch (Exception e) {
					Log.e(DEBUG_TAG, "Failed to get email data", e);
				} finally {
					if (cursor != null) {
						cursor.close();
					}
					if (email.length() == 0) {
						Toast.makeText(this, "No email found for contact.",
								Toast.LENGTH_LONG).show();
					} else {
						mCc.setText(mCc.getText()+  (!mCc.getText().toString().equals("") && !mCc.getText().toString().equals("") && !mCc.getText().toString().trim().endsWith(",")? "," : "") + email);
						try{
						mCc.setChips();
						}catch (Exception e) {
						}
						
					}
				}

			}
		}break;
		case Contants.CONTACTS.BCC_CONTACT: {
			// Let's read the returned data
			if (resultCode == Activity.RESULT_OK) {
				
				String email = "";
				Cursor cursor = null;
				try {
				// Get the URI that points to the selected contact
				Uri result = data.getData();
				cursor = getContentResolver().query(result, null, null, null,
						null);
				int emailIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
				// let's just get the first email
				if (cursor.moveToFirst()) {
					email = cursor.getString(emailIdx);
					
				} else {
					Log.w(DEBUG_TAG, "No results");
				}
				} catch (Exception e) {
					Log.e(DEBUG_TAG, "Failed to get email data", e);
				} finally {
					if (cursor != null) {
						cursor.close();
					}
					if (email.length() == 0) {
						Toast.makeText(this, "No email found for contact.",
								Toast.LENGTH_LONG).show();
					} else {
						mBcc.setText(mBcc.getText()+  (!mBcc.getText().toString().equals("") && !mBcc.getText().toString().equals("") && !mBcc.getText().toString().trim().endsWith(",")? "," : "") + email);
						try{
						mBcc.setChips();
						}catch (Exception e) {
						}
						
					}
				}

			}
		}break;
		// Photos, camera shots and videos take the same path as the file chooser, wrapped as a
		// one-item LocalFile list.
		case Contants.PHOTO_VIDEO.CHOOSE:
		case Contants.PHOTO_VIDEO.TAKE:
		case Contants.PHOTO_VIDEO.VIDEO:
		{
			if (resultCode == Activity.RESULT_OK) {
				String filepath = data.getStringExtra("URI");
				if (filepath !=null){
					ArrayList<LocalFile> files_choose = new ArrayList<LocalFile>();
					files_choose.add(new LocalFile(filepath));
					Intent uploadAttachmentActivity = new Intent(this,
							UploadingFileToAttachActivity.class);
					uploadAttachmentActivity.putExtra(FileChooserActivity._Results, files_choose);
					uploadAttachmentActivity.putExtra("Subject",
							mSubject.getText().toString());
					this.startActivityForResult(uploadAttachmentActivity, Contants.NEW_MESSAGE.NEW_ATTACHMENT);
				}else {
					setErrorNotice("failed to take photo or video");
				}
			}
		}
		break;
		// Each returned id is looked up in the local database, and ids it cannot resolve are
		// skipped. A cancelled upload shows its ERROR extra when one is present.
		case Contants.NEW_MESSAGE.NEW_ATTACHMENT:
			if (resultCode == Activity.RESULT_OK) {

				ArrayList<String> fileIds = data
						.getStringArrayListExtra("fileId");

				FileSystemInterface fs = mApp
						.getCurrentUserDataBase();
				FileInfo fileInfo = null;

				if (fileIds != null) {
					for (String fileId : fileIds) {
						fileInfo = fs.getFileOrFolderInfo(fileId);

						if (fileInfo != null) {
							try {
								Thread.sleep(500);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							createView(fileInfo);
							mArrayFiles.add(fileInfo);

						}

					}

				} else {
					Log.e("NEW EMAIL", "fileIds null");
				}

			}
			if(resultCode == Activity.RESULT_CANCELED){
				if(data.hasExtra("ERROR"))
					setErrorNotice(data.getStringExtra("ERROR"));
			}
			break;
		// Whatever the mail chooser reports, the message that SendMail handed out is marked
		// complete and the screen closes.
		case Contants.NEW_MESSAGE_ANDROID.NEW_EMAIL: 
			// the mail chooser has returned, the message is complete
			if (mMessageId != null) {
				mThruServiceHelper.CompleteMessage(mMessageId);
			}
			finish();
			break;

		// On OK the id returned by SendMailTabActivity is completed. A cancel leaves the user on
		// this screen, and any other code completes mMessageId if one exists and then finishes.
		case Contants.NEW_MESSAGE_ANDROID.NEW_MESSAGE:
			if (resultCode == Activity.RESULT_OK) {
				
				String messageId = data
						.getStringExtra("com.jalledex.app.service.ID_EXTRA");
				if ((messageId != null)) {
					mThruServiceHelper.CompleteMessage(messageId);
				}
				finish();

			} else if (resultCode != Activity.RESULT_CANCELED) {
				if (mMessageId != null) {
					mThruServiceHelper.CompleteMessage(mMessageId);
				}
				finish();
			}
			break;
		default:
			break;
		}

	}
	
	/**
	 * Sets the default expiration date, loads the attachment FileInfos for the launch ids with
	 * folders first, and starts the contact load.
	 */
	private void init(boolean createViews){
		
		newFragment.addDays(mApp
			.getMessageSettings().getDefaultExpirationIntervalDays());
	   // addDays runs on every init call, so the label shows the fragment's date after the
	   // configured default interval has been added.
	   String date = DateFormat.format(DATE_FORMAT, newFragment.getDate())
		.toString();
		mExpirationDate.setText(date);
	FileSystemInterface fs = mApp.getCurrentUserDataBase();
	ArrayList<FileInfo> filesArr = fs
		.getFileInfosFromIDsList(mFiles);
	ArrayList<FileInfo> foldersArr = fs
		.getFileInfosFromIDsList(mFolders);
	ArrayList<FileInfo> fileInfos = new ArrayList<FileInfo>();
	fileInfos.addAll(foldersArr);
	fileInfos.addAll(filesArr);
	// The set replaces any earlier contents; on a restore onRestoreInstanceState replaces it again
	// with the saved list.
	mArrayFiles = new HashSet<FileInfo>(fileInfos);
	if (createViews) {
		for (FileInfo fileInfo : fileInfos) {
			createView(fileInfo);
		}
	}
	// Started every time, including on a restore, so the recipient adapters are always rebuilt.
	new InitAttachmentsAndAdapters().start();
	}

	/**
	 * Send needs a non-empty To field and a subject. It then builds a MessageInfo from every
	 * control and either queues it straight to the service or opens SendMailTabActivity, depending
	 * on AuthorizationManager.getDoNotShowAlert.
	 */
	@Override
	public void onClick(View v) {
		super.onClick(v);
		android.content.Intent contactPickerIntent;
		switch (v.getId()) {
		case R.id.btnConfirmAndSend:
			if (mTo==null || mTo.getText().toString().length() < 1) {
				setErrorNotice(getString(R.string.toError));
			} else if (mSubject.getText().toString().equals("")) {
				setErrorNotice(getString(R.string.subjectError));
			} else {
				MessageInfo messageInfo = new MessageInfo();
				if (mTo!=null &&mTo.getText().toString().length() > 0) {
					String[] toArray = MyArrays.stringToArray(mTo
							.getText().toString());
					ArrayList<MessageRecipientInfo> to = new ArrayList<MessageRecipientInfo>();
					for (String toRecipent : toArray) {
						MessageRecipientInfo mr = new MessageRecipientInfo();
						if (toRecipent.trim().length() > 0) {
							mr.setRecipientEmail(toRecipent.trim());
							to.add(mr);
						}

					}
					messageInfo.setToRecipients(to);
					// The untrimmed split entries are stored in the message system's email list,
					// blanks included.
					mMessageSystem.insertEmailList(toArray);
				}

				if (mCc!=null && mCc.getText().toString().length() > 0) {
					String[] ccArray = MyArrays.stringToArray(mCc
							.getText().toString());
					ArrayList<MessageRecipientInfo> cc = new ArrayList<MessageRecipientInfo>(
							ccArray.length);
					for (String ccRecipent : ccArray) {
						MessageRecipientInfo mr = new MessageRecipientInfo();
						if (ccRecipent.trim().length() > 0) {
							mr.setRecipientEmail(ccRecipent.trim());
							cc.add(mr);
						}
					}
					messageInfo.setCcRecipients(cc);
					mMessageSystem.insertEmailList(ccArray);
				}

				if (mBcc!=null && mBcc.getText().toString().length() > 0) {
					String[] bccArray = MyArrays.stringToArray(mBcc
							.getText().toString());
					ArrayList<MessageRecipientInfo> bcc = new ArrayList<MessageRecipientInfo>(
							bccArray.length);
					for (String bccRecipent : bccArray) {
						MessageRecipientInfo mr = new MessageRecipientInfo();
						if (bccRecipent.trim().length() > 0) {
							mr.setRecipientEmail(bccRecipent.trim());
							bcc.add(mr);
						}
					}
					messageInfo.setBccRecipients(bcc);
					mMessageSystem.insertEmailList(bccArray);
				}

				messageInfo.setDateExpired(DateHelper
						.ToString(newFragment.getDate()));
				messageInfo.setNotifyFlag(mNotifyOnFilesDonwload.isChecked());
				// The spinner position is zero-based and the sent priority is one-based: position
				// 0 sends 1 and the default position 2 sends 3.
				messageInfo.setPriority(mPriority.getSelectedItemPosition() + 1);
				messageInfo.setPublicMessage(mPublicContent.getText()
						.toString());
				messageInfo.setPrivateMessage(mPrivateContent.getText()
						.toString());
				messageInfo.setRequestLogin(mRequireLogin.isChecked());
				messageInfo.setSendByClient(true);
				messageInfo.setSubject(mSubject.getText().toString());

				ArrayList<FileInfo> files = new ArrayList<FileInfo>();
				ArrayList<FileInfo> folders = new ArrayList<FileInfo>();
				// Attachments are split by isFile into files and folders because MessageInfo keeps
				// them in separate lists.
				for (FileInfo fileInfo : mArrayFiles) {
					if (fileInfo.isFile()) {
						files.add(fileInfo);
					} else {
						folders.add(fileInfo);
					}
				}
				messageInfo.setFilesAttached(files);
				messageInfo.setFolderAttached(folders);
				
				// Needs mAuthorizationManager, which onResume creates. The stored request id lets
				// mRequestReceiver pick out this request's result, which then leads to SendMail.
				if (mAuthorizationManager.getDoNotShowAlert()) {
					mRequestId = mThruServiceHelper.newMessage(messageInfo,"");
					setRefreshing("Loading");
				} else {
					// The message goes to SendMailTabActivity through a static field instead of
					// the intent extras.
					Intent i = new Intent(this,SendMailTabActivity.class);
					SendMailTabActivity.mMessageInfo = messageInfo;
					startActivityForResult(i,Contants.NEW_MESSAGE_ANDROID.NEW_MESSAGE);
				}
			}
			break;
		// The three add buttons open the contacts picker limited to email rows; the request code
		// tells onActivityResult which field gets the address.
		case R.id.btnAddTo:
			contactPickerIntent = new android.content.Intent(
					android.content.Intent.ACTION_PICK,
					android.provider.ContactsContract.Contacts.CONTENT_URI);
			contactPickerIntent.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
			startActivityForResult(contactPickerIntent, Contants.CONTACTS.TO_CONTACT);
			break;
		case R.id.btnAddCc:
			contactPickerIntent = new android.content.Intent(
					android.content.Intent.ACTION_PICK,
					android.provider.ContactsContract.Contacts.CONTENT_URI);
			contactPickerIntent.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
			startActivityForResult(contactPickerIntent, Contants.CONTACTS.CC_CONTACT);
			break;
		case R.id.btnAddBcc:
			contactPickerIntent = new android.content.Intent(
					android.content.Intent.ACTION_PICK,
					android.provider.ContactsContract.Contacts.CONTENT_URI);
			contactPickerIntent.setType(ContactsContract.CommonDataKinds.Email.CONTENT_TYPE);
			startActivityForResult(contactPickerIntent, Contants.CONTACTS.BCC_CONTACT);
			break;
		// The date picker writes the chosen date into the mExpirationDate label, and newFragment
		// keeps the date that onClick later sends.
		case R.id.expirationDateLbl:
			newFragment.show(getSupportFragmentManager(), "datePicker",
					mExpirationDate, mDate);
			break;

		}

	}

	/**
	 * Unregistering throws IllegalArgumentException when the receiver is not registered; it is
	 * logged and ignored so onPause always reaches super.
	 */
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

	/**
	 * Inflates an attachment row showing the file name, adds it to the attachments container and
	 * records it in mAttachedFiles under its file id.
	 */
	public void createView(final FileInfo fileInfo) {
		if (!mAttachedFiles.containsKey(fileInfo.toString())) {
			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final LinearLayout container = (LinearLayout) findViewById(R.id.attachmentsViewContet);

			View attachedView = inflater.inflate(R.layout.attachment_layout,
					null, false);
			TextView attachmentName = (TextView) attachedView
					.findViewById(R.id.attachmentName);
			attachmentName.setText(fileInfo.getName());
			mAttachedFiles.put(fileInfo.getFileId(), attachedView);
			container.addView(attachedView);
			// The listener captures this FileInfo, so tapping remove drops both its row view and
			// its entry in mArrayFiles.
			attachedView.findViewById(R.id.removeAttachmentImage)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							container.removeView(mAttachedFiles.remove(fileInfo
									.getFileId()));
							mArrayFiles.remove(fileInfo);
						}
					});
		}
	}

	/**
	 * Registers the result receiver and creates the AuthorizationManager the send path reads; both
	 * must exist before any click can send.
	 */
	protected void onResume() {
		IntentFilter updatefilter = new IntentFilter(ThruServiceHelper.ACTION_REQUEST_RESULT);
		registerReceiver(mRequestReceiver, updatefilter);
		this.mAuthorizationManager = new AuthorizationManager(
				NewEmailActivity.this);
		super.onResume();
	}

	/**
	 * An open navigation drawer from the base class is closed first. Otherwise a RESULT_CANCELED
	 * result with an empty "message" extra is set before leaving.
	 */
	@Override
	public void onBackPressed() {
		if(mDrawerLayout.isDrawerOpen(mLeft_drawer))
			mDrawerLayout.closeDrawer(mLeft_drawer);
		else{
			mMyLocalIntent.putExtra("message", "");
			setResult(Activity.RESULT_CANCELED, mMyLocalIntent);
			super.onBackPressed();
		}
	}

	@Override
	public void errorRecived(int errorcode, String resultMessage) {
		
		
	}
	
	/**
	 * Position 0 shows the public text field and position 1 the private one, and the icon changes
	 * to match. INVISIBLE keeps the hidden field's space in the layout.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parentView,
			View selectedItemView, int position, long id) {

		switch (position) {
		case 0:
			((ImageView) NewEmailActivity.this
					.findViewById(R.id.compousteTypeImage))
					.setImageResource(R.drawable.ic_public);
			findViewById(R.id.messageContent).setVisibility(View.VISIBLE);
			findViewById(R.id.privateContent).setVisibility(View.INVISIBLE);
			break;
		case 1:
			((ImageView) NewEmailActivity.this
					.findViewById(R.id.compousteTypeImage))
					.setImageResource(R.drawable.ic_private);
			findViewById(R.id.privateContent).setVisibility(View.VISIBLE);
			findViewById(R.id.messageContent).setVisibility(View.INVISIBLE);
			break;

		default:
			break;
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	/**
	 * Runs on the InitAttachmentsAndAdapters thread. It makes one email query per contact id,
	 * skips null addresses and keeps duplicates, and an empty contacts table returns an empty
	 * list.
	 */
	public ArrayList<String> getEmails() {
		ArrayList<String> emails = new ArrayList<String>();
		ContentResolver cr = getContentResolver();
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null,
				null, null, null);
		if (cur.getCount() > 0) {
			while (cur.moveToNext()) {
				String id = cur.getString(cur
						.getColumnIndex(ContactsContract.Contacts._ID));
				Cursor cur1 = cr
						.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
								null,

								ContactsContract.CommonDataKinds.Email.CONTACT_ID
										+ " = ?", new String[] { id }, null);
				// The inner cursor is closed after each contact so that one cursor per contact is
				// not left open.
				while (cur1.moveToNext()) {
					String email = cur1
							.getString(cur1
									.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
					if (email != null) {
						emails.add(email);
					}
				}
				cur1.close();
			}

		}
		cur.close();
		return emails;

	}
	
	/**
	 * Removes the "localIds" key from the "localIds" preferences; commit writes the change before
	 * the method returns.
	 */
	private void destroyLocalIds() {
		SharedPreferences sha = mApp.getSharedPreferences(
				"localIds", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor2 = sha.edit();
		editor2.remove("localIds");
		editor2.commit();

	}

	@Override
	protected boolean isParentActivity() {
		return false;
	}

	/**
	 * Static accessors for the folder value shared by all instances of this activity.
	 */
	public static String getFolder() {
		return mFolder;
	}

	public static void setFolder(String folder) {
		mFolder = folder;
	}
	
	/**
	 * Called by mRequestReceiver with the id of the message the service created. It loads that
	 * message, deletes the local copy and fills its templates, then opens a mail-app chooser whose
	 * return is handled under NEW_EMAIL.
	 */
	public void SendMail(String mMessageId) {

		
		MessageInfo message = mMessageSystem
				.getMessage(mMessageId);
		// Kept in the field so onActivityResult can mark this message complete after the chooser
		// returns.
		this.mMessageId = mMessageId;
		mMessageSystem.deleteMessage(mMessageId);
		Intent sendIntent = new Intent(Intent.ACTION_SEND);

		sendIntent.setType("text/html");
		// Each recipient list is turned into a String array by a round trip through
		// MyArrays.arrayToString and stringToArray.
		sendIntent.putExtra(
				Intent.EXTRA_EMAIL,
				MyArrays.stringToArray(MyArrays.arrayToString(message.getToRecipients().toArray())));
		sendIntent.putExtra(
				Intent.EXTRA_CC,
				MyArrays.stringToArray(MyArrays.arrayToString(message.getCcRecipients().toArray())));
		sendIntent
				.putExtra(
						Intent.EXTRA_BCC,
						MyArrays.stringToArray(MyArrays.arrayToString(message.getBccRecipients().toArray())));
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, message.getSubject());
		
		// The password token takes the first To recipient, else the first Cc, else the first Bcc.
		ArrayList<MessageRecipientInfo> recipients = new ArrayList<MessageRecipientInfo>(
				message.getToRecipients());
		recipients.addAll(message.getCcRecipients());
		recipients.addAll(message.getBccRecipients());
		// The plain-text template holds the tokens literally. The HTML template holds them
		// entity-escaped, so each needs its own replace calls.
		if (message.getMsgTextTemplate().contains("<thru:passwordToken/>")
				&& !recipients.isEmpty()) {
			message.setMsgTextTemplate(message
					.getMsgTextTemplate()
					.replace(
							"<thru:passwordToken/>",
							recipients.get(0)
									.getMsgRecipientLevelPublicId()));
		}
		if (message.getMsgTextTemplate().contains("<thru:bodyToken/>")) {
			message.setMsgTextTemplate(message.getMsgTextTemplate().replace(
					"<thru:bodyToken/>", message.getPublicMessage()));
		}

		if (message.getMsgHtmlTemplate().contains(
				"&lt;thru:passwordToken/&gt;") && !recipients.isEmpty()) {
			message.setMsgHtmlTemplate(message
					.getMsgHtmlTemplate()
					.replace(
							"&lt;thru:passwordToken/&gt;",
							recipients.get(0)
									.getMsgRecipientLevelPublicId()));
		}
		if (message.getMsgHtmlTemplate().contains("&lt;thru:bodyToken/&gt;")) {
			message.setMsgHtmlTemplate(message.getMsgHtmlTemplate().replace(
					"&lt;thru:bodyToken/&gt;", message.getPublicMessage()));
		}

		// Template setting 0 sends the HTML template. The first Html.fromHtml decodes entities, so
		// "&lt;b&gt;hi&lt;/b&gt;" becomes the markup "<b>hi</b>", and the second renders that
		// markup as styled text. Any other setting sends the plain-text template.
		if (mApp.getLocalSettings().getMessageTemplate() == 0) {
			sendIntent.putExtra(
					Intent.EXTRA_TEXT,
					Html.fromHtml(Html.fromHtml(message.getMsgHtmlTemplate())
							.toString()));
		} else
			sendIntent.putExtra(Intent.EXTRA_TEXT,
					message.getMsgTextTemplate());

		// Kept in the app's own cache, which other apps cannot read.
		String mStrFile = getCacheDir()
				.getAbsolutePath() + "/temp";
		// mkdirs creates the temp folder if it is missing, so opening the output stream does not
		// fail because of a missing directory.
		File file = new File(mStrFile);
		if (!file.exists()) {
			file.mkdirs();
		}
		mStrFile += "/report.html";
		FileOutputStream fos;
		// The decoded HTML is written as UTF-8 to report.html. Write failures are only printed,
		// and the chooser below is still launched.
		try {
			fos = new FileOutputStream(mStrFile);
			Writer out = new OutputStreamWriter(fos, "UTF-8");
			out.write(Html.fromHtml(message.getMsgHtmlTemplate()).toString());
			out.flush();
			out.close();
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// With no app able to handle ACTION_SEND, a toast is shown and the activity stays open.
		try {
			startActivityForResult(Intent.createChooser(sendIntent,
					"Send mail..."), Contants.NEW_MESSAGE_ANDROID.NEW_EMAIL);
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(NewEmailActivity.this,
					"There are no email clients installed.", Toast.LENGTH_SHORT)
					.show();
		}
	}

}

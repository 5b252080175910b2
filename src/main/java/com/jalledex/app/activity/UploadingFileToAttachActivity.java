/*
 * Uploads the files returned by a file chooser as attachments and shows one progress row per
 * upload. A background thread gets the message folder, either cached in NewEmailActivity or
 * requested from the server by subject. It then inserts each file into the upload database, starts
 * its upload, and posts back to the main thread to save the local ids in shared preferences and
 * build the rows. One broadcast receiver updates rows with progress and collects finished server
 * file ids; another closes the screen when an InsertFile broadcast arrives while no upload is
 * pending. Ids stored by an earlier run that never reached finish() are reused instead of starting
 * new uploads.
 */
package com.jalledex.app.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalledex.app.ThruApplication;
import com.jalledex.app.activity.base.InformationActivity;
import com.jalledex.app.helper.DataPercentHelper;
import com.jalledex.app.helper.ErrorHelper;
import com.jalledex.app.helper.JsonHelper;
import com.jalledex.app.interfaces.UploadSystemInterface;
import com.jalledex.app.models.UploadModel;
import com.jalledex.app.security.AuthorizationManager;
import com.jalledex.app.service.ThruServiceConstants;
import com.jalledex.app.service.ThruServiceHelper;
import com.thruincandroid.application.R;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.localfile.LocalFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class UploadingFileToAttachActivity extends InformationActivity {

	ThruApplication mApp;
	UploadSystemInterface mUploadSystem;
	AuthorizationManager mAuthorizationManager;
	Handler timer;

	private String mSubject;

	private ThruServiceHelper mThruServiceHelper;

	/**
	 * Keyed by upload-model id; filled on the main thread by createUploadViews and read by the
	 * progress receiver to find the row for each broadcast.
	 */
	HashMap<String, View> mUploadViews = new HashMap<String, View>();
	// The upload thread adds to it while the receivers on the main thread remove and check it.
	List<String> mFilesUploading = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Server file ids of finished uploads, kept free of duplicates and returned under "fileId" by
	 * finish().
	 */
	ArrayList<String> mFilesUploaded = new ArrayList<String>();

	BroadcastReceiver mRequestReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			int resultCode = intent.getIntExtra(
					ThruServiceHelper.EXTRA_RESULT_CODE, 0);

			String localId = intent
					.getStringExtra("com.jalledex.app.service.ID_EXTRA");

			String fileId = intent
					.getStringExtra("com.jalledex.app.service.DOWNLOAD_FILE_ID");

			// A missing length defaults to 1, which keeps the divisor in updateViewData non-zero
			// when the extra is absent.
			int size = intent.getIntExtra("com.jalledex.app.service.DOWNLOAD_LENGTH", 1);

			long count = intent.getLongExtra(
					"com.jalledex.app.service.DOWNLOAD_CURRENT", 0);

			String mname = intent.getStringExtra("com.jalledex.app.service.DATA_EXTRA");

			boolean finish = intent.getBooleanExtra(
					"com.jalledex.app.service.DOWNLOAD_FINISH", false);

			if (resultCode == ThruServiceConstants.RESPONSE_CODE) {
				// A finished broadcast only updates the bookkeeping and never touches the row, so
				// the row keeps its last progress values.
				if (finish) {
					mFilesUploading.remove(localId);
					if(!mFilesUploaded.contains(fileId)){
						mFilesUploaded.add(fileId);	
					}					
				} else {
					// A local id with no row gives a null view, which updateViewData ignores.
					updateViewData(mUploadViews.get(localId), mname, size,
							count, localId);
				}
			} else {
				Log.d("Folder", "Result is NOT for our request ID");
			}
		}
	};

	BroadcastReceiver mRequestReceiverDB = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			boolean finish = intent.getBooleanExtra("description", false);

			// Closing here goes through the finish() override, so the ids collected so far become
			// the result.
			if (finish) {

				if (mFilesUploading.isEmpty()) {
					finish();
				}
			}

		}
	};

	volatile boolean downloadingOnce = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.uploading_file_to_attach_activity);

		mApp = (ThruApplication) getApplication();
		timer = new Handler();
		mUploadSystem = mApp.getCurrentUserUploadSystemInterface();
		mAuthorizationManager = new AuthorizationManager(mApp);
		mThruServiceHelper = ThruServiceHelper.getInstance(this);

		setTitle(getString(R.string.title_activity_send_mail_tab));

		mSubject = getIntent().getStringExtra("Subject");

		DataPercentHelper.visible = false;

		@SuppressWarnings("unchecked")
		List<LocalFile> files = (List<LocalFile>) getIntent()
				.getSerializableExtra(FileChooserActivity._Results);

		setRefreshing(getString(R.string.loadingData));
		(new UplaodingFiles(files)).start();

		synchronized (this) {

			IntentFilter updatefilter = new IntentFilter(
					ThruServiceHelper.ACTION_REQUEST_RESULT_TRANSFER);

			registerReceiver(mRequestReceiver, updatefilter);

			IntentFilter updatefilterDB = new IntentFilter("InsertFile");

			registerReceiver(mRequestReceiverDB, updatefilterDB);
		}
	}

	/**
	 * Ids that get no upload model from the upload system get no row, so progress broadcasts for
	 * them find no view and are dropped.
	 */
	private void createUploadViews(String[] fileIdArray) {

		LinearLayout containerOfUploadAttachment = (LinearLayout) findViewById(R.id.containerOfUploadAttachments);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		for (String f : fileIdArray) {

			UploadModel um = mUploadSystem.getUploadModel(f);

			if (um != null) {
				View uploadAttachment = inflater.inflate(
						R.layout.upload_attachment_item, null, false);

				TextView dataDescription = (TextView) uploadAttachment
						.findViewById(R.id.dataTransferDescription);

				dataDescription.setText(getString(R.string.pleaseWaitingUpload));

				mUploadViews.put(um.getId(), uploadAttachment);

				containerOfUploadAttachment.addView(uploadAttachment);
			}
		}
	}
	
	/**
	 * Stored ids are cleared first so that a later launch starts fresh uploads instead of resuming
	 * these.
	 */
	@Override
	public void finish(){
		
		// Remove list of ids from shared preferences
		destroyLocalIds();

		Intent i = new Intent();
		i.putExtra("fileId", mFilesUploaded);
		setResult(RESULT_OK, i);
		super.finish();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mRequestReceiver);
		unregisterReceiver(mRequestReceiverDB);
		super.onDestroy();
	}

	/**
	 * Sizes under 1024000 bytes are shown in KB. For example, size 2048000 and count 512000 give
	 * "0.50 MB/2.00 MB", and 0.25 × 100 truncates to "25 %" and progress 25. Size 512000 gives
	 * sizeMB 0.5, so it is shown as "… KB/500.00 KB".
	 */
	@SuppressLint("DefaultLocale")
	private synchronized void updateViewData(View view, String name, int size,
			long count, String fileId) {

		if (view != null) {

			String dataDescriptionString;
			TextView dataDescription = (TextView) view
					.findViewById(R.id.dataTransferDescription);
			TextView dataPercent = (TextView) view
					.findViewById(R.id.dataTransferPercent);
			TextView nameView = (TextView) view.findViewById(R.id.fileName);
			nameView.setText(name);

			ProgressBar dataProgress = (ProgressBar) view
					.findViewById(R.id.uploadPosition);

			double sizeMB = size / 1024000.0;
			double countMB = count / 1024000.0;

			if (sizeMB >= 1) {
				dataDescriptionString = String.format("%.2f MB/%.2f MB",
						countMB, sizeMB);
			} else {
				double sizeKB = size / 1024.0;
				double countKB = count / 1024.0;
				dataDescriptionString = String.format("%.2f KB/%.2f KB",
						countKB, sizeKB);
			}

			String percent = String.format("%d", (int) (count * 1.0 / size
					* 100.0)) + " %";

			dataDescription.setText(dataDescriptionString);
			dataPercent.setText(percent);
			dataProgress.setProgress((int) (count * 1.0 / size * 100.0));

		}
	}

	/**
	 * With Back ignored, the screen closes only through the InsertFile receiver or the
	 * missing-folder path in the upload thread.
	 */
	@Override
	public void onBackPressed(){
		// Disable back button
	}
	
	/**
	 * Stored as a set, so the order of the ids is lost and duplicates are merged; commit() writes
	 * synchronously before the rows are built.
	 */
	private void storeLocalIds(String[] currentLocalIds){
		
		SharedPreferences sha = mApp.getSharedPreferences("localIds", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sha.edit();
		
		
		Set<String> localIdsSet = new HashSet<String>(Arrays.asList(currentLocalIds));
		editor.putStringSet("localIds", localIdsSet);
		
		editor.commit();
	}

	/**
	 * Returns null when nothing is stored, which the upload thread takes to mean there is no
	 * earlier run to resume.
	 */
	private ArrayList<String> getLocalIds(){
		SharedPreferences sha = mApp.getSharedPreferences("localIds", Context.MODE_PRIVATE);
		Set<String> currentLocalIds = sha.getStringSet("localIds", null);
		
		if(currentLocalIds != null){
			
			return new ArrayList<String>(currentLocalIds);
		}
		return null;
	}
	
	private void destroyLocalIds(){
		SharedPreferences sha = mApp.getSharedPreferences("localIds", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sha.edit();

		editor.remove("localIds");
		editor.commit();		
	}
	
	class UplaodingFiles extends Thread {

		List<LocalFile> mFiles;

		public UplaodingFiles(List<LocalFile> files) {

			mFiles = files;
		}

		@Override
		public void run() {

			// With no chosen files nothing is posted, so no rows appear and the stored ids are
			// left untouched.
			if (mFiles != null && !mFiles.isEmpty()) {

				String Folder = null;
				ErrorHelper error = null;
				
				// Ids stay stored from storeLocalIds until finish() removes them.
				ArrayList<String> currentLocalIds = getLocalIds();
				
				// Sized by the file count, or by the stored ids when resuming; a slot stays null when
				// inserting its file fails.
				String[] localIds = new String[currentLocalIds == null ? mFiles.size() : currentLocalIds.size()];
				
				
				// If we don't have localIds we have to retrieve the folder
				// message and upload the files
				if(currentLocalIds == null){
				
					// The folder is cached in a static field of NewEmailActivity, so only the
					// first upload for a message asks the server for it.
					if (NewEmailActivity.getFolder() == null) {

						JSONObject receive = mThruServiceHelper.getFolderMessage(mSubject);

						if (receive != null) {

							error = new ErrorHelper(receive);
							// An error response leaves Folder null, which leads to the cancelled
							// branch below.
							if (!error.isError()) {
								Folder = JsonHelper.getString(receive, "FolderId");
								NewEmailActivity.setFolder(Folder);
							}
						}
					} else {
						Folder = NewEmailActivity.getFolder();
					}

					UploadModel upMod;
					if (Folder != null) {
						
						int index = 0;
						
						// The index advances even when insertion fails, so slot i always belongs
						// to the i-th file.
						for (File f : mFiles) {
						
							upMod = mApp.getCurrentUserUploadSystemInterface()
									.insertFileInUploadDB(f, Folder, false);

							if (upMod != null) {
								mFilesUploading.add(upMod.getId());
								localIds[index] = upMod.getId();
								// Progress and completion for this upload come back through the
								// ACTION_REQUEST_RESULT_TRANSFER broadcast handled by
								// mRequestReceiver.
								mThruServiceHelper.UploadFile(upMod, false);
							}

							index++;
						}
					} else {
						// Without a folder no upload starts, no ids are stored and the screen closes
						// cancelled, with the server's error message when there was one.
						Intent i = new Intent();
						if (error != null) {
							i.putExtra("ERROR", error.getErrormsg());
						}
						setResult(RESULT_CANCELED, i);
						localIds = null;
					}
				
				} else {

					int index = 0;
					
					// On resume no uploads are started here and mFilesUploading stays empty, so
					// any InsertFile broadcast closes the screen at once.
					for(String localId : currentLocalIds){
						localIds[index] = localId;
						index++;
					}
							
				}

				final String[] aux = localIds;
				
				// The Handler was created in onCreate, so this runnable runs on the main thread,
				// where views may be built and added.
				timer.post(new Runnable() {

					@Override
					public void run() {

						if (aux != null) {
							storeLocalIds(aux);
							createUploadViews(aux);
						} else {
							// The finish() override would report OK.
							UploadingFileToAttachActivity.super.finish();
						}

						// Runs in both branches, after the ids are stored or the screen is closed.
						DiscardMessage();
					}
				});
			}

		}
	}
}

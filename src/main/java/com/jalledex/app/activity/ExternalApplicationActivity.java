/*
 * Takes files that another app shares with this activity, checks that the user is logged in, and
 * uploads the files to a server folder while showing progress for each file. onCreate checks the
 * network and starts the login check. Its callback calls selectOption once, which either uploads
 * to a default folder or first opens a folder picker and continues in onActivityResult. uploadFile
 * turns the shared URIs into file paths and starts a worker thread that records and starts the
 * uploads, then posts row creation back to the main thread. Two broadcast receivers track
 * progress, move ids from the uploading list to the uploaded list, and finish according to
 * mOption.
 */
package com.jalledex.app.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalledex.app.ThruApplication;
import com.jalledex.app.activity.base.InformationFragmentActivity;
import com.jalledex.app.helper.DataPercentHelper;
import com.jalledex.app.helper.ErrorHelper;
import com.jalledex.app.helper.JsonHelper;
import com.jalledex.app.helper.NetworkHelper;
import com.jalledex.app.interfaces.UploadSystemInterface;
import com.jalledex.app.models.UploadModel;
import com.jalledex.app.rest.resource.SessionRequest;
import com.jalledex.app.security.AuthorizationManager;
import com.jalledex.app.service.ThruServiceConstants;
import com.jalledex.app.service.ThruServiceHelper;
import com.jalledex.app.utils.AlertDialogManager;
import com.jalledex.app.utils.Contants;
import com.thruincandroid.application.R;

import group.pals.android.lib.ui.filechooser.io.localfile.LocalFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ExternalApplicationActivity extends InformationFragmentActivity
		implements AuthorizationManager.AuthorizationManagerListener {

	ThruApplication mApp;
	private ThruServiceHelper mThruServiceHelper;
	UploadSystemInterface mUploadSystem;
	private Context mContext;

	/**
	 * Progress rows keyed by the upload model id, the same local id that progress broadcasts
	 * carry.
	 */
	HashMap<String, View> mUploadViews = new HashMap<String, View>();
	/**
	 * Local ids of uploads still in progress. The worker thread adds them and the transfer
	 * receiver removes them.
	 */
	ArrayList<String> mFilesUploading = new ArrayList<String>();
	/**
	 * Server file ids of finished uploads, handed to NewEmailActivity when mOption is 1.
	 */
	ArrayList<String> mFilesUploaded = new ArrayList<String>();
	private int mOption;
	AlertDialogManager mAlert = new AlertDialogManager();
	/**
	 * Created on the main thread in onCreate, so the worker thread can post UI work through it.
	 */
	Handler timer;
	/**
	 * Static, so it outlives an instance. It makes only the first login-check callback act, and
	 * onCreate resets it.
	 */
	private static boolean CHECK = false;
	/**
	 * Static as well. onClicCancel sets it so a runnable posted by the worker thread skips its UI
	 * work.
	 */
	private static boolean CANCEL = false;
	AuthorizationManager mAuthorizationManager;
	volatile boolean downloadingOnce = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.uploading_file_to_attach_activity);
		mApp = (ThruApplication) getApplication();
		mContext = this;
		// Both static flags are reset because a previous instance may have left them true.
		CHECK = false;
		CANCEL = false;
		// When offline, only the error dialog and the receivers below are set up. No login check
		// runs and no upload starts.
		if(!NetworkHelper.NetworkStatus(this)){
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setCancelable(false);
	    	builder.setTitle("Thru Error");
	    	builder.setMessage(getString(R.string.network_outage));
	    	builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
	    		
	    	    public void onClick(DialogInterface dialog, int id) {
	    	        finish(true);
	    	    }
	    	});
	    	builder.show();
		}else{
			
		timer = new Handler();
		mUploadSystem = mApp.getCurrentUserUploadSystemInterface();
		mAuthorizationManager = new AuthorizationManager(this);
		mApp.setAuthorizationManager(mAuthorizationManager);
		mThruServiceHelper = ThruServiceHelper.getInstance(this);
		setTitle(getString(R.string.title_activity_send_mail_tab));
		DataPercentHelper.visible = false;
		// 1 uploads to the default folder and 2 opens the folder picker. The default 0 matches
		// neither case in selectOption, so nothing is uploaded.
		mOption = getIntent().getIntExtra("option", 0);
		// The answer comes back through onFinishCheckAuthorizationManager.
		mAuthorizationManager.checklogin(true);
		}
		// Both receivers are registered on both branches, so the two unregister calls in onDestroy
		// always have a matching registration.
		synchronized (this) {
			IntentFilter updatefilter = new IntentFilter(
					ThruServiceHelper.ACTION_REQUEST_RESULT_TRANSFER);
			registerReceiver(mRequestReceiver, updatefilter);
			IntentFilter updatefilter2 = new IntentFilter("InsertFile");
			registerReceiver(mRequestReceiverDB, updatefilter2);
		}

	}

	BroadcastReceiver mRequestReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int resultCode = intent.getIntExtra(
					ThruServiceHelper.EXTRA_RESULT_CODE, 0);
			String localId = intent.getStringExtra("com.jalledex.app.service.ID_EXTRA");
			String fileId = intent.getStringExtra("com.jalledex.app.service.DOWNLOAD_FILE_ID");
			// The default length of 1 keeps the divisor in updateViewData nonzero when the extra
			// is missing.
			int size = intent.getIntExtra("com.jalledex.app.service.DOWNLOAD_LENGTH", 1);
			long count = intent
					.getLongExtra("com.jalledex.app.service.DOWNLOAD_CURRENT", 0);
			String mname = intent.getStringExtra("com.jalledex.app.service.DATA_EXTRA");
			boolean finish = intent.getBooleanExtra("com.jalledex.app.service.DOWNLOAD_FINISH", false);
			boolean deletingFinished = intent.getBooleanExtra("com.jalledex.app.service.DOWNLOAD_DELETING_FINISH", false);

			if (resultCode == ThruServiceConstants.RESPONSE_CODE) {
				// An upload counts as done only when both flags are set. Every other response is a
				// progress update, and updateViewData ignores the null view that appears before
				// createUploadViews has added the row.
				if (finish && deletingFinished) {
					mFilesUploading.remove(localId);
					mFilesUploaded.add(fileId);
				} else {
					updateViewData(mUploadViews.get(localId), mname, size, count, localId);
				}
			}
		}
	};

	BroadcastReceiver mRequestReceiverDB = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean finish = intent.getBooleanExtra("description", false);
			// The activity finishes only once nothing is left in mFilesUploading. An earlier
			// broadcast that arrives while uploads are still running is ignored.
			if (finish) {
				if (!mFilesUploading.isEmpty()) {
					return;
				}
				// The flag is stored in SharedPreferences, so it outlives this instance; options 1
				// and 2 clear it in finish(false), otherwise onResume shows the success dialog once
				// and clears it.
				setStatusFinish(true);
				finish(false);
			}
		}
	};

	private void uploadFile(String folder) {
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		String action = intent.getAction();

		// ACTION_SEND carries one stream URI: a plain file path is used as it is (as for several
		// files below), anything else is resolved to a file path through the MediaStore DATA
		// column. If no path is found, the activity closes.
		if (Intent.ACTION_SEND.equals(action)) {

			if (extras.containsKey(Intent.EXTRA_STREAM)) {
				try {
					String[] proj = { MediaStore.Images.Media.DATA };
					Uri stream = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
					// A URI whose path already exists on disk skips the content query.
					String filest = new File(stream.getPath()).exists() ? stream.getPath() : null;
					Cursor cursor = filest != null ? null : getContentResolver().query(
							stream, proj, null, null, null);
					if (cursor != null) {

						int columnIndex = cursor
								.getColumnIndex(proj[0]);
						cursor.moveToFirst();
						filest = cursor.getString(columnIndex);

					}

					if (filest != null) {
						List<LocalFile> files = new ArrayList<LocalFile>();
						LocalFile file = new LocalFile(filest);
						// Files inside this app's own data directory are never uploaded.
						if (file.exists() && !isInsideAppData(filest)) {
							files.add(file);
							setRefreshing(getString(R.string.loadingData),
									MessageType.LOADING_DATA, true);
							new UplaodingFiles(files, folder).start();
						}
					

					} else {
						finish();
					}
				} catch (Exception e) {
					Log.e(getClass().getName(), e.toString());
				}

			} else if (extras.containsKey(Intent.EXTRA_TEXT)) {
			}
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
			if (extras.containsKey(Intent.EXTRA_STREAM)) {
				try {

					List<LocalFile> files = new ArrayList<LocalFile>();
					ArrayList<Parcelable> list = intent
							.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
					for (Parcelable p : list) {
						Uri uri = (Uri) p;

						// The raw URI path is checked before resolving it, and a resolved path is
						// checked again below.
						if (isInsideAppData(uri.getPath())) {
							continue;
						}
						LocalFile file = new LocalFile(uri.getPath()
								.toString());
						if (file.exists()) {
							files.add(file);
						} else {
							// Not a plain file path: resolve it through the content provider
							String[] proj = { MediaStore.Images.Media.DATA };
							String filest = null;
							Cursor cursor = getContentResolver().query(uri,
									proj, null, null, null);
							if (cursor != null) {

								int columnIndex = cursor
										.getColumnIndex(proj[0]);
								cursor.moveToFirst();
								filest = cursor.getString(columnIndex);

							}
							if (filest != null) {
								LocalFile file1 = new LocalFile(filest);
								if (file1.exists() && !isInsideAppData(filest)) {
									files.add(file1);
								}
							}
						}

					}

					setRefreshing(getString(R.string.loadingData),
							MessageType.LOADING_DATA, true);
					new UplaodingFiles(files, folder).start();

				} catch (Exception e) {
					Log.e(getClass().getName(), e.toString());
				}
			}

			else if (extras.containsKey(Intent.EXTRA_TEXT)) {

			}

		}
	}

	/**
	 * Compares canonical paths, which resolve symlinks and "..", so a path like dataDir/files/../x
	 * is caught. Requiring the base plus a separator keeps "/data/data/com.x2/f" from matching the
	 * base "/data/data/com.x". An IOException counts as inside, so the path is excluded. Null
	 * counts as outside.
	 */
	private boolean isInsideAppData(String path) {
		if (path == null) {
			return false;
		}
		try {
			String base = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.equals(base) || target.startsWith(base + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * Inflates one row per id that still has an upload model and stores it under the model id, so
	 * later transfer broadcasts can find the row to update.
	 */
	private void createUploadViews(String[] localIds) {

		LinearLayout container = (LinearLayout) findViewById(R.id.containerOfUploadAttachments);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		for (String localId : localIds) {

			UploadModel um = mUploadSystem.getUploadModel(localId);
			if (um != null) {

				View uploatdAttachment = inflater.inflate(
						R.layout.upload_attachment_item, null, false);

				mUploadViews.put(um.getId(), uploatdAttachment);
				container.addView(uploatdAttachment);
			}
		}
	}

	/**
	 * Left empty so the back key does nothing. The activity closes only through its dialogs,
	 * cancel, or finish.
	 */
	@Override
	public void onBackPressed() {
		
	}

	/**
	 * Does the folder lookup, the database inserts and the upload starts off the main thread, then
	 * hands UI work back through timer.
	 */
	class UplaodingFiles extends Thread {

		List<LocalFile> mFiles;
		String mFolder;

		public UplaodingFiles(List<LocalFile> files, String folder) {
			mFiles = files;
			mFolder = folder;
		}

		@Override
		public void run() {

			if (mFiles == null || mFiles.isEmpty()) {
				return;
			}
			final String[] localIds = new String[mFiles.size()];
			// With no folder chosen, the server is asked for the "EXTERNAL APPLICATION" folder and
			// its FolderId is used. If the server reports an error, mFolder stays empty and no
			// upload is recorded.
			if (mFolder == null || (mFolder != null && mFolder.equals(""))) {
				JSONObject receive = mThruServiceHelper.getFolderMessage("EXTERNAL APPLICATION");
				ErrorHelper error = new ErrorHelper(receive);

				if (!error.isError()){
					mFolder = JsonHelper.getString(receive, "FolderId");
					
				}

			}

			if (mFolder != null && !mFolder.equals("")) {

				ArrayList<UploadModel> uploads = mApp
						.getCurrentUserUploadSystemInterface()
						.insertArrayFileInUploadDB(mFiles, mFolder, true);

				int index = 0;
				for (UploadModel um : uploads) {
					if (um != null) {
						// The id is added before the upload starts so the InsertFile receiver
						// already sees it as pending.
						mFilesUploading.add(um.getId());
						localIds[index] = um.getId();

						mApp.getCurrentUserUploadSystemInterface()
								.updateStatus(um.getId(),
										UploadModel.FileUploadStatus.UPLOADING);
						mThruServiceHelper.UploadFile(um, true);
					}
					// index advances for null models too, so each slot of localIds lines up with
					// its file and skipped slots stay null.
					index++;
				}

			}
			final String[] aux = localIds;
			// UI work runs on the main thread. CANCEL is checked there because the user may have
			// cancelled while this thread was working.
			timer.post(new Runnable() {

				@Override
				public void run() {
					if(!CANCEL){
						if (aux != null && aux.length > 0) {

							createUploadViews(aux);

						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
							builder.setCancelable(false);
					    	builder.setTitle("Thru Error");
					    	builder.setMessage("Login Required");
					    	builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
					    		
					    	    public void onClick(DialogInterface dialog, int id) {
					    	        finish(true);
					    	    }
					    	});
					    	builder.show();
						}
						DiscardMessage();
					}
					
				}
			});

		}
	}

	/**
	 * With error true, the activity simply closes. Otherwise option 1 opens NewEmailActivity with
	 * the uploaded file ids and an empty folder list, and option 2 shows a success dialog whose OK
	 * closes the activity. Both options clear the stored STATUS flag so onResume does not show a
	 * second dialog. Any other option leaves the activity open.
	 */
	public void finish(boolean error) {
		if (!error) {
			switch (mOption) {
			case 1:
				setStatusFinish(false);
				Intent intent_message = new Intent(this,
						NewEmailActivity.class);
				intent_message.putStringArrayListExtra("files", mFilesUploaded);
				intent_message.putStringArrayListExtra("folders",
						new ArrayList<String>());
				startActivity(intent_message);
				super.finish();
				break;

			case 2:
				setStatusFinish(false);
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setCancelable(false);
		    	builder.setTitle(getString(R.string.thrumessage));
		    	builder.setMessage(getString(R.string.uploadsucces));
		    	builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
		    		
		    	    public void onClick(DialogInterface dialog, int id) {
		    	    	finish();
		    	    }
		    	});
		    	builder.show();

			// Case 2 runs on into default, which only breaks.
			default:
				break;
			}
		} else{
			finish();
		}
		
	}

	@Override
	protected void onResume() {

		// The flag lives in SharedPreferences, so a success recorded while no dialog could be
		// shown is reported here once and then cleared.
		if (getStatusFinish()) {
			setStatusFinish(false);
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setCancelable(false);
	    	builder.setTitle(getString(R.string.thrumessage));
	    	builder.setMessage(getString(R.string.uploadsucces));
	    	builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
	    		
	    	    public void onClick(DialogInterface dialog, int id) {
	    	    	finish();
	    	    }
	    	});
	    	builder.show();
		}
		super.onResume();
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	public void onFinishLoginAuthorizationManager(SessionRequest session,
			int requestCode) {
	}

	/**
	 * Sizes arrive in bytes. For example, size 2,048,000 and count 1,024,000 give 2.00 MB, shown
	 * as "1.00 MB/2.00 MB" and "50 %". Size 512,000 gives tam 0.5, which is below 1, so KB is used
	 * instead: count 256,000 shows "250.00 KB/500.00 KB".
	 */
	@SuppressLint("DefaultLocale")
	private synchronized void updateViewData(View view, String name, int size,
			long count, String fileId) {

		if (view != null) {
			TextView dataDescription = (TextView) view
					.findViewById(R.id.dataTransferDescription);
			TextView dataPercent = (TextView) view
					.findViewById(R.id.dataTransferPercent);
			TextView nameView = (TextView) view.findViewById(R.id.fileName);
			nameView.setText(name);
			ProgressBar dataProgress = (ProgressBar) view
					.findViewById(R.id.uploadPosition);

			double tam = 0d;
			double sub = 0d;
			String dataDescriptionString;
			tam = size / 1.024E06;
			sub = count / 1.024E06;
			// MB divides by 1.024E06, while KB divides by 1024.
			if (tam >= 1) {
				dataDescriptionString = String.format("%.2f MB/%.2f MB", sub,
						tam);
			} else {
				tam = size / (double) (1024);
				sub = count / (double) (1024);
				dataDescriptionString = String.format("%.2f KB/%.2f KB", sub,
						tam);
			}
			// String.format uses the default locale, which is why the lint warning is suppressed.
			// The percent is truncated to an int.
			String percent = String.format("%d",
					(int) ((count * 1.0) / size * 100))
					+ " %";

			dataDescription.setText(dataDescriptionString);
			dataPercent.setText(percent);
			dataProgress.setProgress((int) ((count * 1.0) / size * 100));
		}
	}

	public void selectOption(int option) {
		switch (option) {
		case 1:
			// An empty folder makes the worker thread look up the default folder.
			uploadFile("");
			break;

		case 2:
			Intent getContentIntent = new Intent(this,
					MyFolderSelectActivity.class);
			// The chosen folder comes back in onActivityResult.
			startActivityForResult(getContentIntent, Contants.UPLOAD_EXTERNAL_FILE.UPLOAD);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case Contants.UPLOAD_EXTERNAL_FILE.UPLOAD:
			if (resultCode == RESULT_OK) {
				// A missing or empty FOLDER_NAME under RESULT_OK uploads nothing and leaves the
				// activity open.
				if (data != null && data.getStringExtra("FOLDER_NAME") != null && !data.getStringExtra("FOLDER_NAME").equals("")) {
					String folder = data.getStringExtra("FOLDER_NAME");
					uploadFile(folder);
					
				}
			} else {
				// Cancelling the picker closes the activity with no upload.
				finish(true);
			}
		// The upload case runs on into default, which only breaks.
		default:
			break;
		}

	}

	@Override
	public void onFinishLogoutAuthorizationManager() {

	}

	@Override
	public void showCertificateError(JSONObject certError) {

	}

	@Override
	protected synchronized void onDestroy() {
		unregisterReceiver(mRequestReceiver);
		unregisterReceiver(mRequestReceiverDB);
		super.onDestroy();
	}

	@Override
	public void onFinishCheckAuthorizationManager(boolean isLogin) {
		// The CHECK guard lets a repeated callback neither start a second upload nor show a second
		// dialog.
		if (!CHECK) {
			if (isLogin) {
				selectOption(mOption);
				CHECK = true;

			} else {
				CHECK = true;
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setCancelable(false);
		    	builder.setTitle("Thru Error");
		    	builder.setMessage("Login Required");
		    	builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
		    		
		    	    public void onClick(DialogInterface dialog, int id) {
		    	        finish(true);
		    	    }
		    	});
		    	builder.show();
			}
		}

	}
	
	@Override
	public void onFinishChangePasswordManager(ErrorHelper serverError) {
		
	}
	
	/**
	 * commit writes synchronously, so a later onResume, even in a new instance, reads the value
	 * just stored.
	 */
	private void setStatusFinish(boolean status) {
		SharedPreferences sha = mApp.getSharedPreferences("STATUS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sha.edit();
		editor.putBoolean("STATUS", status);
		editor.commit();
	}
	
	private boolean getStatusFinish() {
		SharedPreferences sha = mApp.getSharedPreferences("STATUS", Context.MODE_PRIVATE);
		return sha.getBoolean("STATUS", false);
	}
	
	@Override
	public void onClicCancel(){
		// CANCEL is set before finishing so the runnable the worker thread posts does not build
		// rows or show dialogs on the closing activity.
		CANCEL = true;
		finish();
	}

	@Override
	public void errorRecived(int code, String message) {
		
	}

	@Override
	protected boolean isParentActivity(){
		return false;
	}

}

/*
 * Shows one file or folder on a tablet: its name, type icon, creation date, size and favorite
 * state, plus buttons to message, favorite, edit, trash, view inline, view full screen or open in.
 * onCreate loads the FileInfo named by the "fileId" intent extra from the current user's database,
 * and init fills the header and routes every button to onClick. To view or open a file, onClick
 * uses the local copy when the file system says it is openable. Otherwise startDownload asks the
 * service helper for a download and adds a progress row, which the broadcast receiver updates
 * while it is registered between onResume and onPause. When the download finishes, the receiver
 * either shows the matching viewer fragment or exports the file. mEnableBtn holds whether
 * full-screen viewing is enabled and is kept across instance-state saves.
 */
package com.jalledex.app.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalledex.app.ThruApplication;
import com.jalledex.app.activity.base.InformationFragmentActivity;
import com.jalledex.app.fragments.HtmlViewerFragment;
import com.jalledex.app.fragments.ImageViewerFragment;
import com.jalledex.app.fragments.NotNetworkConnectionFragment;
import com.jalledex.app.fragments.TextViewerFragment;
import com.jalledex.app.helper.DateHelper;
import com.jalledex.app.helper.NetworkHelper;
import com.jalledex.app.interfaces.ButtonClickCallback;
import com.jalledex.app.interfaces.FileSystemInterface;
import com.jalledex.app.models.DownloadModel;
import com.jalledex.app.models.EffectivePermission;
import com.jalledex.app.rest.resource.FileInfo;
import com.jalledex.app.security.AuthorizationManager;
import com.jalledex.app.service.ThruServiceConstants;
import com.jalledex.app.service.ThruServiceHelper;
import com.jalledex.app.utils.Contants;
import com.jalledex.app.utils.GetPicture;
import com.thruincandroid.application.R;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class TabletGeneralViewer extends InformationFragmentActivity{
	/**
	 * Static, so every instance of this activity shares it. It is set in onCreate and
	 * startDownload, and the receiver uses it to accept only broadcasts for this file.
	 */
	private static String mFileId;
	Context mContext;
	ThruApplication mApp;
	FileInfo mFileInfo;
	FileSystemInterface mFileSystem;
	ThruServiceHelper mThruServiceHelper;
	private AuthorizationManager mAuthorizationManager;
	/**
	 * Maps a file id to its inflated progress row. createDownloadViews fills it and the receiver
	 * looks rows up by the broadcast's id.
	 */
	ConcurrentHashMap<String, View> fileViews = new ConcurrentHashMap<String, View>();
	/**
	 * Time in milliseconds of the last transfer-rate sample taken in updateViewData; starts at 0,
	 * so the first update always computes a rate.
	 */
	long time = 0;
	/**
	 * count is the latest byte count taken from a broadcast; count_aux is the byte count at the
	 * last rate sample, so their difference is the bytes moved since then.
	 */
	long count = 0,count_aux;
	long index = 0;
	Handler timer;
	private Button mBtnOpenIn, mBtnViewFileContent;
	/**
	 * Enabled state of the full-screen button. It is false on a new instance, becomes true once
	 * content is shown inline, is reset to false by Open In, and is saved under "STATUS".
	 */
	private boolean mEnableBtn = false;
	private LinearLayout mContainer;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// The layout must be set before init, because init looks up its views with findViewById.
		setContentView(R.layout.activity_general_tablet_viewer);
		
		mApp = (ThruApplication) getApplication();
		timer = new Handler();
		mFileId = getIntent().getStringExtra("fileId");
		mFileSystem = mApp.getCurrentUserDataBase();
		mContext = this;
		mAuthorizationManager = new AuthorizationManager(this);
		mFileInfo = mFileSystem.getFileOrFolderInfo(getIntent().getStringExtra(
				"fileId"));
		mThruServiceHelper = ThruServiceHelper.getInstance(this);
		// Needs mFileInfo loaded first, because init reads its name, size, dates and flags.
		init(mFileInfo);
		// for API 10 compatibility
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ){		
			getActionBar().setDisplayHomeAsUpEnabled(true);			
		} 
	    
	    // The full-screen button starts disabled here; onRestoreInstanceState or
	    // hideButtonsContainer may enable it later.
	    View editBtn = findViewById(R.id.btnFullScreen);
		if (editBtn != null) {
			editBtn.setEnabled(mEnableBtn);
		}
	}

	/**
	 * Posts the icon update to the given handler. The handler made in onClick is bound to the UI
	 * thread, so the view change runs there.
	 */
	public void onFavoriteFinish(int code, boolean favorite, Handler timer,
			String error) {
		timer.post(new ActulizeFavoriteView(code, favorite, error));
	}

	/**
	 * Private Class for Update UI
	 * 
	 */

	class ActulizeFavoriteView implements Runnable {
		private boolean mFavorite;
		private int mCode;
		private String mMessage;

		public ActulizeFavoriteView(int code, boolean favorite, String message) {
			mFavorite = favorite;
			mCode = code;
			mMessage = message;
		}

		public void run() {
			if (mCode == ThruServiceConstants.RESPONSE_CODE) {
				if (mFavorite) {
					((ImageView) findViewById(R.id.btnFavorite))
							.setImageResource(R.drawable.ic_action_favorites_selected);
				} else {
					((ImageView) findViewById(R.id.btnFavorite))
							.setImageResource(R.drawable.ic_action_favorite);
				}
			} else {
				setErrorNotice(mMessage);
			}
		}
	}

	private void init(FileInfo fileInfo) {
		// Takes the text after the last dot. With no dot, lastIndexOf gives -1, so the whole name
		// is used: "report.final.pdf" gives "pdf", while "README" gives "README".
		String extension = fileInfo.getName().substring(
				fileInfo.getName().lastIndexOf(".") + 1);
		((ImageView) findViewById(R.id.docTypeImage))
				.setImageResource(GetPicture.GetPictureExt(extension));

		((TextView) findViewById(R.id.name)).setText(fileInfo.getName());
		// Example: 3,670,016 bytes / 1,048,576 = 3.50, shown as "3.50 MB". 512,000 bytes is about
		// 0.49 MB, so the KB branch shows "500.00 KB".
		double sizeMB = fileInfo.getSize().longValue() / (1024 * 1024.00);
		String dataDescriptionString;
		if (sizeMB >= 1) {
			dataDescriptionString = String.format("%.2f MB", sizeMB);
		} else {
			double sizeKB = fileInfo.getSize().longValue() / 1024.00;
			dataDescriptionString = String.format("%.2f KB", sizeKB);
		}

		((TextView) findViewById(R.id.type))
				.setText(DateHelper.prettyDate(DateHelper.FromString(fileInfo.getDateCreated())) + (fileInfo.isFolder() ? "" : " " + dataDescriptionString));

		ImageView favoriteView = (ImageView) findViewById(R.id.btnFavorite);

		if (fileInfo.isFavorite()) {
			favoriteView.setImageResource(R.drawable.ic_action_favorites_selected);
		} else {
			favoriteView.setImageResource(R.drawable.ic_action_favorite);
		}
		mContainer = (LinearLayout) findViewById(R.id.containerOfUploadAttachments);
		mBtnOpenIn = ((Button) findViewById(R.id.btnOpenIn));
		// Every action button goes to this activity's onClick, which branches on the view id.
		mBtnOpenIn.setOnClickListener(this);
		mBtnViewFileContent = ((Button) findViewById(R.id.btnViewFileContent));
		mBtnViewFileContent.setOnClickListener(this);
		
		findViewById(R.id.btnFullScreen).setOnClickListener(this);

		findViewById(R.id.btnMessage).setOnClickListener(this);

		findViewById(R.id.btnFavorite).setOnClickListener(this);

		findViewById(R.id.btnEdit).setOnClickListener(this);

		findViewById(R.id.btnTrash).setOnClickListener(this);
		// A quarantined file cannot use Open In. View stays enabled, but its onClick branch
		// reports the quarantine instead of downloading.
		if (fileInfo.isQuarantined()) {
			mBtnOpenIn.setEnabled(false);
		}

	}

	@Override
	public void errorRecived(int resultCode, String resultMessage) {

	}

	@Override
	public void onClick(View v) {
		// The base class handles the click first, then this switch handles the ids it knows.
		super.onClick(v);
		switch (v.getId()) {

		case R.id.btnMessage:
			if (NetworkHelper.NetworkStatus(this)) {
				if (EffectivePermission.isDistribute(mFileInfo)) {
					ArrayList<String> files = new ArrayList<String>();
					ArrayList<String> folders = new ArrayList<String>();
					// The FileInfo's string form goes into the list that matches its type, and the
					// other list is sent empty.
					if (mFileInfo.isFile()) {
						files.add(mFileInfo.toString());
					} else {
						folders.add(mFileInfo.toString());
					}

					Intent intent_message = new Intent(this, NewEmailActivity.class);
					intent_message.putStringArrayListExtra("files", files);
					intent_message.putStringArrayListExtra("folders", folders);
					startActivityForResult(intent_message, Contants.NEW_MESSAGE.NEW_MESSAGE);
				} else {
					setErrorNotice("Is not authorized to send a file(s)");
				}

			} else {
				Toast.makeText(this, getString(R.string.offlineModeIsOn),
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btnFavorite:
			if (NetworkHelper.NetworkStatus(this)) {

				Handler timer = new Handler();
				mThruServiceHelper.setFileFolderInFavorite(timer, this,
						mFileInfo.getFileId(), true);
			} else {
				Toast.makeText(this, getString(R.string.offlineModeIsOn),
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btnEdit:
			if (EffectivePermission.isModify(mFileInfo)) {
				Intent editActivity = new Intent(this,
						FileDescriptionActivity.class);
				editActivity.putExtra("fileId", mFileInfo.getFileId());
				editActivity.putExtra("position", Contants.FRAGMENT.DESCRIPTION_FRAGMENT);
				startActivity(editActivity);
			} else {
				setErrorNotice("Is not authorized to modify a file");
			}
			break;
		case R.id.btnTrash:
			if (NetworkHelper.NetworkStatus(this)) {
				if (EffectivePermission.isDelete(mFileInfo)) {

					// No delete happens here. The file id goes back as the result under "FILEID",
					// and the activity closes.
					Intent i = new Intent();
					i.putExtra("FILEID", mFileInfo.getFileId());
					setResult(Activity.RESULT_OK, i);
					finish();
				} else {
					setErrorNotice("Is not authorized to delete a file or folder");
				}
			} else {
				Toast.makeText(this, getString(R.string.offlineModeIsOn),
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.btnFullScreen:
			// Files that are not openable locally are ignored without a message; only read
			// permission failure is reported.
			if (EffectivePermission.isRead(mFileInfo)) {
				if (mFileSystem.isFileOpenable(mFileInfo.getFileId())) {
					showCorrespondingFragmentFullScreen(mFileInfo);
				}
			} else {
				setErrorNotice("Is not authorized to read a file");
			}
			break;
		case R.id.btnViewFileContent:
			// Checks run in order: read permission, local copy, download permission, quarantine,
			// network. Only when all pass does the download path start.
			if (EffectivePermission.isRead(mFileInfo)) {
				if (mFileSystem.isFileOpenable(mFileInfo.getFileId())) {
					showCorrespondingFragment(mFileInfo);
				} else if (EffectivePermission.isDownload(mFileInfo)) {
					if (!mFileInfo.isQuarantined()) {
						if (NetworkHelper.NetworkStatus(this)) {
							// When this returns false the download starts at once. When it returns
							// true, starting the download is left to the callback's onButtonClick.
							if (!showDownloadingFilesWarningIfNeeded(
									mFileInfo.getSize(), new ButtonClickCallback() {

										@Override
										public void onButtonClick(
												FileInfo fileInfo) {
											// Uses mFileInfo, not the callback's argument, so the
											// download is for the file this activity shows.
											startDownload(
													mFileInfo.getFileId(),
													mFileInfo.getName(), "VIEW");

										}
										public void isOffline() {
										}

									}, mFileInfo.getName())) {
								startDownload(mFileInfo.getFileId(),
										mFileInfo.getName(), "VIEW");
							}

						} else {
							// When offline, a NotNetworkConnectionFragment is added in place of
							// the content and the header is hidden.
							showNotNetworkFragment();
						}
					} else {
						// The quarantine message includes the file's modification date, formatted
						// by prettyDate.
						String message = String
								.format(getString(R.string.fileWasQuarantined),
										DateHelper.prettyDate(DateHelper
												.FromString(mFileInfo
														.getDateModified())));
						this.setErrorNotice(message);
					}
				} else {
					setErrorNotice("Is not authorized to download a file");
				}
			} else {
				setErrorNotice("Is not authorized to read a file");
			}
			break;
		case R.id.btnOpenIn:

			// Resets the full-screen flag, so later calls to enableButtons or onActivityResult
			// leave that button disabled.
			mEnableBtn = false;
			if (EffectivePermission.isRead(mFileInfo)) {
				if (mFileSystem.isFileOpenable(mFileInfo.getFileId())) {
					// The file is already available locally, so it is exported directly without a
					// download.
					exportFile(mFileInfo.getFileId());
				} else if (EffectivePermission.isDownload(mFileInfo)) {
					if (!mFileInfo.isQuarantined()) {
						if (NetworkHelper.NetworkStatus(this)) {
							if (!showDownloadingFilesWarningIfNeeded(
									mFileInfo.getSize(), new ButtonClickCallback() {
										
										@Override
										public void onButtonClick(
												FileInfo fileInfo) {

											startDownload(
													mFileInfo.getFileId(),
													mFileInfo.getName(), "EXPORT");

										}
										@Override
										public void isOffline(){
											
										}
									}, mFileInfo.getName())) {
								// Same as the View branch, but the "EXPORT" tag makes the receiver
								// export the file when the download finishes instead of showing
								// it.
								startDownload(mFileInfo.getFileId(), mFileInfo.getName(),"EXPORT");
							}
						} else {
							showNotNetworkFragment();
						}
					} else {
						mFileInfo.getDateModified();
						String message = String.format(getString(R.string.theFileHasQuarantined),DateHelper.FromString(mFileInfo.getDateModified()));
						setErrorNotice(message);
					}
				} else {
					setErrorNotice("Is not authorized to download a file");
				}
			} else {
				setErrorNotice("Is not authorized to read a file");
			}
			break;
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// app icon in action bar clicked; behave like the back key.
				onBackPressed();				
				return true;
			default:
				return super.onOptionsItemSelected(item);
			}
	}

	@Override
	public void onBackPressed() {
		// Back closes the side drawer first, then the not-supported panel (restoring the buttons),
		// and only then leaves the activity.
		if (mDrawerLayout.isDrawerOpen(mLeft_drawer)) {
			mDrawerLayout.closeDrawer(mLeft_drawer);
		} else if (findViewById(R.id.notSupportedContent).isShown()) {
			findViewById(R.id.notSupportedContent).setVisibility(View.GONE);
			findViewById(R.id.buttonsContainer).setVisibility(View.VISIBLE);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected boolean isParentActivity() {
		return false;
	}

	private void hideButtonsContainer() {
		// INVISIBLE keeps the header's layout space. The full-screen button is enabled because
		// content is now shown inline.
		findViewById(R.id.buttonsAndTitleContainer).setVisibility(View.INVISIBLE);
		mEnableBtn = true;
		View editBtn = findViewById(R.id.btnFullScreen);
		if (editBtn != null) {
			editBtn.setEnabled(mEnableBtn);
		}
	}

	/**
	 * The viewer transaction uses add rather than replace, so these are disabled to stop a second
	 * click from stacking another fragment in the container.
	 */
	private void DisabledButtonsContainer() {
		findViewById(R.id.btnOpenIn).setEnabled(false);
		findViewById(R.id.btnViewFileContent).setEnabled(false);

	}

	private void showButtonsContainer() {
		findViewById(R.id.buttonsAndTitleContainer).setVisibility(View.VISIBLE);

	}

	private void showNotNetworkFragment() {
		hideButtonsContainer();
		NotNetworkConnectionFragment not_network_connection = new NotNetworkConnectionFragment();
		Bundle b = new Bundle();
		// The fragment gets the file id from the launching intent, not from mFileInfo.
		b.putString("fileId", getIntent().getStringExtra("fileId"));
		not_network_connection.setArguments(b);

		getSupportFragmentManager()
				.beginTransaction()
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
				.add(R.id.fragmentContainer, not_network_connection).commit();
	}

	/**
	 * An unsupported type gets no fragment. The not-supported panel is shown instead, and
	 * onBackPressed hides it again.
	 */
	public void showCorrespondingFragment(FileInfo fileInfo) {
		Fragment fragment = getCorrespondingFragmentForFile(fileInfo);
		if (fragment != null) {
			hideButtonsContainer();
			DisabledButtonsContainer();		
			getSupportFragmentManager().beginTransaction()
			.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).add(R.id.fragmentContainer, fragment)
					.commit();
		} else {
			findViewById(R.id.notSupportedContent).setVisibility(View.VISIBLE);
			findViewById(R.id.buttonsContainer).setVisibility(View.INVISIBLE);
		}
	}
	public void showCorrespondingFragmentFullScreen(FileInfo fi) {

		String extension = fi.getName().substring(
				fi.getName().lastIndexOf(".") + 1);

		// Matching ignores case, so "photo.JPG" opens ImageViewerActivity. Any extension not
		// listed here starts nothing.
		if (extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("jpg")
				|| extension.equalsIgnoreCase("jpeg")) {
			Intent i = new Intent(this,ImageViewerActivity.class);
			i.putExtra("fileId", fi.getFileId());
			startActivityForResult(i, Contants.GENERAL_VIEWER.VIEWER_FULL);
		} else if (extension.equalsIgnoreCase("txt")) {
			// open TXT
			Intent i = new Intent(this,TextViewerActivity.class);
			i.putExtra("fileId", fi.getFileId());
			startActivityForResult(i, Contants.GENERAL_VIEWER.VIEWER_FULL);
		} else if (extension.equalsIgnoreCase("html") || extension.equalsIgnoreCase("htm")) {
			Intent i = new Intent(this,HTMLViewrActivity.class);
			i.putExtra("fileId", fi.getFileId());
			startActivityForResult(i, Contants.GENERAL_VIEWER.VIEWER_FULL);
		} 
	}
	/**
	 * Returns null for any extension other than png, jpg, jpeg, txt, html or htm. Otherwise it
	 * returns a new fragment whose arguments hold the file id.
	 */
	public Fragment getCorrespondingFragmentForFile(FileInfo fi) {
		Fragment fragment = null;
		String extension = fi.getName().substring(
				fi.getName().lastIndexOf(".") + 1);
		if (extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("jpg")
				|| extension.equalsIgnoreCase("jpeg")) {
			fragment = new ImageViewerFragment();
		} else if (extension.equalsIgnoreCase("txt")) {
			// open TXT
			fragment = new TextViewerFragment();
		} else if (extension.equalsIgnoreCase("html") || extension.equalsIgnoreCase("htm")) {
			// open HTML
			fragment = new HtmlViewerFragment();
		}

		if (fragment != null) {
			Bundle b = new Bundle();
			b.putString("fileId", fi.getFileId());
			fragment.setArguments(b);
		}
		return fragment;
	}
	/*
	 * Start download File
	 */
	public void startDownload(String fileId, String name,String showType) {
		
		// "VIEW" downloads only types that have an inline viewer. For example, "doc.pdf" just
		// shows the not-supported panel. Any other tag downloads every type.
		if(showType.equals("VIEW")){
			String extension = name.substring(name.lastIndexOf(".") + 1);
			if (extension.equalsIgnoreCase("png")
					|| extension.equalsIgnoreCase("jpg")
					|| extension.equalsIgnoreCase("jpeg")
					|| extension.equalsIgnoreCase("txt")
					 || extension.equalsIgnoreCase("html") || extension.equalsIgnoreCase("htm")) {
				// Records the request from DownloadFile and points mFileId at this id, so the
				// receiver accepts progress broadcasts for it.
				setRequest(mThruServiceHelper.DownloadFile(fileId, name,showType));
				mFileId = fileId;
				// Adds the progress row only if an unfinished download record with this id exists.
				// Otherwise the buttons stay visible and no row is added.
				createDownloadViews(fileId,showType);
			} else {
				findViewById(R.id.notSupportedContent).setVisibility(View.VISIBLE);
				findViewById(R.id.buttonsContainer).setVisibility(View.INVISIBLE);
			}
		}else{
			setRequest(mThruServiceHelper.DownloadFile(fileId, name,showType));
			mFileId = fileId;
			createDownloadViews(fileId,showType);
		}
	}
	private void createDownloadViews(String fileId,String showType){
		ArrayList<DownloadModel> unfinishedDownlaods = mApp
				.getCurrentUserDataBase().getAllUnfinishedDownloads();
		DownloadModel downloadModel = null;
		for (DownloadModel item : unfinishedDownlaods) {
			if (item.getFileId().equals(fileId)) {
				downloadModel = item;
				break;
			}
		}

		if (downloadModel != null) {
			// While a download runs, the View and Open In buttons are replaced by the progress
			// container; the receiver brings them back after an export.
			mBtnOpenIn.setVisibility(View.GONE);
			mBtnViewFileContent.setVisibility(View.GONE);
			mContainer.setVisibility(View.VISIBLE);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// The row is inflated with no parent and added to mContainer below, after its texts
			// are set.
			View download_item = inflater.inflate(R.layout.transaction_item,null, false);
			// Saving the row under its file id lets later broadcasts for that id find and update
			// it.
			fileViews.put(downloadModel.getFileId(), download_item);
			updateViewContent(download_item, downloadModel.getFileName(),downloadModel.getFileId());
			TextView dataDescription = (TextView) download_item.findViewById(R.id.dataTransferDescription);
			dataDescription.setText(getString(R.string.pleaseWaitingDownload));
			mContainer.addView(download_item);
		}
	}
	private synchronized void updateViewContent(View view, String fileName,String fileId) {
		ImageView image = (ImageView) view.findViewById(R.id.documentImage);
		TextView title = (TextView) view.findViewById(R.id.documentTitle);
		// Requires a dot after the first character, so ".hidden" counts as having no extension,
		// while "a.txt" (dot at index 1) gives "txt".
		int dotIndex = fileName.lastIndexOf(".");
		if (dotIndex > 0) {
			String extension = fileName.substring(dotIndex + 1);
			image.setImageResource(GetPicture.GetPictureExt(extension));
		} else
			image.setImageResource(GetPicture.GetPictureExt(""));
		title.setText(fileName);
	}
	
	@SuppressLint("DefaultLocale")
	private synchronized void updateViewData(View view,int size, long count,String fileId,boolean isUpload,boolean finish,boolean finish_delete) {
		if(view != null){
			TextView dataDescription = (TextView) view.findViewById(R.id.dataTransferDescription);
			TextView dataPercent = (TextView) view.findViewById(R.id.dataTransferPercent);
			ProgressBar dataProgress = (ProgressBar) view.findViewById(R.id.dataTransferProgressBar);
			view.findViewById(R.id.statusImage).setVisibility(View.GONE);
			view.findViewById(R.id.deleteImage).setVisibility(View.GONE);
			
			
			// The rate is recomputed only when more than 1000 ms have passed since the last
			// sample. Example: 600,000 bytes in 1,200 ms gives 500.00 KB/s, and 2,457,600 bytes in
			// 1,200 ms gives 2048, shown as 2.00 MB/s.
			long dif = System.currentTimeMillis()-time;
			long dif_count=count-count_aux;
			String Transfer_rate = null;
			if(dif > 1000){
				time = System.currentTimeMillis();
				count_aux = count;
				// bytes per millisecond, shown as KB/s
				double countKB = (double) dif_count/(dif);
				if (countKB > 1024) {
						double countMB = countKB/1024.00;
						Transfer_rate = String.format("%.2f MB/s", countMB);
				} else
						Transfer_rate = String.format("%.2f KB/s", countKB);
			}
			
			// Example: size 5,242,880 and count 2,621,440 give "2.50 MB/5.00 MB" and a percent of
			// 50.
			double sizeMB = size / (1024 * 1024.00);
			double countMB = count / (1024 * 1024.00);
			String dataDescriptionString;
			if (sizeMB >= 1) {
				dataDescriptionString = String.format("%.2f MB/%.2f MB",countMB,sizeMB);
			} else {
				double sizeKB = size / 1024.00;
				double countKB = count / 1024.00;
				dataDescriptionString = String.format("%.2f KB/%.2f KB",countKB,sizeKB);
			}
			
			// The cast truncates, so 999 of 1000 bytes shows 99 %. The same truncated value drives
			// the progress bar.
			String percent = String.format("%d", (int) ((count * 1.0 / size) * 100))+ " %";
			// With both finish flags set, the row shows the finish text. With only the first set,
			// it shows the deletingUpload text. Otherwise it shows rate and sizes.
			if (finish && finish_delete) {
				dataDescription.setText(getString(R.string.finish));
			} else if (finish && !finish_delete) {
				dataDescription.setText(getString(R.string.deletingUpload));
			} else {
				if(Transfer_rate != null){
					dataDescription.setText(Transfer_rate+"- "+ dataDescriptionString);					
				}else{
					// Between samples, the earlier rate prefix is kept. For example, "500.00 KB/s-
					// 1.00 MB/5.00 MB" keeps "500.00 KB/s" and appends "- " plus the new sizes.
					if (dataDescription.getText().toString().contains("-")) {
						dataDescription.setText(dataDescription.getText().toString().substring(0,dataDescription.getText().toString().indexOf("-"))+ "- "+ dataDescriptionString);
					} else
						dataDescription.setText(dataDescriptionString);
				}
			}
			dataPercent.setText(percent);
			dataProgress.setProgress((int) ((count * 1.0 / size) * 100));
		}
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the full-screen flag so a recreated activity can apply it again.
		outState.putBoolean("STATUS", mEnableBtn);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// This runs after onCreate has disabled the full-screen button, so the restored flag
		// decides its final state.
		mEnableBtn = savedInstanceState.getBoolean("STATUS");
		View editBtn = findViewById(R.id.btnFullScreen);
		if (editBtn != null) {
			editBtn.setEnabled(mEnableBtn);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		// For each finished download that equals mFileId and whose stored status is FINISHED, the
		// status is moved to DONE before the activity is destroyed.
		ArrayList<FileInfo> finishedDownloads = mApp
				.getCurrentUserDataBase().getAllfinishedDownloads();
		for (FileInfo file : finishedDownloads) {
			if (file.equals(mFileId) && mApp
					.getCurrentUserDataBase().getFileStatus(file.getFileId()) == FileInfo.FileStatus.FINISHED  ) {
				mApp.getCurrentUserDataBase().updateFileOrFolderStatus(file.getFileId(), FileInfo.FileStatus.DONE);
			} 
		}
		super.onDestroy();
	}
	 
	 /**
	  * Handles transfer broadcasts only for mFileId with the success code. A finished transfer
	  * lowers the badge and then exports or shows the file; any other broadcast updates that
	  * file's progress row.
	  */
	 BroadcastReceiver mRequestReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				int resultCode = intent.getIntExtra(
						ThruServiceHelper.EXTRA_RESULT_CODE, 0);
				String type = intent
						.getStringExtra("com.jalledex.app.service.BROADCAST_TYPE");
				String operation_type = intent.getStringExtra("com.jalledex.app.service.DOWNLOAD_UPLOAD_OPERATION_TYPE");
				String fileId = intent.getStringExtra("com.jalledex.app.service.ID_EXTRA");
				// Missing length extras default to 1 byte, and missing progress extras default to
				// 0.
				int size = intent.getIntExtra("com.jalledex.app.service.DOWNLOAD_LENGTH",1);
				index = intent.getLongExtra("com.jalledex.app.service.DOWNLOAD_CURRENTindex",0);
				count = intent.getLongExtra("com.jalledex.app.service.DOWNLOAD_CURRENT",0);
				boolean finish = intent.getBooleanExtra("com.jalledex.app.service.DOWNLOAD_FINISH",false);
				boolean finish_delete = intent.getBooleanExtra("com.jalledex.app.service.DOWNLOAD_DELETING_FINISH",false);
				if (fileId.equals(mFileId)&& resultCode == ThruServiceConstants.RESPONSE_CODE) {
					if(finish && finish_delete){
						FileInfo fileInfo;
						// Badge example: a stored 3 becomes 2. A stored 1 or 0 gives 0 or less, so
						// 0 is written and the count never goes below zero.
						int badge = mAuthorizationManager.getBadgeTransfer(
									mApp.getServerRoot(),mApp.getUserName()) - 1;
							if (badge <= 0) {
								mAuthorizationManager.setBadgeTransfer(
										mApp.getServerRoot(),
										mApp.getUserName(), 0);
							} else {
								mAuthorizationManager.setBadgeTransfer(
										mApp.getServerRoot(),
										mApp.getUserName(), badge);
							}
						showBadgeTransfer();
						// "EXPORT" restores the two buttons, hides the progress container and
						// exports. Any other or missing type reloads the FileInfo and shows its
						// viewer fragment.
						if(operation_type != null && operation_type.equals("EXPORT")){
							mBtnOpenIn.setVisibility(View.VISIBLE);
							mBtnViewFileContent.setVisibility(View.VISIBLE);
							mContainer.setVisibility(View.GONE);
							exportFile(fileId);
						}else{
						fileInfo = mApp.getCurrentUserDataBase().getFileOrFolderInfo(fileId);
						showCorrespondingFragment(fileInfo);
						}
					}else{
						// fileViews.get returns null when this id has no row, and updateViewData
						// does nothing for a null view.
						updateViewData(fileViews.get(fileId), size, count, fileId, !type.equals("DOWNLOAD"),finish, finish_delete);
					}
				} else { 
					Log.d("Folder", "Result is NOT for our request ID");
				}
			}
		};
		
		@Override
		public void onPause() {			
			// Paired with the registration in onResume. Broadcasts sent while the activity is
			// paused are not received.
			unregisterReceiver(mRequestReceiver);
			super.onPause();
		}

		@Override
		public void onResume() {

			IntentFilter updatefilter = new IntentFilter(
					ThruServiceHelper.ACTION_REQUEST_RESULT_TRANSFER);
			registerReceiver(mRequestReceiver, updatefilter);
			super.onResume();
		}
		@Override
		protected void onActivityResult(int requestCode, int resultCode,
				Intent data) {
			// When a full-screen viewer returns, the button is set back to the state held by
			// mEnableBtn.
			if (requestCode == Contants.GENERAL_VIEWER.VIEWER_FULL) {
				View editBtn = findViewById(R.id.btnFullScreen);
				if (editBtn != null) {
					editBtn.setEnabled(mEnableBtn);
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}

		@Override
		public void disableButtons() {
			// Disables every action button, including full screen.
			mBtnOpenIn.setEnabled(false);
			mBtnViewFileContent.setEnabled(false);
			findViewById(R.id.btnFullScreen).setEnabled(false);
			findViewById(R.id.btnMessage).setEnabled(false);
			findViewById(R.id.btnFavorite).setEnabled(false);
			findViewById(R.id.btnEdit).setEnabled(false);
			findViewById(R.id.btnTrash).setEnabled(false);			
		}

		@Override
		public void enableButtons() {
			mBtnOpenIn.setEnabled(true);
			mBtnViewFileContent.setEnabled(true);
			findViewById(R.id.btnMessage).setEnabled(true);
			findViewById(R.id.btnFavorite).setEnabled(true);
			findViewById(R.id.btnEdit).setEnabled(true);
			findViewById(R.id.btnTrash).setEnabled(true);
			View editBtn = findViewById(R.id.btnFullScreen);
			if (editBtn != null) {
				editBtn.setEnabled(mEnableBtn);
			}
			
		}
}

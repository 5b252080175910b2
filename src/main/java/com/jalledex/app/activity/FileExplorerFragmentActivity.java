/*
 * Lets the user browse a remote folder tree through one file-navigation fragment, which holds the
 * id of the folder being shown. The options menu starts exports (downloads), uploads, folder
 * creation and photo or video capture, and their results come back through onActivityResult. A
 * broadcast receiver, registered in onResume and unregistered in onPause, takes service results
 * and reloads the list when the answer concerns the shown folder. Most moves between folders call
 * commitParentFolder, setParentFolder and updateList on the fragment. The root folder id comes
 * from the authorization manager, keyed by server root and user name. Each setRefreshing overload
 * blocks the fragment's buttons and DiscardMessage re-enables them; uploads run on a worker thread
 * that posts back through a main-thread Handler.
 */
package com.jalledex.app.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.jalledex.app.ThruApplication;
import com.jalledex.app.activity.base.InformationFragmentActivity;
import com.jalledex.app.adapters.FileSystemAdapter;
import com.jalledex.app.dialogs.NewFolderDialog;
import com.jalledex.app.fragments.FileNavigationFragment;
import com.jalledex.app.helper.NetworkHelper;
import com.jalledex.app.interfaces.ButtonClickCallback;
import com.jalledex.app.interfaces.DialogListener;
import com.jalledex.app.interfaces.FileSystemInterface;
import com.jalledex.app.interfaces.KindOfExplorer;
import com.jalledex.app.interfaces.TwinNavigationInterface;
import com.jalledex.app.models.EffectivePermission;
import com.jalledex.app.models.UploadModel;
import com.jalledex.app.rest.resource.FileInfo;
import com.jalledex.app.security.AuthorizationManager;
import com.jalledex.app.service.ThruServiceConstants;
import com.jalledex.app.service.ThruServiceHelper;
import com.jalledex.app.utils.Contants;
import com.jalledex.app.utils.FileNavigationKind;
import com.thruincandroid.application.R;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.localfile.LocalFile;

import java.util.ArrayList;
import java.util.List;

/**
 * The twin-navigation methods below read from and act on the single fragment returned by
 * getFileNavigationFragment.
 */
public class FileExplorerFragmentActivity extends InformationFragmentActivity implements NewFolderDialog.NewFolderDialogListener, KindOfExplorer, TwinNavigationInterface {
	private NewFolderDialog mNewFolderDialog;

	private Context mContext;
	private ThruApplication mApp;
	private AuthorizationManager mAuthorizationManager;
	private ThruServiceHelper mThruServiceHelper;
	/**
	 * Created in onCreate, so it posts to the main thread; UploadFiles posts UI work through it,
	 * and errorRecived uses it for a 1500 ms delay.
	 */
	private Handler timer;
	/**
	 * Assigned in onStart from the current user's database; onBackPressed and
	 * onOptionsItemSelected read it, so they rely on onStart having run first.
	 */
	FileSystemInterface mFileSystem;
	/**
	 * Static and volatile, so it is shared by all instances and visible across threads; this class
	 * only clears it, in onDestroy.
	 */
	public static volatile boolean isUIRunning = false;
	/**
	 * Saved with the instance state and restored on tablets; onBackPressed checks it before any
	 * folder navigation.
	 */
	public boolean isShownExtraFragmentContainer;
	

	@Override
	protected void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
		// The key must match the one read in onRestoreInstanceState.
		outState.putBoolean("shownExtraContainer", isShownExtraFragmentContainer);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// Runs each time the menu is shown, so the Export entry is added or removed to match the
		// current selection.
		FileNavigationFragment frag = getFileNavigationFragment();
		if(frag!=null){
			ArrayList<FileInfo> files = frag.getCheckedFiles();
			boolean export=false;
			// Export is offered only when the checked list exists and holds at least one entry.
			if(files!=null){
				if(frag.getCheckedFiles().size()>0)
					export=true;
			}
			if(export){
				// The check keeps a second Export entry from being added on each later menu
				// refresh.
				if(menu.findItem(R.id.menuExport)==null){
					MenuItem subMenu = null;
					// On layouts flagged isTablet2 the submenu at position 2 of the inflated menu
					// receives Export, otherwise the one at position 1; the entry goes into group
					// moreItems.
					if(getResources().getBoolean(R.bool.isTablet2))
						subMenu = menu.getItem(2);
					else
						subMenu = menu.getItem(1);
					if(subMenu!=null){
						subMenu.getSubMenu().addSubMenu(R.id.moreItems, R.id.menuExport, 0, getString(R.string.export));
					}else{
						menu.addSubMenu(R.id.moreItems, R.id.menuExport, 0, getString(R.string.export));
					}
						
				}
			}else{
				// With nothing checked, any Export entry added earlier is taken out.
				if(menu.findItem(R.id.menuExport)!=null)
					menu.removeItem(R.id.menuExport);
			}	
		}
			
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
		//restore in here.
		if(getResources().getBoolean(R.bool.isTablet)){
			isShownExtraFragmentContainer = savedInstanceState.getBoolean("shownExtraContainer");
			if(isShownExtraFragmentContainer)
				showeExtraFragmentContainer();
			else
				restoreFileNavigationContainer();
		}
	}
	
	private FileNavigationFragment getFileNavigationFragment() {
		// Looks the fragment up by its layout id and returns null when no such fragment is
		// attached, which is why several callers check for null.
		return (FileNavigationFragment)getSupportFragmentManager().findFragmentById(R.id.fileNavigationFragment);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The layout must contain the fragment with id fileNavigationFragment that the rest of the
		// class depends on.
		setContentView(R.layout.activity_file_navigation);
		Log.w("ABCD", "HOME");
		timer = new Handler();
		mAuthorizationManager = new AuthorizationManager(this);
		mContext = this;
		mApp = (ThruApplication) getApplicationContext();
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setDisplayHomeAsUpEnabled(false);
		}
		// A HOME extra opens the activity at the user's root folder for the current server root
		// and user name.
		if(getIntent().hasExtra("HOME"))
			getFileNavigationFragment().setParentFolder(mAuthorizationManager.getRootFolder(mApp.getServerRoot(),mApp.getUserName()));
	}

	@Override
	protected void onStart() {

		super.onStart();
		mFileSystem = mApp.getCurrentUserDataBase();
		try {
			// When the shown folder is known in the local database, the up arrow is enabled; any
			// exception is swallowed so startup goes on.
			FileInfo parentFolder = mFileSystem.getFileOrFolderInfo(getParentFolder());
			if(parentFolder!=null){
				if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
					getActionBar().setDisplayHomeAsUpEnabled(true);
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The flag is written by saveShowHome(true) in the home-menu branch; saving null right
		// after means it triggers only one reload of the root folder.
		if (mAuthorizationManager.getShowHome()) {
			mDrawerLayout.closeDrawer(mLeft_drawer);
			showHomeFolder();
			mAuthorizationManager.saveShowHome(null);
		}
		// Registered on each resume and paired with the unregister in onPause, so results arrive
		// only while the screen is in the foreground.
		IntentFilter filter = new IntentFilter(ThruServiceHelper.ACTION_REQUEST_RESULT);
		mThruServiceHelper = ThruServiceHelper
				.getInstance(mContext);
		registerReceiver(mRequestReceiver, filter);
	}

	public String getParentFolder(){
		return getFileNavigationFragment().getParentFolder();
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes the extra container; otherwise, when interactions are enabled, it goes
		// up one folder level.
		if(isShownExtraFragmentContainer){
			restoreFileNavigationContainer();
		}else if(isInteractionEnabled()){
			String rootFolderId = mAuthorizationManager.getRootFolder(mApp.getServerRoot(),mApp.getUserName());
			String parentFolderString = getParentFolder();
			// Back does nothing at the root. For example, with root "R" and current folder "A"
			// whose parent id is "R", the fragment moves to "R" and reloads it with the server
			// flag set.
			if ((rootFolderId!=null) && (getParentFolder() != null && !rootFolderId.equals(parentFolderString))) {
				FileInfo pareFileInfo = mFileSystem.getFileOrFolderInfo(getParentFolder());
				if(pareFileInfo != null){
					getFileNavigationFragment().setParentFolder(pareFileInfo.getParentFolderId());
					// After setParentFolder, getParentFolder returns the folder just set, so this
					// reloads the parent level; the flags follow this class's updateList(dbUpdate,
					// server).
					getFileNavigationFragment().updateList(getParentFolder(), false, true);
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
						getActionBar().setDisplayHomeAsUpEnabled(true);
					}
				}else{
					// If the local database has no entry for the current folder, the parent is
					// cleared and the service is asked for the home listing; the receiver's
					// RESPONSE_CODE case then sets the returned folder id as parent.
					if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
						getActionBar().setDisplayHomeAsUpEnabled(false);
					}
					getFileNavigationFragment().setParentFolder(null);
					getThruServiceHelper().getListFilesandFoldersInsideHome();
				}
			} 
		}
	}

	@Override
	protected void onPause() {
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
		// that case is only logged.
		if (mRequestReceiver != null) {
			try {
				unregisterReceiver(mRequestReceiver);
			} catch (java.lang.IllegalArgumentException e) {
				Log.d("Folder",e.getLocalizedMessage(),e);
			}
		}
		super.onPause();
	}

	/**
	 * Receives the results of requests made through the service.
	 */
	final BroadcastReceiver mRequestReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// A missing result code reads as 0 and falls through to the default branch.
			int resultCode = intent.getIntExtra(ThruServiceHelper.EXTRA_RESULT_CODE, 0);

			switch (resultCode) {
			case ThruServiceConstants.RESPONSE_CODE:
				String folderId = intent.getExtras().getString("com.jalledex.app.service.ID_EXTRA");
				// The first response seen for a user with no stored root records the returned
				// folder as that user's home.
				if(mAuthorizationManager.getRootFolder(mApp.getServerRoot(),mApp.getUserName())==null)mAuthorizationManager.setHomeFolder(mApp.getServerRoot(),mApp.getUserName(),folderId);
				// A null parent, as set by onBackPressed when the folder entry is missing, adopts
				// the returned folder id.
				if(getFileNavigationFragment().getParentFolder()==null){
					getFileNavigationFragment().setParentFolder(folderId);
				}
				// Only a response for the shown folder reloads the list, from the local database
				// (dbUpdate true, server false).
				if (getParentFolder().equals(folderId)) {
					getFileNavigationFragment().updateList(getParentFolder(),true, false);
				}
				break;

			// For result code 201 the returned folder id is used to request that folder's
			// information from the service.
			case 201:
				String folderID_2 = intent.getExtras().getString(
						"com.jalledex.app.service.ID_EXTRA");
				getThruServiceHelper().getExistingFolderInformation(folderID_2);
				break;

			default:
				break;
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The base menu is built first, so the items from R.menu.folder are added after it;
		// returning true shows the menu.
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.folder, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The current folder's entry is looked up once and used by the create-permission checks of
		// the add and capture branches.
		FileInfo file = mFileSystem.getFileOrFolderInfo(getFileNavigationFragment().getParentFolder());
		switch (item.getItemId()) {
		case android.R.id.home:
			// When the drawer is open, the home button only closes it.
			if(mDrawerLayout.isDrawerOpen(mLeft_drawer)){
				mDrawerLayout.closeDrawer(mLeft_drawer);
				return true;
			}
			// isParentActivity returns true in this class, so the home action reloads the root
			// folder through showHomeFolder.
			if(!isParentActivity()){
				mAuthorizationManager.saveShowHome(true);
				finish();
			}else{
				showHomeFolder();
			}
			return true;

		case R.id.menu_refresh:
			refresh();
			break;
		case R.id.menuExport:
			// Export needs network; offline, only a toast is shown.
			if (NetworkHelper.NetworkStatus(mContext)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.exportFiles))
						.setMessage(getString(R.string.confirmExport))
						.setPositiveButton(R.string.yesM,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
										ArrayList<FileInfo> checkedFiles ;
										// Tablets export the special-selection list from
										// getTwinCheckedFiles; other layouts use the fragment's
										// plain checked list.
										if(getResources().getBoolean(R.bool.isTablet)){
											checkedFiles = getTwinCheckedFiles();
										}else{
											checkedFiles= getFileNavigationFragment().getCheckedFiles();
										}
										long filesSize = 0;
										boolean authorized = true;
										// Only entries that are files count, for both the download
										// permission and the total size. For example, a folder
										// plus files of 100 and 0 bytes gives a size of 100 and
										// goes on; if only folders are checked, the size is 0 and
										// the no-files toast appears.
										for (FileInfo file : checkedFiles) {
											if (file.isFile()) {
												authorized = authorized
														&& EffectivePermission
																.isDownload(file);
												filesSize += file.getSize();
											}
										}
										// A final alias lets the anonymous callback below reach
										// the list.
										final ArrayList<FileInfo> aux = checkedFiles;
										if (authorized) {
											if (filesSize <= 0) {
												Toast.makeText(
														mContext,
														getString(R.string.noFilesSelected),
														Toast.LENGTH_SHORT).show();
											} else {
												ButtonClickCallback callBackListener = new ButtonClickCallback() {
													public void isOffline() {
														setErrorNotice(getString(R.string.offlineModeIsOn));
													}

													@Override
													public void onButtonClick(
															FileInfo fileInfo) {
														donwloadListOfFiles(aux);
													}
												};
												// If the warning method returns false the download
												// starts right away; otherwise it waits for the
												// callback's onButtonClick.
												if(!showDownloadingFilesWarningIfNeeded(filesSize, callBackListener, null))
													donwloadListOfFiles(aux);
											}

										} else {
											setErrorNotice("Is not authorized to download a file");
										}
									}
								})
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.dismiss();
									}
								});
				builder.show();

			} else {
				Toast.makeText(mContext, getString(R.string.offlineModeIsOn),
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.searchMenu:
			Intent searchActivity = new Intent(this, SearchActivity.class);
			startActivity(searchActivity);
			break;
		case R.id.addFiles:
			if (NetworkHelper.NetworkStatus(this)) {
				// Adding files needs create permission on the current folder; the chooser allows
				// multiple selection from external storage, and its result is handled under
				// FILE_CHOOSER.
				if (EffectivePermission.isCreate(file)) {
					Intent getContentIntent = new Intent(this,
							FileChooserActivity.class);
					getContentIntent.putExtra(
							FileChooserActivity._MultiSelection, true);
					getContentIntent.putExtra(FileChooserActivity._Rootpath,
							(Parcelable) new LocalFile(Environment
									.getExternalStorageDirectory()));
					startActivityForResult(getContentIntent,
							Contants.FILE_CHOOSER.FILE_CHOOSER);
				} else {
					setErrorNotice("Is not authorized to create a file or folder");
				}
			} else {
				Toast.makeText(this, getString(R.string.offlineModeIsOn),Toast.LENGTH_SHORT).show();
			}
			break;

		case R.id.addFolder:
			if (NetworkHelper.NetworkStatus(this)) {
				if (EffectivePermission.isCreate(file)) {
					FragmentManager fm = getSupportFragmentManager();
					mNewFolderDialog = new NewFolderDialog();
					mNewFolderDialog.show(fm, "fragment_edit_name");
				} else {
					setErrorNotice("Is not authorized to create a file or folder");
				}
			} else {
				Toast.makeText(this, getString(R.string.offlineModeIsOn),
						Toast.LENGTH_SHORT).show();
			}
			break;

		case R.id.choosePhoto:
			if (NetworkHelper.NetworkStatus(this)) {
				if (EffectivePermission.isCreate(file)) {
					// Each of the three capture branches sets showcamera to false and differs only
					// in its Option extra and request code; onActivityResult handles all three
					// codes in one case.
					ConfirmImageActivity.showcamera = false;
					Intent chooseIntent = new Intent(this,
							ConfirmImageActivity.class);
					chooseIntent.putExtra("Option", ConfirmImageActivity.SELECT_PICTURE);
					startActivityForResult(chooseIntent,
							Contants.PHOTO_VIDEO.CHOOSE);
				} else {
					setErrorNotice("Is not authorized to create a file or folder");
				}
			} else {
				Toast.makeText(this, getString(R.string.offlineModeIsOn),
						Toast.LENGTH_SHORT).show();
			}
			break;

		case R.id.takePhoto:
			if (NetworkHelper.NetworkStatus(this)) {
				if (EffectivePermission.isCreate(file)) {
					ConfirmImageActivity.showcamera = false;
					Intent takeIntent = new Intent(this,
							ConfirmImageActivity.class);
					takeIntent.putExtra("Option", ConfirmImageActivity.MAKE_PICTURE);
					startActivityForResult(takeIntent,
							Contants.PHOTO_VIDEO.TAKE);
				} else {
					setErrorNotice("Is not authorized to create a file or folder");
				}
			} else {
				Toast.makeText(this, getString(R.string.offlineModeIsOn),
						Toast.LENGTH_SHORT).show();
			}
			break;

		case R.id.takeVideo:
			if (NetworkHelper.NetworkStatus(this)) {
				if (EffectivePermission.isCreate(file)) {
					ConfirmImageActivity.showcamera = false;
					Intent videoIntent = new Intent(this,
							ConfirmImageActivity.class);
					videoIntent.putExtra("Option", ConfirmImageActivity.MAKE_VIDEO);
					startActivityForResult(videoIntent,
							Contants.PHOTO_VIDEO.VIDEO);
				} else {
					setErrorNotice("Is not authorized to create a file or folder");
				}
			} else {
				Toast.makeText(this, getString(R.string.offlineModeIsOn),
						Toast.LENGTH_SHORT).show();
			}
			break;
			
		case R.id.menu_file_tree:
			Intent fileExplorerView = new Intent(FileExplorerFragmentActivity.this, FileTreeExplorerActivityDialog.class);
			// The tree dialog starts at the current folder; the chosen id comes back under
			// FILE_TREE_EXPLORER.
			fileExplorerView.putExtra("fileId", getParentFolder());
			startActivityForResult(fileExplorerView, Contants.FILE_TREE_EXPLORER.FILE_TREE_EXPLORER);
			break;
		default:
			break;
		}

		// Every branch except home, which returns true early, ends by passing the item to the base
		// class.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Each checked file gets its own download request, and each request id is registered through
	 * setRequest; folders are skipped. The transfers screen opens afterwards in every case, and
	 * its result can move to a returned folder.
	 */
	private void donwloadListOfFiles(ArrayList<FileInfo> listOfFiles) {
		for (FileInfo fileToBeDownloaded : listOfFiles) {
			if (fileToBeDownloaded.isFile()) {
				long requestID = getThruServiceHelper().DownloadFile(
						fileToBeDownloaded.getFileId(),
						fileToBeDownloaded.getName(), "");
				setRequest(requestID);
			}
		}
		Intent transfersActivity = new Intent(this, TransferActivity.class);
		startActivityForResult(transfersActivity,
				Contants.TRANSFER_ACTIVITY.TRANSFER_ACTIVITY);
	}

	@Override
	public void finish() {
		// Finishing this activity always logs the user out; onBackPressed never calls super, so
		// the back key does not finish it.
		if(mAuthorizationManager!=null)
			mAuthorizationManager.logout();
		super.finish();
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		switch (requestCode) {
		case Contants.FILE_CHOOSER.FILE_CHOOSER:
			if (resultCode == Activity.RESULT_OK) {
				// Results from the chooser arrive as a serialized LocalFile list; a loading
				// message is shown, then the upload runs on a worker thread.
				List<LocalFile> files1 = (List<LocalFile>) data.getSerializableExtra(FileChooserActivity._Results);
				setRefreshing(getString(R.string.loadingData),MessageType.LOADING_DATA,true);
				new UploadFiles(files1).start();
			}
			break;
		case Contants.NEW_MESSAGE.NEW_MESSAGE:
			switch (resultCode) {
			case Activity.RESULT_OK:
				setSuccessNotice(data.getStringExtra("message"));
				break;
			case Activity.RESULT_CANCELED:
				// On cancel, a message is shown only when the extra exists and is not empty.
				if (data != null	&& data.getStringExtra("message") != null
						&& !data.getStringExtra("message").equals("")) {
					setErrorNotice(data.getStringExtra("message"));
				}
				break;
			}
			// Whatever the result, the shown folder is reloaded from the local database.
			getFileNavigationFragment().updateList(getParentFolder(), true, false);
			break;
		case Contants.DELITING_FILES.DELITING_FILES:
			if (resultCode == Activity.RESULT_OK) {
				String fileid = data.getStringExtra("FILEID");
				if (fileid != null) {
					// The returned file id is resolved in the local database and offered in the
					// download and preview dialog.
					FileInfo file = mApp.getCurrentUserDataBase().getFileOrFolderInfo(fileid);
					showAlertDialogParent(file);
				}
			}
			break;

		case Contants.PHOTO_VIDEO.TAKE:
		case Contants.PHOTO_VIDEO.CHOOSE:
		case Contants.PHOTO_VIDEO.VIDEO:
			if (resultCode == Activity.RESULT_OK) {
				// The capture screen returns a path under "URI"; it is wrapped in a one-element
				// list and uploaded the same way as chooser results.
				String filepath = data.getStringExtra("URI");
				if (filepath != null) {
					ArrayList<LocalFile> files_choose = new ArrayList<LocalFile>();
					files_choose.add(new LocalFile(filepath));
					setRefreshing(getString(R.string.loadingData),MessageType.LOADING_DATA);
					new UploadFiles(files_choose).start();
				} else {
					setErrorNotice("failed to take photo or video");
				}
			}
			break;
		case Contants.GENERAL_VIEWER.VIEWER:
			if (resultCode == Activity.RESULT_OK) {
				// A FILEID from the viewer starts a delete request for that file, with a deleting
				// notice; REFRESH reloads the folder from the server.
				if (data.hasExtra("FILEID")) {
					getThruServiceHelper().deleteFileInformation(data.getStringExtra("FILEID"));
					setRefreshing(getString(R.string.deliting),MessageType.DELETING);
				}
				if(data.hasExtra("REFRESH")){
					refresh();
				}
			}
			break;
		case Contants.FAVORITES.FAVORITES_ACTIVITY:
			if (resultCode == Activity.RESULT_OK) {
				updateList(true, false);
			}
			break;
		case Contants.FILE_TREE_EXPLORER.FILE_TREE_EXPLORER:
			if(resultCode == Activity.RESULT_OK){
				String fileId = data.getStringExtra("fileId");
				// The value "FOLDERS" selects the root entry: with no stored root id the fragment
				// synchronizes, otherwise it moves to the root and reloads from the server.
				if(fileId.equals("FOLDERS")){
					//set home folder
					String rootFolderId = mAuthorizationManager.getRootFolder(mApp.getServerRoot(),
							mApp.getUserName());
					if(rootFolderId ==null){
						getFileNavigationFragment().synch();
					}else{
						getFileNavigationFragment().commitParentFolder(rootFolderId);
						getFileNavigationFragment().setParentFolder(rootFolderId);
						getFileNavigationFragment().updateList(rootFolderId, false, true);
					}
				}else{
					
					getFileNavigationFragment().commitParentFolder(fileId);
					getFileNavigationFragment().setParentFolder(fileId);
					getFileNavigationFragment().updateList(fileId, false, true);
				}
			}
			break;
		case Contants.SETTINGS_ACTIVITY.SETTINGS_ACTIVITY:
			if(resultCode == Activity.RESULT_OK){
				// After settings return OK, the view goes back to the stored root folder and
				// reloads it from the server.
				String fileId = mAuthorizationManager.getRootFolder(mApp.getServerRoot(),mApp.getUserName());
				getFileNavigationFragment().commitParentFolder(fileId);
				getFileNavigationFragment().setParentFolder(fileId);
				getFileNavigationFragment().updateList(fileId, false, true);
			}
		break;
		case Contants.TRANSFER_ACTIVITY.TRANSFER_ACTIVITY:
			// The notice is cleared, and buttons re-enabled, whatever the transfers screen
			// returns; a returned FILEID then becomes the shown folder.
			DiscardMessage();
			if(resultCode==Activity.RESULT_OK){
				String fileID = data.getStringExtra("FILEID");
				if(fileID!=null){
					getFileNavigationFragment().commitParentFolder(fileID);
					getFileNavigationFragment().setParentFolder(fileID);
					getFileNavigationFragment().updateList(fileID, false, true);
				}
			}
		break;
		case Contants.FRAGMENT.FILE_DESCRIPTION:
			if (resultCode == Activity.RESULT_OK) 
				updateList(true, false);
		break;
		// A request code separate from TRANSFER_ACTIVITY; it only reloads the shown folder from
		// the local database.
		case Contants.TRASFER_ACTIVITY.ACTIVITY:
			getFileNavigationFragment().updateList(getParentFolder(), true, false);
		break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void onFinishNewFolderDialog(String name) {
		// The folder is created under the current parent; the creating notice goes through this
		// class's setRefreshing override, which blocks the fragment's buttons.
		getThruServiceHelper().NewFolder(getFileNavigationFragment().getParentFolder(), name);
		mNewFolderDialog.dismiss();
		setRefreshing(getString(R.string.creating));
	}

	@Override
	public void onCancelNewFolderDialog() {
		mNewFolderDialog.dismiss();
	}

	@Override
	public void errorRecived(int errorcode, String resultMessage) {
		// The handling runs 1500 ms later on the main thread. Error codes 1, 103, 104, 7006 and
		// 7007 send the view back to the root folder with a server reload, and all other codes are
		// ignored.
		timer.postDelayed(new Runnable() {

			@Override
			public void run() {
				switch (errorcode) {
				case 1:
				case 103:
				case 104:
				case 7006:
				case 7007:
					String homeFolder = mAuthorizationManager.getRootFolder(mApp.getServerRoot(), mApp.getUserName());
					getFileNavigationFragment().setParentFolder(homeFolder);
					getFileNavigationFragment().updateList(homeFolder, false, true);
					break;
				default:
					break;
				}
			}				
		}, 1500);
	}

	@Override
	public void setRefreshing(String text) {
		// Each setRefreshing overload blocks the fragment's buttons before the base class shows
		// the message; DiscardMessage undoes this.
		if(getFileNavigationFragment()!=null)
			getFileNavigationFragment().blockAllButtons();
		super.setRefreshing(text);
	}

	@Override
	public void setRefreshing(String text, boolean closed) {
		if(getFileNavigationFragment()!=null)
			getFileNavigationFragment().blockAllButtons();
		super.setRefreshing(text, closed);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void setRefreshing(String text, MessageType type) {
		if(getFileNavigationFragment()!=null)
			getFileNavigationFragment().blockAllButtons();
		super.setRefreshing(text, type);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public void setRefreshing(String text, MessageType type, boolean closed) {
		if(getFileNavigationFragment()!=null)
			getFileNavigationFragment().blockAllButtons();
		super.setRefreshing(text, type, closed);
	}

	@Override
	public void DiscardMessage() {
		// Re-enables the buttons that the setRefreshing overloads blocked.
		if(getFileNavigationFragment()!=null)
			getFileNavigationFragment().enableAllButtons();
		super.DiscardMessage();
	}

	public void refresh() {
		// Reloads the shown folder from the server, and does nothing while no fragment is
		// attached.
		if(getFileNavigationFragment()!=null){
			getFileNavigationFragment().updateList(getParentFolder(), false, true);
		}
	}

	@Override
	protected void finishedUploadRefreshNeeded() {
		refresh();
	}

	@Override
	public boolean StoreSate(String tag) {
		return true;
	}

	@Override
	public FileNavigationKind getFileNavigationKind(String tag) {
		// Maps tags: justFilesNav gives FILES, folderNav gives FOLDERS, and any other tag gives
		// FILES_AND_FOLDERS.
		return tag.equals(getString(R.string.justFilesNav))?FileNavigationKind.FILES:
			(tag.equals(getString(R.string.folderNav))?FileNavigationKind.FOLDERS:FileNavigationKind.FILES_AND_FOLDERS);
	}

	@Override
	protected boolean isParentActivity() {
		return true;
	}
	
	@Override
	public boolean SynchInStart() {
		return true;
	}

	@Override
	public void showeExtraFragmentContainer() {
	}

	@Override
	public void restoreFileNavigationContainer() {
		FragmentManager fm = getSupportFragmentManager();
		Fragment f = null;
		if(0!=0){
			FragmentTransaction ft = fm.beginTransaction();
			ft.remove(f);
			ft.commit();
		}
		// The method's net effect is to clear the flag, which hands back presses to folder
		// navigation again.
		isShownExtraFragmentContainer = false;
	}


	@Override
	public void cleanSideMenuIfNeeded() {

	}

	@Override
	public boolean hideIconsInSplitaActionBar(String tag) {
		// A null tag or the justFilesNav tag gives false; only the folderNav tag hides the icons.
		if(tag!=null){
			if(tag.equals(getString(R.string.justFilesNav)))
				return false;
			
			if(tag.equals(getString(R.string.folderNav)))
				return true;
		}
		return false;
	}
	
	public void showAlertDialogParent(final FileInfo fileInfoSelected) {
		showAlertDialog("", "Download File", fileInfoSelected,
				new ButtonClickCallback() {

					@Override
					public void onButtonClick(FileInfo fi) {
						// The extension is the text after the last dot, or the whole name when
						// there is no dot, since lastIndexOf gives -1. For example, "report.PNG"
						// yields "PNG", which matches ignoring case.
						String extension = fi.getName().substring(fi.getName().lastIndexOf(".")+1);
						
						if(extension.equalsIgnoreCase("png")
								|| extension.equalsIgnoreCase("jpg")
								|| extension.equalsIgnoreCase("jpeg")
								|| extension.equalsIgnoreCase("txt")
								|| extension.equalsIgnoreCase("html")){
							// Supported types are downloaded with the "VIEW" flag and the
							// transfers screen is opened; other types only get a toast.
							getThruServiceHelper().DownloadFile(fi.getFileId(), fi.getName(), "VIEW");
							Intent i = new Intent(mContext,	TransferActivity.class);
							startActivityForResult(i, Contants.TRANSFER_ACTIVITY.TRANSFER_ACTIVITY);
						}else{
							Toast.makeText(mContext, getString(R.string.fileTypeNotSupportedForPreview), Toast.LENGTH_SHORT).show();
						}
						
						
					}

					@Override
					public void isOffline() {
					}
				}, new DialogListener() {
					@Override
					public void dialogDissmiss() {
					}
				});
	}

	/**
	 * Runs off the main thread: it stores the chosen files in the upload database under the
	 * current parent, marks each stored model as UPLOADING and hands it to the service.
	 */
	class UploadFiles extends Thread {

		List<LocalFile>	mFiles;

		public UploadFiles(List<LocalFile> files) {
			mFiles = files;
		}

		@Override
		public void run() {
			String[] localIds = null;
			// Work is done only for a non-null, non-empty list.
			if(mFiles!=null && !mFiles.isEmpty()){
				localIds = new String[mFiles.size()];
				final ArrayList<UploadModel> uploads =  mApp.getCurrentUserUploadSystemInterface().insertArrayFileInUploadDB(mFiles, getParentFolder(),true);
				int index= 0;
				for (UploadModel model : uploads) {

					// A null model is skipped while index still advances, so positions stay
					// aligned with the returned list.
					if(model!=null){
						localIds[index]=model.getId();
						mApp.getCurrentUserUploadSystemInterface().updateStatus(model.getId(),
								UploadModel.FileUploadStatus.UPLOADING);
						getThruServiceHelper().UploadFile(model, true);
					}
					index++;
				}
				// Screen changes are posted to the main thread through the Handler, since this
				// thread must not touch views.
				timer.post(new Runnable() {
					
					@Override
					public void run() {
						DiscardMessage();
						if(uploads.size() > 0){
							Intent transfers = new Intent(mApp, TransferActivity.class);
							// Called on the activity, so the transfers result comes back to this
							// class's onActivityResult.
							startActivityForResult(transfers, Contants.TRANSFER_ACTIVITY.TRANSFER_ACTIVITY);
						}
							
					}
				});
			}
		}

	}

	@Override
	public String getTwinParentActivity() {
		return getFileNavigationFragment().getParentFolder();
	}

	@Override
	public ArrayList<FileInfo> getTwinCheckedFiles() {
		ArrayList<FileInfo> files = new ArrayList<FileInfo>();
		if(getFileNavigationFragment()!=null){
			// Copies into a new list, so callers never hold the fragment's own collection; with no
			// fragment the list is empty.
			files.addAll(getFileNavigationFragment().getCheckedFilesForSpecialSelection());
		}
		return files;
	}

	@Override
	public boolean twinEnableEdit() {
		int totalNumberOfCheckedFiles = 0;
		if(getFileNavigationFragment()!=null){
			totalNumberOfCheckedFiles+=getFileNavigationFragment().getNumberOfCheckedFiles();
		}
		// Editing is allowed only when exactly one file is checked; with no fragment the count is
		// 0.
		return totalNumberOfCheckedFiles==1;
	}

	@Override
	public boolean isTwinNavigationEnabled() {
		// Twin navigation follows the isTablet resource flag.
		return getResources().getBoolean(R.bool.isTablet);
	}

	@Override
	public void cleanTwinCheckedFiles() {
		if(getFileNavigationFragment()!=null)
			getFileNavigationFragment().clearCheckedFiles();
	}

	@Override
	public void onCheckedChanged(String tag, boolean value) {
	}

	@Override
	public void onClickSpecial(View v, String tag) {
		if(getResources().getBoolean(R.bool.isTablet)){

			
			if(tag.equals(getString(R.string.justFilesNav))){
				// On tablets, select-all in the files-only view toggles: it deselects everything
				// if deselect-all is enabled, otherwise selects everything, then refreshes the
				// special buttons.
				if(v.getId()==R.id.btnSelectAll){
					FileSystemAdapter fileNav = (FileSystemAdapter) getFileNavigationFragment().getListAdapter();
					if(fileNav.isDeselectAllEnabled()){
						fileNav.deselectAllNow();
					}else 
						fileNav.selecAllNow();
					getFileNavigationFragment().enableAllSpecialButtons();
				}
			}
		}
	}

	@Override
	public boolean showShadow(String tag) {
		// A shadow is drawn only on tablets and only for the folderNav tag.
		return getResources().getBoolean(R.bool.isTablet)&&(tag!=null && tag.equals(getString(R.string.folderNav)));
	}

	@Override
	public void updateList(boolean dbUpdate,boolean server) {
		// Passes both flags through to the fragment for the shown folder.
		getFileNavigationFragment().updateList(getParentFolder(), dbUpdate, server);
	}

	@Override
	public boolean twinEnableSpecialButtons() {
		int totalNumberOfCheckedFiles = 0;
		if(getFileNavigationFragment()!=null){
			totalNumberOfCheckedFiles+=getFileNavigationFragment().getNumberOfCheckedFiles();
		}
		// Special buttons need at least one checked file.
		return totalNumberOfCheckedFiles>=1;
	}

	@Override
	public void showHomeFolder() {
		String parentFolder = mAuthorizationManager.getRootFolder(mApp.getServerRoot(),mApp.getUserName());
		// The root id is set and committed on the fragment, then reloaded from the local database
		// before the base class runs; the up arrow is then hidden, since the root has no parent
		// level.
		getFileNavigationFragment().setParentFolder(parentFolder);
		getFileNavigationFragment().commitParentFolder(parentFolder);
		getFileNavigationFragment().updateList(parentFolder, true, false);
		super.showHomeFolder();
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
			getActionBar().setDisplayHomeAsUpEnabled(false);
	}

	@Override
	public boolean isPullToLoadMoreEnabled() {
		// Pull-to-load-more is turned off for this screen.
		return false;
	}
	
	public ThruServiceHelper getThruServiceHelper() {
		// Fetched lazily, so callers that run before onResume still get an instance.
		if(mThruServiceHelper == null){
			mThruServiceHelper = ThruServiceHelper.getInstance(this);
		}
		return mThruServiceHelper;
	}
	
	@Override
	protected void onDestroy() {
		// Cleared when this screen is destroyed, before the base class tears down.
		isUIRunning = false;
		super.onDestroy();
	}
}

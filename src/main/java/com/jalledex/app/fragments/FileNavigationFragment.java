package com.jalledex.app.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.costum.android.widget.LoadMoreListView;
import com.jalledex.app.ThruApplication;
import com.jalledex.app.activity.FileDescriptionActivity;
import com.jalledex.app.activity.FileTreeExplorerActivity;
import com.jalledex.app.activity.FileTreeExplorerActivityDialog;
import com.jalledex.app.activity.MyFilesDonwloadedActivity;
import com.jalledex.app.activity.NewEmailActivity;
import com.jalledex.app.activity.NotNetworkConnectionActivity;
import com.jalledex.app.activity.TabletGeneralViewer;
import com.jalledex.app.activity.base.InformationFragmentActivity;
import com.jalledex.app.activity.base.InformationFragmentActivity.MessageType;
import com.jalledex.app.adapters.FileSystemAdapter;
import com.jalledex.app.helper.NetworkHelper;
import com.jalledex.app.interfaces.ButtonClickCallback;
import com.jalledex.app.interfaces.DialogListener;
import com.jalledex.app.interfaces.FavoriteCallback;
import com.jalledex.app.interfaces.FileSystemInterface;
import com.jalledex.app.interfaces.KindOfExplorer;
import com.jalledex.app.interfaces.NotificationsInterface;
import com.jalledex.app.interfaces.TwinNavigationInterface;
import com.jalledex.app.models.EffectivePermission;
import com.jalledex.app.rest.resource.FileInfo;
import com.jalledex.app.security.AuthorizationManager;
import com.jalledex.app.service.ThruServiceConstants;
import com.jalledex.app.service.ThruServiceHelper;
import com.jalledex.app.utils.Contants;
import com.jalledex.app.utils.FileNavigationKind;
import com.jalledex.app.utils.StorageHelper;
import com.thruincandroid.application.R;

import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Stack;

/**
 * Lists files or folders of one parent folder, of the kind set by the activity for this tag. It
 * handles the action bar buttons and a stack used while browsing favorites or search results.
 */
public class FileNavigationFragment extends ListFragment implements
		View.OnClickListener, AdapterView.OnItemClickListener,
		CompoundButton.OnCheckedChangeListener, FavoriteCallback {

	/* Attributes */
	private final String FILE_SELECTED_ID = "parentId";
	private final String DIALOG_SHOWING = "dialogShowing";
	private String SHARED_PREFS = "sharend_prefs";
	private ThruServiceHelper mThruServiceHelper;
	/**
	 * This flag is part of the preference key, so changing it changes which stored folder is read.
	 */
	private boolean mMultipleSelect = true;
	/**
	 * Set during restore and cleared in onPause after the pending message is discarded.
	 */
	private volatile boolean discartOnPause = false;
	FileSystemInterface mFileSystem;
	private volatile String mParentFolder;
	private ThruApplication mApp;
	private AuthorizationManager mAuthorizationManager;
	private boolean mWasDialogShowing = false;
	private String mSelectedFileId = "";
	private ImageView mFavoriteView;
	/**
	 * Null outside favorites or search navigation. Several methods use that to tell the two modes
	 * apart.
	 */
	private Stack<String> mFileNavigationStack;//Conains the directions to iterate on special navigation.

	public FileNavigationFragment() {
		mSelectedFileId = "";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.support.v4.app.ListFragment#onCreateView(android.view.LayoutInflater
	 * , android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView;
		if (getExplorerActivity().isPullToLoadMoreEnabled())
			rootView = inflater.inflate(R.layout.activity_folder_pull_more,
					container, false);
		else
			rootView = inflater.inflate(R.layout.activity_folder, container,
					false);

		// mApp is set here because onActivityCreated uses it before onResume runs.
		mApp = (ThruApplication) getActivity().getApplication();
		return rootView;
	}

	private void hideSplitActionIcons() {
		getView().findViewById(R.id.btnSelectAll).setVisibility(View.INVISIBLE);
		getView().findViewById(R.id.btnMessage).setVisibility(View.INVISIBLE);
		getView().findViewById(R.id.btnFavorite).setVisibility(View.INVISIBLE);
		getView().findViewById(R.id.btnEdit).setVisibility(View.INVISIBLE);
		getView().findViewById(R.id.btnTrash).setVisibility(View.INVISIBLE);
	}

	public void showShadow() {
		getView().findViewById(R.id.imageShadow)
				.setVisibility(View.VISIBLE);
	}

	public void hideShadow() {
		getView().findViewById(R.id.imageShadow)
				.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (getExplorerActivity().hideIconsInSplitaActionBar(getTag()))
			hideSplitActionIcons();

		if (getExplorerActivity().isPullToLoadMoreEnabled()) {
			((LoadMoreListView) getListView())
					.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {

						@Override
						public void onLoadMore() {
							getParentInfoActivity().needMoreElements();
						}
					});
		}
		
		// synch reads the root folder through this manager, so synch must not run before this
		// point.
		mAuthorizationManager = new AuthorizationManager(getActivity());
		mApp.setAuthorizationManager(mAuthorizationManager);
		getListView().setOnItemClickListener(this);
		getListView().setDividerHeight(0);
		getListView().setDivider(null);
		getView().findViewById(R.id.btnSelectAll).setOnClickListener(this);
		getView().findViewById(R.id.btnMessage).setOnClickListener(this);
		getView().findViewById(R.id.btnFavorite).setOnClickListener(this);
		getView().findViewById(R.id.btnEdit).setOnClickListener(this);
		getView().findViewById(R.id.btnTrash).setOnClickListener(this);
		if (!getResources().getBoolean(R.bool.isTablet)) {
			getView().findViewById(R.id.folderTitle)
					.setOnClickListener(this);
		}

		// set properties for allowing to check either for mails or nodes
		getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		mFavoriteView = (ImageView) getView().findViewById(
				R.id.btnFavorite);

		mFileSystem = ((ThruApplication) getActivity().getApplication())
				.getCurrentUserDataBase();
		mThruServiceHelper = ThruServiceHelper.getInstance(getActivity());

		android.content.SharedPreferences preferences = mApp
				.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);

		// The key joins the prefix, server root, user, selection mode and fragment tag. Each tag
		// and selection mode therefore keeps its own last folder per server and user. For example,
		// mMultipleSelect true adds the text "true" to the key. onResume and commitParentFolder
		// build the same string, and all three must stay identical or the stored folder is lost.
		mParentFolder = preferences.getString(SHARED_PREFS
				+ mApp.getServerRoot() + mApp.getUserName() + mMultipleSelect
				+ getTag(), null);

		if (savedInstanceState != null) {
			// The state is read as an enum ordinal, so reordering MessageType changes what a saved
			// number means. Bundle.getInt returns 0 when "mType" is absent, which selects the
			// first constant.
			InformationFragmentActivity.MessageType type = MessageType.values()[savedInstanceState
					.getInt("mType")];
			// After recreation, a REFRESHING state only re-requests the folder from the server.
			// Any state other than exporting, loading or deleting reloads from the database. In
			// those three states the list is left alone and the pending message is discarded on
			// the next pause.
			if (mParentFolder != null && type == MessageType.REFRESHING)
				updateList(mParentFolder, false, true);
			else if (mParentFolder != null
					&& !(type == MessageType.EXPORTING_DATA
					|| type == MessageType.LOADING_DATA || type == MessageType.DELETING)) {
				// With twin navigation the folder to reload is the one held by the twin activity,
				// not this fragment's.
				if (!getExplorerActivity().isTwinNavigationEnabled())
					updateList(mParentFolder, true, false);
				else
					updateList(getTwinActivity().getTwinParentActivity(),
							true, false);
			} else if (mParentFolder != null)
				discartOnPause = true;
			// The alert is shown again only when it was open at save time, for the saved file id.
			if (savedInstanceState.containsKey(DIALOG_SHOWING)
					&& savedInstanceState.getBoolean(DIALOG_SHOWING)) {
				String selectedFileId = savedInstanceState
						.getString(FILE_SELECTED_ID);
				FileInfo file = mFileSystem.getFileOrFolderInfo(selectedFileId);
				showAlert(file);
			}
		} else {
			// A fresh start either synchronizes or shows an empty list with no parent folder.
			if (getExplorerActivity().SynchInStart())
				synch();
			else
				updateList(null, false, false);
		}

		if (getExplorerActivity().isTwinNavigationEnabled()
				&& getTwinActivity().showShadow(getTag()))
			showShadow();

		enableOrDisableButtons();
	}

	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putString(FILE_SELECTED_ID, mSelectedFileId);
		outState.putBoolean(DIALOG_SHOWING, mWasDialogShowing);
	}

	protected FileNavigationKind getFileNavigationKind(){
		return getExplorerActivity().getFileNavigationKind(getTag());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Resuming replaces the folder in memory with the stored one, so a folder set but not
		// committed is dropped.
		mApp = (ThruApplication) getActivity().getApplication();
		mFileSystem = ((ThruApplication) getActivity().getApplication())
				.getCurrentUserDataBase();
		mThruServiceHelper = ThruServiceHelper.getInstance(getActivity());

		android.content.SharedPreferences preferences = mApp
				.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		String sharedPrefsName = SHARED_PREFS + mApp.getServerRoot()
				+ mApp.getUserName() + mMultipleSelect + getTag();
		mParentFolder = preferences.getString(sharedPrefsName, null);

	}

	/*
	 * Handling a synchronization (Demand)
	 */
	public void synch() {

		String homeFolder = mAuthorizationManager.getRootFolder(
				mApp.getServerRoot(), mApp.getUserName());
		// A null home folder means no root has been stored for this server and user yet, so the
		// root listing is requested first.
		if (homeFolder == null) {
			// if we enter here, that means that this was the first log in for
			// the
			// user, and we don't have the home folder, so ask for it!
			getParentActivity().setRefreshing(
					getString(R.string.sychronizing));
			mThruServiceHelper.getListFilesandFoldersInsideRoot();
		} else {
			if (mParentFolder != null) {
				// we have a stored folder, so set this as parent folder
				setParentFolder(mParentFolder);
				// check if we have information inside this folder to show
				if (getTag() != null
						&& !getTag().equals(getString(R.string.justFilesNav)))
					updateList(mParentFolder, false, true);
			} else {
				// we don't have a stored folder, so this is the first time the
				// user is using the application, so get and set the first
				// folder so that the user interface is not empty
				setParentFolder(homeFolder);
				if (getTag() != null
						&& !getTag().equals(getString(R.string.justFilesNav)))
					updateList(homeFolder, false, true);
			}
		}
	}
	
	public void updateList(String parentFolder, boolean updateListFromDb,
			boolean fetchFromServer) {
		updateForFilesOrFolders(parentFolder, updateListFromDb, fetchFromServer);
	}

	private void updateForFilesOrFolders(String parentFolder,
			boolean updateListFromDb, boolean fetchFromServer) {
		ArrayList<FileInfo> filesOrFolders = new ArrayList<FileInfo>();
		// if requested get list of files or folders from database, depending on filenagivationKind specified at creation time
		if (updateListFromDb) {
			switch (getFileNavigationKind()) {
			case FILES_AND_FOLDERS:
				// for combined navigation try to get files or folders from db.
				// filesOrFolders will ask for all files or folders in the given
				// folder
				filesOrFolders = mFileSystem
						.getFilesAndFoldersFromFolder(parentFolder);
				break;
			case FOLDERS:
				// for folders navigation try to get folders from db.
				// filesOrFolders will ask for all folders in the given folder
				filesOrFolders = mFileSystem
						.getFoldersFromFolder(parentFolder);
				break;
			case FILES:
				// for files navigation try to get files from db.
				// filesOrFolders will ask for all files in the given folder
				filesOrFolders = mFileSystem
						.getFilesFromFolder(parentFolder);
				break;
			default:
				break;
			}
		}

		// if we have any info stored or we have connection to the server try to show a list
		// if not connection show a message that indicate that there is not information
		if (filesOrFolders != null && filesOrFolders.size() > 0
				|| NetworkHelper.NetworkStatus(getActivity()))
			updateList(filesOrFolders, parentFolder, false);
		else if (!NetworkHelper.NetworkStatus(getActivity())
				&& updateListFromDb) {
			// temporarily enable the interaction so that the back press is handled,
			// then restore the previous interaction state
			InformationFragmentActivity fragmentActivity = ((InformationFragmentActivity) getActivity());
			// Back is pressed with interaction forced on so the activity does not ignore it. The
			// previous state is then put back, so callers see no change.
			boolean oldInteraction = fragmentActivity.isInteractionEnabled();
			fragmentActivity.setInteractionEnabled(true);
			((InformationFragmentActivity) getActivity()).onBackPressed();
			fragmentActivity.setInteractionEnabled(oldInteraction);
				
			if (getResources().getBoolean(R.bool.isTablet)) {
				Fragment frag = new NotNetworkConnectionFragment();
				if (frag != null) {
					Bundle args = new Bundle();
					args.putString("fileId", parentFolder);
					frag.setArguments(args);
					getExplorerActivity()
							.showeExtraFragmentContainer();
					FragmentManager fm = getFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					ft.replace(R.id.fragmentContainer, frag);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
					ft.commit();
				}
			} else {
				Intent i = new Intent(mApp, NotNetworkConnectionActivity.class);
				i.putExtra("fileId", parentFolder);
				startActivity(i);
			}
		}
		
		// if requested get information from server to refresh list
		if (fetchFromServer) {
			getParentActivity().setRefreshing(
					getString(R.string.sychronizing));
			switch (getFileNavigationKind()) {
			case FILES_AND_FOLDERS:
				mThruServiceHelper
						.getListFilesandFoldersInsideFolder(parentFolder);
				break;
			// Requests for FILES still reach their own case even though it comes after default in
			// the switch.
			case FOLDERS:
				mThruServiceHelper.getListFolderInsideFolder(parentFolder);
				// falls through: files and folders are requested as well
			default:
				mThruServiceHelper
						.getListFilesandFoldersInsideFolder(parentFolder);
				break;
			case FILES:
				mThruServiceHelper.getListFilesInsideFolder(parentFolder);
				break;
			}
		}

	}

	
	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		// The folder is stored before super.onPause so it can be restored in onActivityCreated and
		// onResume.
		if (getExplorerActivity().StoreSate(getTag()))
			commitParentFolder(mParentFolder);
		if (discartOnPause) {
			getParentActivity().DiscardMessage();
			discartOnPause = false;
		}
		super.onPause();
	}

	
	public void commitParentFolder(String parentFolderId) {
		android.content.SharedPreferences preferences = mApp
				.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
		android.content.SharedPreferences.Editor editor = preferences.edit();
		String sharedPrefsName = SHARED_PREFS + mApp.getServerRoot()
				+ mApp.getUserName() + mMultipleSelect + getTag();
		editor.putString(sharedPrefsName, parentFolderId);
		// commit writes synchronously, so the folder is saved before the pause finishes.
		editor.commit();
	}

	
	protected void updateList(ArrayList<FileInfo> fileInfoArray,
			String parentId, boolean append) {
		// A null array leaves the adapter untouched, but the title is still updated.
		if (fileInfoArray != null) {
			if (getListAdapter() != null) {
				((FileSystemAdapter) getListAdapter()).setContentResult(
						fileInfoArray, parentId, append);
				// The load-more indicator is ended only when content lands in an existing adapter.
				if (getExplorerActivity().isPullToLoadMoreEnabled())
					((LoadMoreListView) getListView()).onLoadMoreComplete();
			} else {
				FileSystemAdapter fileSystemAdapter = new FileSystemAdapter(getActivity(),
						fileInfoArray, parentId, mMultipleSelect);
				fileSystemAdapter.setListener(this);
				setListAdapter(fileSystemAdapter);
			}
		}
		// A null parent, as with favorites and search results, keeps the current title and
		// favorite icon.
		if (parentId != null) {
			FileInfo paretnFolder = mFileSystem.getFileOrFolderInfo(parentId);

			// The folder navigator in twin mode always shows the generic folders title.
			if (getExplorerActivity().isTwinNavigationEnabled()
					&& (getTag() != null)
					&& (getTag().equals(getString(R.string.folderNav)))) {
				((TextView) getView().findViewById(R.id.folderTitle))
						.setText(getString(R.string.folders));
			} else if (paretnFolder != null) {
				if (paretnFolder.isFavorite())
					mFavoriteView
							.setImageResource(R.drawable.ic_action_favorites_selected);
				else
					mFavoriteView
							.setImageResource(R.drawable.ic_action_favorite);

				((TextView) getView().findViewById(R.id.folderTitle))
						.setText(paretnFolder.getPath());
				getActivity().setTitle(paretnFolder.getName());
			} else {
				((TextView) getView().findViewById(R.id.folderTitle))
						.setText(getString(R.string.folders));
				getActivity().setTitle(getString(R.string.folders));
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android
	 * .widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> group, View view, int position,
			long id) {
		// clicks are ignored while the interaction is disabled
		if (getParentActivity().isInteractionEnabled()) {
			FileInfo fileInfoSelected = (FileInfo) group
					.getItemAtPosition(position);
			// The new parent is set before reloading so the list and the stack both use the folder
			// just opened.
			if (fileInfoSelected.isFolder()) {
				// navigate inside folder or file
				// this opens a next folder
				setParentFolder(fileInfoSelected.getFileId());
				updateList(mParentFolder, false, true);
	
				// if there are files inside the file list and a file node is
				// selected, we remove that files
				getExplorerActivity().cleanSideMenuIfNeeded();
				addToStack();// add folders to the stack used in special
								// navigations
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
			} else if (StorageHelper.isThereSufficientExternalMemoryForSavingThisFileSize(fileInfoSelected.getSize()) <= 0) {
				// no room on external storage for the file: showAlert offers to free some first
				showAlert(fileInfoSelected);
			} else {
				// open the selected file in the general viewer
				Intent generalTabletViewer = new Intent(getActivity(),
						TabletGeneralViewer.class);
				generalTabletViewer.putExtra("fileId",
						fileInfoSelected.getFileId());
				// Request code 16 matches the branch in onActivityResult that handles deletes and
				// refreshes.
				getActivity().startActivityForResult(generalTabletViewer, Contants.GENERAL_VIEWER.VIEWER);
			}
		}

	}

	public void showAlert(final FileInfo fileInfoSelected) {
		// A positive result means there is room. Otherwise the non-positive result is negated for
		// the "SIZE" extra, so -2048 is sent as 2048.
		if (StorageHelper.isThereSufficientExternalMemoryForSavingThisFileSize(fileInfoSelected.getSize()) > 0) {
			((InformationFragmentActivity) getParentActivity()).showAlertDialog(
					"",
					"Download File",
					fileInfoSelected,
					new ButtonClickCallback() {

						@Override
						public void onButtonClick(FileInfo fi) {
							if (getResources().getBoolean(R.bool.isTablet)
									&& (getTag() != null)
									&& (getTag()
											.equals(getString(R.string.justFilesNav)))) {
								Fragment frag = getCorrespondingFragmentForFile(fi);
								// When there is no built-in viewer for the file type, the file
								// navigation container is restored and the file is opened by the
								// activity.
								if (frag == null) {
									getExplorerActivity().restoreFileNavigationContainer();
									((InformationFragmentActivity) getActivity())
											.openFile(fi.getFileId(), fi.getName());
								}
							} else
								((InformationFragmentActivity) getActivity()).openFile(
										fi.getFileId(), fi.getName());
						}

						@Override
						public void isOffline() {
							if (getResources().getBoolean(R.bool.isTablet)) {
								Fragment notNetworkConnectionFragment = new NotNetworkConnectionFragment();
								
							} else {
								Intent i = new Intent(mApp, NotNetworkConnectionActivity.class);
								i.putExtra("fileId", fileInfoSelected.getFileId());
								startActivity(i);
							}
						}

					}, new DialogListener() {

						@Override
						public void dialogDissmiss() {
							mWasDialogShowing = false;
							mSelectedFileId = "";
						}
					});


			// These are set after the dialog is requested and cleared by dialogDissmiss.
			// onSaveInstanceState stores them so onActivityCreated can show the dialog again for
			// the same file.
			mSelectedFileId = fileInfoSelected.getFileId();
			mWasDialogShowing = true;
		} else {
			Intent intent_message = new Intent(
					getActivity(),MyFilesDonwloadedActivity.class);
			intent_message.putExtra("SIZE",StorageHelper.isThereSufficientExternalMemoryForSavingThisFileSize(fileInfoSelected.getSize())*-1);
			intent_message.putExtra("FILEID",fileInfoSelected.getFileId());

			getActivity().startActivityForResult(intent_message, Contants.DELITING_FILES.DELITING_FILES);
		}
	}

	public Fragment getCorrespondingFragmentForFile(FileInfo fi) {
		Fragment fragment = null;
		// lastIndexOf gives -1 when there is no dot, so the whole name becomes the extension.
		// "photo.JPG" yields "JPG", which matches case-insensitively. "README" yields "README", so
		// no viewer is chosen and null is returned.
		String extension = fi.getName().substring(
				fi.getName().lastIndexOf(".") + 1);
		if (extension.equalsIgnoreCase("png")
				|| extension.equalsIgnoreCase("jpg")
				|| extension.equalsIgnoreCase("jpeg")) {
			fragment = new ImageViewerFragment();
		} else if (extension.equalsIgnoreCase("txt"))
			fragment = new TextViewerFragment();
		else if (extension.equalsIgnoreCase("html")
				|| extension.equalsIgnoreCase("htm"))
			fragment = new HtmlViewerFragment();

		if (fragment != null) {
			Bundle args = new Bundle();
			args.putString("fileId", fi.getFileId());
			fragment.setArguments(args);
		}
		return fragment;
	}

	/**
	 * Unlike changeEditState, this assumes all three buttons exist in the layout.
	 */
	public void enableOrDisableButtons() {
		getView().findViewById(R.id.btnEdit).setEnabled(
				editNeedsToBeEnabled());
		getView().findViewById(R.id.btnSelectAll).setEnabled(
				selectAllNeedsToBeEnabled());
		getView().findViewById(R.id.btnTrash).setEnabled(
				trashNeedsToBeEnabled());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public final void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSelectAll:
			if (getExplorerActivity().isTwinNavigationEnabled())
				((InformationFragmentActivity) getActivity()).onClickSpecial(v,
						getTag());
			else {
				FileSystemAdapter adapter = (FileSystemAdapter) getListAdapter();
				if (adapter != null)
					adapter.selectAll();
			}
			enableOrDisableButtons();
			// as for a ticked row: the menu offers Export while something is selected
			if (mFileNavigationStack == null)
				getActivity().invalidateOptionsMenu();
			break;
		case R.id.btnMessage:
			if (NetworkHelper.NetworkStatus(getActivity())) {
				ArrayList<String> Files = new ArrayList<String>();
				ArrayList<String> Folders = new ArrayList<String>();
				Boolean EachCheckedFileCanBeSend = true; // each checked file
															// has to be check
															// to see if the
															// user is
															// authorized to do
															// some operation
															// over a file
				ArrayList<FileInfo> checkedFiles = getCheckedFiles();
				if (checkedFiles != null) {
					for (FileInfo checkedFile : checkedFiles) {
						if (!EffectivePermission.isDistribute(checkedFile))
							removeCheckedFile(checkedFile.getFileId());
						// The loop keeps going after the first refusal so that every file lacking
						// distribute permission is unchecked. One such file blocks the whole send.
						EachCheckedFileCanBeSend = EachCheckedFileCanBeSend
								&& EffectivePermission.isDistribute(checkedFile);
					}
				}
				if (EachCheckedFileCanBeSend && checkedFiles != null) {
					for (FileInfo fileToBeDownloaded : checkedFiles) {
						if (fileToBeDownloaded.isFile()) {
							// Files and folders are passed to the email screen as their toString
							// text.
							Files.add(fileToBeDownloaded.toString());
						} else {
							Folders.add(fileToBeDownloaded.toString());
						}
					}
					Intent intent_message = new Intent(getActivity(),
							NewEmailActivity.class);
					intent_message.putStringArrayListExtra("files", Files);
					intent_message.putStringArrayListExtra("folders", Folders);
					startActivityForResult(intent_message, Contants.NEW_MESSAGE.NEW_MESSAGE);
				} else if (!EachCheckedFileCanBeSend) {
					getParentActivity().setErrorNotice(
							"Is not authorized to send a file(s)");
				} else {
					getParentActivity().setErrorNotice(
							getString(R.string.noFilesSelected));
				}
			} else
				Toast.makeText(getActivity(),
						getString(R.string.offlineModeIsOn), Toast.LENGTH_SHORT)
						.show();
			break;
		case R.id.btnFavorite:
			if (NetworkHelper.NetworkStatus(getActivity())) {
				final Handler timer = new Handler();
				// The Handler is created here so that onFavoriteFinish can post back to this
				// thread.
				mThruServiceHelper.setFileFolderInFavorite(timer, this,
						getParentFolder(), false);
			} else
				Toast.makeText(getActivity(),
						getString(R.string.offlineModeIsOn), Toast.LENGTH_SHORT)
						.show();
			break;
		case R.id.btnEdit:
			ArrayList<FileInfo> filesToBeEdited = getCheckedFiles();
			if (filesToBeEdited != null) {
				// Only the first checked item is opened for editing, and an empty selection does
				// nothing.
				if (!filesToBeEdited.isEmpty()) {
					final FileInfo fileInfo = filesToBeEdited.get(0);
					if (EffectivePermission.isModify(fileInfo)) {
						Intent i = new Intent(getActivity(),
								FileDescriptionActivity.class);
						i.putExtra("fileId", fileInfo.getFileId());
						i.putExtra("position", Contants.FRAGMENT.DESCRIPTION_FRAGMENT);
						getActivity().startActivityForResult(i, Contants.FRAGMENT.FILE_DESCRIPTION);
					} else {
						getParentActivity().setErrorNotice(
								"Is not authorized to modify a file");
					}
				}
			} else {
				getParentActivity().setErrorNotice(
						getString(R.string.noFilesSelected));
			}
			break;
		case R.id.btnTrash:
			if (NetworkHelper.NetworkStatus(getActivity())) {
				boolean canDeleteTheFiles = true;
				ArrayList<FileInfo> filesToBeDelete = getCheckedFiles();
				if (filesToBeDelete != null) {
					// As with sending, each file lacking delete permission is unchecked, and any
					// one of them cancels the whole delete.
					for (FileInfo checkedFile : filesToBeDelete) {
						if (!EffectivePermission.isDelete(checkedFile))
							removeCheckedFile(checkedFile.getFileId());
						canDeleteTheFiles = canDeleteTheFiles
								&& EffectivePermission.isDelete(checkedFile);
					}

					if (canDeleteTheFiles && filesToBeDelete != null) {
						for (FileInfo fileToBeDeleted : filesToBeDelete) {
							if (fileToBeDeleted.isFile()) {
								mThruServiceHelper
										.deleteFileInformation(fileToBeDeleted
												.getFileId());
							} else {
								mThruServiceHelper
										.deleteFolderInformation(fileToBeDeleted
												.getFileId());
							}
						}
						// The DELETING state is set after the requests are issued. If the fragment
						// is recreated meanwhile, it will not reload the list.
						getParentActivity().setRefreshing(
								getString(R.string.deliting),
								MessageType.DELETING);
					} else
						getParentActivity().setErrorNotice(
								"Is not authorized to delete a file or folder");
				} else {
					getParentActivity().setErrorNotice(
							getString(R.string.noFilesSelected));
				}
			} else
				Toast.makeText(getActivity(),
						getString(R.string.offlineModeIsOn), Toast.LENGTH_SHORT)
						.show();
			break;
		case R.id.folderTitle:
			// Devices with isTablet2 open the tree explorer as a dialog. Both choices use request
			// code 100.
			if (getResources().getBoolean(R.bool.isTablet2)) {
				Intent fileExplorerView = new Intent(getActivity(),
						FileTreeExplorerActivityDialog.class);
				fileExplorerView.putExtra("fileId", getParentFolder());
				getActivity().startActivityForResult(fileExplorerView, Contants.FILE_TREE_EXPLORER.FILE_TREE_EXPLORER);
			} else {
				Intent fileExplorerView = new Intent(getActivity(),
						FileTreeExplorerActivity.class);
				fileExplorerView.putExtra("fileId", getParentFolder());
				getActivity().startActivityForResult(fileExplorerView, Contants.FILE_TREE_EXPLORER.FILE_TREE_EXPLORER);
			}
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 123 is the edit screen, and a successful edit reloads only from the
		// database.
		if (requestCode == Contants.FRAGMENT.FILE_DESCRIPTION) {
			if (resultCode == Activity.RESULT_OK)
				if (!getExplorerActivity().isTwinNavigationEnabled())
					updateList(mParentFolder, true, false);
				else
					updateList(getTwinActivity().getTwinParentActivity(),
							true, false);
		} else if (requestCode == Contants.GENERAL_VIEWER.VIEWER) {
			if (resultCode == Activity.RESULT_OK) {
				// if a file id is returned, that file has to be deleted
				if (data.hasExtra("FILEID")) {
					mThruServiceHelper.deleteFileInformation(data
							.getStringExtra("FILEID"));
					getParentActivity().setRefreshing(
							getString(R.string.deliting),
							MessageType.DELETING);
				}
				// if the REFRESH data is brought it means that there was more than one operation so
				// a refresh of current list is needed
				if(data.hasExtra("REFRESH"))
					updateList(mParentFolder, true, true);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Gives access to the parent activity for showing notifications or messages
	 * @return The interface for manipulating notification
	 */
	private NotificationsInterface getParentActivity() {
		return (NotificationsInterface) getActivity();
	}

	/**
	 * @return An array of model object FileInfo that are selected at current navigator, this will return
	 * the right elements properly managed contemplating navigator kind and implementation
	 */
	public ArrayList<FileInfo> getCheckedFiles() {
		// Twin navigation takes the selection from the activity. Otherwise the adapter's selection
		// is used, or null when no adapter is set yet, which callers treat as nothing selected.
		return getExplorerActivity().isTwinNavigationEnabled() ? getTwinActivity()
				.getTwinCheckedFiles() : getListAdapter() != null ?
				((FileSystemAdapter) getListAdapter()).getCheckedFiles()
				: null;
	}

	public ArrayList<FileInfo> getCheckedFilesForSpecialSelection() {
		return getListAdapter() != null ? ((FileSystemAdapter) getListAdapter())
				.getCheckedFiles() : new ArrayList<FileInfo>();
	}

	
	/**
	 * @return  An interger number that indicate how many FileInfo are checked at current navigator,
	 * or -1 if there is no adapter
	 */
	public int getNumberOfCheckedFiles() {
		// Returning -1 without an adapter keeps every button off: select all needs at least 0,
		// trash at least 1, and edit exactly 1.
		return getListAdapter() != null ? getCheckedFilesForSpecialSelection()
				.size() : -1;
	}

	/**
	 * Clears the checked files of the current navigator
	 */
	public void clearCheckedFiles() {
		if (getExplorerActivity().isTwinNavigationEnabled())
			getTwinActivity().cleanTwinCheckedFiles();
		else
			((FileSystemAdapter) getListAdapter()).clearCheckedFiles();
	}

	/**
	 * Removes a file from the checked files of the adapter
	 * @param key The identifier of the file to be removed
	 */
	public void removeCheckedFile(String key) {
		((FileSystemAdapter) getListAdapter()).removeCheckedFile(key);
	}

	/**
	 * In case of non twin navigation, using this method we store the actual folder
	 * @param parentFolderId The actual folder identifier
	 */
	public void setParentFolder(String parentFolderId) {
		mParentFolder = parentFolderId;
	}

	/**
	 * In a twin navigator some navigators have no implementation of parent folder because thei 
	 * don't manage a precise folder instead they observe another fragment that is the one that centralize the information
	 * so if the tag refers to a non listening navigator the right Id is picked from the one who manage it
	 * @return A string indicating the actual folder
	 */
	public String getParentFolder() {
		// In twin navigation only the folder navigator owns a folder. Every other tag reports the
		// folder held by the twin activity.
		return getExplorerActivity().isTwinNavigationEnabled() ? (getTag() != null && getTag().equals(getString(R.string.folderNav))) ? mParentFolder : getTwinActivity()
				.getTwinParentActivity() : mParentFolder;
	}

	/* (non-Javadoc)
	 * @see android.widget.CompoundButton.OnCheckedChangeListener#onCheckedChanged(android.widget.CompoundButton, boolean)
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// changes are ignored while the interaction is disabled
		if (getParentActivity().isInteractionEnabled()) {
			if (getExplorerActivity().isTwinNavigationEnabled())
				getTwinActivity().onCheckedChanged(getTag(), isChecked);
			else
				changeEditState();

			// The options menu is rebuilt only outside special navigation, when the stack is null.
			if (mFileNavigationStack == null)
				getActivity().invalidateOptionsMenu();
		}
	}

	/**
	 *	Check for possibility to enable or disable the edit, trash and select all buttons
	 */
	public void changeEditState() {
		// Buttons missing from the layout are skipped.
		View editBtn = getView().findViewById(R.id.btnEdit);
		View selectAllBtn = getView().findViewById(
				R.id.btnSelectAll);
		View trashBtn = getView().findViewById(R.id.btnTrash);

		if (editBtn != null)
			editBtn.setEnabled(editNeedsToBeEnabled());
		if (selectAllBtn != null)
			selectAllBtn.setEnabled(selectAllNeedsToBeEnabled());
		if (trashBtn != null)
			trashBtn.setEnabled(trashNeedsToBeEnabled());
	}

	/**
	 * @return Checks if edit button should be enabled or not, this is possible only if 
	 * there is one and only one selected element
	 */
	private boolean editNeedsToBeEnabled() {
		boolean enabled = true;
		if (getExplorerActivity().isTwinNavigationEnabled())
			enabled = getTwinActivity().twinEnableEdit();
		else
			enabled = getNumberOfCheckedFiles() == 1;
		return enabled;
	}

	/**
	 * @return Checks if trash button should be enabled or not, this is possible when there is
	 * at least one selected element
	 */
	private boolean trashNeedsToBeEnabled() {
		boolean enabled = true;
		if (getExplorerActivity().isTwinNavigationEnabled())
			enabled = getTwinActivity().twinEnableSpecialButtons();
		else
			enabled = getNumberOfCheckedFiles() >= 1;
		return enabled;
	}

	/**
	 * @return Checks if select all button should be enabled or not, this always happen if 
	 * the built selection have at least one element or is empty selection
	 */
	private boolean selectAllNeedsToBeEnabled() {
		return getExplorerActivity().isTwinNavigationEnabled() ? getTwinActivity()
				.twinEnableSpecialButtons() : getNumberOfCheckedFiles() >= 0;
	}

	/**
	 * Blocks the attention of user for all main buttons
	 */
	public void blockAllButtons() {
		// The folder title is disabled too, so the tree explorer cannot be opened while blocked.
		getView().findViewById(R.id.btnSelectAll).setEnabled(false);
		getView().findViewById(R.id.btnMessage).setEnabled(false);
		getView().findViewById(R.id.btnFavorite).setEnabled(false);
		getView().findViewById(R.id.btnEdit).setEnabled(false);
		getView().findViewById(R.id.btnTrash).setEnabled(false);
		getView().findViewById(R.id.folderTitle).setEnabled(false);
	}

	/**
	 * Enables the attention of user for all main buttons
	 */
	public void enableAllButtons() {
		// Message, favorite and title are always re-enabled. The rest follow the current
		// selection.
		getView().findViewById(R.id.btnSelectAll).setEnabled(
				selectAllNeedsToBeEnabled());
		getView().findViewById(R.id.btnMessage).setEnabled(true);
		getView().findViewById(R.id.btnFavorite).setEnabled(true);
		getView().findViewById(R.id.btnEdit).setEnabled(
				editNeedsToBeEnabled());
		getView().findViewById(R.id.btnTrash).setEnabled(
				trashNeedsToBeEnabled());
		getView().findViewById(R.id.folderTitle).setEnabled(true);
	}

	public InformationFragmentActivity getParentInfoActivity() {
		return (InformationFragmentActivity) getActivity();
	}

	
	public void hideActionBar() {
		getView().findViewById(R.id.buttonActionBar).setVisibility(View.GONE);
	}

	
	public void showActionBar() {
		getView().findViewById(R.id.buttonActionBar).setVisibility(View.VISIBLE);
	}

	/**
	 * @return a boolean that indicate by is in multi select mode or not
	 */
	public boolean isMultipleSelect() {
		return mMultipleSelect;
	}

	
	public void setMultipleSelect(boolean mMultipleSelect) {
		this.mMultipleSelect = mMultipleSelect;
	}

	/**
	 * Manages the navigation inside special navigations, this removes the last element from the stack.
	 * When the stack becomes empty the favorites or search results are shown again, favorites having
	 * priority over search, otherwise the folder on top of the stack is loaded
	 * @param title The alternative title to show when the stack becomes empty
	 * @param favorites A boolean that indicates if this is a favorite navigation
	 * @param search A boolean that indicates if this is a search navigation
	 * @param hint The searched text
	 * @param criteria Integer that indicate which property to search by
	 * @throws EmptyStackException When there is no navigation stack
	 */
	public void backInNavigationStack(String title, boolean favorites, boolean search, String hint, int criteria) throws EmptyStackException {
		// Popping removes the folder being shown. With [A, B, C], C is dropped and B is loaded
		// from the server. When the stack empties, favorites take priority over search, and each
		// of them installs a fresh empty stack.
		if (mFileNavigationStack == null)
			throw new EmptyStackException();
		mFileNavigationStack.pop();
		if (mFileNavigationStack.isEmpty()) {
			getActivity().setTitle(title);
			if (favorites)
				updateWithFavorites();
			else
				if (search)
					updateWithSearch(criteria, hint, getString(R.string.search));
		} else {
			setParentFolder(mFileNavigationStack.peek());
			updateForFilesOrFolders(getParentFolder(), false, true);
		}
	}

	/**
	 * This place the actual folder into the stack
	 */
	private void addToStack() {
		// Pushes only while a special navigation is active, since the stack is null otherwise. It
		// must run after setParentFolder so the folder just opened is the one pushed.
		if (mFileNavigationStack != null)
			mFileNavigationStack.add(mParentFolder);
	}

	/**
	 * @return The actual Stack used by the adapter
	 */
	public Stack<String> getFileNavigationStack() {
		return mFileNavigationStack;
	}

	/**
	 * For managing special navigation of favorites, all required information is requrested from DB
	 */
	public void updateWithFavorites() {

		updateList(mFileSystem.getAllFavorites(), null, false);
		// An empty stack starts special navigation. Clicking the title is disabled so the tree
		// explorer cannot be opened over the favorites.
		setFileNavigationStack(new Stack<String>());
		getView().findViewById(R.id.folderTitle).setOnClickListener(null);
		((TextView) getView().findViewById(R.id.folderTitle))
				.setText(getString(R.string.favorites));
	}

	/**
	 * For managing special navigation of search, all required information is requrested from DB
	 * @param criteria Integer that indicate which propety to search by
	 * @param hint String that indicates the searched item
	 * @param title String title to show by the user interface
	 */
	public void updateWithSearch(int criteria, String hint, String title) {

		ArrayList<FileInfo> files = new ArrayList<FileInfo>();
		switch (criteria) {
		case 0: // search by description
			files = mApp.getCurrentUserDataBase().searchByDescription(hint, 0);
			// getString needs an attached fragment, so a fixed English title is used otherwise.
			if (isAdded())
				title = getString(R.string.description);
			else
				title = "Description";
			break;
		case 1: // search by name
			files = mApp.getCurrentUserDataBase().searchByName(hint, 0);
			if (isAdded())
				title = getString(R.string.title);
			else
				title = "Name";
			break;
		case 2: // search by tags
			files = mApp.getCurrentUserDataBase().searchByTags(hint, 0);
			if (isAdded())
				title = getString(R.string.tags);
			else
				title = "Tags";
			break;
		case 3:// finished downloads
			files = mApp.getCurrentUserDataBase()
					.getAllfinishedDownloads();
			break;
		}
		// The stack is reset even without a view, but the list and title change only when a view
		// exists.
		setFileNavigationStack(new Stack<String>());
		if (getView() != null) {
			getView().findViewById(R.id.folderTitle).setOnClickListener(null);
			((TextView) getView().findViewById(R.id.folderTitle)).setText(title);
			updateList(files, null, false);
		}

	}

	/**
	 * For managing search in start instance of files and folders navigation 
	 * @param criteria Integer that indicate which propety to search by
	 * @param hint String that indicates the searched item
	 * @param title String title to show by the user interface
	 * @param append A boolean that indicates it the search is coming from the load more button,
	 * in that case the records are added after the previous ones
	 * @param mark The block of records to get from the database
	 */
	public void updateWithSearch(final int criteria, final String hint, String title, final boolean append, final int mark) {

		ArrayList<FileInfo> files = new ArrayList<FileInfo>();
		switch (criteria) {
		case 0:// search by description
			// mark selects which block of results to load, and append adds it after the rows
			// already shown.
			files = mApp.getCurrentUserDataBase().searchByDescription(hint, mark);
			if (isAdded())
				title = getString(R.string.description);
			else
				title = "Description";
			break;
		case 1: // search by name
			files = mApp.getCurrentUserDataBase().searchByName(hint, mark);
			if (isAdded())
				title = getString(R.string.title);
			else
				title = "Name";
			break;
		case 2: // search by tags
			files = mApp.getCurrentUserDataBase().searchByTags(hint, mark);
			if (isAdded())
				title = getString(R.string.tags);
			else
				title = "Tags";
			break;
		case 3:// finished downloads
			files = mApp.getCurrentUserDataBase()
					.getAllfinishedDownloads();
			break;
		}
		setFileNavigationStack(new Stack<String>());
		if (getView() != null) {
			getView().findViewById(R.id.folderTitle).setOnClickListener(null);
			((TextView) getView().findViewById(R.id.folderTitle)).setText(title);
			// The title argument is kept only for criteria outside 0 to 3.
			updateList(files, null, append);
		}
	}

	/**
	 * Sets the title shown in the folder title view
	 * @param title 
	 */
	public void setTitle(String title) {
		((TextView) getView().findViewById(R.id.folderTitle)).setText(title);
	}

	/**
	 * @param fileNavigationStack The stack set as a source for the information from the navigator
	 */
	public void setFileNavigationStack(Stack<String> fileNavigationStack) {
		mFileNavigationStack = fileNavigationStack;
		// A non-empty stack shows its top folder from the database only, without a server request.
		// An empty stack leaves the list as it is.
		if(!fileNavigationStack.isEmpty())
			updateList(mFileNavigationStack.peek(), true, false);
	}

	
	public TwinNavigationInterface getTwinActivity(){
		return (TwinNavigationInterface) getActivity();
	}
	
	public KindOfExplorer getExplorerActivity(){
		return (KindOfExplorer) getActivity();
	}

	@Override
	public void onFavoriteFinish(int code, boolean favorite, Handler timer, String error) {
		// The result is posted to the Handler created in onClick, so the favorite icon is changed
		// on that Handler's thread.
		timer.post(new ActulizeFavoriteView(code, favorite, error));
	}

	/**
	 * Applies the outcome of a favorite change on the Handler's thread: it swaps the icon on
	 * success or shows the error notice.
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

		@Override
		public void run() {
			// 200 means the favorite change succeeded. Any other code shows the message, unless
			// the message is "NO".
			if (mCode == ThruServiceConstants.RESPONSE_CODE) {
				if (mFavorite)
					mFavoriteView
							.setImageResource(R.drawable.ic_action_favorites_selected);
				else
					mFavoriteView
							.setImageResource(R.drawable.ic_action_favorite);
			} else if(!mMessage.equals("NO")){
				((InformationFragmentActivity) getActivity()).setErrorNotice(mMessage);
			}
		}

	}

	
	public void enableAllSpecialButtons() {
		changeEditState();
	}
	
	
}

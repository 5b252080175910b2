/*
 * Shows a folders-only browsing screen whose list lives in a FileNavigationFragment declared in
 * the layout, and keeps that list in step with the results ThruServiceHelper sends back as
 * broadcasts. onStart caches the application and the current user's local file database, and the
 * receiver, back navigation and menu actions all rely on them. onResume registers the result
 * receiver and onPause unregisters it and clears any notice. Back moves up through parent ids held
 * in the local database until it reaches the stored root folder. The menu opens search, a
 * new-folder dialog or a file-tree chooser, and onActivityResult applies whichever folder the
 * chooser returned.
 */
package com.jalledex.app.activity;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.jalledex.app.ThruApplication;
import com.jalledex.app.activity.base.InformationFragmentActivity;
import com.jalledex.app.dialogs.NewFolderDialog;
import com.jalledex.app.fragments.FileNavigationFragment;
import com.jalledex.app.helper.NetworkHelper;
import com.jalledex.app.interfaces.FileSystemInterface;
import com.jalledex.app.interfaces.KindOfExplorer;
import com.jalledex.app.rest.resource.FileInfo;
import com.jalledex.app.security.AuthorizationManager;
import com.jalledex.app.service.ThruServiceConstants;
import com.jalledex.app.service.ThruServiceHelper;
import com.jalledex.app.utils.Contants;
import com.jalledex.app.utils.FileNavigationKind;
import com.thruincandroid.application.R;

public class MyFolderActivity extends InformationFragmentActivity implements NewFolderDialog.NewFolderDialogListener,
     KindOfExplorer {

	
	/**
	 * Set in onStart, so the receiver and back handling need onStart to have run before they use
	 * it.
	 */
	private ThruApplication mApp;
	FileSystemInterface mFileSystem;
	private ThruServiceHelper mThruServiceHelper;
	private AuthorizationManager mAuthorizationManager;	
	/**
	 * Returned to the fragment for every tag, so this screen always lists folders only.
	 */
	private FileNavigationKind mShowJustFolders = FileNavigationKind.FOLDERS;
	private NewFolderDialog mNewFolderDialog;
	
	/**
	 * Looked up on each call rather than cached; the fragment comes from the layout, so this
	 * returns null before setContentView.
	 */
	private FileNavigationFragment getFileNavigationFragment()
	{
		return (FileNavigationFragment) getSupportFragmentManager().findFragmentById(R.id.fileNavigationFragment);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         
        setContentView(R.layout.activity_folder_navigation);
        
        mAuthorizationManager = new AuthorizationManager(this);
        
		// The action-bar up arrow is enabled only on API 11 and later; @TargetApi keeps lint quiet
		// about the call inside this guard.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
		{
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}
	
	@Override
    protected void onStart() {
		super.onStart();
		mApp = (ThruApplication)getApplicationContext();
		mFileSystem = mApp.getCurrentUserDataBase();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		IntentFilter statusIntentFilter = new IntentFilter(
				ThruServiceHelper.ACTION_REQUEST_RESULT);
		
		// The helper is fetched again on each resume, and the receiver registered here is always
		// unregistered in onPause, so results arrive only while the screen is in front.
		mThruServiceHelper = ThruServiceHelper.getInstance(this);
		registerReceiver(mRequestReceiver, statusIntentFilter);

	}
	
    final BroadcastReceiver mRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            int resultCode = intent.getIntExtra(ThruServiceHelper.EXTRA_RESULT_CODE, 0);
            // A broadcast without the result-code extra reads as 0, which matches no case and is
            // ignored.
            switch(resultCode)
            {
            // The first response after login stores its id as the home folder and, if no folder is
            // shown yet, as the current one. The list is reloaded only when the response is for
            // the folder on screen: with parent "A" showing, a response for "B" changes nothing.
            case ThruServiceConstants.RESPONSE_CODE:
            	String fileId = intent.getExtras().getString("com.jalledex.app.service.ID_EXTRA");
            	
            	if(mAuthorizationManager.getRootFolder(mApp.getServerRoot(), mApp.getUserName()) == null)
            		mAuthorizationManager.setHomeFolder(mApp.getServerRoot(), mApp.getUserName(), fileId);
            	
            	if(getFileNavigationFragment().getParentFolder() == null)
            		getFileNavigationFragment().setParentFolder(fileId);
            	
            	if(getFileNavigationFragment().getParentFolder().equals(fileId))
            		getFileNavigationFragment().updateList(getFileNavigationFragment().getParentFolder(), true, false);
            	break;
            // For this code only a follow-up request for the folder's details is sent; its answer
            // comes back later as another broadcast.
            case 201:
            	String id = intent.getExtras().getString("com.jalledex.app.service.ID_EXTRA");
            	mThruServiceHelper.getExistingFolderInformation(id);
            	break;
            }
        }
    };
    	
	public String getParentFolder()
    {
    	return getFileNavigationFragment().getParentFolder();
    }
	
	@Override
	public void onBackPressed(){
		
		// The root is stored per server root and user name, so another account on the same device
		// has its own root.
		String rootId = mAuthorizationManager.getRootFolder(mApp.getServerRoot(), mApp.getUserName());
			
		// Leaves the screen through the normal back action when no root is known, no folder is
		// shown, or the user is already at the root.
		if(rootId == null || getParentFolder() == null || rootId.equals(getParentFolder()))
			super.onBackPressed();
		else
		{
			FileInfo f = mFileSystem.getFileOrFolderInfo(getParentFolder());
			
			// A folder missing from the local database has no known parent. The current folder is
			// then cleared and the home listing requested, and the RESPONSE_CODE branch adopts the
			// returned id because the parent is null by then.
			if(f != null)
			{
				getFileNavigationFragment().setParentFolder(f.getParentFolderId());
				getFileNavigationFragment().updateList(getParentFolder(), false, true);
			}else
			{
				getFileNavigationFragment().setParentFolder(null);
				mThruServiceHelper.getListFilesandFoldersInsideHome();
			}
		}
	}
	
	@Override
    protected void onPause() {
		
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so that case is logged and skipped.
		if (mRequestReceiver != null) 
			try
		  	{	  			
				unregisterReceiver(mRequestReceiver);
		  	}
			catch(IllegalArgumentException e)
			{
				Log.d("Folder", e.getLocalizedMessage(), e);
			}
	
		// Through the override below, this also re-enables the fragment's buttons that
		// setRefreshing blocked.
		DiscardMessage();
		
		super.onPause();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		getMenuInflater().inflate(R.menu.my_folder, menu);
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menu_item) {
	    // Every branch then falls through to the superclass call, and its result is what gets
	    // returned.
	    switch (menu_item.getItemId()) {
	    case android.R.id.home:
	    	onBackPressed();
	    	break;

	    case R.id.menu_refresh:
	    	refresh();
	    	break;
	    	
	    case R.id.searchMenu:
    		{
				Intent i = new Intent(this, com.jalledex.app.activity.SearchActivity.class);
				// The explorer kind is passed as the enum's ordinal, an int, not as the enum.
				i.putExtra("kindOfExplorer", FileNavigationKind.FOLDERS.ordinal());
				startActivity(i);
    		}
    		break;
	    	
	    case R.id.addFolder:
	    	// Creating a folder needs the network; when offline only a toast is shown.
	    	if(!NetworkHelper.NetworkStatus(this))
				Toast.makeText(this, getString(R.string.offlineModeIsOn), Toast.LENGTH_SHORT).show();
	    	else
	    	{
	            final FragmentManager fm = getSupportFragmentManager();
	            mNewFolderDialog = new NewFolderDialog();
	            mNewFolderDialog.show(fm, "fragment_edit_name");
	    	}
	    	break;
	    	
	    case R.id.menu_file_tree:
	    	Intent intent = new Intent(this, com.jalledex.app.activity.FileTreeExplorerActivityDialog.class);
	    	intent.putExtra("fileId", getParentFolder());
	    	// The request code is what onActivityResult matches to handle the chosen folder.
	    	startActivityForResult(intent, Contants.FILE_TREE_EXPLORER.FILE_TREE_EXPLORER);
	    	break;
	    }
		return super.onOptionsItemSelected(menu_item);
	}
	
	
	@Override
  	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
  	{
		switch(requestCode)
		{
		
		case Contants.NEW_MESSAGE.NEW_MESSAGE:
			{
			switch(resultCode) 
			{
				// A message extra is read on success; on cancel an error notice appears only for a
				// non-null, non-empty message.
				case RESULT_OK:
					String message= data.getStringExtra("message");
					setSuccessNotice(message);
					break;
					
				case RESULT_CANCELED:
					if(data!= null && data.getStringExtra("message")!= null && 
							!data.getStringExtra("message").equals(""))
						setErrorNotice(data.getStringExtra("message"));
				default:
					break;
			}
			}
			break;
			
		case Contants.FILE_TREE_EXPLORER.FILE_TREE_EXPLORER:
			switch(resultCode) {  
			case RESULT_OK: 
				String fileId= data.getStringExtra("fileId");
				
				// "FOLDERS" stands for the root. With no root stored the fragment is synced
				// instead, because there is no id to open.
				if(fileId.equals("FOLDERS"))
				{
					String rootFolderId = mAuthorizationManager.getRootFolder(mApp.getServerRoot(), mApp.getUserName());
					
					if(rootFolderId == null)
						getFileNavigationFragment().synch();
					else
					{
						// The chosen folder is committed, set as current and reloaded, in the same
						// order as in the else branch below.
						getFileNavigationFragment().commitParentFolder(rootFolderId);
						getFileNavigationFragment().setParentFolder(rootFolderId);
						getFileNavigationFragment().updateList(rootFolderId, false, true);
					}
				}else
				{
					getFileNavigationFragment().commitParentFolder(fileId);
					getFileNavigationFragment().setParentFolder(fileId);
					getFileNavigationFragment().updateList(fileId, false, true);
				}
				break;
			}
			break;
			
		case Contants.FRAGMENT.FILE_DESCRIPTION:
        	switch(resultCode)
        	{
        	case RESULT_OK:
    			// A confirmed file description may have changed the current folder, so its listing
    			// is reloaded with (true, false).
    			getFileNavigationFragment().updateList(getParentFolder(), true, false);
        		break;
        	}
		}
	}

    public void logout()
    {
    }
	
	@Override
	public void onFinishNewFolderDialog(String name) {
		// The folder is created inside the folder on screen, and the buttons stay blocked under
		// the "creating" notice until DiscardMessage runs.
		mThruServiceHelper.NewFolder(getFileNavigationFragment().getParentFolder(), name);
		mNewFolderDialog.dismiss();
		setRefreshing(getString(R.string.creating));
	}
	
	@Override
	public void onCancelNewFolderDialog() {
		mNewFolderDialog.dismiss();
	}

	@Override
	public FileNavigationKind getFileNavigationKind(String tag)
	{
		return mShowJustFolders;
	}

	@Override
	public void errorRecived(int errorcode, String resultMessage) {
		
	}
	
    @Override
    public void openFile(String fileId, String fileName)
    {
    	// The extension is the text after the last dot. "photo.JPG" gives "JPG", which matches the
    	// image case because the test ignores case. A name with no dot has lastIndexOf -1, so the
    	// whole name is taken: "README" matches nothing and gets the not-supported toast.
    	final String extension = fileName.substring(fileName.lastIndexOf(".")+1);
        
        if(extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg"))
        {
        	Intent intent = new Intent(this, com.jalledex.app.activity.ImageViewerActivity.class);
    		intent.putExtra("fileId", fileId);
    		startActivity(intent);
        }else
        {
        	if(extension.equalsIgnoreCase("txt"))
        	{
        		final Intent intent = new Intent(this, com.jalledex.app.activity.TextViewerActivity.class);
        		intent.putExtra("fileId", fileId);
    			startActivity(intent);
        	}else if(extension.equalsIgnoreCase("html"))
        	{
        		final Intent intent = new Intent(this, com.jalledex.app.activity.HTMLViewrActivity.class);
        		intent.putExtra("fileId", fileId);
    			startActivity(intent);
        	}
        	else
        		Toast.makeText(this, getString(R.string.fileTypeNotSupportedForPreview), Toast.LENGTH_SHORT).show();
        }
    }
    
	@Override
	public void setRefreshing(String message)
	{
		// Buttons are blocked before the base notice is shown, so no second action can start while
		// one is pending.
		getFileNavigationFragment().blockAllButtons();
		super.setRefreshing(message);
	}
	
	@Override
	public void DiscardMessage()
	{
		getFileNavigationFragment().enableAllButtons(); 
		super.DiscardMessage();
	}
	
	/**
	 * Reloads the current folder with the same (false, true) flags that back navigation uses.
	 */
	private void refresh() {
		getFileNavigationFragment().updateList(getParentFolder(), false, true);
	}
	
	@Override
	protected void finishedUploadRefreshNeeded()
	{
		refresh();
	}
	
	/**
	 * The fixed answers below set how the base activity and the fragment treat this screen: it
	 * stores state, it is not a parent activity, it syncs on start, and twin navigation and
	 * pull-to-load-more are off.
	 */
	@Override
	public boolean StoreSate(String extra) {
		return true;
	}
	
	@Override
	protected boolean isParentActivity() {
		return false;
	}
	
	@Override
	public boolean SynchInStart() {
		return true;
	}

	@Override
	public void restoreFileNavigationContainer() {
		
	}

	@Override
	public void showeExtraFragmentContainer() {
		
	}

	@Override
	public void cleanSideMenuIfNeeded() {
	}

	@Override
	public boolean hideIconsInSplitaActionBar(String fragmentTag) {
		return false;
	}

	@Override
	public boolean isTwinNavigationEnabled() {
		return false;
	}

	@Override
	public boolean isPullToLoadMoreEnabled() {
		
		return false;
	}
}

/*
 * Lets the user pick one folder and returns its id to the caller in the launching intent's
 * "FOLDER_NAME" extra with RESULT_OK, but only when the local record grants create permission. It
 * uses the same fragment, service broadcasts and root-bounded back navigation as the browsing
 * screen. The fragment's own action bar is hidden and single selection is forced. Each resume
 * reloads the folder already shown. onPause unregisters the receiver without clearing notices.
 */
package com.jalledex.app.activity;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.jalledex.app.ThruApplication;
import com.jalledex.app.activity.base.InformationFragmentActivity;
import com.jalledex.app.dialogs.NewFolderDialog;
import com.jalledex.app.fragments.FileNavigationFragment;
import com.jalledex.app.interfaces.FileSystemInterface;
import com.jalledex.app.interfaces.KindOfExplorer;
import com.jalledex.app.models.EffectivePermission;
import com.jalledex.app.rest.resource.FileInfo;
import com.jalledex.app.security.AuthorizationManager;
import com.jalledex.app.service.ThruServiceConstants;
import com.jalledex.app.service.ThruServiceHelper;
import com.jalledex.app.utils.AlertDialogManager;
import com.jalledex.app.utils.FileNavigationKind;
import com.thruincandroid.application.R;

@SuppressWarnings("deprecation")
public class MyFolderSelectActivity extends InformationFragmentActivity implements NewFolderDialog.NewFolderDialogListener,
     KindOfExplorer {

	
	private ThruApplication mApp;
	FileSystemInterface mFileSystem;
	private ThruServiceHelper mThruServiceHelper;
	private AuthorizationManager mAuthorizationManager;
	private Context mContext;
	
	private FileNavigationKind mShowJustFolders = FileNavigationKind.FOLDERS;
	private NewFolderDialog mNewFolderDialog;
	/**
	 * Used only to warn when Save is pressed with nothing selected.
	 */
	AlertDialogManager mAlert = new AlertDialogManager();
	
	private FileNavigationFragment getFileNavigationFragment()
	{
		return (FileNavigationFragment) getSupportFragmentManager().findFragmentById(R.id.fileNavigationFragment);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         
        setContentView(R.layout.activity_folder_navigation);
        // Configured right after setContentView, because only then does the layout's fragment
        // exist; hiding its bar leaves the Save menu as the way to confirm.
        getFileNavigationFragment().hideActionBar();
        getFileNavigationFragment().setMultipleSelect(false);
        
        mAuthorizationManager = new AuthorizationManager(this);
        // Kept as the context for the alert dialog built in onOptionsItemSelected.
        mContext = this;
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
		
		mThruServiceHelper = ThruServiceHelper.getInstance(this);
		// Registered on every resume and always unregistered in onPause, so broadcasts are
		// received only while the picker is in front.
		registerReceiver(mRequestReceiver, statusIntentFilter);
		// Before the first listing (no home folder stored yet) there is no folder to refresh: a
		// request for none is answered -1 with no message, which the notice takes for a lost session.
		if (getParentFolder() != null)
			getFileNavigationFragment().updateList(getParentFolder(), false, true);
	}
	
    BroadcastReceiver mRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get extra data included in the Intent
            int resultCode = intent.getIntExtra(ThruServiceHelper.EXTRA_RESULT_CODE, 0);
            switch(resultCode)
            {
            // When no home folder is stored yet, the response's id becomes the home folder and, if
            // no folder is shown, the current one. The list is reloaded only when the response
            // matches the folder on screen.
            case ThruServiceConstants.RESPONSE_CODE:
            	String fileId = intent.getExtras().getString("com.jalledex.app.service.ID_EXTRA");
            	
            	if(mAuthorizationManager.getRootFolder(mApp.getServerRoot(), mApp.getUserName()) == null)
            		mAuthorizationManager.setHomeFolder(mApp.getServerRoot(), mApp.getUserName(), fileId);
            	
            	if(getFileNavigationFragment().getParentFolder() == null)
            		getFileNavigationFragment().setParentFolder(fileId);
            	
            	if(getFileNavigationFragment().getParentFolder().equals(fileId))
            		getFileNavigationFragment().updateList(getParentFolder(), true, false);
            	break;
            // For this code the helper is asked for the folder's details, which arrive later as
            // another broadcast.
            case 201:
            	String id = intent.getExtras().getString("com.jalledex.app.service.ID_EXTRA");
            	mThruServiceHelper.getExistingFolderInformation(id);
            	break;
            }
        }
    };

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		getMenuInflater().inflate(R.menu.select_folder_menu, menu);
	    return true;
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public boolean onOptionsItemSelected(MenuItem menu_item) {
	    switch (menu_item.getItemId()) {
	    case R.id.menu_save:
	    	// A null or empty selection shows an alert. When several items are checked only the
	    	// first is used, though single select is set in onCreate.
	    	if(getFileNavigationFragment().getCheckedFiles() == null || getFileNavigationFragment().getCheckedFiles().size() <= 0)
	    		mAlert.showAlertDialog(mContext, mContext.getString(R.string.loginfailed), mContext.getString(R.string.folderfailed), false);
	    	else
	    	{
	    		String selected = getFileNavigationFragment().getCheckedFiles().get(0).getFileId();
	    		
	    		FileInfo f = mFileSystem.getFileOrFolderInfo(selected);
	    		
	    		// The create permission is read from the local database record of the chosen
	    		// folder, not the folder on screen.
	    		if(!EffectivePermission.isCreate(f))
	    			setErrorNotice("Is not authorized to create a file or folder");
	    		else
	    		{
		    		// The result travels in the intent that started this activity, under
		    		// "FOLDER_NAME", and finish() hands it back.
		    		getIntent().putExtra("FOLDER_NAME", selected);
		    	  	setResult(RESULT_OK, getIntent());
		    	  	finish();
	    		}
	    	}
	    	break;
	    }
		return super.onOptionsItemSelected(menu_item);
	}	
	
	public String getParentFolder()
    {
    	return getFileNavigationFragment().getParentFolder();
    }
	
	@Override
	public void onBackPressed(){
		
		String rootId = mAuthorizationManager.getRootFolder(mApp.getServerRoot(), mApp.getUserName());
			
		// Leaves the picker when no root is stored, no folder is shown, or the root is already
		// shown; otherwise moves up to the parent id recorded locally.
		if(rootId == null || getParentFolder() == null || rootId.equals(getParentFolder()))
			super.onBackPressed();
		else
		{
			FileInfo f = mFileSystem.getFileOrFolderInfo(getParentFolder());
			
			getFileNavigationFragment().setParentFolder(f.getParentFolderId());
			getFileNavigationFragment().updateList(f.getParentFolderId(), false, true);
		}
	}
	
	@Override
    protected void onPause() {
		
		// unregisterReceiver throws IllegalArgumentException when nothing is registered, so that
		// case is only logged.
		if (mRequestReceiver != null) 
			try
		  	{
			  		
					unregisterReceiver(mRequestReceiver);
		  	}
			catch(IllegalArgumentException e)
			{
				Log.d("Folder", e.getLocalizedMessage(), e);
			}
	
		super.onPause();
	}

    public void logout()
    {
    }
	
	@Override
	public void onFinishNewFolderDialog(String name) {
		mThruServiceHelper.NewFolder(getFileNavigationFragment().getParentFolder(), name);
		// Dismissed only when a dialog reference is held, so the callback cannot hit a null field.
		if (mNewFolderDialog != null)
			mNewFolderDialog.dismiss();
		// Keeps the buttons blocked under the "creating" notice until DiscardMessage re-enables
		// them.
		setRefreshing(getString(R.string.creating));
	}
	
	@Override
	public void onCancelNewFolderDialog() {
		if (mNewFolderDialog != null)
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
	public void setRefreshing(String message)
	{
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
	 * The picker stores no state, is a parent activity and hides the split action bar icons,
	 * unlike the browsing screen.
	 */
	@Override
	public boolean StoreSate(String extra) {
		return false;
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
	public void restoreFileNavigationContainer() {
		
	}

	@Override
	public void showeExtraFragmentContainer() {
		
	}

	@Override
	public void cleanSideMenuIfNeeded() {
	}

	@Override
	public boolean hideIconsInSplitaActionBar(String fragmentTag) 
	{
		return true;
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

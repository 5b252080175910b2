/*
 * Hosts the email screens and opens attachments. onCreate sets up the service helper and the
 * user's message system. Menu items start a new email or go back, and openFile picks a viewer
 * activity by the file's extension. On tablets only, mMessageId survives recreation: it is saved
 * in onSaveInstanceState, and on restore it is passed to changeToMessage, which does nothing in
 * this class.
 */
package com.jalledex.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.widget.Toast;

import com.jalledex.app.ThruApplication;
import com.jalledex.app.activity.base.InformationFragmentActivity;
import com.jalledex.app.interfaces.EmailDescriptionHandler;
import com.jalledex.app.interfaces.MessageSystemInteface;
import com.jalledex.app.service.ThruServiceHelper;
import com.jalledex.app.utils.Contants;
import com.thruincandroid.application.R;

public class ThruEmailActivity extends InformationFragmentActivity implements EmailDescriptionHandler {
	
	String mMessageId;
	MessageSystemInteface mMessageSystem;	
	ThruServiceHelper mThruServiceHelper;
	Handler mTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.thru_email_activity);
		
		this.mThruServiceHelper = ThruServiceHelper.getInstance(this);
		this.mMessageSystem = ((ThruApplication) getApplicationContext()).getCurrentUserMessageSystemInterface();
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		mTimer = new Handler();
	}
	
	@Override
	protected boolean isParentActivity() {
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The base class sees the item first, but its return value is ignored.
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case R.id.newEmail:
			Intent newEmailIntent = new Intent(this, NewEmailActivity.class);
			startActivityForResult(newEmailIntent,Contants.NEW_MESSAGE.NEW_MESSAGE);
			// The new email's result comes to onActivityResult, which does nothing here.
			return false;
		case android.R.id.home:
	        onBackPressed();
	        return true;
	    default:
	        return false;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back closes an open left drawer first and leaves the screen only when the drawer is
		// already closed.
		if (mDrawerLayout.isDrawerOpen(mLeft_drawer)) {
			mDrawerLayout.closeDrawer(mLeft_drawer);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void errorRecived(int errorcode, String resultMessage) {}

	@Override
	public void openFile(String fileId, String name) {
		// Takes the text after the last dot. With no dot, lastIndexOf gives -1, so the whole name
		// is used; for example, "photo.JPG" gives "JPG", which opens the image viewer, while
		// "README" gets the unsupported toast.
		String extension = name.substring(name.lastIndexOf(".") + 1);
		if (extension.equalsIgnoreCase("png") || extension.equalsIgnoreCase("jpg") || extension.equalsIgnoreCase("jpeg")) {
			Intent intent = new Intent(this, ImageViewerActivity.class);
			intent.putExtra("fileId", fileId);
			startActivity(intent);
		} else if (extension.equalsIgnoreCase("txt")) {
			Intent intent = new Intent(this, TextViewerActivity.class);
			intent.putExtra("fileId", fileId);
			startActivity(intent);
		} else if (extension.equalsIgnoreCase("html")) {
			Intent intent = new Intent(this, HTMLViewrActivity.class);
			intent.putExtra("fileId", fileId);
			startActivity(intent);
		} else {
			Toast.makeText(this,getString(R.string.fileTypeNotSupportedForPreview), Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void changeToMessage(String messageId) {
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        // Saved only on tablets and only when a message is set.
        if(getResources().getBoolean(R.bool.isTablet) && mMessageId != null){
        	outState.putString("message_id", mMessageId);
        }
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if(getResources().getBoolean(R.bool.isTablet)){
        	// Null when nothing was saved, so changeToMessage is then skipped.
        	mMessageId = savedInstanceState.getString("message_id");
        	if(mMessageId != null) changeToMessage(mMessageId);
		}		
	}
}

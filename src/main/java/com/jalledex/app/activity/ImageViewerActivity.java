/*
 * Shows one file chosen by its id. onCreate reads the "fileId" extra, locks the side drawer
 * closed, turns on the action-bar up arrow from Honeycomb on, and passes the id to the fragment in
 * R.id.viewerFragment through DataViewer.populate. The options menu inflates a share item that
 * sends the same id to exportFile. The up arrow is handled as a back press.
 */
package com.jalledex.app.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.jalledex.app.ThruApplication;
import com.jalledex.app.activity.base.InformationFragmentActivity;
import com.jalledex.app.interfaces.DataViewer;
import com.thruincandroid.application.R;

public class ImageViewerActivity extends InformationFragmentActivity {

	private String mFileId;
	ThruApplication mApp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_viewer_activity);
		mApp = (ThruApplication) getApplication();
		// The starting intent must carry extras, because getExtras() returns null when there are
		// none and the getString call would then throw.
		mFileId = getIntent().getExtras().getString("fileId");
		// lock the drawer closed
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		((DataViewer) getSupportFragmentManager()
				.findFragmentById(R.id.viewerFragment)).populate(mFileId);

	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ok = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.menu_item_share:
			exportFile(mFileId);
			break;
		default:
			ok = super.onOptionsItemSelected(item);
			break;
		}
		return ok;
	}
	
	@Override
	public void errorRecived(int errorcode, String resultMessage) {
	}

	@Override
	protected boolean isParentActivity() {
		return false;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.share, menu);
		return true;
	}
}

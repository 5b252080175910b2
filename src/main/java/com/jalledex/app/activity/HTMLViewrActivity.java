package com.jalledex.app.activity;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;

import com.jalledex.app.activity.base.InformationFragmentActivity;
import com.jalledex.app.interfaces.DataViewer;
import com.thruincandroid.application.R;

/**
 * Shows the HTML file named by the "fileId" extra in the full-screen viewer fragment. Share
 * exports the same file.
 */
public class HTMLViewrActivity extends InformationFragmentActivity {
	private String mFileId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.html_viewer_activity);
		mFileId = getIntent().getExtras().getString("fileId");
		// Keep the drawer locked closed
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			getActionBar().setDisplayHomeAsUpEnabled(true);
		((DataViewer) getSupportFragmentManager().findFragmentById(R.id.viewerFragment)).populate(mFileId);
	}

	@Override
	protected boolean isParentActivity() {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.menu_item_share:
			exportFile(mFileId);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	public void errorRecived(int errorcode, String resultMessage) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.share, menu);
		return true;
	}
}

package com.jalledex.app.activity;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;

import com.jalledex.app.ThruApplication;
import com.jalledex.app.activity.base.InformationFragmentActivity;
import com.jalledex.app.adapters.EditFilePagerAdapter;
import com.jalledex.app.interfaces.FileSystemInterface;
import com.jalledex.app.models.EffectivePermission;
import com.jalledex.app.rest.resource.FileInfo;
import com.jalledex.app.service.ThruServiceHelper;
import com.jalledex.app.utils.Contants;
import com.thruincandroid.application.R;

/**
 * Shows the description, name and tags of the file or folder named by the "fileId" extra, one page
 * each, opened at the "position" page. With modify permission the pages are editable; save stores
 * the changes in the cache database, sends them to the server and returns RESULT_OK.
 */
public class FileDescriptionActivity extends InformationFragmentActivity {

	private FileSystemInterface mFileSystem;
	private EditFilePagerAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_description);
		// Keep the drawer locked closed
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			getActionBar().setDisplayHomeAsUpEnabled(true);

		mFileSystem = ((ThruApplication) getApplication()).getCurrentUserDataBase();
		FileInfo fileInfo = mFileSystem.getFileOrFolderInfo(getIntent().getStringExtra(Contants.FILE_ID));
		setTitle(fileInfo.getName());
		mAdapter = new EditFilePagerAdapter(this, getSupportFragmentManager(), fileInfo);
		mAdapter.setEditModeOn(EffectivePermission.isModify(fileInfo));
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(mAdapter);
		pager.setCurrentItem(getIntent().getIntExtra(Contants.FRAGMENT.POSITION, Contants.FRAGMENT.DESCRIPTION_FRAGMENT));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Save is offered only in edit mode
		if (mAdapter.isEditModeOn())
			getMenuInflater().inflate(R.menu.select_folder_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.menu_save:
			FileInfo changed = mAdapter.save();
			// null means nothing was changed
			if (changed != null) {
				mFileSystem.updateFileInfo(changed);
				// The server request sends the row just stored
				if (changed.isFile())
					ThruServiceHelper.getInstance(this).updateFileInformation(changed);
				else
					ThruServiceHelper.getInstance(this).updateFolderInformation(changed);
				setResult(RESULT_OK);
			}
			finish();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected boolean isParentActivity() {
		return false;
	}

	@Override
	public void errorRecived(int errorcode, String resultMessage) {
	}
}

package com.jalledex.app.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.View;

import com.jalledex.app.adapters.FileSystemAdapter;
import com.jalledex.app.fragments.FileNavigationFragment;
import com.jalledex.app.rest.resource.FileInfo;
import com.jalledex.app.service.ThruServiceConstants;
import com.jalledex.app.service.ThruServiceHelper;
import com.thruincandroid.application.R;

import java.util.ArrayList;

/**
 * The explorer on tablets, with twin navigation (isTablet is true). The tablet
 * activity_file_navigation holds the folders navigator as fileNavigationFragment, tagged folderNav,
 * which keeps the current folder as on phones; a navigator tagged justFilesNav, which lists the
 * files of that folder and holds the selection; and fragmentContainer, shown in place of the files.
 */
public class FileExplorerTabletActivity extends FileExplorerFragmentActivity {

	private FileNavigationFragment getFilesNavigationFragment() {
		return (FileNavigationFragment) getSupportFragmentManager().findFragmentByTag(getString(R.string.justFilesNav));
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(mFilesReceiver, new IntentFilter(ThruServiceHelper.ACTION_REQUEST_RESULT));
	}

	@Override
	protected void onPause() {
		try {
			unregisterReceiver(mFilesReceiver);
		} catch (IllegalArgumentException e) {
			Log.d("Folder", e.getLocalizedMessage(), e);
		}
		super.onPause();
	}

	/**
	 * The base class reloads the folders of the current folder; this reloads its files.
	 */
	final BroadcastReceiver mFilesReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getIntExtra(ThruServiceHelper.EXTRA_RESULT_CODE, 0) == ThruServiceConstants.RESPONSE_CODE && getParentFolder() != null
					&& getParentFolder().equals(intent.getStringExtra("com.jalledex.app.service.ID_EXTRA")))
				showFiles();
		}
	};

	@Override
	public void cleanSideMenuIfNeeded() {
		// A folder was opened: its files replace those of the previous one
		showFiles();
	}

	@Override
	public void showHomeFolder() {
		// Up or "My folders": the folders show the home folder, from the database only
		super.showHomeFolder();
		showFiles();
	}

	/**
	 * Lists the files of the current folder. The files navigator keeps that folder too: it saves it
	 * and, when the screen is recreated (a rotation), lists the files again only if it has one.
	 */
	private void showFiles() {
		getFilesNavigationFragment().setParentFolder(getParentFolder());
		getFilesNavigationFragment().updateList(getParentFolder(), true, false);
	}

	@Override
	public ArrayList<FileInfo> getTwinCheckedFiles() {
		return getFilesNavigationFragment().getCheckedFilesForSpecialSelection();
	}

	@Override
	public boolean twinEnableEdit() {
		return getFilesNavigationFragment().getNumberOfCheckedFiles() == 1;
	}

	@Override
	public boolean twinEnableSpecialButtons() {
		return getFilesNavigationFragment().getNumberOfCheckedFiles() >= 1;
	}

	@Override
	public void onCheckedChanged(String tag, boolean value) {
		getFilesNavigationFragment().changeEditState();
	}

	@Override
	public void onClickSpecial(View v, String tag) {
		// Select All toggles the selection of the files
		if (v.getId() == R.id.btnSelectAll) {
			FileSystemAdapter files = (FileSystemAdapter) getFilesNavigationFragment().getListAdapter();
			if (files.isDeselectAllEnabled())
				files.deselectAllNow();
			else
				files.selecAllNow();
			getFilesNavigationFragment().enableAllSpecialButtons();
		}
	}

	@Override
	public void showeExtraFragmentContainer() {
		getFilesNavigationFragment().getView().setVisibility(View.GONE);
		findViewById(R.id.fragmentContainer).setVisibility(View.VISIBLE);
		isShownExtraFragmentContainer = true;
	}

	@Override
	public void restoreFileNavigationContainer() {
		findViewById(R.id.fragmentContainer).setVisibility(View.GONE);
		getFilesNavigationFragment().getView().setVisibility(View.VISIBLE);
		super.restoreFileNavigationContainer();
	}
}

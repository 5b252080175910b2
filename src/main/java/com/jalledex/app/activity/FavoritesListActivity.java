package com.jalledex.app.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import com.jalledex.app.activity.base.InformationFragmentActivity;
import com.jalledex.app.fragments.FileNavigationFragment;
import com.jalledex.app.helper.NetworkHelper;
import com.jalledex.app.interfaces.KindOfExplorer;
import com.jalledex.app.service.ThruServiceConstants;
import com.jalledex.app.service.ThruServiceHelper;
import com.jalledex.app.utils.Contants;
import com.jalledex.app.utils.FileNavigationKind;
import com.thruincandroid.application.R;

import java.util.EmptyStackException;

/**
 * Lists the favorite folders and files from the cache database and refreshes them from the server.
 * Folders opened from the list are kept on the fragment's navigation stack; Back walks it and,
 * once it is empty, returns RESULT_OK so the explorer reloads.
 */
public class FavoritesListActivity extends InformationFragmentActivity implements KindOfExplorer {

	private FileNavigationFragment getFileNavigationFragment()
	{
		return (FileNavigationFragment) getSupportFragmentManager().findFragmentById(R.id.fileNavigationFragment);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_folder_navigation);
		setTitle(R.string.favorites);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Only the first start shows the favorites; later starts keep the navigation in place
		if (getFileNavigationFragment().getFileNavigationStack() == null) {
			getFileNavigationFragment().updateWithFavorites();
			if (NetworkHelper.NetworkStatus(this)) {
				ThruServiceHelper.getInstance(this).getAllContentInFavorite();
				setRefreshing(getString(R.string.sychronizing));
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(mRequestReceiver, new IntentFilter(ThruServiceHelper.ACTION_REQUEST_RESULT));
	}

	@Override
	protected void onPause() {
		try {
			unregisterReceiver(mRequestReceiver);
		} catch (IllegalArgumentException e) {
			Log.d("Favorites", e.getLocalizedMessage(), e);
		}
		DiscardMessage();
		super.onPause();
	}

	/**
	 * A successful result reloads from the database what is on screen: the favorites, or the
	 * folder opened from them.
	 */
	final BroadcastReceiver mRequestReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getIntExtra(ThruServiceHelper.EXTRA_RESULT_CODE, 0) == ThruServiceConstants.RESPONSE_CODE) {
				String parentFolder = getFileNavigationFragment().getParentFolder();
				if (getFileNavigationFragment().getFileNavigationStack().isEmpty())
					getFileNavigationFragment().updateWithFavorites();
				else if (parentFolder != null
						&& parentFolder.equals(intent.getStringExtra("com.jalledex.app.service.ID_EXTRA")))
					getFileNavigationFragment().updateList(parentFolder, true, false);
			}
		}
	};

	@Override
	public void onBackPressed() {
		try {
			getFileNavigationFragment().backInNavigationStack(getString(R.string.favorites), true, false, null, 0);
		} catch (EmptyStackException e) {
			setResult(RESULT_OK);
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 16: the file viewer asks to delete the file it showed
		if (requestCode == Contants.GENERAL_VIEWER.VIEWER && resultCode == RESULT_OK && data.hasExtra("FILEID")) {
			ThruServiceHelper.getInstance(this).deleteFileInformation(data.getStringExtra("FILEID"));
			setRefreshing(getString(R.string.deliting), MessageType.DELETING);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void setRefreshing(String message) {
		getFileNavigationFragment().blockAllButtons();
		super.setRefreshing(message);
	}

	@Override
	public void DiscardMessage() {
		getFileNavigationFragment().enableAllButtons();
		super.DiscardMessage();
	}

	@Override
	public void errorRecived(int errorcode, String resultMessage) {
	}

	@Override
	protected boolean isParentActivity() {
		return false;
	}

	@Override
	public boolean SynchInStart() {
		return false;
	}

	@Override
	public boolean StoreSate(String tag) {
		return false;
	}

	@Override
	public boolean hideIconsInSplitaActionBar(String tag) {
		return false;
	}

	@Override
	public FileNavigationKind getFileNavigationKind(String tag) {
		return FileNavigationKind.FILES_AND_FOLDERS;
	}

	@Override
	public boolean isPullToLoadMoreEnabled() {
		return false;
	}

	@Override
	public boolean isTwinNavigationEnabled() {
		return false;
	}

	@Override
	public void restoreFileNavigationContainer() {
	}

	@Override
	public void cleanSideMenuIfNeeded() {
	}

	@Override
	public void showeExtraFragmentContainer() {
	}
}

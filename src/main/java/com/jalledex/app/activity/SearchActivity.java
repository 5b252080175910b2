package com.jalledex.app.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

import com.costum.android.widget.LoadMoreListView;
import com.jalledex.app.ThruApplication;
import com.jalledex.app.activity.base.InformationFragmentActivity;
import com.jalledex.app.fragments.FileNavigationFragment;
import com.jalledex.app.helper.NetworkHelper;
import com.jalledex.app.interfaces.FileSystemInterface;
import com.jalledex.app.interfaces.KindOfExplorer;
import com.jalledex.app.rest.resource.FileInfo;
import com.jalledex.app.rest.resource.SearchCriteria;
import com.jalledex.app.service.ThruServiceConstants;
import com.jalledex.app.service.ThruServiceHelper;
import com.jalledex.app.utils.Contants;
import com.jalledex.app.utils.FileNavigationKind;
import com.thruincandroid.application.R;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.EmptyStackException;

/**
 * Searches files and folders by description, name or tags: the server search fills the cache
 * database and the results are listed from it, a block at a time (load more at the end of the
 * list). The "kindOfExplorer" extra is the kind used when browsing the folders found.
 */
public class SearchActivity extends InformationFragmentActivity implements KindOfExplorer,
		SearchView.OnQueryTextListener {

	/**
	 * Menu group of the criteria; an item's id minus Menu.FIRST is its criterion.
	 */
	private static final int CRITERIA_GROUP = 1;
	/**
	 * Results per block, as the database pages them.
	 */
	private static final int BLOCK = 30;

	private FileNavigationKind mKindOfExplorer;
	private String mHint;
	// 0 description, 1 name, 2 tags
	private int mCriteria = 1;
	private int mMark = 0;
	// Matching folders the cache held when the server was last asked
	private int mFolders = 0;

	private FileNavigationFragment getFileNavigationFragment()
	{
		return (FileNavigationFragment) getSupportFragmentManager().findFragmentById(R.id.fileNavigationFragment);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		mKindOfExplorer = FileNavigationKind.values()[getIntent().getIntExtra(Contants.KIND_OF_EXPLORER, 0)];
		setTitle(R.string.search);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		IntentFilter filter = new IntentFilter(ThruServiceHelper.ACTION_REQUEST_RESULT_SEARCH);
		filter.addAction(ThruServiceHelper.ACTION_REQUEST_RESULT);
		registerReceiver(mRequestReceiver, filter);
	}

	@Override
	protected void onPause() {
		try {
			unregisterReceiver(mRequestReceiver);
		} catch (IllegalArgumentException e) {
			Log.d("Search", e.getLocalizedMessage(), e);
		}
		DiscardMessage();
		super.onPause();
	}

	/**
	 * A search result lists the current block from the database, whatever its code, once the
	 * server brought no folder the cache lacked (else it is asked again). A successful
	 * listing of the folder opened from the results reloads it.
	 */
	final BroadcastReceiver mRequestReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String parentFolder = getFileNavigationFragment().getParentFolder();
			if (ThruServiceHelper.ACTION_REQUEST_RESULT_SEARCH.equals(intent.getAction())) {
				if (cachedFolders() > mFolders)
					search();
				else
					showResults();
			} else if (intent.getIntExtra(ThruServiceHelper.EXTRA_RESULT_CODE, 0) == ThruServiceConstants.RESPONSE_CODE
					&& getFileNavigationFragment().getFileNavigationStack() != null
					&& !getFileNavigationFragment().getFileNavigationStack().isEmpty()
					&& parentFolder != null
					&& parentFolder.equals(intent.getStringExtra("com.jalledex.app.service.ID_EXTRA")))
				getFileNavigationFragment().updateList(parentFolder, true, false);
		}
	};

	private void search() {
		if (NetworkHelper.NetworkStatus(this)) {
			SearchCriteria criteria = new SearchCriteria();
			JSONObject json;
			switch (mCriteria) {
			case 0: // search by description
				criteria.setDescriptionCriteria(mHint);
				json = criteria.toJSONObjectDescription();
				break;
			case 2: // search by tags
				criteria.setKeywordCriteria(mHint);
				json = criteria.toJSONObjectTags();
				break;
			default: // search by name
				criteria.setNameCriteria(mHint);
				json = criteria.toJSONObjectSearchName();
				break;
			}
			// The server lists folders before files, and the cache shows blocks of BLOCK folders and
			// BLOCK files: from the first match, every folder the cache knows and the files up to
			// this block's end are asked for
			mFolders = cachedFolders();
			ThruServiceHelper.getInstance(this).SearchInFileOrFolder(json, "0",
					String.valueOf((mMark + 1) * BLOCK + mFolders), ThruServiceConstants.RESOURCE_TYPE_SEARCH_FILE_FOLDER);
			setRefreshing(getString(R.string.sychronizing));
		} else
			showResults();
	}

	/**
	 * @return the folders of the cache that match the search, counted a block at a time
	 */
	private int cachedFolders() {
		FileSystemInterface cache = ((ThruApplication) getApplication()).getCurrentUserDataBase();
		int folders = 0;
		for (int block = 0; folders == block * BLOCK; block++) {
			ArrayList<FileInfo> rows = mCriteria == 0 ? cache.searchByDescription(mHint, block)
					: mCriteria == 2 ? cache.searchByTags(mHint, block) : cache.searchByName(mHint, block);
			for (FileInfo row : rows)
				if (!row.isFile())
					folders++;
		}
		return folders;
	}

	private void showResults() {
		// Blocks after the first are added below the ones shown
		getFileNavigationFragment().updateWithSearch(mCriteria, mHint, getString(R.string.search), mMark > 0, mMark);
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		mHint = query;
		mMark = 0;
		search();
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	@Override
	public void needMoreElements() {
		// Only the search results load more, not a folder opened from them
		if (mHint != null && getFileNavigationFragment().getFileNavigationStack().isEmpty()) {
			mMark++;
			search();
		} else
			((LoadMoreListView) getFileNavigationFragment().getListView()).onLoadMoreComplete();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		SearchView searchView = new SearchView(getActionBar().getThemedContext());
		searchView.setOnQueryTextListener(this);
		menu.add(R.string.search).setActionView(searchView).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		int[] criteria = {R.string.description, R.string.title, R.string.tags};
		for (int i = 0; i < criteria.length; i++)
			menu.add(CRITERIA_GROUP, Menu.FIRST + i, i, criteria[i]);
		menu.setGroupCheckable(CRITERIA_GROUP, true, true);
		menu.findItem(Menu.FIRST + mCriteria).setChecked(true);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		if (item.getGroupId() == CRITERIA_GROUP) {
			item.setChecked(true);
			mCriteria = item.getItemId() - Menu.FIRST;
			// A search already made is repeated with the new criterion
			if (mHint != null) {
				mMark = 0;
				search();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		try {
			getFileNavigationFragment().backInNavigationStack(getString(R.string.search), false, true, mHint, mCriteria);
			// Back at the results, they are listed again from the first block
			if (getFileNavigationFragment().getFileNavigationStack().isEmpty()) {
				mMark = 0;
				showResults();
			}
		} catch (EmptyStackException e) {
			super.onBackPressed();
		}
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
		return mKindOfExplorer;
	}

	@Override
	public boolean isPullToLoadMoreEnabled() {
		return true;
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

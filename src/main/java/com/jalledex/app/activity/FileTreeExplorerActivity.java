package com.jalledex.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.jalledex.app.fragments.TreeExplorerFragment;
import com.jalledex.app.interfaces.TreeExplorerCallback;
import com.jalledex.app.utils.Contants;
import com.thruincandroid.application.R;

/**
 * Shows the folder tree, opened down to the folder of the "fileId" extra. The folder chosen goes
 * back with RESULT_OK as "fileId", or "FOLDERS" for the top row.
 */
public class FileTreeExplorerActivity extends FragmentActivity implements TreeExplorerCallback {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_tree_explorer);
		setTitle(R.string.folders);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The fragment comes from the layout without arguments, so the tree is built from here
		((TreeExplorerFragment) getSupportFragmentManager().findFragmentById(R.id.treeExplorerFragment))
				.init(getIntent().getStringExtra(Contants.FILE_ID));
	}

	@Override
	public void treeItemClicked(String validID) {
		setResult(RESULT_OK, new Intent().putExtra(Contants.FILE_ID, validID));
		finish();
	}
}

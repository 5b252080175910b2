/*
 * Shows a folder tree as a flat list. When the fragment starts with a "fileId" argument, init
 * looks up the user's home folder id and runs InitFiles. InitFiles loads that folder's subfolders
 * off the UI thread, builds the adapter from them, and then expands the tree down to the requested
 * folder. mApp and mAuthorizationManager are set in onActivityCreated, which runs before onStart,
 * so init depends on that order. A tapped row's file id is passed to the hosting activity.
 */
package com.jalledex.app.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.jalledex.app.ThruApplication;
import com.jalledex.app.adapters.FolderExplorerAdapter;
import com.jalledex.app.interfaces.FileSystemInterface;
import com.jalledex.app.interfaces.TreeExplorerCallback;
import com.jalledex.app.rest.resource.FileInfo;
import com.jalledex.app.security.AuthorizationManager;
import com.thruincandroid.application.R;

import java.util.ArrayList;

public class TreeExplorerFragment extends ListFragment{

	
	private ThruApplication mApp;
	private AuthorizationManager mAuthorizationManager;
	/**
	 * Created in InitFiles.onPostExecute and null until the first load finishes; exploreTo writes
	 * into it.
	 */
	private FolderExplorerAdapter mAdapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.tree_explorer_fragment_layout, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mApp = (ThruApplication)getActivity().getApplication();
		mAuthorizationManager = new AuthorizationManager(getActivity());

		// Both calls together remove the visible separator between tree rows.
		getListView().setDividerHeight(0);
		getListView().setDivider(null);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Without a "fileId" argument nothing starts a load, so the list stays empty.
		if(getArguments() != null && getArguments().getString("fileId") != null){
			init(getArguments().getString("fileId"));
		}
	}
	public void init(String fileId){
		// The home folder id names the root whose subfolders form the top level of the tree.
		String homeFolderId = mAuthorizationManager.getRootFolder(mApp.getServerRoot(), mApp.getUserName());
		new InitFiles(fileId).execute(homeFolderId);
	}
	
	// Expands the tree from the root down to the given folder
	private void exploreTo(String fileId){
		if(fileId!= null){
			FileSystemInterface fileSystem = mApp.getCurrentUserDataBase();
			FileInfo folder = fileSystem.getFileOrFolderInfo(fileId);
			if(folder != null){
				// Recursing before adding children adds subfolders from the top level downward and
				// ends with the target folder's own subfolders.
				if(folder.getParentFolderId()!= null){
					exploreTo(folder.getParentFolderId());
				}
				ArrayList<FileInfo> childs = mApp.getCurrentUserDataBase().getFoldersFromFolder(fileId);
				// A folder with no subfolders adds nothing to the adapter.
				if(!childs.isEmpty()){
					mAdapter.addChilds(folder, childs);
					setListAdapter(mAdapter);
				}
				
			}
		}
	}
	class InitFiles extends AsyncTask<String, Void, ArrayList<FileInfo>>{

		String mFileId ="";
		
		public InitFiles(String fileId) {
			super();
			this.mFileId = fileId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Toast.makeText(mApp, "Loading folders...", Toast.LENGTH_SHORT).show();
		}
		@Override
		protected ArrayList<FileInfo> doInBackground(String... params) {
			// params[0] is the home folder id passed to execute in init.
			ArrayList<FileInfo> rootFolders = mApp.getCurrentUserDataBase().getFoldersFromFolder(params[0]);
			return rootFolders;
		}
		
		@Override
		protected void onPostExecute(ArrayList<FileInfo> result) {
			super.onPostExecute(result);
			// The adapter must exist before exploreTo adds rows to it. Setting it afterwards shows
			// the list even when exploreTo added nothing.
			mAdapter = new FolderExplorerAdapter(getActivity(), result);
			exploreTo(mFileId);
			setListAdapter(mAdapter);
		}
		
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {	
		// The hosting activity must implement TreeExplorerCallback, or the cast on the next line
		// throws ClassCastException.
		FileInfo selected  = (FileInfo)l.getItemAtPosition(position);
		((TreeExplorerCallback)getActivity()).treeItemClicked(selected.getFileId());
	}
}

/*
 * Displays the stored path of the file named by the "fileId" argument. It also adds a menu item
 * whose only action is a toast with the offline-mode message. onCreateView caches the application
 * and the title view. onStart then looks up the file and fills the title, so the lookup repeats
 * each time the fragment starts.
 */
package com.jalledex.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.jalledex.app.ThruApplication;
import com.jalledex.app.rest.resource.FileInfo;
import com.thruincandroid.application.R;

public class NotNetworkConnectionFragment extends Fragment 
{
	ThruApplication mApp;
	FileInfo mFileInfo;
	TextView mFileTitle;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Needed for onCreateOptionsMenu to be called for this fragment.
		setHasOptionsMenu(true);
	}
	
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
  {
	  View view = inflater.inflate(R.layout.not_connection_layout, container, false);
	  
	  mApp = (ThruApplication) getActivity().getApplication();
	  
	  mFileTitle = ((TextView)view.findViewById(R.id.docTitle));
	  
	  return view;
  }
  
  @Override
  public void onStart() {
  	super.onStart();
  	// Runs after onCreateView, so mApp and mFileTitle are set. Without a file ID or a stored
  	// record, the title keeps its layout text.
  	if (getArguments() != null && getArguments().getString("fileId") != null) 
  	{
  		mFileInfo = mApp.getCurrentUserDataBase().getFileOrFolderInfo(getArguments().getString("fileId"));
  		if (mFileInfo != null)
  		{
  			mFileTitle.setText(mFileInfo.getPath());
  		}
		}
  }
  
  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
  {
  	inflater.inflate(R.menu.not_network_menu, menu);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) 
  {
  	boolean handled = false;
  	
  	switch (item.getItemId()) 
  	{
			case R.id.not_network_menu:
				Toast.makeText(mApp, getString(R.string.offlineModeIsOn), Toast.LENGTH_SHORT).show();
				handled = true;
				break;
				
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
  	
  	return handled;
  }
}

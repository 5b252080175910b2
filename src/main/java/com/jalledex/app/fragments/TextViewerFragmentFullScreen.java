/*
 * Full-screen plain-text view of a stored file, without the header. The file ID comes from the
 * "fileId" argument or from populate/fastPopulate, which set mFileInfoId and call init. init needs
 * the view from onCreateView and an attached activity, and it re-reads the application from that
 * activity.
 */
package com.jalledex.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalledex.app.ThruApplication;
import com.jalledex.app.interfaces.DataViewer;
import com.thruincandroid.application.R;

public class TextViewerFragmentFullScreen extends Fragment implements DataViewer
{
	String mFileInfoId;
	ThruApplication mApp;
	View mRootView;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View rootView = inflater.inflate(R.layout.frag_text_viewer_full_screen, container, false);
		mRootView = rootView;
		mApp = (ThruApplication) getActivity().getApplication();
		if (getArguments() != null)
		{
			mFileInfoId = getArguments().getString("fileId");
			init();
		}
		return rootView;
	}
	
	private void init()
	{
		if (mFileInfoId != null)
		{
			mApp = (ThruApplication) getActivity().getApplication();
			byte[] data = mApp.getCurrentUserDataBase().getFileData(mFileInfoId);
			
			if (data != null)
			{
				TextView showingText = ((TextView) mRootView.findViewById(R.id.showingText));
				
				// The bytes are decoded with the platform default charset. With no stored data,
				// the text view keeps its layout content.
				showingText.setText(new String(data));
			}
		}
	}
	
	@Override
	public void populate(String fileInfoId) 
	{
		mFileInfoId = fileInfoId;
		init();
	}
	
	@Override
	public void fastPopulate(ThruApplication application, String fileInfoId)
	{
		mApp = application;
		populate(fileInfoId);
	}
}

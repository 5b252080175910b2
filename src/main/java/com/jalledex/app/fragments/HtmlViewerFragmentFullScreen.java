/*
 * Full-screen variant of the HTML viewer: it loads a stored HTML file into a WebView with
 * JavaScript off and shows no header. The file ID arrives through the "fileId" argument or through
 * populate/fastPopulate, and each of these sets mFileInfoId and calls init. init needs mRootView
 * from onCreateView and an attached activity.
 */
package com.jalledex.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.jalledex.app.ThruApplication;
import com.jalledex.app.interfaces.DataViewer;
import com.thruincandroid.application.R;

public class HtmlViewerFragmentFullScreen extends Fragment implements DataViewer
{
	String mFileInfoId;
	ThruApplication mApp;
	View mRootView;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View rootView = inflater.inflate(R.layout.frag_html_viewer_full_screen, container, false);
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
				WebView webView = (WebView) mRootView.findViewById(R.id.showingText);
				WebSettings webSettings = webView.getSettings();
				webSettings.setJavaScriptEnabled(false);
				// Decodes the bytes with the platform default charset and loads the markup
				// directly, with no base URL. If no data is stored, the view stays empty.
				webView.loadDataWithBaseURL(null, new String(data), "text/html", "UTF-8", null);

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

/*
 * Shows a stored HTML file with JavaScript off, above a header with a type icon, the file name and
 * a date-and-size line. The file ID comes either from the "fileId" argument in onCreateView or
 * from populate/fastPopulate. Each path stores the ID in mFileInfoId and calls init. init reads
 * content and metadata from the current user's database and fills views found under mRootView. So
 * init needs onCreateView to have run and the fragment to be attached to an activity.
 */
package com.jalledex.app.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalledex.app.ThruApplication;
import com.jalledex.app.helper.DateHelper;
import com.jalledex.app.interfaces.DataViewer;
import com.jalledex.app.rest.resource.FileInfo;
import com.jalledex.app.utils.GetPicture;
import com.thruincandroid.application.R;

public class HtmlViewerFragment extends Fragment implements DataViewer
{
	String mFileInfoId;
	ThruApplication mApp;
	View mRootView;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View rootView = inflater.inflate(R.layout.frag_html_viewer, container, false);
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
			// Re-reads the application from the activity, replacing any value that fastPopulate
			// set.
			mApp = (ThruApplication) getActivity().getApplication();
			byte[] data = mApp.getCurrentUserDataBase().getFileData(mFileInfoId);
			
			if (data != null)
			{
				WebView webView = (WebView) mRootView.findViewById(R.id.showingText);
				WebSettings webSettings = webView.getSettings();
				webSettings.setJavaScriptEnabled(false);
				// Bytes are decoded with the platform default charset; the page goes in as it is,
				// not as URL-encoded data.
				webView.loadDataWithBaseURL(null, new String(data), "text/html", "UTF-8", null);

			}
			
			FileInfo fileInfo = mApp.getCurrentUserDataBase().getFileOrFolderInfo(mFileInfoId);
			
			if (fileInfo != null)
			{
				// Takes the text after the last dot. A name with no dot yields the whole name,
				// since lastIndexOf returns -1 and substring starts at 0.
				String extension = fileInfo.getName().substring(fileInfo.getName().lastIndexOf(".") + 1); 
				ImageView type = (ImageView)mRootView.findViewById(R.id.docTypeImage);
				type.setImageResource(GetPicture.GetPictureExt(extension));
				
				TextView fileName = ((TextView) mRootView.findViewById(R.id.name));
				fileName.setText(fileInfo.getName());
				//if <1mb then in kb
				// else in mb
				String dataDescriptionString;
				// Example: 1,572,864 bytes gives 1.50 MB, while 512,000 bytes is under 1 MB and
				// gives 500.00 KB.
				double bytesAmountInMb = fileInfo.getSize()/(1024*1024.0);
				if (bytesAmountInMb >=1)
				{
					dataDescriptionString = String.format("%.2f MB", bytesAmountInMb);
				}
				else
				{
					double bytesAmountInKb = fileInfo.getSize()/(1024.0);
					dataDescriptionString = String.format("%.2f KB", bytesAmountInKb);
				}
				
				TextView type1 = ((TextView) mRootView.findViewById(R.id.type));
				// Folders show only the date, and files get the size appended after a space.
				type1.setText(DateHelper.prettyDate(DateHelper.FromString(fileInfo.getDateCreated())) + (fileInfo.isFolder() ? "" : " " + dataDescriptionString));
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

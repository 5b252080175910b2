package com.jalledex.app.fragments;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalledex.app.ThruApplication;
import com.jalledex.app.helper.DateHelper;
import com.jalledex.app.interfaces.DataViewer;
import com.jalledex.app.rest.resource.FileInfo;
import com.jalledex.app.utils.GetPicture;
import com.thruincandroid.application.R;

/**
 * Shows a stored image, scaled down to the screen, with the file's type icon, name, date and size.
 */
public class ImageViewerFragment extends Fragment implements DataViewer
{
	String mFileInfoId;
	ThruApplication mApp;
	View mRootView;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View rootView = inflater.inflate(R.layout.frag_image_viewer, container, false);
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
			
			if (data != null && data.length > 0)
			{
				// First pass reads only the dimensions, the second decodes scaled down to the screen
				DisplayMetrics metrics = new DisplayMetrics();
				getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
				BitmapFactory.Options bmOptions = new BitmapFactory.Options();
				bmOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(data, 0, data.length, bmOptions);
				bmOptions.inSampleSize = Math.min(bmOptions.outWidth / metrics.widthPixels, bmOptions.outHeight / metrics.heightPixels);
				bmOptions.inJustDecodeBounds = false;
				((ImageView) mRootView.findViewById(R.id.showingImage))
						.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length, bmOptions));
			}
			
			FileInfo fileInfo = mApp.getCurrentUserDataBase().getFileOrFolderInfo(mFileInfoId);
			
			if (fileInfo != null)
			{
				String extension = fileInfo.getName().substring(fileInfo.getName().lastIndexOf(".") + 1); 
				ImageView type = (ImageView)mRootView.findViewById(R.id.docTypeImage);
				type.setImageResource(GetPicture.GetPictureExt(extension));
				
				TextView fileName = ((TextView) mRootView.findViewById(R.id.name));
				fileName.setText(fileInfo.getName());
				//if <1mb then in kb
				// else in mb
				String dataDescriptionString;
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
				type1.setText(DateHelper.prettyDate(DateHelper.FromString(fileInfo.getDateCreated())) + " " + dataDescriptionString);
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

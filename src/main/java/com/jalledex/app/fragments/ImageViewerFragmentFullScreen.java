/*
 * Shows a stored image full screen in a pinch-zoom view and puts the file name in the action bar.
 * The image is scaled down at decode time by a factor taken from the screen size. The file ID
 * comes from the "fileId" argument or from populate/fastPopulate, and each sets mFileInfoId and
 * runs init. init configures mImage, reads the bytes from the current user's database and decodes
 * them through setPic. init needs mRootView from onCreateView and an attached activity, since
 * setPic reads the display size from that activity.
 */
package com.jalledex.app.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.jalledex.app.ThruApplication;
import com.jalledex.app.interfaces.DataViewer;
import com.jalledex.app.rest.resource.FileInfo;
import com.thruincandroid.application.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

public class ImageViewerFragmentFullScreen extends Fragment implements DataViewer
{
	String mFileInfoId;
	ThruApplication mApp;
	View mRootView;
	ImageViewTouch mImage;
	/**
	 * Created on the first successful decode and then reused by later calls to init.
	 */
	Matrix imageMatrix;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View rootView = inflater.inflate(R.layout.frag_image_viewer_full_screen, container, false);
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
			mImage = (ImageViewTouch) mRootView.findViewById(R.id.showingImage);
			mImage.setDisplayType (ImageViewTouchBase.DisplayType.FIT_IF_BIGGER);
			mImage.setSingleTapListener (
					new ImageViewTouch.OnImageViewTouchSingleTapListener() {
						@Override
						public void onSingleTapConfirmed (){
						}
					}
					);
				mImage.setDoubleTapListener (
					new ImageViewTouch.OnImageViewTouchDoubleTapListener (){
						@Override
						public void onDoubleTap (){
						}
					}
				);
				mImage.setOnDrawableChangedListener (
					new ImageViewTouchBase.OnDrawableChangeListener (){
						@Override
						public void onDrawableChanged (Drawable drawable){
						}
					}
				);
			
			mApp = (ThruApplication) getActivity().getApplication();
			byte[] imageData = mApp.getCurrentUserDataBase().getFileData(mFileInfoId);
			
			// An empty array is skipped like null, so no decode is attempted and no message is
			// shown.
			if (imageData != null && imageData.length >0)
			{
				try
				{

					Bitmap bitmap;

					bitmap = setPic(imageData);
					
					
					if (bitmap != null) 
					{
						if (imageMatrix == null) {
							imageMatrix = new Matrix();
						}
							
						// While the matrix is still the identity, null is passed in its place.
						mImage.setImageBitmap (bitmap, imageMatrix.isIdentity()? null : imageMatrix, -1, -1);
					}
					else
					{
						// A null bitmap means BitmapFactory could not decode the bytes.
						Toast.makeText(getActivity(), "Failed to load the image", Toast.LENGTH_LONG).show();
					}
				} 
				catch (OutOfMemoryError e)
				{
					// Running out of memory while decoding is reported as the file type not being
					// previewable.
					Toast.makeText(getActivity(), getString(R.string.fileTypeNotSupportedForPreview), Toast.LENGTH_SHORT).show();
				}
			}
			
			FileInfo fileInfo = mApp.getCurrentUserDataBase().getFileOrFolderInfo(mFileInfoId);
			if (fileInfo != null) 
			{
				// The title is set only when the activity has a platform action bar.
				if (getActivity().getActionBar() != null) 
				{
					getActivity().getActionBar().setTitle(fileInfo.getName());
				}
			}
		}
	}

	/**
	 * Decodes data in two passes. The first pass reads only the image bounds. The second pass
	 * decodes the pixels with a sample size computed from those bounds against the screen size.
	 */
	private Bitmap setPic(byte[] data) {
		// Get the dimensions of the screen
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		
		int targetW = metrics.widthPixels;
		int targetH = metrics.heightPixels;

		// Get the dimensions of the bitmap
		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		bmOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, bmOptions);
		int photoW = bmOptions.outWidth;
		int photoH = bmOptions.outHeight;

		int scaleFactor;
		// Determine how much to scale down the image

		if (targetH > targetW)
		{
			scaleFactor =  Math.min(photoW / targetW, photoH / targetH);
		}
		else
		{
			scaleFactor =  Math.min(photoW / targetH, photoH / targetW);
		}
		
		// Decode the image into a Bitmap scaled down to the screen size
		bmOptions.inJustDecodeBounds = false;
		// A photo smaller than the screen gives 0 here, and the decoder treats that like 1,
		// meaning no downsampling.
		bmOptions.inSampleSize = scaleFactor;
		bmOptions.inPurgeable = true;

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) 
		{
			bmOptions.inMutable= true;
		}
		
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, bmOptions);
		
		// Before Honeycomb inMutable is unavailable, so a mutable ARGB_8888 copy is returned
		// instead.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
		{
			return bitmap.copy(Bitmap.Config.ARGB_8888, true);
		}
		else
		{
			return bitmap;
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void populate(String fileInfoId) {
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

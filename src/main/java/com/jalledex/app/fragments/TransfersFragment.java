package com.jalledex.app.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalledex.app.ThruApplication;
import com.jalledex.app.activity.TabletGeneralViewer;
import com.jalledex.app.activity.base.InformationFragmentActivity;
import com.jalledex.app.db.CacheDBHelper;
import com.jalledex.app.db.UploadDBHelper;
import com.jalledex.app.helper.DataPercentHelper;
import com.jalledex.app.interfaces.NotificationsInterface;
import com.jalledex.app.models.DownloadModel;
import com.jalledex.app.models.UploadModel;
import com.jalledex.app.models.UploadModel.FileUploadStatus;
import com.jalledex.app.rest.resource.FileInfo;
import com.jalledex.app.rest.resource.FileInfo.FileStatus;
import com.jalledex.app.security.AuthorizationManager;
import com.jalledex.app.service.ThruServiceConstants;
import com.jalledex.app.service.ThruServiceHelper;
import com.jalledex.app.utils.Contants;
import com.jalledex.app.utils.DBStateStringsHelper;
import com.jalledex.app.utils.GetPicture;
import com.thruincandroid.application.R;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 *	This class is the TrasnferFragment in which we are showing to the user all information about his current Uploads and Downloads.
 */
public class TransfersFragment extends Fragment {
	
	
	//mApp is the application object.
	ThruApplication     mApp;
	//mThruServiceHelper is and object that communicate with the service in background.
	ThruServiceHelper mThruServiceHelper;
	//Object to be able to create the timed actions to clear the mUpdatedDuringTimeInterval data structure.
	Handler timer;
	//fileViews key is the fileId and the value view is the View with the Information of current Upload or Download.
	ConcurrentHashMap<String, View> fileViews = new ConcurrentHashMap<String, View>();
	//Uploadposition key is the fileId and the value is the current Upload Position.
	ConcurrentHashMap<String, Integer> Uploadposition =  new ConcurrentHashMap<String, Integer>();
	//mUpdatedDuringTimeInterval key is the fileId and the value tells us if the view was already refreshed during the current time interval.
	ConcurrentHashMap<String, Boolean> mUpdatedDuringTimeInterval = new ConcurrentHashMap<String, Boolean>();
	//Object to keep the last time stamp when the transfer rate was calculated.
	long time = 0;
	
	//mDownloadStatus contains the status each Download.
	ConcurrentHashMap<String, FileStatus> mDownloadStatus =  new ConcurrentHashMap<String, FileStatus>();
	
	//mUploadStatus contains the status of each Upload.
	ConcurrentHashMap<String, FileUploadStatus> mUploadStatus = new ConcurrentHashMap<String, FileUploadStatus>();
	
	//Tells if clearAllRefreshValues should keep scheduling itself.
	private volatile boolean moreCalls = true;
	/**
	 * count_aux holds the byte count at the last rate sample; count and index hold the latest
	 * values read from a broadcast.
	 */
	long count_aux, index = 0, count = 0;
	
	
	//Object that manage the badge count in the top bar for the Transfer. 
	AuthorizationManager mAuthorizationManager;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		mApp = (ThruApplication) getActivity().getApplication();
		timer = new Handler();
		mThruServiceHelper = ThruServiceHelper.getInstance(mApp);
		
		//If the user is downloading files we need to show the percent that we have already downloaded from the files. 
		// This piece of code is use in order to discover if we are downloading any file.
		String dbDownloadState = DBStateStringsHelper.getDataBaseStateString(mApp, CacheDBHelper.getDBState());
		String dbUploadState = DBStateStringsHelper.getDataBaseStateString(mApp, UploadDBHelper.getDBState());
		// A download state message takes precedence when both download and upload states are set.
		if (dbDownloadState == null && dbUploadState == null)
		    getNotificationInterface().setRefreshing(isAdded() ? getString(R.string.loadingData) : "Processing file...");
		else if(dbDownloadState != null )
		    getNotificationInterface().setRefreshing(dbDownloadState);
		else if(dbUploadState != null )
		    getNotificationInterface().setRefreshing(dbUploadState);
		
		
		mAuthorizationManager = new AuthorizationManager(getActivity());
		// Opening the transfers screen resets the transfer badge count to 0.
		mAuthorizationManager.setBadgeTransfer(mApp.getServerRoot(), mApp.getUserName(), 0);
		((InformationFragmentActivity)getActivity()).showBadgeTransfer();
		
		new GetAllDataForTransfers().start();
        DataPercentHelper.visible = false;
		// Starts the 500 ms cycle that lets throttled broadcasts through again.
		timer.postDelayed(clearAllRefreshValues, Contants.TRASFER_ACTIVITY.UPDATE_VIEW_INTERVAL);
		
	};

	@Override
    public void onPause() 
	{
        // The receiver is registered in onResume and unregistered here, so each pause and resume
        // pair keeps exactly one registration.
        getActivity().unregisterReceiver(mRequestReceiver);
        super.onPause();
    }
	
	@Override
    public void onResume() 
    {
		IntentFilter updatefilter = new IntentFilter(ThruServiceHelper.ACTION_REQUEST_RESULT_TRANSFER);
        getActivity().registerReceiver(mRequestReceiver, updatefilter);
    	super.onResume();
    }
    
   
	/**
	 * This method add the un-finished Downlaods to the TransferFragment. 
	 * @param downloads is a DownloadModel ArrayList with all the pending downloads.
	 */
	private void setDownloads(ArrayList<DownloadModel> downloads)
	{
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        for (final DownloadModel downloadModel : downloads)
        {
        	// Rows are inflated without a parent and attached by addView below.
        	final View downloadItem = inflater.inflate(R.layout.transaction_item, null, false);
        	// fileViews maps a file id to its row; the remove handlers take the view out of the
        	// map and the container in one step so the two stay in step.
        	fileViews.put(downloadModel.getFileId(), downloadItem);
        	updateViewContent(downloadItem, downloadModel.getFileName(), downloadModel.getFileId());
        	updateViewData(downloadItem,  downloadModel.getFileSize(), downloadModel.getCount(), downloadModel.getFileId(), false, false, false);
        	((LinearLayout)getView().findViewById(R.id.downloadContainer)).addView(downloadItem);
 
        	final ImageView status = (ImageView) downloadItem.findViewById(R.id.statusImage);
        	final ImageView remove = (ImageView) downloadItem.findViewById(R.id.deleteImage);
        	
        	remove.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) {
					// Cancelling goes through a worker thread while the row is removed immediately
					// on the main thread.
					new DeleteDownload(downloadModel.getFileId()).start();
					((LinearLayout)getView().findViewById(R.id.downloadContainer)).removeView(fileViews.remove(downloadModel.getFileId()));
				}
			});
			
        	status.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v) {
				
					// The click handler branches only on the tag string set with each icon, so any
					// code that changes the icon must also set the matching tag or the next click
					// takes the wrong branch.
					if (status.getTag().equals("2130837801")){
						mThruServiceHelper.DownloadResume(downloadModel.getFileId(), downloadModel.getFileName(), downloadModel.getOperation_type());
		        		status.setImageResource(R.drawable.ic_pause);
		        		status.setTag("2130837779");
		        		remove.setVisibility(View.GONE);
					}		
					else if (status.getTag().equals("2130837779FINISHED")){
						mApp.getCurrentUserDataBase().updateFileOrFolderStatus(downloadModel.getFileId(), FileStatus.DONE);
						((LinearLayout)getView().findViewById(R.id.downloadContainer)).removeView(fileViews.remove(downloadModel.getFileId()));
		        		
					}
					else{
						mThruServiceHelper.DownloadPause(downloadModel.getFileId());
		        		remove.setVisibility(View.VISIBLE);
						status.setImageResource(R.drawable.ic_resume);
						status.setTag("2130837801");
					}
				}
			});
           
        }
        
    }
	
	 
	/**
	 * This method add the un-finished Uploads to the TransferFragment. 
	 * @param uploads is an UploadModel ArrayList with all the pending uploads.
	 */
	private void setUploads(ArrayList<UploadModel> uploads)
	{
	
		LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        for (final UploadModel upload : uploads)
        {
        	final View uploadItem = inflater.inflate(R.layout.transaction_item, null, false);
        	fileViews.put(upload.getId(), uploadItem);
        	updateViewContent(uploadItem, upload.getName(), upload.getId());
        	updateViewData(uploadItem, upload.getSize(), upload.getUploadPosition(), upload.getId(), true, false, false);
        	((LinearLayout)getView().findViewById(R.id.uploadsContainer)).addView(uploadItem);
        	
    		final ImageView status = (ImageView) uploadItem.findViewById(R.id.statusImage);
    		// Upload rows start with the check icon and no remove button until their status is
    		// read.
    		status.setImageResource(R.drawable.ic_check);
    		final ImageView remove = (ImageView) uploadItem.findViewById(R.id.deleteImage);
    		remove.setVisibility(View.GONE);
    		
    		remove.setOnClickListener(new View.OnClickListener() 
			{
				
				@Override
				public void onClick(View v) {
					new DeleteUpload(upload.getId()).start();
					((LinearLayout)getView().findViewById(R.id.uploadsContainer)).removeView(fileViews.remove(upload.getId()));
				}
			});
    		
        		
        		status.setOnClickListener(new View.OnClickListener() 
    			{
    				@Override
    				public void onClick(View v) {
    				
    					if (status.getTag().equals("2130837801")){
    						// If a position has been recorded for this upload id, it replaces the
    						// model's position before the upload resumes.
    						if (Uploadposition.containsKey(upload.getId()))
    							upload.setUploadPosition(Uploadposition.get(upload.getId()));
    						mThruServiceHelper.ResumeFile(upload);
    						status.setImageResource(R.drawable.ic_pause);
    						status.setTag("2130837779");
    		        		remove.setVisibility(View.GONE);
    					}
    					else if (status.getTag().equals("2130837779FINISHED")){
    						mApp.getCurrentUserUploadSystemInterface().updateStatus(upload.getId(), FileUploadStatus.FINISHED_UPLOADING);
    						((LinearLayout)getView().findViewById(R.id.uploadsContainer)).removeView(fileViews.remove(upload.getId()));

    					}
    					else{
	    					mThruServiceHelper.UploadPause(upload.getId());
	                		remove.setVisibility(View.VISIBLE);
	    					status.setImageResource(R.drawable.ic_resume);
	    					status.setTag("2130837801");
    					}
    				}
    			});
           
        }
       
   
    }
    
    /**
     * @param view, that is the view that contains the widgets for be fill. 
     * @param fileName, is a String with the fileName.
     * @param fileId, is a String with the file Id.
     */
    private synchronized void updateViewContent(View view, String fileName, String fileId) {
    	
    	ImageView documentImage = (ImageView) view.findViewById(R.id.documentImage);
    	TextView documentTitle = (TextView) view.findViewById(R.id.documentTitle);
    
      
        int extPosition = fileName.lastIndexOf(".");
        // Requiring a position above 0 sends names with no dot or only a leading dot, such as
        // ".profile", to the empty-extension icon; "archive.tar.gz" uses "gz".
        if (extPosition > 0) {
        	documentImage.setImageResource(GetPicture.GetPictureExt(fileName
                    .substring(extPosition+1)));    
        } else {
        	documentImage.setImageResource(GetPicture.GetPictureExt(""));
        
        }
        documentTitle.setText(fileName);
        
    }

    /**
     * @param view, is the view to be fill.
     * @param size, is the Size of the File to be download/upload. 
     * @param count, is the bytes already downloaded/uploaded. 
     * @param fileId, is the file id for be use in case we need to give the access for the user to see the file.
     * @param isUpload, is a boolean that tell us if the view is Download or Upload.
     * @param finish, is a Boolean that tell us if the process has finish. 
     * @param finish_delete, is a Boolean that tell us if the delete process has finish.
     */
    @SuppressLint("DefaultLocale")
    private synchronized void updateViewData(final View view, int size, final long count, final String fileId, boolean isUpload, final boolean finish, boolean finish_delete) {
    	
    	if (view != null)
    	{
	    	final TextView dataDescription = (TextView) view.findViewById(R.id.dataTransferDescription);
	    	final TextView dataPercent = (TextView) view.findViewById(R.id.dataTransferPercent);
	    	final ProgressBar dataProgress = (ProgressBar) view.findViewById(R.id.dataTransferProgressBar);
	    	final ImageView status = (ImageView) view.findViewById(R.id.statusImage);
	    	// The status button appears only once some bytes have been transferred.
	    	if (count > 0)
	    		status.setVisibility(View.VISIBLE);    	
	    	else
	    		status.setVisibility(View.GONE);   
	    	final ImageView removeImage = (ImageView) view.findViewById(R.id.deleteImage);
	  
	    	long dif = System.currentTimeMillis() - time;
	    	long dif_count = count-count_aux;
	    	String Transfer_rate = null;
	    	
	    	// The rate is resampled at most once per second; between samples Transfer_rate stays
	    	// null and the previous rate text is kept. With time starting at 0, the first call
	    	// always samples. Example: 5,120,000 bytes over 2000 ms gives 2560 per ms, which is
	    	// over 1024, so "2.50 MB/s".
	    	if (dif > 1000)
	    	{
	    		time = System.currentTimeMillis();
		    	count_aux = count;
	    		double countKB = dif_count/dif;
	    		if (countKB > 1024){
	    			double countMB = countKB/1024;
	    			Transfer_rate = String.format("%.2f MB/s",countMB);
	    		}
	    		else
	    			Transfer_rate = String.format("%.2f KB/s",countKB);
	    	}
	    	
	    	
	    	double sizeMB = (double)size/(1024.0 * 1024.0);
	    	double countMB = (double)count/(1024.0 * 1024.0);
	    	final String dataDescriptionString;
	    	// Sizes of at least 1 MB are shown in MB, e.g. 1,048,576 of 3,145,728 bytes gives
	    	// "1.00 MB/3.00 MB"; smaller sizes use KB, e.g. 256,000 of 512,000 gives "250.00
	    	// KB/500.00 KB".
	    	if (sizeMB >= 1)
	    		dataDescriptionString = String.format("%.2f MB/%.2f MB", countMB, sizeMB);
	    	else
	    	{
		    	double sizeKB = (double)size/(1024.0);
		    	double countKB = (double)count/(1024.0);
	    		dataDescriptionString = String.format("%.2f KB/%.2f KB", countKB, sizeKB);
	    	}
	    	

	    	
	    	    	
	    	/** To display the Pause and Resume and File Download Status a thread is created, since the Database calls are slow. 
	    	 *  All the accesses to UI is being done in Handler so that the looper executes the code and avoid visual flicker on UI (Since Database calls are slow) **/
	    	if (!isUpload)
	    	{
	    		// The status is read from the database on a worker thread and the views are
	    		// changed in a Runnable posted to timer, which runs on the main thread because
	    		// timer was created there.
	    		class GetDownloadStatus extends Thread{
	    			private String mFileId;

	    			public GetDownloadStatus(String fileId){
	    				mFileId = fileId;
	    			}
	    			public void run(){
	    				final FileStatus fs = mApp.getCurrentUserDataBase().getFileStatus(mFileId);
	    				//since this block is updating UI , running it on UI thread.
	    				timer.post(new Runnable() {
	    					@Override
	    					public void run() {
	    						// A finished broadcast always shows the check icon and removes the
	    						// status click listener, whatever the database says.
	    						if(!finish){
	    							boolean isDownloading = mThruServiceHelper.isDownloading(fileId);
	    							if (fs!= null)
									switch (fs){
										case GET: 
										case DONE:
											// remove image should be only visible when download is paused. 
											if (isDownloading || fs == FileStatus.DONE){
												removeImage.setVisibility(View.GONE);
												status.setImageResource(R.drawable.ic_pause);
												status.setTag("2130837779");
												// Clicking a running or done row opens the viewer
												// for this file id and closes the current activity.
												view.setOnClickListener(new View.OnClickListener() 
												{
													@Override
													public void onClick(View v) 
													{
														Intent generalTabletViewer = new Intent(getActivity(), TabletGeneralViewer.class);
														generalTabletViewer.putExtra("fileId", fileId);
														getActivity().startActivity(generalTabletViewer);
														getActivity().finish();
													}
												});
											}
										else{
											removeImage.setVisibility(View.GONE);
											status.setImageResource(R.drawable.ic_warning);
											status.setTag("2130837805");
										}
										break;
										case PAUSED: 
	
											removeImage.setVisibility(View.VISIBLE);
											status.setImageResource(R.drawable.ic_resume);
											status.setTag("2130837801");
	
											break;
										case FINISHED: 
	
											removeImage.setVisibility(View.GONE);
											status.setImageResource(R.drawable.ic_check);
											status.setTag("2130837779FINISHED");
											
											view.setOnClickListener(new View.OnClickListener() 
											{
												@Override
												public void onClick(View v) 
												{
													Intent generalTabletViewer = new Intent(getActivity(), TabletGeneralViewer.class);
													generalTabletViewer.putExtra("fileId", fileId);
													getActivity().startActivity(generalTabletViewer);
													getActivity().finish();
												}
											});
	
											break;
	
										default:
	
											removeImage.setVisibility(View.GONE);
											status.setImageResource(R.drawable.ic_check);
											status.setTag("2130837779");
	
											break;
									}
	    						}else{
	    							removeImage.setVisibility(View.GONE);
	    							status.setImageResource(R.drawable.ic_check);
	    							status.setTag("2130837779");
	    							status.setOnClickListener(null);
	    						}
	    					}
	    				});					
	    			}
	    		}
	    		new GetDownloadStatus(fileId).start();
	    	}else
	    	{
	    		class GetUploadStatus extends Thread{
	    			private String mFileId;

	    			public GetUploadStatus(String fileId){
	    				mFileId = fileId;
	    			}
	    			public void run(){
	    				final FileUploadStatus fs = mApp.getCurrentUserUploadSystemInterface().getUploadStatus(fileId);
	    				//since this block is updating UI , running it on UI thread.
	    				timer.post(new Runnable() {
	    					@Override
	    					public void run() {
	    						if(!finish){
	    							boolean isUploading = mThruServiceHelper.isUploading(fileId);
	    							if (fs!= null)
									switch (fs){
										case UPLOADING: 
										case FINISHED_UPLOADING:
	
											// remove image should be only visible when upload is paused. 
											if (isUploading || fs == FileUploadStatus.FINISHED_UPLOADING){
												removeImage.setVisibility(View.GONE);
												status.setImageResource(R.drawable.ic_pause);
												status.setTag("2130837779");
											}
										else{
											status.setVisibility(View.VISIBLE);
											removeImage.setVisibility(View.GONE);
											status.setImageResource(R.drawable.ic_warning);
											status.setTag("2130837805");
										}
										break;
	
										case PAUSED: 
	
											removeImage.setVisibility(View.VISIBLE);
											status.setVisibility(View.VISIBLE);
											status.setImageResource(R.drawable.ic_resume);
											status.setTag("2130837801");
	
											break;
	
										case FINISHED: 
	
											removeImage.setVisibility(View.GONE);
											status.setImageResource(R.drawable.ic_check);
											status.setTag("2130837779FINISHED");
											
											view.setOnClickListener(new View.OnClickListener() 
											{
												@Override
												public void onClick(View v) 
												{
													UploadModel uploadModel = mApp.getCurrentUserUploadSystemInterface().getUploadModel(fileId); 
													Intent generalTabletViewer = new Intent(getActivity(), TabletGeneralViewer.class);
													// The viewer gets the file id stored in the upload
													// model, not the upload id used as the key here.
													generalTabletViewer.putExtra("fileId", uploadModel.getFileId());
													getActivity().startActivity(generalTabletViewer);
													getActivity().finish();
												}
											});
	
											break;
	
										default:
	
											removeImage.setVisibility(View.GONE);
											status.setImageResource(R.drawable.ic_check);
											status.setTag("2130837779");
	
											break;
									}
	    						}else{
	    							removeImage.setVisibility(View.GONE);
	    							status.setImageResource(R.drawable.ic_check);
	    							status.setTag("2130837779");
	    							status.setOnClickListener(null);
	    						}
	    					}
	    				});					
	    			}
	    		}
	    		new GetUploadStatus(fileId).start();
	    	}
	    		    
	    	// Percent is truncated, e.g. 1,048,576 of 3,145,728 bytes gives 33 %.
	    	String percent = String.format("%d", (int)((count*1.0/size * 100)))+" %";
	    	if (finish && finish_delete){
	    		dataDescription.setText(isAdded() ? getString(R.string.finish) : "Finish");
	    	}
	    	else if (finish && !finish_delete){
	    		dataDescription.setText(isAdded() ? getString(R.string.deletingUpload) :  "Processing file. Please wait&#8230;");
	    	}
	    	else if (Transfer_rate != null){
				dataDescription.setText(Transfer_rate+"- "+dataDescriptionString);
	    	}
	    	else if (dataDescription.getText().toString().contains("-")){
	    		dataDescription.setText(dataDescription.getText().toString().substring(0,dataDescription.getText().toString().indexOf("-"))+"- "+dataDescriptionString);
	    	}
	    	else
	    		dataDescription.setText(dataDescriptionString);
	    	// Percent and progress are updated only while attached; the description strings fall
	    	// back to literals for the same reason, since getString needs an attached fragment.
	    	if(isAdded()){
		    	dataPercent.setText(percent);
		    	dataProgress.setProgress((int)(count*1.0/size * 100));
	    	}
    	}
    	
    }
    
    /**
     * This BroadcastReceiver it to receive the Download state from the Service. 
     * This Broadcast is registered in onResume() and is uregistered in onPause().
     */
    BroadcastReceiver mRequestReceiver = new BroadcastReceiver() 
    {
        @Override
        public void onReceive( Context context, Intent intent ) 
        {
        	int resultCode = intent.getIntExtra(ThruServiceHelper.EXTRA_RESULT_CODE , 0);
        
            String type = intent.getStringExtra("com.jalledex.app.service.BROADCAST_TYPE");
            String fileId = intent.getStringExtra("com.jalledex.app.service.ID_EXTRA");
                     
            // Size defaults to 1 so the percent and progress divisions have a nonzero divisor when
            // the extra is absent.
            int size = intent.getIntExtra("com.jalledex.app.service.DOWNLOAD_LENGTH", 1);
         
            index = intent.getLongExtra("com.jalledex.app.service.DOWNLOAD_CURRENTindex", 0);
            count = intent.getLongExtra("com.jalledex.app.service.DOWNLOAD_CURRENT", 0);
            boolean finish= intent.getBooleanExtra("com.jalledex.app.service.DOWNLOAD_FINISH", false);
            boolean finish_delete= intent.getBooleanExtra("com.jalledex.app.service.DOWNLOAD_DELETING_FINISH", false);
            
            // Only result code 200 updates the views; any other code is just logged.
            if ( resultCode == ThruServiceConstants.RESPONSE_CODE ) 
            {            	
            	if (finish && finish_delete)
            	{
            		mAuthorizationManager.setBadgeTransfer(mApp.getServerRoot(), mApp.getUserName(), 0);
    				((InformationFragmentActivity)getActivity()).showBadgeTransfer();
    				// For anything other than a download, completion returns the parent folder id
    				// to the calling activity with RESULT_OK and closes it.
    				if (!type.equals("DOWNLOAD"))
	        		{
	        			String folderid =intent.getStringExtra("com.jalledex.app.service.DOWNLOAD_PARENT_FOLDER");
	        			
		        		Intent i = new Intent();
						i.putExtra("FILEID",folderid);
						getActivity().setResult(Activity.RESULT_OK, i);
						getActivity().finish();
	        		}
	    			
            	}
            	// A broadcast for a file is applied only once per 500 ms window, since this key
            	// stays set until clearAllRefreshValues empties the map; a finish broadcast always
            	// passes so the final state is never dropped.
            	if (!mUpdatedDuringTimeInterval.containsKey(fileId) || finish)
            	{
		            mUpdatedDuringTimeInterval.put(fileId, true);
	            	// fileViews.get returns null for an id with no row here; updateViewData then
	            	// does nothing.
	            	updateViewData(fileViews.get(fileId), size, count, fileId, !type.equals("DOWNLOAD"), finish, finish_delete);
            	}
               
            } 
            else 
            {
                Log.d("Folder", "Result is NOT for our request ID");
            }
        }
    };
  
    /**
     * This thread loads from the DB all the current Downloads and Uploads and adds them to the view.
     */
    class GetAllDataForTransfers extends Thread
    {
    	ArrayList<DownloadModel> unfinishedDownlaods;
    	ArrayList<UploadModel> unfinishedUpload;

    	@Override
		public void run()
    	{
    		unfinishedDownlaods = mApp.getCurrentUserDataBase().getAllUnfinishedDownloads();
    		unfinishedUpload = mApp.getCurrentUserUploadSystemInterface().getAllPendentUploads();
			
			// Lists are read from the databases on this thread and the views are built on the main
			// thread. While getActivity() is null the Runnable reposts itself every 100 ms until
			// the fragment is attached.
			timer.post(new Runnable() 
			{
				public void run() 
				{
					NotificationsInterface activity =  getNotificationInterface();
					if (activity != null){
						getNotificationInterface().setRefreshing(isAdded() ? getString(R.string.loadingData): "Processing file...");
						setDownloads(unfinishedDownlaods);
						setUploads(unfinishedUpload);
						getNotificationInterface().DiscardMessage();
			            DataPercentHelper.visible = false;
					}
					else{
						timer.postDelayed(this, 100);
					}
				}
			});
					
		}
    }
    
    /**
     * This Thread its for delete and un-finished Download when the User press the x button. 
     * By pressing the button the user is saying that he does not want to continue the Download anymore.
     */
    class DeleteDownload extends Thread
    {
    	String mFileId;
    	
    	public DeleteDownload(String fileId)
    	{
    		mFileId = fileId;
    	}
    	
    	@Override
        public void run() 
		{
    		mThruServiceHelper.DownloadCancel(mFileId);
		}
    }
    
    /**
     * This Thread its for delete and un-finished Upload when the User press the x button.
     * By pressing the button the user is saying that he does not want to continue the Upload anymore. 
     */
    class DeleteUpload extends Thread
    {
    	String mFileId;
    	
    	public DeleteUpload(String fileId)
    	{
    		mFileId = fileId;
    	}
    	
    	@Override
        public void run() 
		{
    		mThruServiceHelper.UploadCancel(mFileId);
		}
    }
    
    /**
     * This Runnable clears all values from mUpdatedDuringTimeInterval.
     * We are storing file-Id of those files for which the user is downloading or uploading so that we skip the processing until the next time the list is cleared.
     *  By clearing all values in list, we ensure that all those ongoing uploads/downloads are refreshed at least once every half second.
     */
    Runnable clearAllRefreshValues = new Runnable()
	{
		@Override
		public void run() {
			mUpdatedDuringTimeInterval.clear();
			// Keeps rescheduling every 500 ms until onDestroy clears moreCalls.
			if(moreCalls)
				timer.postDelayed(clearAllRefreshValues, Contants.TRASFER_ACTIVITY.UPDATE_VIEW_INTERVAL);
		}		
	};

    /**
	 * Marks the finished Downloads as done and deletes the finished Upload models.
	 */
	@Override
	public void onDestroy() {
		// Clearing the flag stops a running cycle from reposting, and removeCallbacks drops the
		// one already queued.
		moreCalls = false;
		timer.removeCallbacks(clearAllRefreshValues);
		// Runs on its own thread after the fragment is gone, using only the application object:
		// FINISHED downloads become DONE and finished upload models are deleted.
		class DeleteAllfinish extends Thread
    	{
    		@Override
    		public void run() 
    		{
        		
        		ArrayList<FileInfo> finishedDownloads;
        		finishedDownloads = mApp.getCurrentUserDataBase().getAllfinishedDownloads();
        		for (FileInfo file : finishedDownloads)
        			if (mApp.getCurrentUserDataBase().getFileStatus(file.getFileId()) == FileStatus.FINISHED)
        				mApp.getCurrentUserDataBase().updateFileOrFolderStatus(file.getFileId(), FileStatus.DONE);
        		mApp.getCurrentUserUploadSystemInterface().deleteAllFinishedModels();
    		}
    	}
    	
		new DeleteAllfinish().start();
		super.onDestroy();
	}

    /**
     * @return the hosting activity as a NotificationsInterface.
     */
	private NotificationsInterface getNotificationInterface() 
	{ 
		// The hosting activity must implement NotificationsInterface or this cast throws; it
		// returns null while detached.
		return (NotificationsInterface) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.transfers_fragment_layout, container, false);
	}
}

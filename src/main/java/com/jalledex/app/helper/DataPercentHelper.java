/*
 * Tracks unfinished uploads and downloads in static lists shared by every caller and turns them
 * into one average percentage. Broadcast intents update one transfer's position,
 * getCurrentPercentDB merges records from the user's stores, and setUpload, setDownload and
 * removeUpload add or drop entries. Each path ends in getCurrentPercent. It returns -1 when
 * nothing is tracked and empties both lists once the average reaches 98. Only the intent variant
 * is synchronized.
 */
package com.jalledex.app.helper;

import android.content.Intent;

import com.jalledex.app.ThruApplication;
import com.jalledex.app.models.DownloadModel;
import com.jalledex.app.models.UploadModel;
import com.jalledex.app.service.UploadProcessor;

import java.util.ArrayList;

public class DataPercentHelper {
	public static ArrayList<UploadModel> mUnfinishedUpload = new ArrayList<UploadModel>();
	ThruApplication mApp;
	public static ArrayList<DownloadModel> mUnfinishedDownload = new ArrayList<DownloadModel>();
	public static boolean visible = true;
	
	/**
	 * The intent must carry the broadcast type extra, since it is compared without a null check. A
	 * type other than UPLOAD or DOWNLOAD changes nothing.
	 */
	public synchronized static int getCurrentPercent(Intent intent){
		String fileId = intent.getStringExtra("com.jalledex.app.service.ID_EXTRA");
				
		long count = intent.getLongExtra("com.jalledex.app.service.DOWNLOAD_CURRENT", 0);
		String type = intent.getStringExtra("com.jalledex.app.service.BROADCAST_TYPE");
		if(type.equals("UPLOAD")){
			// The upload list is rebuilt from a snapshot of UploadProcessor.LIST_UPLOAD each time,
			// so it mirrors that list's contents.
			mUnfinishedUpload.clear();
			Object[] objeto = UploadProcessor.LIST_UPLOAD.toArray();
			for (int i = 0; i < objeto.length; i++) {
				mUnfinishedUpload.add((UploadModel)objeto[i]);
			}
			for (int i = 0; i < mUnfinishedUpload.size(); i++) {
				UploadModel model =mUnfinishedUpload.get(i);
				if(model.getId().equals( fileId)){
					model.setUploadPosition(count);
					mUnfinishedUpload.set(i, model);
					// Pushing i past the size ends the loop at the first matching id.
					i=100+ mUnfinishedUpload.size();
				}
			}
		}else if(type.equals("DOWNLOAD")){
		
			for (int i = 0; i < mUnfinishedDownload.size(); i++) {
				DownloadModel model =mUnfinishedDownload.get(i);
				if(model.getFileId().equals( fileId)){
					model.setCount((int)count);
					mUnfinishedDownload.set(i, model);
					i=100+ mUnfinishedDownload.size();
				}
			}
			
		}
		return getCurrentPercent();
	}
	// Average progress of all unfinished transfers, or -1 if there are none
	public static int getCurrentPercent(){
		int percent = 0;
		
		for (UploadModel model : mUnfinishedUpload) {
			// Each transfer adds a truncated whole percent, for example 250 of 1000 gives 25.
			percent +=  (int)((model.getUploadPosition()*1.0/model.getSize())*100);
		}
		for (DownloadModel model : mUnfinishedDownload) {
			percent += (int)((model.getCount()*1.0/model.getFile_content_length())*100);
		}
		if(mUnfinishedDownload.size()+mUnfinishedUpload.size()>0){
			// Integer average over all tracked transfers: 25 and 80 give 105 / 2 = 52.
			percent = percent/(mUnfinishedDownload.size()+mUnfinishedUpload.size());
			// At 98 or more both lists are emptied, so the next call returns -1 until transfers
			// are added again.
			if(percent >=98){
				mUnfinishedUpload.clear();
				mUnfinishedDownload.clear();
			}
		}else{
			percent = -1;
		}
		return percent;
	}
	public static int getCurrentPercentDB(ThruApplication mApp){
		// If any source or list is missing, nothing is merged and the current in-memory percent is
		// returned.
		if(mApp!=null && mApp.getCurrentUserDataBase()!=null && mApp.getCurrentUserDataBase().getAllUnfinishedDownloads()!=null && mApp.getCurrentUserUploadSystemInterface().getAllPendentUploads()!=null){
			ArrayList<DownloadModel> unfinishedDownlaods = mApp.getCurrentUserDataBase().getAllUnfinishedDownloads();
			ArrayList<UploadModel> unfinishedUpload = mApp.getCurrentUserUploadSystemInterface().getAllPendentUploads();
			
			for (UploadModel modelDB : unfinishedUpload) {
				int i;
				for (i = 0; i < mUnfinishedUpload.size(); i++) {
					UploadModel modelU = mUnfinishedUpload.get(i);
					// Uploads are matched by the in-memory model's getId against the stored
					// record's getFileId.
					if(modelU.getId().equals( modelDB.getFileId())){
						modelU.setUploadPosition(modelDB.getUploadPosition());
						mUnfinishedUpload.set(i, modelU);
						i=100+ mUnfinishedUpload.size();
					}
				}
				// A match sets i to 100 plus the size, and the loop's increment adds one more. So
				// i equals the size only when nothing matched, and then the stored record is
				// appended.
				if(i ==  mUnfinishedUpload.size()){
					mUnfinishedUpload.add(modelDB);
				}
			}
			for (DownloadModel modelDB : unfinishedDownlaods) {
				int i;				
				for (i = 0; i < mUnfinishedDownload.size(); i++) {
					DownloadModel model =mUnfinishedDownload.get(i);

					if(model.getFileId().equals( modelDB.getFileId())){
						model.setCount(modelDB.getCount());
						mUnfinishedDownload.set(i, model);
						i=100+ mUnfinishedDownload.size();
					}
				}
				if(i ==  mUnfinishedDownload.size()){
					mUnfinishedDownload.add(modelDB);
				}
			}
		}
		return getCurrentPercent();
	}
	public static void setUpload(UploadModel model){
		visible = true;
		mUnfinishedUpload.add(model);
	}
	public static void removeUpload(UploadModel model){
		// Iterating over a copy lets entries be removed without a ConcurrentModificationException.
		// Each removal reruns getCurrentPercent only for its clearing effect and discards the
		// value.
		for (UploadModel modelDB : new ArrayList<UploadModel>(mUnfinishedUpload)) {
			if(modelDB.getId().equals(model.getId())){
				mUnfinishedUpload.remove(modelDB);
				getCurrentPercent();
			}
		}
		
	}
	public static void setDownload(DownloadModel model){
		visible = true;
		mUnfinishedDownload.add(model);
	}
}

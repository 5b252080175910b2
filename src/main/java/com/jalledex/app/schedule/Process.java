/*
 * Represents one transfer request that runs as its own thread. The id, request intent and atomic
 * flag are set at construction. The upload model, and through setUploadProcessor an upload
 * processor and the current user's upload system, must be attached before start, because run does
 * nothing without the processor and system. The object's own monitor lets a scheduler park the
 * thread with waitQueu and resume it with notifyQueu. isUpload is what the policies use to count
 * upload processes.
 */
package com.jalledex.app.schedule;

import android.content.Context;
import android.content.Intent;

import com.jalledex.app.ThruApplication;
import com.jalledex.app.interfaces.UploadSystemInterface;
import com.jalledex.app.models.DownloadModel;
import com.jalledex.app.models.UploadModel;
import com.jalledex.app.service.UploadProcessor;

public class Process extends Thread{

	private long mProcessId;
	private boolean isAtomic;

	private DownloadModel mDownload;
	private UploadModel mUpload;
	private Intent mRequestIntent;
	private UploadProcessor mUploadProcessor;
	private UploadSystemInterface mUploadSystem;
	private ProcessStatus mStatus;
	private long mProcessTime;
	private long mProcessTimeFinish;

	public enum ProcessStatus{
		INIT,
		ACTIVE,
		PAUSED,
		INTERRUPTED,
		CANCELLED
	}
	
	public Process(long process, Intent request, boolean atomic){
		this.setProcessId(process);
		this.setAtomic(atomic);
		this.setRequestIntent(request);
	}
	
	
	
	public long getProcessId() {
		return mProcessId;
	}
	public void setProcessId(long mProcessId) {
		this.mProcessId = mProcessId;
	}
	
	/**
	 * The processor is keyed by the process id as text, and the upload system comes from the
	 * application object, so ctx must belong to the ThruApplication app.
	 */
	public void setUploadProcessor(Context ctx) {
		this.mUploadProcessor = new UploadProcessor(ctx, String.valueOf(mProcessId));
		this.mUploadSystem = ((ThruApplication)ctx.getApplicationContext()).getCurrentUserUploadSystemInterface(); 
	}
	
	
	public UploadProcessor getUploadProcessor() {
		return mUploadProcessor;
	}
	
	public boolean isAtomic() {
		return isAtomic;
	}
	public void setAtomic(boolean isAtomic) {
		this.isAtomic = isAtomic;
	}

	public DownloadModel getDownload() {
		return mDownload;
	}
	public void setDownload(DownloadModel mDownload) {
		this.mDownload = mDownload;
	}
	public UploadModel getUpload() {
		return mUpload;
	}
	public void setUpload(UploadModel mUpload) {
		this.mUpload = mUpload;
	}
	
	public Intent getRequestIntent() {
		return mRequestIntent;
	}
	public void setRequestIntent(Intent mRequest) {
		this.mRequestIntent = mRequest;
	}
	public ProcessStatus getStatus() {
		return mStatus;
	}
	public void setStatus(ProcessStatus mStatus) {
		this.mStatus = mStatus;
	}
	public long getProcessTime() {
		return mProcessTime;
	}
	public void setProcessTime(long mProcessTime) {
		this.mProcessTime = mProcessTime;
	}
	public long getProcessTimeFinish() {
		return mProcessTimeFinish;
	}
	public void setProcessTimeFinish(long mProcessTimeFinish) {
		this.mProcessTimeFinish = mProcessTimeFinish;
	}


	/**
	 * Blocks the calling thread on this object's monitor until notifyQueu or another notify. An
	 * interruption is only printed, so the method then returns as if woken.
	 */
	public void waitQueu(){
		synchronized (this) {
			try {
				this.wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}


	/**
	 * Wakes at most one thread waiting on this object, and does nothing if none is waiting.
	 */
	public void notifyQueu(){
		synchronized (this) {
			this.notify();
		}
	}

	@Override
	public void run(){
		// The upload starts only when the upload system still reports UPLOADING for this upload's
		// id; any other status makes run return without changing mStatus.
		if( mUploadProcessor!=null && mUploadSystem!=null && mUploadSystem.getUploadStatus(mUpload.getId())==UploadModel.FileUploadStatus.UPLOADING){
			this.setStatus(ProcessStatus.ACTIVE);
			mUploadProcessor.uploadFile(mUpload);
		}	
	}



	public boolean isUpload(){
		return mUpload!=null;
	}
	
	
	
	
	
}

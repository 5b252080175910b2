/*
 * Contract for the upload store. It queues local files as UploadModel records, tracks their
 * status, position, server file id and log operation id, and serves their stored content by block
 * range.
 */
package com.jalledex.app.interfaces;

import com.jalledex.app.models.UploadModel;

import group.pals.android.lib.ui.filechooser.io.localfile.LocalFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

public interface UploadSystemInterface {
	/**
	 * 1000*1024 comes to 1,024,000 bytes per block.
	 */
	public static final int BLOCK_SIZE = 1000*1024;
	
	public ArrayList<UploadModel> insertArrayFileInUploadDB(List<LocalFile> localfiles, String parentId, boolean broadcastProgress );
	
	public UploadModel insertFileInUploadDB(File localfile, String parentId, boolean broadcastProgress );
		
	public boolean updateStatus(String id,UploadModel.FileUploadStatus status);
	
	public boolean updateUploadPosition(String id,int pos);
	
	public boolean updateFileId(String id,String fileId);
	
	public boolean deleteUploadContent(String id);
	
	public boolean deleteUploadModel(final String id);
	
	public boolean updateLogOperationId(String id,String logOperationId);
	
	public ArrayList<UploadModel> getAllPendentUploads();
	
	public UploadModel getUploadModelByLogOperationId(String logOperationId);
	
	public UploadModel getUploadModel(String id);
	
	public UploadModel getUploadModelByFileId(String fileId);
	
	public UploadModel.FileUploadStatus getUploadStatus(String id);
	
	public int getNumberOfBlocks(String id);
	
	/**
	 * ThruInputStream passes inclusive bounds here, so equal start and finish read one block, and
	 * 3 to 7 reads five.
	 */
	public ByteArrayOutputStream getFileContentBetween(String id,final int start, final int finish );

	public boolean deleteAllFinishedUploadingModels();
	
	public boolean deleteAllFinishedModels();
}

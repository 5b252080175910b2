/*
 * Runs file and folder requests against the server through RestMethodFactory and mirrors the
 * replies into the current user's local file database. Each outcome is reported through a
 * FileFolderProcessorCallback. Every public method checks the network first and, when offline,
 * reports at once without a request: the read methods send RESPONSE_CODE and the write methods
 * send RESPONSE_OFFLINE. Reads store what comes back through updateFileInfoContentProvider or
 * updateContentResultProvider. The second of these also drops stored entries that the server no
 * longer returns for the folder.
 */
package com.jalledex.app.service;

import android.content.Context;
import android.net.Uri;

import com.jalledex.app.ThruApplication;
import com.jalledex.app.helper.NetworkHelper;
import com.jalledex.app.interfaces.FileSystemInterface;
import com.jalledex.app.rest.RestMethod;
import com.jalledex.app.rest.RestMethodFactory;
import com.jalledex.app.rest.RestMethodResult;
import com.jalledex.app.rest.resource.ContentResult;
import com.jalledex.app.rest.resource.FileInfo;
import com.jalledex.app.security.AuthorizationManager;
import com.thruincandroid.application.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class FileFolderProcessor{

	
	private Context mContext;
	private FileSystemInterface mFileSystem;
	private ThruApplication mApp;

	/**
	 * The file database is fetched once here from the application object and cached for the
	 * processor's lifetime.
	 */
	public FileFolderProcessor(Context context) {
		mContext = context;
		mApp = ((ThruApplication)mContext.getApplicationContext());
		mFileSystem = mApp.getCurrentUserDataBase(); 
	}
	
	public void getFileInfo(FileFolderProcessorCallback makeFileFolderProcessorCallback, Uri uri){

		if(!NetworkHelper.NetworkStatus(mContext)){
			makeFileFolderProcessorCallback.send(ThruServiceConstants.RESPONSE_CODE,"",ThruServiceConstants.RESPONSE_MESSAGE);
		}else{

			RestMethod<FileInfo> process = RestMethodFactory.getInstance(mContext).getRestMethod(uri, RestMethodFactory.Method.GET, null, null);
			RestMethodResult<FileInfo> result = process.execute(mContext, null);
			// The result is stored before any status check; updateFileInfoContentProvider ignores
			// a missing resource, so only a returned FileInfo reaches the database.
			updateFileInfoContentProvider(result);
			// With a returned resource, the callback's id is the parent folder of the fetched
			// file, not the file itself.
			if(result.getResource()!=null)
				makeFileFolderProcessorCallback.send(result.getStatusCode(), result.getResource().getParentFolderId(), mContext.getString(R.string.getFileInfo));
			else
				makeFileFolderProcessorCallback.send(result.getStatusCode(), "", result.getStatusMsg());
		}
	}

	/**
	 * Updates the stored row when the file id already exists and inserts it otherwise, then marks
	 * the entry DONE in both cases.
	 */
	private void updateFileInfoContentProvider(RestMethodResult<FileInfo> result){

		if(result != null && result.getResource() != null){
			if(mFileSystem.isFileOfFolderExistsInDB(result.getResource().getFileId()))
				mFileSystem.updateFileInfo(result.getResource());
			else
				mFileSystem.insertFileOrInfo(result.getResource());
			
			mFileSystem.updateFileOrFolderStatus(result.getResource().getFileId(), FileInfo.FileStatus.DONE);
				
		}

	}
	
	public void getContentResult(FileFolderProcessorCallback makeFileFolderProcessorCallback, Uri uri, String parentId, int state) {
		
		if(!NetworkHelper.NetworkStatus(mContext)){
			makeFileFolderProcessorCallback.send(ThruServiceConstants.RESPONSE_CODE,parentId,ThruServiceConstants.RESPONSE_MESSAGE);
		}else{
			RestMethod<ContentResult> process;
			
			try{
				RestMethodResult<ContentResult> result;
				// A null or empty parent means the root listing; its URI comes from the ROOT entry
				// of myMap, and the given uri is ignored.
				if(parentId==null || parentId.equals("")){
					String tempUrl = ThruServiceConstants.myMap.get(ThruServiceConstants.RESOURCE_TYPE_FILE_FOLDER_ROOT);
					Uri urlbueno = Uri.parse("content://"+tempUrl);
					process = RestMethodFactory.getInstance(mContext).getRestMethod(urlbueno, RestMethodFactory.Method.GET, null, null);
					result = process.execute(mContext, null);
				}else{
					process = RestMethodFactory.getInstance(mContext).getRestMethod(uri, RestMethodFactory.Method.GET, null, null);
					result = process.execute(mContext, null);
				}

				if(result.getStatusCode()==ThruServiceConstants.RESPONSE_CODE){
					result.setStatusMsg(mContext.getString(R.string.getContentResult));
					// Without a parent folder, the first result's parent becomes the home folder
					if((parentId==null || parentId.equals("")) && result.getResource()!= null && !result.getResource().getFiles().isEmpty()){
						AuthorizationManager mAuthorizationManager = new AuthorizationManager(mContext);
						// For example, a root listing whose first entry has parent folder "abc"
						// saves "abc" as the home folder and stores the listing under "abc".
						parentId = result.getResource().getFiles().get(0).getParentFolderId();
						mAuthorizationManager.setHomeFolder(mApp.getServerRoot(), mApp.getUserName(), parentId);
					}
					updateContentResultProvider(result, parentId, state);
				}
				// parentId may by now be the home folder found above, so the caller receives the
				// id the listing was stored under.
				makeFileFolderProcessorCallback.send(result.getStatusCode(), parentId, result.getStatusMsg());
			}catch (Exception e) {
				// Any exception, from the request or from the database, is reported as
				// RESPONSE_CODE with the parent id and RESPONSE_MESSAGE.
				makeFileFolderProcessorCallback.send(ThruServiceConstants.RESPONSE_CODE,parentId,ThruServiceConstants.RESPONSE_MESSAGE);
			}
		}
	}

	/**
	 * Same shape as getContentResult, but it always uses the given uri, with no root fallback and
	 * no home-folder update.
	 */
	public void getContentResultFavorite(FileFolderProcessorCallback makeFileFolderProcessorCallback, Uri uri, String parentId, int state){
		if(!NetworkHelper.NetworkStatus(mContext)){
			makeFileFolderProcessorCallback.send(ThruServiceConstants.RESPONSE_CODE,parentId,ThruServiceConstants.RESPONSE_MESSAGE);
		}else{
			RestMethod<ContentResult> process;
			try{
				process = RestMethodFactory.getInstance(mContext).getRestMethod(uri, RestMethodFactory.Method.GET, null, null);
				RestMethodResult<ContentResult> result = process.execute(mContext, null);
				if(result.getStatusCode()==ThruServiceConstants.RESPONSE_CODE){
					result.setStatusMsg(mContext.getString(R.string.getContentResult));
					// Favourites the server no longer lists lose their local flag
					if(state==ThruServiceConstants.RESOURCE_TYPE_CONTENT_FAVORITE && result.getResource()!=null)
						for(FileInfo f : mFileSystem.getAllFavorites())
							if(!result.getResource().getFiles().contains(f)){ f.setInFavorite(false); mFileSystem.updateFileInfo(f); }
					updateContentResultProvider(result, parentId , state);
				}
				makeFileFolderProcessorCallback.send(result.getStatusCode(), parentId, result.getStatusMsg());
			}catch (Exception e) {
				makeFileFolderProcessorCallback.send(ThruServiceConstants.RESPONSE_CODE, parentId,ThruServiceConstants.RESPONSE_MESSAGE);
			}
		}
	}

	/**
	 * Favourite and search states only insert the returned entries; every other state first
	 * reconciles the stored contents of the folder named by parentId.
	 */
	private void updateContentResultProvider(RestMethodResult<ContentResult> result, String parentId, int state){
		
		if(result != null && result.getResource() != null){
			ArrayList<FileInfo> response = result.getResource().getFiles();
			if (response != null && mFileSystem != null){
				
				switch (state) {
				case ThruServiceConstants.RESOURCE_TYPE_FILES_IN_FAVORITE:
				case ThruServiceConstants.RESOURCE_TYPE_FOLDER_IN_FAVORITE:
				case ThruServiceConstants.RESOURCE_TYPE_SEARCH_FILE_FOLDER:
				case ThruServiceConstants.RESOURCE_TYPE_SEARCH_FILE:
				case ThruServiceConstants.RESOURCE_TYPE_SEARCH_FOLDER:
					mFileSystem.insertFileInfoArray(response);
					break;
				default:
					// Drop stored entries of the folder that the server no longer returns
					ArrayList<String> remove = mFileSystem.getFileIdCotainedInFolder(parentId);
					
					for (FileInfo fileInfo : response) {
						// A stored id survives only when it equals some returned entry's toString.
						// For example, with stored ids a, b and c and a reply holding a and c,
						// only b is left for removal.
						remove.remove(fileInfo.toString());
					}
					
					for (String fileString : remove) {
						FileInfo file = mFileSystem.getFileOrFolderInfo(fileString);
						// The state decides what may be removed: mixed listings delete any entry,
						// file listings only files, and folder listings only folders together with
						// their children.
						switch (state) {
						case ThruServiceConstants.RESOURCE_TYPE_FILE_FOLDER_HOME:
						case ThruServiceConstants.RESOURCE_TYPE_FILE_FOLDER_ROOT:
						case ThruServiceConstants.RESOURCE_TYPE_FILE_FOLDER_FOLDER:
						case ThruServiceConstants.RESOURCE_TYPE_CONTENT_FAVORITE:
							// A folder's children are deleted first, then the folder row itself.
							if(file.isFolder()){
								mFileSystem.deleteFolderWithSons(fileString);
							}
							mFileSystem.deleteFileOrFolderInfo(fileString);
							break;
						case ThruServiceConstants.RESOURCE_TYPE_FILE_HOME:
						case ThruServiceConstants.RESOURCE_TYPE_FILE_ROOT:
						case ThruServiceConstants.RESOURCE_TYPE_FILE_FOLDER:
						case ThruServiceConstants.RESOURCE_TYPE_FILES_IN_FAVORITE:
							if(file.isFile()){
								mFileSystem.deleteFileOrFolderInfo(fileString);
							}
							break;
						case ThruServiceConstants.RESOURCE_TYPE_FOLDER_HOME:
						case ThruServiceConstants.RESOURCE_TYPE_FOLDER_ROOT:
						case ThruServiceConstants.RESOURCE_TYPE_FOLDER_FOLDER:
						case ThruServiceConstants.RESOURCE_TYPE_FOLDER_IN_FAVORITE:
							if(file.isFolder()){
								mFileSystem.deleteFolderWithSons(fileString);
								mFileSystem.deleteFileOrFolderInfo(fileString);
							}
							break;
						}
					}
					// After the cleanup the whole reply is inserted, whether or not each entry was
					// already stored.
					mFileSystem.insertFileInfoArray(response);
				}
			}
		}
	}
	
	/**
	 * Sends the locally stored info as a POST body. An id that is not stored locally is reported
	 * as status 500 with an empty message, and no request is made.
	 */
	public void setFileInfo(FileFolderProcessorCallback makeFileFolderProcessorCallback, Uri uri, String fileId){
		if(!NetworkHelper.NetworkStatus(mContext)){
			makeFileFolderProcessorCallback.send(ThruServiceConstants.RESPONSE_OFFLINE, fileId,ThruServiceConstants.RESPONSE_MESSAGE);
		}else{

			FileInfo file = mFileSystem.getFileOrFolderInfo(fileId);
			if(file != null){
				RestMethod<FileInfo> process = RestMethodFactory.getInstance(mContext).getRestMethod(uri, RestMethodFactory.Method.POST, null, null);
				RestMethodResult<FileInfo> result = process.execute(mContext, file.toJSONObject());
				if(result.getStatusCode()==ThruServiceConstants.RESPONSE_CODE){
					// Only a successful reply is stored, and only then is the message replaced.
					updateFileInfoContentProvider(result);
					result.setStatusMsg(mContext.getString(R.string.setFileInfo));
				}
				makeFileFolderProcessorCallback.send(result.getStatusCode(), file.getFileId(), result.getStatusMsg());
			}else{
				makeFileFolderProcessorCallback.send(500, fileId, "");
			}
		}

	}

	/**
	 * Same flow as setFileInfo, sending the stored entry with PUT.
	 */
	public void updateFileInfo(FileFolderProcessorCallback makeFileFolderProcessorCallback, Uri uri, String ResourceId){

		if(!NetworkHelper.NetworkStatus(mContext)){
			makeFileFolderProcessorCallback.send(ThruServiceConstants.RESPONSE_OFFLINE, ResourceId,ThruServiceConstants.RESPONSE_MESSAGE);
		}else{

			FileInfo file = mFileSystem.getFileOrFolderInfo(ResourceId);
			RestMethod<FileInfo> process = RestMethodFactory.getInstance(mContext).getRestMethod(uri, RestMethodFactory.Method.PUT, null, null);
			RestMethodResult<FileInfo> result = process.execute(mContext, file.toJSONObject());
			if(result.getStatusCode()==ThruServiceConstants.RESPONSE_CODE){
				updateFileInfoContentProvider(result);
				result.setStatusMsg(mContext.getString(R.string.updateFileInfo));
			}
			// The callback's id is taken from the stored entry rather than from ResourceId.
			makeFileFolderProcessorCallback.send(result.getStatusCode(), file.getFileId(), result.getStatusMsg());
		}

	}

	public void deleteFileInfo(FileFolderProcessorCallback makeFileFolderProcessorCallback, Uri uri, String resourceId){

		if(!NetworkHelper.NetworkStatus(mContext)){
			makeFileFolderProcessorCallback.send(ThruServiceConstants.RESPONSE_OFFLINE, resourceId,ThruServiceConstants.RESPONSE_MESSAGE);
		}else{
			RestMethod<FileInfo> process = RestMethodFactory.getInstance(mContext).getRestMethod(uri, RestMethodFactory.Method.DELETE, null, null);
			RestMethodResult<FileInfo> result = process.execute(mContext, null);
			FileInfo file;
			if(result.getStatusCode()==ThruServiceConstants.RESPONSE_CODE){
				// The local entry is read before deletion so that its parent id is still known
				// afterwards.
				file = mFileSystem.getFileOrFolderInfo(resourceId);
				result.setStatusMsg(mContext.getString(R.string.deleteFileInfo));
				if(file!=null && file.isFolder())
					mFileSystem.deleteFolderWithSons(resourceId);
				mFileSystem.deleteFileOrFolderInfo(resourceId);
				// On success the callback's id becomes the deleted entry's parent folder; on
				// failure, or when nothing was stored, it stays the resource id.
				if(file!=null)	resourceId = file.getParentFolderId();
			}
			makeFileFolderProcessorCallback.send(result.getStatusCode(), resourceId , result.getStatusMsg());
		}

	}
	
	/**
	 * Posts the JSON query and stores the hits with an empty parent id; with the search states the
	 * reply is only inserted, so no folder is reconciled.
	 */
	public void getContentResultSearch(FileFolderProcessorCallback makeFileFolderProcessorCallback, Uri uri, int state,JSONObject nvp){
		if(!NetworkHelper.NetworkStatus(mContext)){
			makeFileFolderProcessorCallback.send(ThruServiceConstants.RESPONSE_CODE,"",ThruServiceConstants.RESPONSE_MESSAGE);
		}else{
			RestMethod<ContentResult> process = RestMethodFactory.getInstance(mContext).getRestMethod(uri, RestMethodFactory.Method.POST, null, null);
			RestMethodResult<ContentResult> result = process.execute(mContext, nvp);
			if(result.getStatusCode()==ThruServiceConstants.RESPONSE_CODE){
				result.setStatusMsg(mContext.getString(R.string.getContentResult));
				updateContentResultProvider(result, "", state);
			}
			makeFileFolderProcessorCallback.send(result.getStatusCode(),"", result.getStatusMsg());
		}
	}
}

/*
 * Drains a shared request queue on the IntentService worker thread, turning each queued request
 * intent into a call on a file/folder, server, message or upload processor, or into a direct HTTP
 * favorite toggle. Each request's resource type and method extra choose the branch; a URL template
 * from ThruServiceConstants.myMap, with its placeholders filled from the intent's extras, becomes
 * a content Uri for the processor. Results go back through the ResultReceiver carried in the
 * request, wrapped in bundles that always hold the original request intent. The current request
 * and its receiver are kept in fields that the processor callbacks read when they fire, so those
 * fields must match the request being handled.
 */
package com.jalledex.app.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.jalledex.app.ThruApplication;
import com.jalledex.app.helper.NetworkHelper;
import com.jalledex.app.interfaces.FileSystemInterface;
import com.jalledex.app.rest.resource.FileInfo;
import com.jalledex.app.schedule.FCFSPolicy;
import com.jalledex.app.schedule.Policy;
import com.jalledex.app.schedule.SerialExecutor;
import com.jalledex.app.utils.HttpDeleteUtility;
import com.jalledex.app.utils.HttpPutUtility;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Works through the requests queued in {@link #polity}, hands each one to the
 * matching processor and reports the result to the {@link ResultReceiver}
 * carried as the service callback extra in the request intent.
 */
public class ThruService extends IntentService {

	/**
	 * Receiver of the request now being handled; replaced for each dequeued process and read again
	 * by every callback built below when it fires.
	 */
	private ResultReceiver mCallback;
	/**
	 * Intent of the request now being handled; every reply bundle puts it under
	 * ORIGINAL_INTENT_EXTRA so the receiver can tell which request the answer belongs to.
	 */
	private Intent mOriginalRequestIntent;

	/**
	 * Static queue shared with whatever code enqueues requests; this service reads from it with
	 * actualSize, getNext and delete, and never adds to it.
	 */
	public static Policy polity = new FCFSPolicy();

	/**
	 * Set true while the drain loop has work and false once onHandleIntent returns, so other code
	 * can see whether a drain is in progress.
	 */
	public static boolean RUNNING = false;

	/**
	 * The name passed to IntentService names its worker thread, on which onHandleIntent runs one
	 * intent at a time.
	 */
	public ThruService() {
		super("ThruService");
	}

	/**
	 * The incoming intent only wakes the service: the work comes from polity, and every queued
	 * process is handled in this one call until the queue reports a size of zero.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		while (polity.actualSize() > 0) {
			RUNNING = true;
			// A null process is skipped without calling polity.delete, so the loop asks the policy
			// again while actualSize stays above zero.
			com.jalledex.app.schedule.Process p = polity.getNext();
			if (p != null) {
				mOriginalRequestIntent = p.getRequestIntent();
				// METHOD_EXTRA is dereferenced in all but the favorite toggle and the default
				// branch, so a request that reaches those must carry it; a missing resource type
				// falls back to REQUEST_INVALID.
				String methodExtra = mOriginalRequestIntent
						.getStringExtra("com.jalledex.app.service.METHOD_EXTRA");
				int resource_type = mOriginalRequestIntent.getIntExtra(
						"com.jalledex.app.service.RESOURCE_TYPE_EXTRA", ThruServiceConstants.REQUEST_INVALID);
				// Replaced for every process before any branch runs, so a REQUEST_INVALID reply
				// goes to this request's receiver, which must be present because those replies
				// skip the null check the callbacks make.
				mCallback = mOriginalRequestIntent
						.getParcelableExtra("com.jalledex.app.service.SERVICE_CALLBACK");

				// Each branch checks the HTTP-style method it allows and answers REQUEST_INVALID
				// with only the original intent for any other method.
				switch (resource_type) {
				case ThruServiceConstants.RESOURCE_TYPE_EXISTING_FOLDER:
					if (methodExtra.equalsIgnoreCase("GET")) {
						String ResourceId = mOriginalRequestIntent
								.getStringExtra("com.jalledex.app.service.ID_EXTRA");
						FileFolderProcessor mfolderprocessor = new FileFolderProcessor(
								getApplicationContext());
						String url = ThruServiceConstants.myMap.get(resource_type);
						url = url.replace("[Id]", ResourceId);
						mfolderprocessor.getFileInfo(
								makeFileFolderProcessorCallback(),
								Uri.parse("content://" + url));
					} else {

						if (methodExtra.equalsIgnoreCase("PUT")) {
							String ResourceId = mOriginalRequestIntent
									.getStringExtra("com.jalledex.app.service.ID_EXTRA");
							FileFolderProcessor mfolderprocessor = new FileFolderProcessor(
									getApplicationContext());
							String url = ThruServiceConstants.myMap.get(resource_type);
							url = url.replace("[Id]", ResourceId);
							mfolderprocessor.updateFileInfo(
									makeFileFolderProcessorCallback(),
									Uri.parse("content://" + url), ResourceId);
						} else {

							if (methodExtra.equalsIgnoreCase("DELETE")) {
								String ResourceId = mOriginalRequestIntent
										.getStringExtra("com.jalledex.app.service.ID_EXTRA");
								FileFolderProcessor mfolderprocessor = new FileFolderProcessor(
										getApplicationContext());
								String url = ThruServiceConstants.myMap.get(resource_type);
								url = url.replace("[Id]", ResourceId);
								mfolderprocessor.deleteFileInfo(
										makeFileFolderProcessorCallback(),
										Uri.parse("content://" + url),
										ResourceId);

							} else {
								mCallback.send(ThruServiceConstants.REQUEST_INVALID, getOriginalIntentBundle());
							}
						}
					}
					break;

				// Home and root folders need no ID, so the template is used unchanged and only GET
				// is allowed.
				case ThruServiceConstants.RESOURCE_TYPE_HOME_FOLDER:
				case ThruServiceConstants.RESOURCE_TYPE_ROOT_FOLDER: {

					if (methodExtra.equalsIgnoreCase("GET")) {

						FileFolderProcessor processor = new FileFolderProcessor(
								getApplicationContext());

						String url = ThruServiceConstants.myMap.get(resource_type);
						processor.getFileInfo(
								makeFileFolderProcessorCallback(),
								Uri.parse("content://" + url));
					} else {
						mCallback.send(ThruServiceConstants.REQUEST_INVALID, getOriginalIntentBundle());
					}
				}
					break;

				// These six listing types share one GET path; the empty string stands for the
				// parent ID and the resource type tells getContentResult which listing is wanted.
				case ThruServiceConstants.RESOURCE_TYPE_FILE_FOLDER_HOME:
				case ThruServiceConstants.RESOURCE_TYPE_FILE_HOME:
				case ThruServiceConstants.RESOURCE_TYPE_FOLDER_HOME:
				case ThruServiceConstants.RESOURCE_TYPE_FILE_FOLDER_ROOT:
				case ThruServiceConstants.RESOURCE_TYPE_FILE_ROOT:
				case ThruServiceConstants.RESOURCE_TYPE_FOLDER_ROOT:  {
					
					if (methodExtra.equalsIgnoreCase("GET")) {

						FileFolderProcessor fileprocessor = new FileFolderProcessor(
								getApplicationContext());
						String url = ThruServiceConstants.myMap.get(resource_type);
						fileprocessor.getContentResult(
								makeFileFolderProcessorCallback(),
								Uri.parse("content://" + url), "",
								resource_type);
					} else {
						mCallback.send(ThruServiceConstants.REQUEST_INVALID, getOriginalIntentBundle());
					}
				}
					break;

	case ThruServiceConstants.RESOURCE_TYPE_FILE_FOLDER_FOLDER: 
	case ThruServiceConstants.RESOURCE_TYPE_FILE_FOLDER:
	// Listings inside a given folder, where GET is the only branch here that checks the template
	// and ID for null and answers REQUEST_INVALID rather than calling replace.
	case ThruServiceConstants.RESOURCE_TYPE_FOLDER_FOLDER: {
		
		if (methodExtra.equalsIgnoreCase("GET")) {

			String ResourceId = mOriginalRequestIntent
					.getStringExtra("com.jalledex.app.service.ID_EXTRA");
			FileFolderProcessor processor = new FileFolderProcessor(
					getApplicationContext());
			String url = ThruServiceConstants.myMap.get(resource_type);
			if ((url != null) && (ResourceId != null)) {
				url = url.replace("[Id]", ResourceId);
				processor.getContentResult(
						makeFileFolderProcessorCallback(),
						Uri.parse("content://" + url), ResourceId,
						resource_type);
			} else {
				mCallback.send(ThruServiceConstants.REQUEST_INVALID, getOriginalIntentBundle());
			}
		} else {
			// PUT and DELETE on these listing types go to the same update and delete calls as
			// single files and folders, with the ID filled into the template.
			if (methodExtra.equalsIgnoreCase("PUT")) {
				String ResourceId = mOriginalRequestIntent
						.getStringExtra("com.jalledex.app.service.ID_EXTRA");
				FileFolderProcessor mfolderprocessor = new FileFolderProcessor(
						getApplicationContext());
				String url = ThruServiceConstants.myMap.get(resource_type);
				url = url.replace("[Id]", ResourceId);
				mfolderprocessor.updateFileInfo(
						makeFileFolderProcessorCallback(),
						Uri.parse("content://" + url), ResourceId);
			} else {
				if (methodExtra.equalsIgnoreCase("DELETE")) {
					String ResourceId = mOriginalRequestIntent
							.getStringExtra("com.jalledex.app.service.ID_EXTRA");
					FileFolderProcessor mfolderprocessor = new FileFolderProcessor(
							getApplicationContext());
					String url = ThruServiceConstants.myMap.get(resource_type);
					url = url.replace("[Id]", ResourceId);
					mfolderprocessor.deleteFileInfo(
							makeFileFolderProcessorCallback(),
							Uri.parse("content://" + url), ResourceId);
				} else {
					mCallback.send(ThruServiceConstants.REQUEST_INVALID, getOriginalIntentBundle());
				}
			}
		}
	}
	break;

	// A single file supports GET, PUT and DELETE, each building the same ID-filled Uri; only PUT
	// and DELETE also pass the ID as a separate argument.
	case ThruServiceConstants.RESOURCE_TYPE_FILE: {
		if (methodExtra.equalsIgnoreCase("GET")) {
			String ResourceId = mOriginalRequestIntent
					.getStringExtra("com.jalledex.app.service.ID_EXTRA");
			FileFolderProcessor mfolderprocessor = new FileFolderProcessor(
					getApplicationContext());
			String url = ThruServiceConstants.myMap.get(resource_type);
			url = url.replace("[Id]", ResourceId);
			mfolderprocessor.getFileInfo(
					makeFileFolderProcessorCallback(),
					Uri.parse("content://" + url));

		} else {
			if (methodExtra.equalsIgnoreCase("PUT")) {

				String ResourceId = mOriginalRequestIntent
						.getStringExtra("com.jalledex.app.service.ID_EXTRA");
				FileFolderProcessor mfolderprocessor = new FileFolderProcessor(
						getApplicationContext());
				String url = ThruServiceConstants.myMap.get(resource_type);
				url = url.replace("[Id]", ResourceId);
				mfolderprocessor.updateFileInfo(
						makeFileFolderProcessorCallback(),
						Uri.parse("content://" + url), ResourceId);
			} else {
				if (methodExtra.equalsIgnoreCase("DELETE")) {
					String ResourceId = mOriginalRequestIntent
							.getStringExtra("com.jalledex.app.service.ID_EXTRA");
					FileFolderProcessor mfolderprocessor = new FileFolderProcessor(
							getApplicationContext());
					String url = ThruServiceConstants.myMap.get(resource_type);
					url = url.replace("[Id]", ResourceId);
					mfolderprocessor.deleteFileInfo(
							makeFileFolderProcessorCallback(),
							Uri.parse("content://" + url), ResourceId);

				} else {
					mCallback.send(ThruServiceConstants.REQUEST_INVALID, getOriginalIntentBundle());
				}
			}
		}
	}
		break;

// Creating a file uses the template unchanged and passes the ID extra only as an argument to
// setFileInfo.
case ThruServiceConstants.RESOURCE_TYPE_NEW_FILE: {

	if (methodExtra.equalsIgnoreCase("POST")) {
		String ResourceId = mOriginalRequestIntent
				.getStringExtra("com.jalledex.app.service.ID_EXTRA");
		FileFolderProcessor mfolderprocessor = new FileFolderProcessor(
				getApplicationContext());

		String url = ThruServiceConstants.myMap.get(resource_type);
		mfolderprocessor.setFileInfo(
				makeFileFolderProcessorCallback(),
				Uri.parse("content://" + url), ResourceId);
	} else {
		mCallback.send(ThruServiceConstants.REQUEST_INVALID, getOriginalIntentBundle());
	}
}
	break;
							

// The server settings branches each allow only GET and reply through makeServerProcessorCallback,
// whose result carries a Parcelable instead of a file ID.
case ThruServiceConstants.RESOURCE_TYPE_SERVER_INFORMATION: {

	if (methodExtra.equalsIgnoreCase("GET")) {

		ServerProcessor serverprocessor = new ServerProcessor(
				getApplicationContext());

		String url = ThruServiceConstants.myMap
				.get(resource_type);
		serverprocessor.getServerInformationResult(
				makeServerProcessorCallback(),
				Uri.parse("content://" + url));
	} else {
		mCallback.send(ThruServiceConstants.REQUEST_INVALID, getOriginalIntentBundle());
	}
}
	break;

// Same shape as the server information branch; only the ServerProcessor method differs.
case ThruServiceConstants.RESOURCE_TYPE_MESSAGE_SETTINGS: {

	if (methodExtra.equalsIgnoreCase("GET")) {

		ServerProcessor serverprocessor = new ServerProcessor(
				getApplicationContext());

		String url = ThruServiceConstants.myMap
				.get(resource_type);
		serverprocessor.getMessageSettingsResult(
				makeServerProcessorCallback(),
				Uri.parse("content://" + url));
	} else {
		mCallback.send(ThruServiceConstants.REQUEST_INVALID, getOriginalIntentBundle());
	}
}
	break;

// Same shape as the server information branch, asking for password settings.
case ThruServiceConstants.RESOURCE_TYPE_PASSWORD_SETTINGS: {

	if (methodExtra.equalsIgnoreCase("GET")) {

		ServerProcessor serverprocessor = new ServerProcessor(
				getApplicationContext());

		String url = ThruServiceConstants.myMap
				.get(resource_type);
		serverprocessor.getPasswordSettingsResult(
				makeServerProcessorCallback(),
				Uri.parse("content://" + url));
	} else {
		mCallback.send(ThruServiceConstants.REQUEST_INVALID, getOriginalIntentBundle());
	}
}
	break;

// Same shape as the server information branch, asking for upload settings.
case ThruServiceConstants.RESOURCE_TYPE_UPLOAD_SETTINGS: {

	if (methodExtra.equalsIgnoreCase("GET")) {

		ServerProcessor serverprocessor = new ServerProcessor(
				getApplicationContext());

		String url = ThruServiceConstants.myMap
				.get(resource_type);
		serverprocessor.getUploadSettingsResult(
				makeServerProcessorCallback(),
				Uri.parse("content://" + url));
	} else {
		mCallback.send(ThruServiceConstants.REQUEST_INVALID, getOriginalIntentBundle());
	}
}
	break;
	
// Same shape as the server information branch, asking for mobile settings.
case ThruServiceConstants.RESOURCE_TYPE_MOBILE_SETTINGS: {

	if (methodExtra.equalsIgnoreCase("GET")) {

		ServerProcessor serverprocessor = new ServerProcessor(
				getApplicationContext());

		String url = ThruServiceConstants.myMap
				.get(resource_type);
		serverprocessor.getMobileSettingsResult(
				makeServerProcessorCallback(),
				Uri.parse("content://" + url));
	} else {
		mCallback.send(ThruServiceConstants.REQUEST_INVALID, getOriginalIntentBundle());
	}
}
	break;

// Sending a message uses the template unchanged and takes its ID and a Password extra as arguments
// to setMessage.
case ThruServiceConstants.RESOURCE_TYPE_NEW_MESSAGE:
{
	if(methodExtra.equalsIgnoreCase("POST")) {
		
        String ResourceId = mOriginalRequestIntent.getStringExtra("com.jalledex.app.service.ID_EXTRA");
			String Password = mOriginalRequestIntent.getStringExtra("Password");
			MessageProcessor mmessageprocessor = new MessageProcessor(getApplicationContext());
			String url = ThruServiceConstants.myMap.get(resource_type);
			
			mmessageprocessor.setMessage(makeMessageProcessorCallback(), Uri.parse("content://" + url), ResourceId,Password);
	}else
		mCallback.send(ThruServiceConstants.REQUEST_INVALID,getOriginalIntentBundle());
	
}
break;

// A single message supports GET, PUT and DELETE on the ID-filled template; DELETE passes only the
// Uri.
case ThruServiceConstants.RESOURCE_TYPE_MESSAGE:
{
	if(methodExtra.equalsIgnoreCase("GET")) {
		String ResourceId = mOriginalRequestIntent.getStringExtra("com.jalledex.app.service.ID_EXTRA");
		MessageProcessor mmessageprocessor = new MessageProcessor(getApplicationContext());
		String url = ThruServiceConstants.myMap.get(resource_type);
		url = url.replace("[Id]", ResourceId);
		mmessageprocessor.getMessageId(makeMessageProcessorCallback(), Uri.parse("content://" + url), ResourceId);
	}
		else if(methodExtra.equalsIgnoreCase("PUT")) {
			String ResourceId = mOriginalRequestIntent.getStringExtra("com.jalledex.app.service.ID_EXTRA");
			// DATA_EXTRA is read here as a boolean and defaults to false when absent; the discard
			// and complete branch always passes false.
			boolean cancelableExtra = mOriginalRequestIntent.getBooleanExtra("com.jalledex.app.service.DATA_EXTRA", false);
			MessageProcessor mmessageprocessor = new MessageProcessor(getApplicationContext());
			String url = ThruServiceConstants.myMap.get(resource_type);
			url = url.replace("[Id]", ResourceId);
			mmessageprocessor.updateMessage(makeMessageProcessorCallback(), Uri.parse("content://" + url), ResourceId,cancelableExtra);
		} else
			if(methodExtra.equalsIgnoreCase("DELETE")) {
			String ResourceId = mOriginalRequestIntent.getStringExtra("com.jalledex.app.service.ID_EXTRA");
			
			MessageProcessor mmessageprocessor = new MessageProcessor(getApplicationContext());
			String url = ThruServiceConstants.myMap.get(resource_type);
			url = url.replace("[Id]", ResourceId);

			mmessageprocessor.deleteMessage(makeMessageProcessorCallback(), Uri.parse("content://" + url));
			
		}
	else
		mCallback.send(ThruServiceConstants.REQUEST_INVALID,getOriginalIntentBundle());
}
break;

// Discard and complete differ only in their templates; both update the message by PUT with the
// flag set to false.
case ThruServiceConstants.RESOURCE_TYPE_DISCARD_MESSAGE:
case ThruServiceConstants.RESOURCE_TYPE_COMPLETE_MESSAGE:
{
	if(methodExtra.equalsIgnoreCase("PUT")) {
		String ResourceId = mOriginalRequestIntent.getStringExtra("com.jalledex.app.service.ID_EXTRA");
		MessageProcessor mmessageprocessor = new MessageProcessor(getApplicationContext());
		String url = ThruServiceConstants.myMap.get(resource_type);
		url = url.replace("[Id]", ResourceId);
		mmessageprocessor.updateMessage(makeMessageProcessorCallback(), Uri.parse("content://" + url), ResourceId,false);
	}
	else
		mCallback.send(ThruServiceConstants.REQUEST_INVALID,getOriginalIntentBundle());
}
break;

// Paged message listing fills [skip] and [take] from string extras, which must both be present for
// replace to succeed.
case ThruServiceConstants.RESOURCE_TYPE_CONTENT_MESSAGE:
{
	if(methodExtra.equalsIgnoreCase("GET")) {

		String skip = mOriginalRequestIntent.getStringExtra("com.jalledex.app.service.SKIP_EXTRA");
		String take = mOriginalRequestIntent.getStringExtra("com.jalledex.app.service.TAKE_EXTRA");

		MessageProcessor mmessageprocessor = new MessageProcessor(getApplicationContext());
		
		String url = ThruServiceConstants.myMap.get(resource_type);
		url = url.replace("[skip]", skip);
		url = url.replace("[take]", take);
		mmessageprocessor.getMessage(makeMessageProcessorCallback(), Uri.parse("content://" + url));
		
	}else
		mCallback.send(ThruServiceConstants.REQUEST_INVALID,getOriginalIntentBundle());
}
break;

// Listing by storage fills the [type] placeholder and then uses the same getMessage call as the
// paged listing.
case ThruServiceConstants.RESOURCE_TYPE_STORAGE_MESSAGE:
{
	if(methodExtra.equalsIgnoreCase("GET")) {

		String type = mOriginalRequestIntent.getStringExtra("com.jalledex.app.service.TYPE_EXTRA");

		MessageProcessor mmessageprocessor = new MessageProcessor(getApplicationContext());
		String url = ThruServiceConstants.myMap.get(resource_type);
		url = url.replace("[type]", type);
		mmessageprocessor.getMessage(makeMessageProcessorCallback(), Uri.parse("content://" + url));
		
	}else
		mCallback.send(ThruServiceConstants.REQUEST_INVALID,getOriginalIntentBundle());
}
break;

// All three favorite listings use GET with an empty parent ID and let the resource type pick the
// listing.
case ThruServiceConstants.RESOURCE_TYPE_CONTENT_FAVORITE:
case ThruServiceConstants.RESOURCE_TYPE_FILES_IN_FAVORITE:
case ThruServiceConstants.RESOURCE_TYPE_FOLDER_IN_FAVORITE:
{    
	if(methodExtra.equalsIgnoreCase("GET")) {
		
		FileFolderProcessor fileprocessor = new FileFolderProcessor(getApplicationContext());
		String url = ThruServiceConstants.myMap.get(resource_type);
		
		fileprocessor.getContentResultFavorite(makeFileFolderProcessorCallback(), Uri.parse("content://" + url),
				"", resource_type);
	} else {
		mCallback.send(ThruServiceConstants.REQUEST_INVALID, getOriginalIntentBundle());
	}
}
break;
			
// The queued process itself is given an upload processor and run on the shared SerialExecutor, so
// its result is reported by that process rather than by a callback made here.
case ThruServiceConstants.RESOURCE_TYPE_UPLOAD:
{
	if(methodExtra.equalsIgnoreCase("POST")) {
		SerialExecutor myExecutor = SerialExecutor.getInstance();
		p.setUploadProcessor(getApplicationContext());
		myExecutor.execute(p);
	}else
		mCallback.send(ThruServiceConstants.REQUEST_INVALID,getOriginalIntentBundle());
}
break;
// Folder creation gets the parent ID, the folder name from DATA_EXTRA and a REQUEST_ID extra; no
// callback from this class is handed to UploadProcessor.
case ThruServiceConstants.RESOURCE_TYPE_NEW_FOLDER:
{
	if(methodExtra.equalsIgnoreCase("POST")) {
		String ResourceId = mOriginalRequestIntent.getStringExtra("com.jalledex.app.service.ID_EXTRA");
		String FoldeName = mOriginalRequestIntent.getStringExtra("com.jalledex.app.service.DATA_EXTRA");
		String RequestId = mOriginalRequestIntent.getStringExtra("REQUEST_ID");	
		UploadProcessor uploadProcessor = new UploadProcessor(getApplicationContext(),RequestId);
	   
		
		uploadProcessor.newFolder(ResourceId, FoldeName);

	}else
		mCallback.send(ThruServiceConstants.REQUEST_INVALID,getOriginalIntentBundle());
}
break;

// Search is sent as POST with paging placeholders filled from SKIP_EXTRA and TAKE_EXTRA and the
// search body taken from DATA_EXTRA as JSON.
case ThruServiceConstants.RESOURCE_TYPE_SEARCH_FILE_FOLDER:
case ThruServiceConstants.RESOURCE_TYPE_SEARCH_FILE:
case ThruServiceConstants.RESOURCE_TYPE_SEARCH_FOLDER:{
        if(methodExtra.equalsIgnoreCase("POST")) {

        		String skip = mOriginalRequestIntent.getStringExtra("com.jalledex.app.service.SKIP_EXTRA");
        		String take = mOriginalRequestIntent.getStringExtra("com.jalledex.app.service.TAKE_EXTRA");
        		String extra = mOriginalRequestIntent.getStringExtra("com.jalledex.app.service.DATA_EXTRA");
              
              		JSONObject data=null;
              		try {
              			data = new JSONObject(extra);
              		} catch (JSONException e) {
              			// A body that fails to parse leaves data null, and the search is still
              			// sent with that null body.
              			e.printStackTrace();
              		}
                FileFolderProcessor mfolderprocessor = new FileFolderProcessor(getApplicationContext());
              		String url = ThruServiceConstants.myMap.get(resource_type);
              		url = url.replace("[skip]", skip);
              		url = url.replace("[take]", take);
            	mfolderprocessor.getContentResultSearch(makeFileFolderProcessorCallback(), Uri.parse("content://" + url),resource_type,data);
         } else
           {
           	mCallback.send(ThruServiceConstants.REQUEST_INVALID,getOriginalIntentBundle());
            }
        }
	break;
	
// Toggles the favorite flag of a file or folder directly over HTTP, without checking the method
// extra; DATA_EXTRA is read as a boolean that picks the File or Folder path.
case ThruServiceConstants.RESOURCE_TYPE_PUT_FAVORITE:{
			
                        		
		String ResourceId = mOriginalRequestIntent.getStringExtra("com.jalledex.app.service.ID_EXTRA");
		boolean isFile = mOriginalRequestIntent.getBooleanExtra("com.jalledex.app.service.DATA_EXTRA", false);

		// Without a network the toggle is answered as offline and the queue goes on
		if(NetworkHelper.NetworkStatus(getApplicationContext()) == false) {
			mCallback.send(ThruServiceConstants.RESPONSE_OFFLINE, getOriginalIntentBundle(ResourceId, ThruServiceConstants.RESPONSE_MESSAGE));
			// This break, like the one after a successful toggle, leaves only the switch, so
			// polity.delete still runs for this request.
			break;
		}
		// The current user's database holds the favorite state, so the record must exist locally
		// before the server is contacted.
		FileSystemInterface mFileSystem = ((ThruApplication)getApplicationContext()).getCurrentUserDataBase();
		if(ResourceId !=null){
                    	FileInfo finfo = mFileSystem.getFileOrFolderInfo(ResourceId);
                    	if(finfo != null)
                    	{
                    		String str=null; 
                    		boolean Favorite=false;
                    	    JSONObject response=null;
                    		// The local flag decides the direction: not yet a favorite sends PUT,
                    		// already a favorite sends DELETE. For ID 7 as a file, the URL is the
                    		// Favorites server base plus Favorites/File/7.
                    		if(finfo.isFavorite() == false){
                    			
                    			if(isFile == true){
                    	            str = ((ThruApplication)getApplicationContext()).getServer("Favorites") + "Favorites" + "/"+ "File" + "/" + ResourceId;
                    			}else
                    			{
                    	            str = ((ThruApplication)getApplicationContext()).getServer("Favorites") + "Favorites" + "/"+ "Folder" + "/" + ResourceId;
                    			}
                    			Favorite=true;
                    			response = HttpPutUtility.sendData(getApplicationContext(), str);
                    		}
                    		else{ 
                    		
	                   			if(isFile == true){
	                	            str = ((ThruApplication)getApplicationContext()).getServer("Favorites") + "Favorites" + "/"+ "File" + "/" + ResourceId;
	                			}else
	                			{
	                	            str = ((ThruApplication)getApplicationContext()).getServer("Favorites") + "Favorites" + "/"+ "Folder" + "/" + ResourceId;
	                			}
                    			Favorite=false;
                    			response = HttpDeleteUtility.sendData(getApplicationContext(), str);
                    		}	
                    		// A null response from the PUT or DELETE utility is taken as success;
                    		// str is always set by this point, so the outcome rests on the
                    		// response alone.
                    		if ((str != null) && (response == null)) {
                             	// On success the stored flag is flipped and saved, and Favorite in
                             	// the reply holds the new state: true after a PUT, false after a
                             	// DELETE.
                             	finfo.setInFavorite(!finfo.isFavorite());
			                    Bundle data = new Bundle();
			                 	mFileSystem.updateFileInfo(finfo);
			                	data.putParcelable("com.jalledex.app.service.ORIGINAL_INTENT_EXTRA",mOriginalRequestIntent);
			                	data.putBoolean("Favorite",Favorite);
			                	data.putString(ThruServiceHelper.EXTRA_RESULT_MESSAGE, "");
			    				mCallback.send(ThruServiceConstants.RESPONSE_CODE,data);

			    				break;
                    		} else {

		        				// A non-null response counts as a failure and is answered with
		        				// result code 1 and Favorite false.
		        				Bundle data = new Bundle();
		        				data.putParcelable("com.jalledex.app.service.ORIGINAL_INTENT_EXTRA",mOriginalRequestIntent);
		        				String result_message="";
		        				try { 
		        					// response is non-null here because this branch is reached
		        					// only with a response; its Message, if present, becomes the
		        					// result text sent with code 1.
		        					if(response.has("Message"))result_message= response.getString("Message");
		        				}  catch (Exception e) {e.printStackTrace();	}
		        				
		        				data.putBoolean("Favorite",false);
		        				data.putString(ThruServiceHelper.EXTRA_RESULT_MESSAGE, result_message);
		        				mCallback.send(1,data);
                    		}
                    	}else
                    	{
	    					// An ID with no local record is answered REQUEST_INVALID with the
	    					// result message NO.
	    					Bundle data = new Bundle();
	                	    data.putParcelable("com.jalledex.app.service.ORIGINAL_INTENT_EXTRA",mOriginalRequestIntent);
	                	    data.putString(ThruServiceHelper.EXTRA_RESULT_MESSAGE, "NO");
	    				    mCallback.send(ThruServiceConstants.REQUEST_INVALID,data);
	    						
                    	}
				} else {
						
					// A missing ID gets the same REQUEST_INVALID reply with the message NO as a
					// missing record.
					Bundle data = new Bundle();
		            data.putParcelable("com.jalledex.app.service.ORIGINAL_INTENT_EXTRA",mOriginalRequestIntent);
		            data.putString(ThruServiceHelper.EXTRA_RESULT_MESSAGE, "NO");
					mCallback.send(ThruServiceConstants.REQUEST_INVALID,data);						
				}
				
			}
			break;
								
				// Any resource type without a case here is answered REQUEST_INVALID with only the
				// original intent.
				default: {
					mCallback.send(ThruServiceConstants.REQUEST_INVALID, getOriginalIntentBundle());
				}
					break;
				}
				// Called once the request has been dispatched, whichever branch handled it or
				// rejected it.
				polity.delete();
			}
		}
		// Reached only when actualSize reports zero, so the flag is cleared after the whole queue
		// has drained.
		RUNNING = false;
	}

	/**
	 * Builds a callback for FileFolderProcessor that wraps the file ID and result message with the
	 * original intent; it reads mCallback when it fires, not when it is made.
	 */
	private FileFolderProcessorCallback makeFileFolderProcessorCallback() {
		return new FileFolderProcessorCallback() {

			@Override
			public void send(int resultCode, String fileId,
					String Resultmessage) {
				if (mCallback != null) {
					mCallback.send(resultCode,
							getOriginalIntentBundle(fileId, Resultmessage));
				}
			}
		};
	}

	/**
	 * Builds a callback for ServerProcessor that puts the result object under DATA_EXTRA and skips
	 * sending when no receiver was supplied.
	 */
	private ServerProcessorCallback makeServerProcessorCallback() {
		return new ServerProcessorCallback() {

			@Override
			public void send(int resultCode,
					android.os.Parcelable result_object, String message) {
				if (mCallback != null) {
					mCallback.send(resultCode, getOriginalIntentBundle(
							result_object, message));
				}
			}
		};
	}

	
	/**
	 * Builds a callback for MessageProcessor with the same bundle layout and null check as the
	 * file and folder callback.
	 */
	private MessageProcessorCallback makeMessageProcessorCallback() {
		return new MessageProcessorCallback() {

			@Override
			public void send(int resultCode, String fileId,
					String Resultmessage) {
				if (mCallback != null) {
					mCallback.send(resultCode,
							getOriginalIntentBundle(fileId, Resultmessage));
				}
			}
		};
	}

	/**
	 * Smallest reply bundle, holding only the original request intent; used by every
	 * REQUEST_INVALID reply that carries no message.
	 */
	protected Bundle getOriginalIntentBundle() {
		Bundle result = new Bundle();
		result.putParcelable("com.jalledex.app.service.ORIGINAL_INTENT_EXTRA",
				mOriginalRequestIntent);

		return result;
	}

	/**
	 * Adds the resource ID under ID_EXTRA and the text under EXTRA_RESULT_MESSAGE; either may be
	 * null when a caller passes null.
	 */
	protected Bundle getOriginalIntentBundle(String fileId, String Resultmessage) {
		Bundle result = new Bundle();
		result.putParcelable("com.jalledex.app.service.ORIGINAL_INTENT_EXTRA",
				mOriginalRequestIntent);
		result.putString("com.jalledex.app.service.ID_EXTRA", fileId);
		result.putString(ThruServiceHelper.EXTRA_RESULT_MESSAGE, Resultmessage);
		return result;
	}
	
	/**
	 * Progress bundle: the current position is widened from int and stored as a long while the
	 * total length stays an int, so a receiver must read DOWNLOAD_CURRENT with getLong and
	 * DOWNLOAD_LENGTH with getInt.
	 */
	protected Bundle getOriginalIntentBundle(String fileId, int Current ,int Content_Lenght,boolean download) {
		
		Bundle result = new Bundle();
		result.putParcelable("com.jalledex.app.service.ORIGINAL_INTENT_EXTRA",mOriginalRequestIntent);
		result.putString("com.jalledex.app.service.ID_EXTRA", fileId);
		result.putLong("com.jalledex.app.service.DOWNLOAD_CURRENT",Current);
		result.putInt("com.jalledex.app.service.DOWNLOAD_LENGTH",Content_Lenght);
		result.putBoolean("com.jalledex.app.service.DOWNLOAD_FINISH",download);
		
		return result;
	}

	/**
	 * Reply layout for server results, with the Parcelable placed under DATA_EXTRA beside the
	 * original intent and the message.
	 */
	protected Bundle getOriginalIntentBundle(Parcelable result_object,
			String message) {
		Bundle result = new Bundle();
		result.putParcelable("com.jalledex.app.service.ORIGINAL_INTENT_EXTRA",
				mOriginalRequestIntent);
		result.putParcelable("com.jalledex.app.service.DATA_EXTRA", result_object);
		result.putString(ThruServiceHelper.EXTRA_RESULT_MESSAGE, message);
		return result;
	}
}

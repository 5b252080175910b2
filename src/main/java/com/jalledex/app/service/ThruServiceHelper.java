/*
 * Turns app requests (folder and file listings, file and folder edits, messages, favorites,
 * search, server settings, uploads) into Intents for ThruService, wraps each in a Process and
 * queues it on ThruService.polity, starting the service when it is not marked running. Each
 * request gets a random ID that is returned to the caller. Results come back through a
 * ResultReceiver and are copied onto ACTION_REQUEST_RESULT or ACTION_REQUEST_RESULT_SEARCH
 * broadcasts, followed by an ACTION_REQUEST_REFRESH broadcast with the same ID. Downloads bypass
 * the service: AsyncTasks open the HTTP stream and register a DownloadModel in mList, and one
 * background loop reads every active stream in turn, storing blocks and broadcasting progress on
 * ACTION_REQUEST_RESULT_TRANSFER. The helper is a singleton reached only through getInstance,
 * since its constructor is private.
 */
package com.jalledex.app.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.util.Log;
import android.util.Pair;

import com.jalledex.app.ThruApplication;
import com.jalledex.app.helper.DataPercentHelper;
import com.jalledex.app.helper.NetworkHelper;
import com.jalledex.app.interfaces.FavoriteCallback;
import com.jalledex.app.interfaces.FileSystemInterface;
import com.jalledex.app.interfaces.MessageSystemInteface;
import com.jalledex.app.interfaces.UploadSystemInterface;
import com.jalledex.app.models.DownloadModel;
import com.jalledex.app.models.UploadModel;
import com.jalledex.app.rest.resource.FileInfo;
import com.jalledex.app.rest.resource.MessageInfo;
import com.jalledex.app.rest.resource.MessageSettings;
import com.jalledex.app.rest.resource.MobileSettings;
import com.jalledex.app.rest.resource.PasswordSettings;
import com.jalledex.app.rest.resource.ServerInfo;
import com.jalledex.app.rest.resource.UploadSettings;
import com.jalledex.app.schedule.Process;
import com.jalledex.app.security.AuthorizationManager;
import com.jalledex.app.utils.Contants;
import com.jalledex.app.utils.HttpDeleteUtility;
import com.jalledex.app.utils.HttpGetUtility;
import com.jalledex.app.utils.HttpPostUtility;
import com.jalledex.app.utils.HttpPutUtility;
import com.thruincandroid.application.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class ThruServiceHelper
{
	/**
	 * Broadcast actions receivers filter on: a refresh after each handled service result, transfer
	 * progress for downloads and uploads, general request results, and search results.
	 */
	public static String		ACTION_REQUEST_REFRESH				= "ACTION_REQUEST_REFRESH";
	public static String		ACTION_REQUEST_RESULT_TRANSFER		= "REQUEST_RESULT_TRANSFER";
	public static String		ACTION_REQUEST_RESULT				= "REQUEST_RESULT";
	public static String		ACTION_REQUEST_RESULT_SEARCH		= "REQUEST_RESULT_SEARCH";

	/**
	 * Extra keys on the outgoing broadcasts; EXTRA_RESULT_CODE holds the code the service passed
	 * to the ResultReceiver, or the HTTP response code on download transfer broadcasts.
	 */
	public static String		EXTRA_REQUEST_ID					= "EXTRA_REQUEST_ID";
	public static String		EXTRA_REQUEST_REFRESH				= "EXTRA_REQUEST_REFRESH";
	public static String		EXTRA_RESULT_CODE					= "EXTRA_RESULT_CODE";
	public static String		EXTRA_RESULT_MESSAGE				= "EXTRA_RESULT_MESSAGE";

	/**
	 * Key under which each Intent sent to the service carries its request ID; requests with a
	 * callback store it as a long and read it back with getLongExtra, while uploads and NewFolder
	 * store it as a string.
	 */
	public final static String	REQUEST_ID							= "REQUEST_ID";
	/**
	 * Search category sent with a search request and echoed back from the original Intent onto the
	 * search result broadcast.
	 */
	public final static String	TYPE_ID								= "TYPE_ID";

	/**
	 * The one shared helper, created lazily inside getInstance while holding lock.
	 */
	public static ThruServiceHelper	instance							= null;

	private static Object		lock								= new Object();

	/**
	 * The store interfaces below are fetched from the application in init, which runs on every
	 * getInstance call, so they follow whichever user the application currently reports.
	 */
	private Context				mContext;
	private AuthorizationManager mAuthorizationManager;
	private ThruApplication		mApp;
	private FileSystemInterface	mFileSystem;
	private UploadSystemInterface mUploadSystem;
	private MessageSystemInteface mMessageSystem;

	/**
	 * Keys removed from pendingRequests when a response of the matching kind arrives.
	 */
	private final static String	FILEHASHKEY							= "FILE_AND_FOLDER";
	private final static String	MESSAGEHASHKEY						= "MESSAGE";
	private final static String	SERVERHASHKEY						= "SERVER_SETTINGS";
	private final static String	SEARCHKEY							= "SEARCH";
	/**
	 * Number of buffer reads grouped into one stored block: loop() writes a block and records the
	 * byte count every 100 reads, and sends a progress broadcast every 25 reads in between.
	 */
	private final static int SIZE_BLOCK=100;	
	private final static int SIZE_BUFFER=4096;
	
	/**
	 * Keyed by the request-kind keys above, with request IDs as values; isRequestPending searches
	 * the values.
	 */
	private ConcurrentMap<String, Long>	pendingRequests				= new ConcurrentHashMap<String, Long>();
	/**
	 * Downloads with an open stream that loop() reads from; added by the two download tasks and
	 * removed on finish, pause or cancel. ConcurrentLinkedQueue iterators are weakly consistent,
	 * so loop() can keep iterating while other threads remove models.
	 */
	private ConcurrentLinkedQueue<DownloadModel>	mList=new ConcurrentLinkedQueue<DownloadModel>();

	/**
	 * True while no DownloadRequest loop is running; it starts true so the first download that
	 * reaches mList launches a loop. Volatile so a change made on one task thread is seen on the
	 * others.
	 */
	private volatile boolean mFinish=true;

	/**
	 * Files whose download task is still opening its connection, so not yet in mList; the value is
	 * the request ID.
	 */
	private ConcurrentMap<String, Long>	mStarting				= new ConcurrentHashMap<String, Long>();
	
	private ThruServiceHelper(Context ctx)
	{

		init(ctx);
	}

	/**
	 * Keeps only the application context, so no activity is held by the singleton; the cast
	 * requires the application class to be ThruApplication or it throws ClassCastException.
	 */
	private void init(Context ctx)
	{
		mContext = ctx.getApplicationContext();
		mApp = (ThruApplication)ctx.getApplicationContext();
		mFileSystem=mApp.getCurrentUserDataBase();
		mUploadSystem=mApp.getCurrentUserUploadSystemInterface();
		mMessageSystem=mApp.getCurrentUserMessageSystemInterface();
		mAuthorizationManager = new AuthorizationManager(ctx);
	}

	/**
	 * Creates the helper on the first call; later calls re-run init with the given context so the
	 * store interfaces are refetched. Holding lock keeps two concurrent first calls from building
	 * two helpers.
	 */
	public static ThruServiceHelper getInstance(Context ctx)
	{
		synchronized (lock)
		{
			if (instance == null)
			{
				instance = new ThruServiceHelper(ctx);
			}
			else
			{
				instance.init(ctx);
			}
		}

		return instance;
	}

	/**
	 * Low 64 bits of a random UUID, so the value may be negative; callers use it to match the
	 * EXTRA_REQUEST_ID on later broadcasts.
	 */
	private long generateRequestID()
	{
		return UUID.randomUUID().getLeastSignificantBits();
	}

	// local request check methods
	public boolean isRequestPending(long requestID)
	{
		// Searches values, not keys, because the map is keyed by request kind and holds IDs as
		// values.
		return pendingRequests.containsValue(requestID);
	}

	// *********************GET FILE SYSTEM ********************************
	
	public long getExistingFolderInformation(String FolderId)
	{
		// The listing getters all delegate to getFileSystem with a resource type and FILEHASHKEY;
		// those for a specific item pass its ID, while home, root and favorite ones pass null so
		// no ID extra is sent.
		return getFileSystem(ThruServiceConstants.RESOURCE_TYPE_EXISTING_FOLDER, FILEHASHKEY, FolderId);
	}
	public long getHomeFolderInformation()
	{
		return getFileSystem(ThruServiceConstants.RESOURCE_TYPE_HOME_FOLDER, FILEHASHKEY, null);
	}
	public long getListFilesandFoldersInsideHome()
	{
		return getFileSystem(ThruServiceConstants.RESOURCE_TYPE_FILE_FOLDER_HOME, FILEHASHKEY, null);
	}
	public long getListFilesInsideHome()
	{
		return getFileSystem(ThruServiceConstants.RESOURCE_TYPE_FILE_HOME, FILEHASHKEY, null);
	}
	public long getListFolderInsideHome()
	{
		return getFileSystem(ThruServiceConstants.RESOURCE_TYPE_FOLDER_HOME, FILEHASHKEY, null);
	}
	public long getRootFolderInformation()
	{		
		return getFileSystem(ThruServiceConstants.RESOURCE_TYPE_ROOT_FOLDER, FILEHASHKEY, null);
	}
	
	public long getListFilesandFoldersInsideRoot()
	{
		return getFileSystem(ThruServiceConstants.RESOURCE_TYPE_FILE_FOLDER_ROOT, FILEHASHKEY, null);
	}
	public long getListFilesInsideRoot()
	{
		return getFileSystem(ThruServiceConstants.RESOURCE_TYPE_FILE_ROOT, FILEHASHKEY, null);
	}
	public long getListFolderInsideRoot()
	{
		return getFileSystem(ThruServiceConstants.RESOURCE_TYPE_FOLDER_ROOT, FILEHASHKEY, null);
	}
	public long getListFilesandFoldersInsideFolder(String FolderId)
	{
		return getFileSystem(ThruServiceConstants.RESOURCE_TYPE_FILE_FOLDER_FOLDER, FILEHASHKEY, FolderId);
	}
	public long getListFilesInsideFolder(String FolderId)
	{
		return getFileSystem(ThruServiceConstants.RESOURCE_TYPE_FILE_FOLDER, FILEHASHKEY, FolderId);
	}
	public long getListFolderInsideFolder(String FolderId)
	{
		return getFileSystem(ThruServiceConstants.RESOURCE_TYPE_FOLDER_FOLDER, FILEHASHKEY, FolderId);
	}
	public long getExistingFileInformation(String FileId)
	{
		return getFileSystem(ThruServiceConstants.RESOURCE_TYPE_FILE, FILEHASHKEY, FileId);
	}
	
	/**
	 * Queues a POST with resource type RESOURCE_TYPE_NEW_FILE and the item's ID; the response is
	 * broadcast the same way as a listing response.
	 */
	public long newFolderInformation(FileInfo file)
	{
		long requestID = generateRequestID();

		ResultReceiver serviceCallback = new ResultReceiver(null)
		{
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData)
			{
				handleGetFileSystemResponse(resultCode, resultData, FILEHASHKEY);
			}
		};

		Intent intent = new Intent(mContext, ThruService.class);
		intent.putExtra("com.jalledex.app.service.METHOD_EXTRA", "POST");
		intent.putExtra("com.jalledex.app.service.RESOURCE_TYPE_EXTRA", ThruServiceConstants.RESOURCE_TYPE_NEW_FILE);
		intent.putExtra("com.jalledex.app.service.SERVICE_CALLBACK", serviceCallback);
		intent.putExtra(ThruServiceHelper.REQUEST_ID, requestID);
		intent.putExtra("com.jalledex.app.service.ID_EXTRA", file.getFileId());
		
		createProcess(requestID, intent, true, null, null);

		return requestID;
	}
	/**
	 * Same flow as newFolderInformation, but a PUT on RESOURCE_TYPE_EXISTING_FOLDER using the
	 * FileInfo's ID.
	 */
	public long updateFolderInformation(FileInfo file)
	{
		long requestID = generateRequestID();

		ResultReceiver serviceCallback = new ResultReceiver(null)
		{
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData)
			{
				handleGetFileSystemResponse(resultCode, resultData, FILEHASHKEY);
			}
		};

		Intent intent = new Intent(mContext, ThruService.class);
		intent.putExtra("com.jalledex.app.service.METHOD_EXTRA", "PUT");
		intent.putExtra("com.jalledex.app.service.RESOURCE_TYPE_EXTRA", ThruServiceConstants.RESOURCE_TYPE_EXISTING_FOLDER);
		intent.putExtra("com.jalledex.app.service.SERVICE_CALLBACK", serviceCallback);
		intent.putExtra(ThruServiceHelper.REQUEST_ID, requestID);
		intent.putExtra("com.jalledex.app.service.ID_EXTRA", file.getFileId());
		
		createProcess(requestID, intent, true, null, null);

		return requestID;
	}
	
	/**
	 * DELETE on RESOURCE_TYPE_EXISTING_FOLDER; the folder ID is passed directly as a string.
	 */
	public long deleteFolderInformation(String file)
	{
		long requestID = generateRequestID();

		ResultReceiver serviceCallback = new ResultReceiver(null)
		{
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData)
			{
				handleGetFileSystemResponse(resultCode, resultData, FILEHASHKEY);
			}
		};

		Intent intent = new Intent(mContext, ThruService.class);
		intent.putExtra("com.jalledex.app.service.METHOD_EXTRA", "DELETE");
		intent.putExtra("com.jalledex.app.service.RESOURCE_TYPE_EXTRA", ThruServiceConstants.RESOURCE_TYPE_EXISTING_FOLDER);
		intent.putExtra("com.jalledex.app.service.SERVICE_CALLBACK", serviceCallback);
		intent.putExtra(ThruServiceHelper.REQUEST_ID, requestID);
		intent.putExtra("com.jalledex.app.service.ID_EXTRA", file);
		
		createProcess(requestID, intent, true, null, null);

		return requestID;
	}
	
	/**
	 * PUT on RESOURCE_TYPE_FILE with the FileInfo's ID; otherwise identical to
	 * updateFolderInformation.
	 */
	public long updateFileInformation(FileInfo file)
	{
		long requestID = generateRequestID();

		ResultReceiver serviceCallback = new ResultReceiver(null)
		{
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData)
			{
				handleGetFileSystemResponse(resultCode, resultData, FILEHASHKEY);
			}
		};

		Intent intent = new Intent(mContext, ThruService.class);
		intent.putExtra("com.jalledex.app.service.METHOD_EXTRA", "PUT");
		intent.putExtra("com.jalledex.app.service.RESOURCE_TYPE_EXTRA", ThruServiceConstants.RESOURCE_TYPE_FILE);
		intent.putExtra("com.jalledex.app.service.SERVICE_CALLBACK", serviceCallback);
		intent.putExtra(ThruServiceHelper.REQUEST_ID, requestID);
		intent.putExtra("com.jalledex.app.service.ID_EXTRA", file.getFileId());
		
		createProcess(requestID, intent, true, null, null);

		return requestID;
	}
	
	/**
	 * DELETE on RESOURCE_TYPE_FILE; UploadCancel also calls this to remove a partly uploaded file
	 * from the server.
	 */
	public long deleteFileInformation(String file)
	{
		long requestID = generateRequestID();

		ResultReceiver serviceCallback = new ResultReceiver(null)
		{
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData)
			{
				handleGetFileSystemResponse(resultCode, resultData, FILEHASHKEY);
			}
		};

		Intent intent = new Intent(mContext, ThruService.class);
		intent.putExtra("com.jalledex.app.service.METHOD_EXTRA", "DELETE");
		intent.putExtra("com.jalledex.app.service.RESOURCE_TYPE_EXTRA", ThruServiceConstants.RESOURCE_TYPE_FILE);
		intent.putExtra("com.jalledex.app.service.SERVICE_CALLBACK", serviceCallback);
		intent.putExtra(ThruServiceHelper.REQUEST_ID, requestID);
		intent.putExtra("com.jalledex.app.service.ID_EXTRA", file);
		
		createProcess(requestID, intent, true, null, null);

		return requestID;
	}

	/**
	 * Shared GET path: builds the service Intent with method, resource type, callback and request
	 * ID, adds ID_EXTRA only when FolderId is non-null, and queues it as an atomic Process. The
	 * callback captures fileHashkey so the handler removes the matching pendingRequests entry.
	 */
	private long getFileSystem(int Resource, final String fileHashkey, String FolderId)
	{
			long requestID = generateRequestID();

			// Built with a null Handler, so onReceiveResult runs on whichever thread delivers the
			// result instead of being posted to the main thread.
			ResultReceiver serviceCallback = new ResultReceiver(null)
			{
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData)
				{
					handleGetFileSystemResponse(resultCode, resultData, fileHashkey);
				}
			};

			Intent intent = new Intent(mContext, ThruService.class);
			intent.putExtra("com.jalledex.app.service.METHOD_EXTRA", "GET");
			intent.putExtra("com.jalledex.app.service.RESOURCE_TYPE_EXTRA", Resource);
			intent.putExtra("com.jalledex.app.service.SERVICE_CALLBACK", serviceCallback);
			intent.putExtra(ThruServiceHelper.REQUEST_ID, requestID);
			if (FolderId != null)
			{
				intent.putExtra("com.jalledex.app.service.ID_EXTRA", FolderId);
			}
			createProcess(requestID, intent, true, null, null);
			
			return requestID;
	}

	/**
	 * Relies on the service returning the Intent it was given under ORIGINAL_INTENT_EXTRA; without
	 * it nothing is broadcast. With it, the request ID is recovered (0 if absent), a result
	 * broadcast with the code and the returned ID goes out, then the refresh broadcast with the
	 * result message.
	 */
	private void handleGetFileSystemResponse(int resultCode, Bundle resultData, String filehashkey)
	{
		Intent origIntent = resultData.getParcelable("com.jalledex.app.service.ORIGINAL_INTENT_EXTRA");

		if (origIntent != null)
		{
			long requestID = origIntent.getLongExtra(REQUEST_ID, 0);
			pendingRequests.remove(filehashkey);
			Intent resultBroadcast = new Intent(ACTION_REQUEST_RESULT);
			resultBroadcast.putExtra(EXTRA_REQUEST_ID, requestID);
			resultBroadcast.putExtra(EXTRA_RESULT_CODE, resultCode);
			resultBroadcast.putExtra("com.jalledex.app.service.ID_EXTRA",resultData.getString("com.jalledex.app.service.ID_EXTRA"));
		
			mContext.sendBroadcast(resultBroadcast);
			// The refresh broadcast is sent after the result broadcast and carries the same ID and
			// code plus the message text.
			sendBroadcastRefresh(requestID, resultCode, resultData.getString(EXTRA_RESULT_MESSAGE));
		}
	}
	
	// ******************STARTUP INFO ******************************
	
	public long getServerInformation()
	{
		return getServerService(ThruServiceConstants.RESOURCE_TYPE_SERVER_INFORMATION, SERVERHASHKEY);
	}

	/**
	 * The callback captures Resource so the response handler knows which typed payload to copy;
	 * the request is queued as an atomic GET with no ID extra.
	 */
	private long getServerService(final int Resource, final String fileHashkey)
	{
		ResultReceiver serviceCallback = new ResultReceiver(null)
		{
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData)
			{
				handleGetServerServiceResponse(resultCode, resultData, SERVERHASHKEY, Resource);
			}
		};

		long requestID = generateRequestID();

		Intent intent = new Intent(mContext, ThruService.class);
		intent.putExtra("com.jalledex.app.service.METHOD_EXTRA", "GET");
		intent.putExtra("com.jalledex.app.service.RESOURCE_TYPE_EXTRA", Resource);
		intent.putExtra("com.jalledex.app.service.SERVICE_CALLBACK", serviceCallback);
		intent.putExtra(ThruServiceHelper.REQUEST_ID, requestID);
		
		createProcess(requestID, intent, true, null, null);

		return requestID;
	}

	/**
	 * Copies the parcelable DATA_EXTRA onto the broadcast through a local of the type matching the
	 * resource; a resource type without a case sends a broadcast with no data.
	 */
	private void handleGetServerServiceResponse(int resultCode, Bundle resultData, String hashkey, int Resource)
	{
		Intent origIntent = resultData.getParcelable("com.jalledex.app.service.ORIGINAL_INTENT_EXTRA");

		if (origIntent != null)
		{
			long requestID = origIntent.getLongExtra(REQUEST_ID, 0);
			pendingRequests.remove(hashkey);
			Intent resultBroadcast = new Intent(ACTION_REQUEST_RESULT);
			resultBroadcast.putExtra(EXTRA_REQUEST_ID, requestID);
			resultBroadcast.putExtra(EXTRA_RESULT_CODE, resultCode);

			switch (Resource)
			{
			case ThruServiceConstants.RESOURCE_TYPE_SERVER_INFORMATION:
			{
				ServerInfo serverinfo=resultData.getParcelable("com.jalledex.app.service.DATA_EXTRA");
				resultBroadcast.putExtra("com.jalledex.app.service.DATA_EXTRA",serverinfo);
				break;
			}
			case ThruServiceConstants.RESOURCE_TYPE_MESSAGE_SETTINGS:
			{
				MessageSettings mesagge=resultData.getParcelable("com.jalledex.app.service.DATA_EXTRA");
				resultBroadcast.putExtra("com.jalledex.app.service.DATA_EXTRA",mesagge);
				break;
			}
			case ThruServiceConstants.RESOURCE_TYPE_PASSWORD_SETTINGS:
			{
				PasswordSettings password= resultData.getParcelable("com.jalledex.app.service.DATA_EXTRA");
				resultBroadcast.putExtra("com.jalledex.app.service.DATA_EXTRA",password);
				break;
			}
			case ThruServiceConstants.RESOURCE_TYPE_UPLOAD_SETTINGS:
			{
				UploadSettings upload=resultData.getParcelable("com.jalledex.app.service.DATA_EXTRA");
				resultBroadcast.putExtra("com.jalledex.app.service.DATA_EXTRA",upload);
				break;
			}
			case ThruServiceConstants.RESOURCE_TYPE_MOBILE_SETTINGS:
			{
				MobileSettings mobile= resultData.getParcelable("com.jalledex.app.service.DATA_EXTRA");
				resultBroadcast.putExtra("com.jalledex.app.service.DATA_EXTRA",mobile);
				break;
			}
			default:
				break;
			}

			mContext.sendBroadcast(resultBroadcast);
			sendBroadcastRefresh(requestID, resultCode, resultData.getString(EXTRA_RESULT_MESSAGE));
		}
	}

	//***************** MESSAGE INFO ******************************
	public long newMessage(MessageInfo message,String password)
	{
		long requestID = generateRequestID();
		// The message is stored locally first, and the ID returned by the local store is what the
		// service receives under ID_EXTRA.
		String messageId= mMessageSystem.insertMessage(message,true);
		ResultReceiver serviceCallback = new ResultReceiver(null)
		{
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData)
			{
				handleGetMessageInfoResponse(resultCode, resultData,MESSAGEHASHKEY);
			}
		};

		Intent intent = new Intent(mContext, ThruService.class);
		intent.putExtra("com.jalledex.app.service.METHOD_EXTRA", "POST");
		intent.putExtra("com.jalledex.app.service.RESOURCE_TYPE_EXTRA", ThruServiceConstants.RESOURCE_TYPE_NEW_MESSAGE);
		intent.putExtra("com.jalledex.app.service.SERVICE_CALLBACK", serviceCallback);
		intent.putExtra(ThruServiceHelper.REQUEST_ID, requestID);
		intent.putExtra("com.jalledex.app.service.ID_EXTRA", messageId);
		// The password extra is added only when a password is given, so its absence is how a
		// request without one is sent.
		if(password!=null)
			intent.putExtra("Password",password);
		
		createProcess(requestID, intent, true, null, null);

		return requestID;
		
	}
	/**
	 * GET for one message with DATA_EXTRA false; the same false flag goes with deleteMessage and
	 * updateMessageInformation.
	 */
	public long getMessage(String MessageId)
	{				
			long requestID = generateRequestID();

			ResultReceiver serviceCallback = new ResultReceiver(null)
			{
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData)
				{
					handleGetMessageInfoResponse(resultCode, resultData,MESSAGEHASHKEY);
				}
			};

			Intent intent = new Intent(mContext, ThruService.class);
			intent.putExtra("com.jalledex.app.service.METHOD_EXTRA", "GET");
			intent.putExtra("com.jalledex.app.service.RESOURCE_TYPE_EXTRA", ThruServiceConstants.RESOURCE_TYPE_MESSAGE);
			intent.putExtra("com.jalledex.app.service.SERVICE_CALLBACK", serviceCallback);
			intent.putExtra(ThruServiceHelper.REQUEST_ID, requestID);
			intent.putExtra("com.jalledex.app.service.DATA_EXTRA",false);
			intent.putExtra("com.jalledex.app.service.ID_EXTRA", MessageId);
			
			createProcess(requestID, intent, true, null, null);

			return requestID;		
	}
	/**
	 * DELETE on RESOURCE_TYPE_MESSAGE; the broadcast includes the result message through
	 * handleGetMessageInfoResponse.
	 */
	public long deleteMessage(String message)
	{
		long requestID = generateRequestID();

		ResultReceiver serviceCallback = new ResultReceiver(null)
		{
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData)
			{
				handleGetMessageInfoResponse(resultCode, resultData,MESSAGEHASHKEY);
			}
		};

		Intent intent = new Intent(mContext, ThruService.class);
		intent.putExtra("com.jalledex.app.service.METHOD_EXTRA", "DELETE");
		intent.putExtra("com.jalledex.app.service.RESOURCE_TYPE_EXTRA", ThruServiceConstants.RESOURCE_TYPE_MESSAGE);
		intent.putExtra("com.jalledex.app.service.SERVICE_CALLBACK", serviceCallback);
		intent.putExtra(ThruServiceHelper.REQUEST_ID, requestID);
		intent.putExtra("com.jalledex.app.service.DATA_EXTRA",false);
		intent.putExtra("com.jalledex.app.service.ID_EXTRA", message);
		createProcess(requestID, intent, true, null, null);

		return requestID;
	}
	/**
	 * The response goes through handleGetFileSystemResponse, so its result broadcast carries the
	 * returned ID but, unlike the other message requests, no result message or REFRESH extra.
	 */
	public long updateMessageInformation(MessageInfo message)
	{
		long requestID = generateRequestID();

		ResultReceiver serviceCallback = new ResultReceiver(null)
		{
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData)
			{
				handleGetFileSystemResponse(resultCode, resultData, MESSAGEHASHKEY);
			}
		};

		Intent intent = new Intent(mContext, ThruService.class);
		intent.putExtra("com.jalledex.app.service.METHOD_EXTRA", "PUT");
		intent.putExtra("com.jalledex.app.service.RESOURCE_TYPE_EXTRA", ThruServiceConstants.RESOURCE_TYPE_MESSAGE);
		intent.putExtra("com.jalledex.app.service.SERVICE_CALLBACK", serviceCallback);
		intent.putExtra(ThruServiceHelper.REQUEST_ID, requestID);
		intent.putExtra("com.jalledex.app.service.DATA_EXTRA", false);
		intent.putExtra("com.jalledex.app.service.ID_EXTRA", message.getMessageId());
		
		createProcess(requestID, intent, true, null, null);

		return requestID;
	}
	/**
	 * The same PUT as updateMessageInformation, differing only in DATA_EXTRA being true.
	 */
	public long updateMessageInformationExpired(MessageInfo message)
	{
		long requestID = generateRequestID();

		ResultReceiver serviceCallback = new ResultReceiver(null)
		{
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData)
			{
				handleGetFileSystemResponse(resultCode, resultData, MESSAGEHASHKEY);
			}
		};

		Intent intent = new Intent(mContext, ThruService.class);
		intent.putExtra("com.jalledex.app.service.METHOD_EXTRA", "PUT");
		intent.putExtra("com.jalledex.app.service.RESOURCE_TYPE_EXTRA", ThruServiceConstants.RESOURCE_TYPE_MESSAGE);
		intent.putExtra("com.jalledex.app.service.SERVICE_CALLBACK", serviceCallback);
		intent.putExtra(ThruServiceHelper.REQUEST_ID, requestID);
		intent.putExtra("com.jalledex.app.service.DATA_EXTRA", true);
		intent.putExtra("com.jalledex.app.service.ID_EXTRA", message.getMessageId());
		
		createProcess(requestID, intent, true, null, null);

		return requestID;
	}
	
	/**
	 * PUT with RESOURCE_TYPE_DISCARD_MESSAGE and the message ID; no DATA_EXTRA is sent.
	 */
	public long DiscardMessage(String MessageId)
	{				
			long requestID = generateRequestID();

			ResultReceiver serviceCallback = new ResultReceiver(null)
			{
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData)
				{
					handleGetMessageInfoResponse(resultCode, resultData,MESSAGEHASHKEY);
				}
			};

			Intent intent = new Intent(mContext, ThruService.class);
			intent.putExtra("com.jalledex.app.service.METHOD_EXTRA", "PUT");
			intent.putExtra("com.jalledex.app.service.RESOURCE_TYPE_EXTRA", ThruServiceConstants.RESOURCE_TYPE_DISCARD_MESSAGE);
			intent.putExtra("com.jalledex.app.service.SERVICE_CALLBACK", serviceCallback);
			intent.putExtra(ThruServiceHelper.REQUEST_ID, requestID);
			intent.putExtra("com.jalledex.app.service.ID_EXTRA", MessageId);
			createProcess(requestID, intent, true, null, null);

			return requestID;		
	}

	/**
	 * PUT with RESOURCE_TYPE_COMPLETE_MESSAGE; otherwise the same as DiscardMessage.
	 */
	public long CompleteMessage(String MessageId)
	{				
			long requestID = generateRequestID();

			ResultReceiver serviceCallback = new ResultReceiver(null)
			{
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData)
				{
					handleGetMessageInfoResponse(resultCode, resultData,MESSAGEHASHKEY);
				}
			};

			Intent intent = new Intent(mContext, ThruService.class);
			intent.putExtra("com.jalledex.app.service.METHOD_EXTRA", "PUT");
			intent.putExtra("com.jalledex.app.service.RESOURCE_TYPE_EXTRA", ThruServiceConstants.RESOURCE_TYPE_COMPLETE_MESSAGE);
			intent.putExtra("com.jalledex.app.service.SERVICE_CALLBACK", serviceCallback);
			intent.putExtra(ThruServiceHelper.REQUEST_ID, requestID);
			intent.putExtra("com.jalledex.app.service.ID_EXTRA", MessageId);
			createProcess(requestID, intent, true, null, null);

			return requestID;		
	}
	
	/**
	 * skip and take are passed through unchanged as strings under SKIP_EXTRA and TAKE_EXTRA.
	 */
	public long getListMessage(String skip,String take)
	{				
			long requestID = generateRequestID();

			ResultReceiver serviceCallback = new ResultReceiver(null)
			{
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData)
				{
					handleGetMessageInfoResponse(resultCode, resultData,MESSAGEHASHKEY);
				}
			};

			Intent intent = new Intent(mContext, ThruService.class);
			intent.putExtra("com.jalledex.app.service.METHOD_EXTRA", "GET");
			intent.putExtra("com.jalledex.app.service.RESOURCE_TYPE_EXTRA", ThruServiceConstants.RESOURCE_TYPE_CONTENT_MESSAGE);
			intent.putExtra("com.jalledex.app.service.SERVICE_CALLBACK", serviceCallback);
			intent.putExtra(ThruServiceHelper.REQUEST_ID, requestID);
			intent.putExtra("com.jalledex.app.service.SKIP_EXTRA", skip);	
			intent.putExtra("com.jalledex.app.service.TAKE_EXTRA", take);			
			createProcess(requestID, intent, true, null, null);

			return requestID;		
	}
	
	/**
	 * GET with RESOURCE_TYPE_STORAGE_MESSAGE; the type string goes under TYPE_EXTRA.
	 */
	public long getProjectMessageStore(String type)
	{				
			long requestID = generateRequestID();

			ResultReceiver serviceCallback = new ResultReceiver(null)
			{
				@Override
				protected void onReceiveResult(int resultCode, Bundle resultData)
				{
					handleGetMessageInfoResponse(resultCode, resultData,MESSAGEHASHKEY);
				}
			};

			Intent intent = new Intent(mContext, ThruService.class);
			intent.putExtra("com.jalledex.app.service.METHOD_EXTRA", "GET");
			intent.putExtra("com.jalledex.app.service.RESOURCE_TYPE_EXTRA", ThruServiceConstants.RESOURCE_TYPE_STORAGE_MESSAGE);
			intent.putExtra("com.jalledex.app.service.SERVICE_CALLBACK", serviceCallback);
			intent.putExtra(ThruServiceHelper.REQUEST_ID, requestID);
			intent.putExtra("com.jalledex.app.service.TYPE_EXTRA", type);		
			createProcess(requestID, intent, true, null, null);

			return requestID;		
	}
	

	/**
	 * Like the file-system handler, but ID_EXTRA is copied only when the service returned one, and
	 * the result message and REFRESH 0 are added to the result broadcast as well.
	 */
	private void handleGetMessageInfoResponse(int resultCode, Bundle resultData, String hashkey)
	{
		Intent origIntent = resultData.getParcelable("com.jalledex.app.service.ORIGINAL_INTENT_EXTRA");

		if (origIntent != null)
		{
			long requestID = origIntent.getLongExtra(REQUEST_ID, 0);
			pendingRequests.remove(hashkey);
			Intent resultBroadcast = new Intent(ACTION_REQUEST_RESULT);
			resultBroadcast.putExtra(EXTRA_REQUEST_ID, requestID);
			resultBroadcast.putExtra(EXTRA_RESULT_CODE, resultCode);

			if(resultData.containsKey("com.jalledex.app.service.ID_EXTRA"))
			resultBroadcast.putExtra("com.jalledex.app.service.ID_EXTRA",resultData.getString("com.jalledex.app.service.ID_EXTRA"));
			
			resultBroadcast.putExtra(EXTRA_RESULT_MESSAGE, resultData.getString(EXTRA_RESULT_MESSAGE));

			resultBroadcast.putExtra("com.jalledex.app.service.REFRESH", 0);

			mContext.sendBroadcast(resultBroadcast);

			sendBroadcastRefresh(requestID, resultCode, resultData.getString(EXTRA_RESULT_MESSAGE));
		}
	}
	
	//************************************************************************************************
	
	private void sendBroadcastRefresh(long requestID, int resultCode, String resultMessage)
	{
		// Besides following each service result, this broadcast is used by DownloadFileTask to
		// report a server error or unreachable server, with code 0 and the text as message.
		Intent resultBroadcastRefresh = new Intent(ACTION_REQUEST_REFRESH);
		resultBroadcastRefresh.putExtra(EXTRA_REQUEST_ID, requestID);
		resultBroadcastRefresh.putExtra(EXTRA_RESULT_CODE, resultCode);
		resultBroadcastRefresh.putExtra(EXTRA_RESULT_MESSAGE, resultMessage);
		mContext.sendBroadcast(resultBroadcastRefresh);
	}

	/**
	 * Marks each matching model PAUSED and drops it from mList; the stored status becomes PAUSED
	 * even when no model matched.
	 */
	public void DownloadPause(final String FileId)
	{
		for(DownloadModel model: mList)
		{
			if(model.getFileId().equals(FileId))
			{
				// Setting the status first means a loop pass still holding this model skips it,
				// because loop() reads only DOWNLOADING models.
				model.setStatus(DownloadModel.FileDownloadStatus.PAUSED);
				mList.remove(model);
			}
			
		}
		mFileSystem.updateFileOrFolderStatus(FileId,FileInfo.FileStatus.PAUSED);
	}
	/**
	 * Pauses every model in mList and stores PAUSED for each; loop() calls this when transfers are
	 * no longer allowed, which empties mList and ends the loop.
	 */
	public void DownloadAllPause()
	{
		if(mList!=null)
		{		
			for(DownloadModel model: mList)
			{
				model.setStatus(DownloadModel.FileDownloadStatus.PAUSED);
				mFileSystem.updateFileOrFolderStatus(model.getFileId(),FileInfo.FileStatus.PAUSED);
				mList.remove(model);
			}
		}
	}
	
	/**
	 * Returns -1 when transfers aren't allowed or the file is already starting or downloading,
	 * else a new request ID. Transfers are allowed when a network is up and either the
	 * pause-on-mobile-data setting is off, or it is on and Wi-Fi is connected.
	 */
	public long DownloadResume(final String FileId, final String FileName, final String option)
	{	
		long requestID=-1;
		if(NetworkHelper.NetworkStatus(mContext)&&((mApp.getLocalSettings().isPauseDownloadsUploadsIn3G() && NetworkHelper.WifiNetworkStatus(mContext))||!mApp.getLocalSettings().isPauseDownloadsUploadsIn3G()))
		{
			if(!isDownloading(FileId))
			{
				requestID = generateRequestID();
				// Recorded before the task runs, so a second resume or download of the same file
				// counts as busy while this one connects.
				mStarting.put(FileId, requestID);
				new DownloadResumeFileTask().execute(FileId, String.valueOf(requestID),FileName,option);
			}
		}
		return requestID;
	}

	/**
	 * Stops and removes matching models, deletes stored content on a separate thread, and sets the
	 * status to DONE at once, so the status can change before the content is gone.
	 */
	public void DownloadCancel(String FileId)
	{
		for(DownloadModel model: mList)
		{
			if(model.getFileId().equals(FileId))
			{
				model.setStatus(DownloadModel.FileDownloadStatus.CANCEL);
				mList.remove(model);
			}
		}
		// A local Thread subclass that carries the file ID in a field so run() can delete that
		// file's stored content.
		class DeleteFileContent extends Thread
		{
			private String mFileId;
			public DeleteFileContent(String fileId)
			{
				mFileId=fileId;
			}
			@Override
			public void run() 
			{
				mFileSystem.deleteFileContent(mFileId);
			}
		}
		new DeleteFileContent(FileId).start();
		mFileSystem.updateFileOrFolderStatus(FileId,FileInfo.FileStatus.DONE);
		
	}
	
	/**
	 * For a matching queued upload: if it is the current one, CURRENT_UPLOAD's flag becomes false;
	 * then PAUSED is stored and the model leaves LIST_UPLOAD. The calling thread then sleeps one
	 * second for each match.
	 */
	public void UploadPause(final String FileId)
	{		
		for(UploadModel model: UploadProcessor.LIST_UPLOAD)
		{
			if(model.getId().equals(FileId))
			{
				if(UploadProcessor.CURRENT_UPLOAD!=null && UploadProcessor.CURRENT_UPLOAD.first.equals(FileId))
				{
					// Pair is immutable, so a new Pair with the same ID and false replaces the
					// shared one.
					UploadProcessor.CURRENT_UPLOAD = new Pair<String, Boolean>(FileId, false);
				}
				mUploadSystem.updateStatus(FileId,UploadModel.FileUploadStatus.PAUSED);
				UploadProcessor.LIST_UPLOAD.remove(model);
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{}
			}			
		}
	}
	
	/**
	 * Same steps as UploadPause for every queued upload, without the sleep.
	 */
	public void UploadAllPause()
	{
		if(UploadProcessor.LIST_UPLOAD!=null)
		{
			for(UploadModel model: UploadProcessor.LIST_UPLOAD)
			{				
				if(UploadProcessor.CURRENT_UPLOAD!=null && UploadProcessor.CURRENT_UPLOAD.first.equals(model.getId()))
				{
					UploadProcessor.CURRENT_UPLOAD = new Pair<String, Boolean>(model.getId(), false);
				}
				mUploadSystem.updateStatus(model.getId(),UploadModel.FileUploadStatus.PAUSED);				
				UploadProcessor.LIST_UPLOAD.remove(model);				
			}
		}
	}
	
	/**
	 * Unless the keep-partially-uploaded setting is on, a server file ID recorded on the model
	 * (non-null and non-empty) is removed through deleteFileInformation, which queues a DELETE.
	 * The local upload record is deleted either way. The model must exist in the store, since its
	 * fields are read without a null check.
	 */
	public void UploadCancel(final String localId)
	{		
		UploadModel model= mUploadSystem.getUploadModel(localId);	
		if(!(mApp.getLocalSettings().isKeepPartiallyUploaded()))
		{
			if(model.getFileId()!=null && !model.getFileId().equals(""))
				deleteFileInformation(model.getFileId());
		}
		mUploadSystem.deleteUploadModel(localId);
	}
	
	/**
	 * True as soon as one queued upload has this local ID; false for an empty queue.
	 */
	public boolean isUploading(String localId)
	{
		boolean exist=false;
		for(UploadModel model: UploadProcessor.LIST_UPLOAD)
		{
			exist=model.getId().equals(localId);
			if(exist)
				return exist;						
		}
		return exist;
	}
	

	/**
	 * Unlike DownloadCancel, this stores DELETE as the status and does not delete stored content
	 * itself.
	 */
	public void DownloadAllCancel()
	{
		for(DownloadModel model: mList)
		{
			model.setStatus(DownloadModel.FileDownloadStatus.CANCEL);
			mFileSystem.updateFileOrFolderStatus(model.getFileId(),FileInfo.FileStatus.DELETE);
			mList.remove(model);
		}
	}
	
	/**
	 * A file counts as busy both while its task is still connecting (mStarting) and once its model
	 * is in mList; the tasks add to mList before leaving mStarting, so there is no gap between the
	 * two.
	 */
	public boolean isDownloading(String FileId)
	{
		if(mStarting.containsKey(FileId))
			return true;
		boolean exist=false;
		for(DownloadModel model: mList)
		{
			exist=model.getFileId().equals(FileId);
			if(exist)
				return exist;						
		}
		return exist;
	}
	
	/**
	 * Returns a new request ID when the download starts, else FILE_DOWNLOADING if the file is
	 * busy, NOT_NETWORK with no connection, or NOT_WIFI when the mobile-data pause setting is on
	 * and Wi-Fi is off.
	 */
	public long DownloadFile(final String FileId,final String FileName,final String option )
	{
		long requestID=Contants.ERRORS.FILE_DOWNLOADING;
		if(!isDownloading(FileId))
		{
			if(NetworkHelper.NetworkStatus(mContext))
			{
				if((mApp.getLocalSettings().isPauseDownloadsUploadsIn3G() && NetworkHelper.WifiNetworkStatus(mContext))||!mApp.getLocalSettings().isPauseDownloadsUploadsIn3G())
				{
					requestID = generateRequestID();
					// The stored status becomes GET and the file is marked starting before the
					// task is queued, so isDownloading is already true on return.
					mFileSystem.updateFileOrFolderStatus(FileId, FileInfo.FileStatus.GET);
					mStarting.put(FileId, requestID);
					
					new DownloadFileTask().execute(FileId, String.valueOf(requestID),FileName,option);
				}
				else
					requestID=Contants.ERRORS.NOT_WIFI; //downloads paused on mobile data
			}
			else
				requestID=Contants.ERRORS.NOT_NETWORK; //no internet error
		}
		return requestID;		 	
	}
	
	/**
	 * Runs loop() on a background thread. mFinish is cleared before and set again on that thread
	 * once the loop ends, so the next queued task that adds a download sees it and starts a new
	 * loop; only one drain loop is started at a time.
	 */
	private class DownloadRequest extends AsyncTask<String, Void, Void>
	{
		@Override
		protected void onPreExecute()
		{		
			mFinish=false;		
		}
		@Override
		protected Void doInBackground( String... urls)
		{					
			loop();
			mFinish=true;
			return null;
		}
		@Override
		protected void onPostExecute(Void result)
		{
			mFinish=true;
		}
	}
	
	/**
	 * Arguments in order: file ID, request ID as a string, file name, operation type. It asks the
	 * server to continue from the stored byte count; if the response lacks a usable content length
	 * or the file's size is unknown, it hands off to DownloadFileTask with the same request ID to
	 * start over.
	 */
	private class DownloadResumeFileTask extends AsyncTask<String, Void, Void>
	{
		@Override
		protected Void doInBackground(String... file)
		{
			String FileId=file[0];
			String requestId=file[1];
			String fileName=file[2];
			String option=file[3];
			
			try
			{
				// Log-operation ID from an earlier attempt, sent as logOpID; replaced below by the
				// server's X-FileSystemLogOpID header when one is present.
				String logId=mFileSystem.getLogOperationId(FileId);
				
				// Bytes already stored for this file; it becomes the model's starting count and is
				// also sent as the offset.
				int file_count=mFileSystem.getDownloadCount(FileId);
				// The stored block index is scaled by the reads per block to become the model's read
				// index. For example, a stored 3 gives a starting index of 300, so block 4 comes next.
				int file_index= mFileSystem.getLastDonwloadIndex(FileId)*SIZE_BLOCK;
				FileInfo fileInfo=mFileSystem.getFileOrFolderInfo(FileId);
				long file_size= fileInfo.getSize();
				String mode="applet";
				String appletAction="download%20file";
				String accessToken = mAuthorizationManager.getAccessToken();
				URL url = new URL(String.format(mApp.getServerPath() + "/DownloadEx.aspx?mode=%s&appletAction=%s&offset=%s&FileIDList=%s&InternalUpload_AppletUID=%s&logOpID=%s",
						mode, appletAction, mFileSystem.getDownloadCount(FileId), FileId, accessToken, logId));
				
				URLConnection ucon = url.openConnection();
				HttpURLConnection httpConnection = (HttpURLConnection) ucon;
			
				int file_content_length=-1;
				int file_footer_length=0;
				
				// Reading the header fields makes the request. Each value is a List whose toString
				// wraps it in brackets, so substring(1, length-1) strips them: "[2048]" yields
				// "2048".
				for (Map.Entry<String, List<String>> header : httpConnection.getHeaderFields().entrySet())
				{
					if (header.getKey() != null)
					{
						if (header.getKey().equals("X-File-Content-Length"))
							file_content_length = Integer.parseInt(header.getValue().toString().substring(1, header.getValue().toString().length()-1));
						if(header.getKey().equals("X-File-Footer-Length"))
							file_footer_length = Integer.parseInt(header.getValue().toString().substring(1, header.getValue().toString().length()-1));
						if(header.getKey().equals("X-FileSystemLogOpID"))
							logId=header.getValue().toString().substring(1, header.getValue().toString().length()-1);
					}
				}
				// Both must be positive to resume; -1 means the content-length header was absent.
				// The model's length is the stored whole-file size rather than the header value,
				// so it stays in the same terms as the count carried over from the store.
				if(file_content_length>0 && file_size>0)
	            {   
	                    InputStream is = ucon.getInputStream();
	                    BufferedInputStream bis = new BufferedInputStream(is);
				    DownloadModel download=new DownloadModel(FileId,url,(int)file_size,file_footer_length,DownloadModel.FileDownloadStatus.DOWNLOADING, bis, httpConnection.getResponseCode(),null);

				    download.setFileSystemLogOpId(logId);
				    download.setCount(file_count);
				    download.setIndex(file_index);
				    download.setFileName(fileName);
				    download.setOperation_type(option);
				    
				    mFileSystem.setLogOperationId(FileId, logId);
				    
				    // A progress broadcast with deleting=true goes out before the model is queued,
				    // carrying the restored index and count.
				    sendBroadcast(download, false, true);
				    
				    // With no loop running, the status returns to GET and a new loop is started
				    // after the add; otherwise the running loop picks the model up on its next
				    // pass over mList.
				    if(mFinish)
				    {
			    		mFileSystem.updateFileOrFolderStatus(FileId, FileInfo.FileStatus.GET);
					mList.add(download);
					new DownloadRequest().execute();
				    }
				    else
				    	mList.add(download);
				    // Removed only after the add, so isDownloading stays true across the handoff.
				    mStarting.remove(FileId);
				    
			    	return null;
	            }
	            
				// resume not possible, start the download from the beginning; that task takes
				// the file out of mStarting
				new DownloadFileTask().execute(FileId,requestId,fileName,option);	
						
			}
			catch (IOException e)
	        {
				Log.d("Helper", "Error: " + e);
				// Clears the starting mark so a later resume can try again; no broadcast reports
				// this failure.
				mStarting.remove(FileId);
	        }			
			return null;
		}
	}
	
	/**
	 * Takes the same four arguments as the resume task and starts from byte zero: opens the
	 * download, reads the headers, then either reports the server's error or registers a fresh
	 * model for the loop.
	 */
	private class DownloadFileTask extends AsyncTask<String, Void, Void>
	{
		@Override
		protected Void doInBackground( String... file)
		{
			String FileId=file[0];
			String requestId=file[1];
			String fileName=file[2];
			String option=file[3];

			try
			{
	            String FileSystemLogOpId = "";

				String mode="applet";
				String appletAction="download%20file";
				String accessToken = mAuthorizationManager.getAccessToken();
				
				URL url = new URL(String.format(mApp.getServerPath() + "/DownloadEx.aspx?mode=%s&appletAction=%s&FileIDList=%s&InternalUpload_AppletUID=%s",
						mode, appletAction, FileId, accessToken));
				
				URLConnection ucon = url.openConnection();
				// The cast requires the server path to use HTTPS; for plain HTTP it throws
				// ClassCastException, which the IOException handler below doesn't catch.
				HttpsURLConnection httpConnection = (HttpsURLConnection) ucon;
				// Stays 0 when the server sends no X-File-Content-Length header.
				int file_content_length=0;
				int file_footer_length=0;
				String error="";
				for (Map.Entry<String, List<String>> header : httpConnection.getHeaderFields().entrySet())
				{
					if (header.getKey() != null)
					{
						if (header.getKey().equals("X-File-Content-Length"))
							file_content_length = Integer.parseInt(header.getValue().toString().substring(1, header.getValue().toString().length()-1));
						if(header.getKey().equals("X-File-Footer-Length"))
							file_footer_length = Integer.parseInt(header.getValue().toString().substring(1, header.getValue().toString().length()-1));
						if(header.getKey().equals("X-FileSystemLogOpID"))
							FileSystemLogOpId=header.getValue().toString().substring(1, header.getValue().toString().length()-1);
						// The error text is whatever follows the first "|" up to the closing
						// bracket, e.g. "[code|Not found]" yields "Not found".
						if (header.getKey().equals("X-FTH-Error"))
						{
							int index=header.getValue().toString().indexOf("|");
							error=header.getValue().toString().substring(index+1,header.getValue().toString().length()-1);
						}
					}
				}
				// An empty error means no X-FTH-Error header came back, so the stream is wrapped
				// and handed to the loop.
				if(error.equals(""))
				{
					InputStream is = ucon.getInputStream();
					BufferedInputStream bis = new BufferedInputStream(is);
	
					DownloadModel download=new DownloadModel(FileId,url,file_content_length,file_footer_length,DownloadModel.FileDownloadStatus.DOWNLOADING, bis, httpConnection.getResponseCode(),null);
					download.setFileSystemLogOpId(FileSystemLogOpId);
					download.setFileName(fileName);
					download.setOperation_type(option);
					// First broadcast uses deleting=false; after earlier download data is cleared
					// and the status set to GET, a second uses deleting=true, and a third follows
					// once the log ID is stored.
					sendBroadcast(download, false, false);
					
					// Clears data stored by any earlier download of this file, since this one
					// starts again from byte zero.
					mFileSystem.deleteFromDownloads(FileId);
					mFileSystem.updateFileOrFolderStatus(FileId, FileInfo.FileStatus.GET);
					sendBroadcast(download, false, true);
					
					mFileSystem.setLogOperationId(FileId, FileSystemLogOpId);
				    sendBroadcast(download, false, true);
					
					DataPercentHelper.setDownload(download);
				   
				    // Same handoff as in the resume task, without resetting the status here
				    // because it was set just above.
				    if(mFinish)
				    {
						mList.add(download);
						new DownloadRequest().execute();
				    }
				    else
				    	mList.add(download);
			    	return null;

				}
				else
				{
					// requestId is the request ID that was turned into a string for the task
					// arguments.
					sendBroadcastRefresh(Long.parseLong(requestId), 0, error);
					return null;
				}
					
			}

			catch (IOException e)
	        {
				Log.d("ImageManager", "Error: " + e);
				// The transfer never started: the file is left paused, so it can be resumed, and
				// the caller is told.
				mFileSystem.updateFileOrFolderStatus(FileId, FileInfo.FileStatus.PAUSED);
				sendBroadcastRefresh(Long.parseLong(requestId), 0, mContext.getString(R.string.server_unavailable));
	        }
			finally
			{
				// Runs after the add on the success path and on each failure path, so the file
				// never stays marked as starting.
				mStarting.remove(FileId);
			}
			
			return null;
		}	
	}
	
	/**
	 * Runs on the DownloadRequest thread until mList is empty; each pass over mList reads one
	 * buffer from every DOWNLOADING model, round robin. Bytes collect in the model's buffer and
	 * are written as block index/100 every SIZE_BLOCK reads, along with the byte count; at end of
	 * stream the remainder goes out as the next block, then the model is finished and removed.
	 * When transfers stop being allowed, all downloads and uploads are paused, emptying mList.
	 */
	public void loop()
	{
		
		while(!mList.isEmpty())
		{			
			for(DownloadModel model: mList)
			{
				if(model.getStatus()==DownloadModel.FileDownloadStatus.DOWNLOADING)
				{
					if((NetworkHelper.NetworkStatus(mContext)))
					{
						if(((mApp.getLocalSettings().isPauseDownloadsUploadsIn3G() && NetworkHelper.WifiNetworkStatus(mContext))||!mApp.getLocalSettings().isPauseDownloadsUploadsIn3G()))
	    				{
							try
							{								
						    	  byte byteBuffer[] = model.getBuffer();
						    	  // A read returns up to the buffer's length, or -1 at end of
						    	  // stream.
						    	  int readBytes = model.getBufferedInputStream().read(byteBuffer, 0, byteBuffer.length);
						    	  
						    	  if (readBytes != -1) 
						          {
				            		model.setBuffer(byteBuffer);
					                // The index counts reads and the count counts bytes; block
					                // numbers and broadcast timing follow the index.
					                model.addIndex();
					                model.addCount(readBytes);
					                
					                // past the content: drop the footer bytes
					                if (model.getCount() > model.getFile_content_length())
					                {                	
					                	// Only the bytes up to the content length are kept, wherever
					                	// the footer's bytes fall. For example, with content 1000 and
					                	// footer 16, a read of 116 bytes that brings count to 1016
					                	// appends 100 bytes and resets count to 1000; a later read of
					                	// footer bytes alone appends none.
					                	model.getByteBuff().append(model.getBuffer(), 0, readBytes-(model.getCount()-model.getFile_content_length()));
					                	model.setCount(model.getFile_content_length());
					                }
						    		else
						    			model.getByteBuff().append(model.getBuffer(), 0, readBytes);
					                
					                // At index 200, for example, the buffer is stored as block 2
					                // and the running byte count saved, which a later resume sends
					                // as its offset; the buffer is then cleared and a progress
					                // broadcast sent.
					                if(model.getIndex()%SIZE_BLOCK==0)
					                {
						            	mFileSystem.updateFileData(model.getFileId(),model.getIndex()/SIZE_BLOCK,model.getByteBuff().toByteArray());						                
						                mFileSystem.updateFileDownloadCount(model.getFileId(), model.getCount());
					                	model.getByteBuff().clear();
					                	System.gc();
					                	sendBroadcast(model, false, true);
					                	
					                }
					                // Progress-only broadcasts fall on every 25th read that isn't
					                // a block boundary: reads 25, 50 and 75 broadcast, and read
					                // 100 flushes instead.
					                if(model.getIndex()%SIZE_BLOCK!=0 && model.getIndex()%(SIZE_BLOCK/4)==0)
					                	sendBroadcast(model, false, true);
						          }
						    	else
						    	{		
						    		// The leftover bytes become one block past the last full one:
						    		// after 250 reads, blocks 1 and 2 were stored at 100 and 200,
						    		// so the rest is block 3. If the stream ends right on a
						    		// boundary, the buffer is empty and nothing more is written.
						    		if(!(model.getByteBuff().isEmpty()))
						    		{
						    			mFileSystem.updateFileData(model.getFileId(), model.getIndex()/SIZE_BLOCK+1, model.getByteBuff().toByteArray());
						    	        mFileSystem.updateFileDownloadCount(model.getFileId(), model.getCount());
						    	        model.getByteBuff().clear(); 
						    	        System.gc(); 
						    		} 
						    		// The finish broadcast goes out before the status changes and
						    		// the stream closes, with the final index and count.
						    		sendBroadcast(model, true, true);
						    		model.setStatus(DownloadModel.FileDownloadStatus.FINISHED);
						    		model.getBufferedInputStream().close();
						    		mList.remove(model);
						    		mFileSystem.updateFileOrFolderStatus(model.getFileId(), FileInfo.FileStatus.FINISHED);					    		
						    	}
							} 
							catch (IOException e)
				    		{
								// An I/O error pauses the file and at once requests a resume,
								// which reopens from the stored byte count if transfers are still
								// allowed; bytes read since the last block flush are fetched
								// again.
								e.printStackTrace();
								DownloadPause(model.getFileId());
								DownloadResume(model.getFileId(),model.getFileName(),model.getOperation_type());								
				    		}	
							catch (Exception e)
							{
								// Any other exception leaves the model in mList and records a
								// transfer badge for the current server and user.
								mAuthorizationManager.addBadgeTransfer(mApp.getServerRoot(), mApp.getUserName());
							}
	    				}
						else
						{
							// Reached when the pause-on-mobile-data setting is on and Wi-Fi is
							// off; the else below covers no network at all.
							DownloadAllPause();
							UploadAllPause();
						}
					}
					else
					{
						DownloadAllPause();
						UploadAllPause();
					}
				}
			}
		}
		
	}
	
	/**
	 * status goes to DOWNLOAD_FINISH and deleting to DOWNLOAD_DELETING_FINISH. The request ID is
	 * always 0, so the file ID under ID_EXTRA identifies the transfer; index and count are widened
	 * to long.
	 */
	public void sendBroadcast(DownloadModel model, boolean status, boolean deleting)
	{
		Intent resultBroadcast = new Intent(ACTION_REQUEST_RESULT_TRANSFER);
		resultBroadcast.putExtra(EXTRA_REQUEST_ID, 0L);
		resultBroadcast.putExtra(EXTRA_RESULT_CODE, model.getResponseCode());
		resultBroadcast.putExtra("com.jalledex.app.service.ID_EXTRA",model.getFileId());
		resultBroadcast.putExtra("com.jalledex.app.service.DOWNLOAD_NAME",model.getFileName());
		resultBroadcast.putExtra("com.jalledex.app.service.DOWNLOAD_CURRENTindex",(long)model.getIndex());
		resultBroadcast.putExtra("com.jalledex.app.service.DOWNLOAD_CURRENT",(long)model.getCount());
		resultBroadcast.putExtra("com.jalledex.app.service.DOWNLOAD_LENGTH",model.getFile_content_length());
		resultBroadcast.putExtra("com.jalledex.app.service.DOWNLOAD_FINISH",status);
		resultBroadcast.putExtra("com.jalledex.app.service.DOWNLOAD_UPLOAD_OPERATION_TYPE",model.getOperation_type());
		resultBroadcast.putExtra("com.jalledex.app.service.DOWNLOAD_DELETING_FINISH",deleting);
		resultBroadcast.putExtra("com.jalledex.app.service.BROADCAST_TYPE","DOWNLOAD");
		mContext.sendBroadcast(resultBroadcast);
	}
	
	/**
	 * The result code is fixed at HTTP 200; position and size reuse the download keys
	 * DOWNLOAD_CURRENT and DOWNLOAD_LENGTH, and BROADCAST_TYPE tells the two kinds apart.
	 */
	public void sendBroadcast(UploadModel model, boolean status)
	{
		Intent resultBroadcast = new Intent(ACTION_REQUEST_RESULT_TRANSFER);
		resultBroadcast.putExtra(EXTRA_REQUEST_ID, 0);
		resultBroadcast.putExtra(EXTRA_RESULT_CODE, HttpURLConnection.HTTP_OK);
		resultBroadcast.putExtra("com.jalledex.app.service.ID_EXTRA",model.getId());
		resultBroadcast.putExtra("com.jalledex.app.service.DATA_EXTRA",model.getName());
		resultBroadcast.putExtra("com.jalledex.app.service.DOWNLOAD_CURRENT",model.getUploadPosition());
		resultBroadcast.putExtra("com.jalledex.app.service.DOWNLOAD_LENGTH",model.getSize());
		resultBroadcast.putExtra("com.jalledex.app.service.DOWNLOAD_FINISH",status);
		resultBroadcast.putExtra("com.jalledex.app.service.DOWNLOAD_FILE_ID",model.getFileId());
		resultBroadcast.putExtra("com.jalledex.app.service.BROADCAST_TYPE","UPLOAD");
		mContext.sendBroadcast(resultBroadcast);
	}
	//*****************************UPLOAD FILE SYSTEM *************************
	
	public synchronized long UploadFile(UploadModel model,boolean initial)
	{			
		// Marks the upload UPLOADING and adds it to LIST_UPLOAD before queueing, so isUploading is
		// true at once; synchronized together with ResumeFile. With initial set, DataPercentHelper
		// gets the model re-read from the store. No callback is attached: the Process carries the
		// model and is queued non-atomic.
		long requestID = generateRequestID();
		mUploadSystem.updateStatus(model.getId(),UploadModel.FileUploadStatus.UPLOADING);		
		UploadProcessor.LIST_UPLOAD.add(model);
		if(initial)
			DataPercentHelper.setUpload(mUploadSystem.getUploadModel(model.getId()));
		
		Intent intent = new Intent(mContext, ThruService.class);
		intent.putExtra("com.jalledex.app.service.METHOD_EXTRA", "POST");
		intent.putExtra("com.jalledex.app.service.RESOURCE_TYPE_EXTRA",ThruServiceConstants.RESOURCE_TYPE_UPLOAD);
		intent.putExtra(ThruServiceHelper.REQUEST_ID, String.valueOf(requestID));	
		
		createProcess(requestID, intent, false, null, model);

		return requestID;	 
		
	}
	
	public synchronized long ResumeFile(UploadModel m)
	{			
		// Unlike UploadFile, the model added to LIST_UPLOAD is the one re-read from the store
		// after the status update, not the argument, and the Process is queued as atomic.
		long requestID = generateRequestID();		
		
		mUploadSystem.updateStatus(m.getId(),UploadModel.FileUploadStatus.UPLOADING);
		UploadModel model=mUploadSystem.getUploadModel(m.getId());
		UploadProcessor.LIST_UPLOAD.add(model);

		Intent intent = new Intent(mContext, ThruService.class);
		intent.putExtra("com.jalledex.app.service.METHOD_EXTRA", "POST");
		intent.putExtra("com.jalledex.app.service.RESOURCE_TYPE_EXTRA",ThruServiceConstants.RESOURCE_TYPE_UPLOAD);
		intent.putExtra(ThruServiceHelper.REQUEST_ID, String.valueOf(requestID));	
		
		createProcess(requestID, intent, true, null, model);

		return requestID;	 
		
	}
	
	public long NewFolder(String rootFolder, String folderName)
	{				
		// No callback is attached; the parent folder ID goes under ID_EXTRA and the new name under
		// DATA_EXTRA.
		long requestID = generateRequestID();		
		
		Intent intent = new Intent(mContext, ThruService.class);
		intent.putExtra("com.jalledex.app.service.METHOD_EXTRA", "POST");
		intent.putExtra("com.jalledex.app.service.RESOURCE_TYPE_EXTRA",ThruServiceConstants.RESOURCE_TYPE_NEW_FOLDER);
		intent.putExtra("com.jalledex.app.service.ID_EXTRA", rootFolder);
		intent.putExtra("com.jalledex.app.service.DATA_EXTRA", folderName);
		intent.putExtra(ThruServiceHelper.REQUEST_ID, String.valueOf(requestID));
		
		createProcess(requestID, intent, true, null, null);

		return requestID;	 		
	}
	
	
	//**************************FAVORITE*****************************
	
	public long getAllContentInFavorite()
	{
		return getFileSystem(ThruServiceConstants.RESOURCE_TYPE_CONTENT_FAVORITE, FILEHASHKEY, null);
	}
	
	public long getFilesInFavorite()
	{
		// The callback ignores this result and queues getFolderInFavorite, so favorites come from
		// two chained requests; only the second produces a result broadcast, and its request ID
		// differs from the one returned here.
		long requestID = generateRequestID();
	
		ResultReceiver serviceCallback = new ResultReceiver(null)
		{
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData)
			{
				getFolderInFavorite();
			}
		};
	
		Intent intent = new Intent(mContext, ThruService.class);
		intent.putExtra("com.jalledex.app.service.METHOD_EXTRA", "GET");
		intent.putExtra("com.jalledex.app.service.RESOURCE_TYPE_EXTRA", ThruServiceConstants.RESOURCE_TYPE_FILES_IN_FAVORITE);
		intent.putExtra("com.jalledex.app.service.SERVICE_CALLBACK", serviceCallback);
		intent.putExtra(ThruServiceHelper.REQUEST_ID, requestID);
		
		createProcess(requestID, intent, true, null, null);
	
		return requestID;
	}
	
	public long getFolderInFavorite()
	{
		return getFileSystem(ThruServiceConstants.RESOURCE_TYPE_FOLDER_IN_FAVORITE, FILEHASHKEY, null);
	}	
	
	public JSONObject setFolderFavorite(String file, boolean type)
	{
		// type true targets a file and false a folder, e.g. the Favorites server base plus
		// "Favorites/File/abc"; the result is whatever HttpPutUtility.sendData returns for that
		// URL.
		String url;
		if (type)
		{
			url = mApp.getServer("Favorites") + "Favorites" + "/File/" + file;
		}
		else
		{
			url = mApp.getServer("Favorites") + "Favorites" + "/Folder/" + file;
		}
		
		return HttpPutUtility.sendData(mContext, url);
	}
	
	public long setFileFolderInFavorite(final Handler timer, final FavoriteCallback callback, String file, boolean type)
	{		
		// The result goes straight to the callback with the code, the "Favorite" flag from the
		// result, the caller's Handler passed through unchanged, and the message; no broadcast is
		// sent.
		long requestID = generateRequestID();
		ResultReceiver serviceCallback = new ResultReceiver(null)
		{
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData)
			{
				callback.onFavoriteFinish(resultCode, resultData.getBoolean("Favorite"), timer, resultData.getString(EXTRA_RESULT_MESSAGE));
			}
		};
		
		
		Intent intent = new Intent(mContext, ThruService.class);
		intent.putExtra("com.jalledex.app.service.METHOD_EXTRA", "PUT");
		intent.putExtra("com.jalledex.app.service.RESOURCE_TYPE_EXTRA", ThruServiceConstants.RESOURCE_TYPE_PUT_FAVORITE);
		intent.putExtra("com.jalledex.app.service.SERVICE_CALLBACK", serviceCallback);
		intent.putExtra("com.jalledex.app.service.ID_EXTRA", file);
		intent.putExtra("com.jalledex.app.service.DATA_EXTRA", type);
		intent.putExtra(ThruServiceHelper.REQUEST_ID, requestID);
		
		createProcess(requestID, intent, true, null, null);
		
		return requestID;
	
		
	}
		
	public JSONObject deleteFolderFavorite(String file, boolean type)
	{
		// Builds the same file or folder URL as setFolderFavorite but sends it through
		// HttpDeleteUtility.
		String url;
		if (type)
		{
			url = mApp.getServer("Favorites") + "Favorites" + "/File/" + file;
		}
		else
		{
			url = mApp.getServer("Favorites") + "Favorites" + "/Folder/" + file;
		}
		
		return HttpDeleteUtility.sendData(mContext, url);
	}
	
	public long SearchInFileOrFolder(JSONObject search,String skip,String take, int type)
	{		
		// The search JSON is sent as a string, with skip and take as strings and the type under
		// TYPE_ID.
		long requestID = generateRequestID();
		ResultReceiver serviceCallback = new ResultReceiver(null)
		{
			@Override
			protected void onReceiveResult(int resultCode, Bundle resultData)
			{
				Intent origIntent = resultData.getParcelable("com.jalledex.app.service.ORIGINAL_INTENT_EXTRA");

				if (origIntent != null)
				{
					// These locals shadow the method's requestID and type; both are read back from
					// the original Intent so the broadcast reflects what was sent.
					long requestID = origIntent.getLongExtra(REQUEST_ID, 0);
					int type=origIntent.getIntExtra(TYPE_ID, 0);
					pendingRequests.remove(SEARCHKEY);
					Intent resultBroadcast = new Intent(ACTION_REQUEST_RESULT_SEARCH);
					resultBroadcast.putExtra(EXTRA_REQUEST_ID, requestID);
					resultBroadcast.putExtra(EXTRA_RESULT_CODE, resultCode);
					resultBroadcast.putExtra(EXTRA_RESULT_CODE, resultCode);
					resultBroadcast.putExtra(TYPE_ID, type);
					resultBroadcast.putExtra("com.jalledex.app.service.ID_EXTRA",resultData.getString("com.jalledex.app.service.ID_EXTRA"));
					
					mContext.sendBroadcast(resultBroadcast);
					sendBroadcastRefresh(requestID, resultCode, resultData.getString(EXTRA_RESULT_MESSAGE));
				}
			}
		};
	
		Intent intent = new Intent(mContext, ThruService.class);
		intent.putExtra("com.jalledex.app.service.METHOD_EXTRA", "POST");
		intent.putExtra("com.jalledex.app.service.RESOURCE_TYPE_EXTRA", ThruServiceConstants.RESOURCE_TYPE_SEARCH_FILE_FOLDER);
		intent.putExtra("com.jalledex.app.service.SERVICE_CALLBACK", serviceCallback);
		intent.putExtra(ThruServiceHelper.REQUEST_ID, requestID);
		intent.putExtra(TYPE_ID,type);
		intent.putExtra("com.jalledex.app.service.SKIP_EXTRA", skip);
		intent.putExtra("com.jalledex.app.service.TAKE_EXTRA", take);
		intent.putExtra("com.jalledex.app.service.DATA_EXTRA", search.toString());
		
		createProcess(requestID, intent, true, null, null);
		
		return requestID;
	}

	
	// ****************************SERVER SETTINGS **********************************
	
	
	public ServerInfo getServerInfo()
	{
		// Each settings getter GETs one REST path, fills a fresh object and returns null when
		// setData rejects the JSON; the four getters below follow the same pattern.
		ServerInfo server = new ServerInfo(); 
		JSONObject itemJson = HttpGetUtility.sendData(mContext, mApp.getServerPathRest() + "Server/Info");
		if (!server.setData(itemJson))
		{
			server = null;
		}
		return server;
	}
	public MessageSettings getMessageSettings()
	{
		MessageSettings message = new MessageSettings(); 
		JSONObject itemJson = HttpGetUtility.sendData(mContext, mApp.getServerPathRest() + "Server/MessageSettings");
		if (!message.setData(itemJson))
		{
			message = null;
		}
		return message;
	}
	public PasswordSettings getPasswordSettings()
	{
		PasswordSettings password = new PasswordSettings(); 
		JSONObject itemJson = HttpGetUtility.sendData(mContext, mApp.getServerPathRest() + "Server/PasswordSettings");
		if (!password.setData(itemJson))
		{
			password = null;
		}
		return password;
	}
	public UploadSettings getUploadSettings()
	{
		UploadSettings upload = new UploadSettings(); 
		JSONObject itemJson = HttpGetUtility.sendData(mContext, mApp.getServerPathRest() + "Server/UploadSettings");
		if (!upload.setData(itemJson))
		{
			upload = null;
		}
		return upload;
	}
	public MobileSettings getMobileSettings()
	{
		MobileSettings mobile = new MobileSettings(); 
		JSONObject itemJson = HttpGetUtility.sendData(mContext, mApp.getServerPathRest() + "Server/MobileSettings");
		if (!mobile.setData(itemJson))
		{
			mobile = null;
		}
		return mobile;
	}
	
	//************************FOLDER MESSAGE **************************************
	
	public JSONObject getFolderMessage(String subject)
	{
		// Posts {"Subject": subject} to Message/Storage/Days; a JSONException from put is only
		// printed, and the post goes ahead with the body as built.
		JSONObject send = new JSONObject();
		JSONObject json = new JSONObject();
		try
		{
			send.put("Subject", subject);
			
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		json = HttpPostUtility.sendData(mContext, mApp.getServer("Message") + "Message/Storage/Days",send);
		return json;
	}
	
	private void createProcess(long requestID, Intent intent, boolean isAtomic, DownloadModel model_down, UploadModel model_up)
	{
		// The Process starts in INIT status; a download model takes precedence when both models
		// are given, and nothing is attached when both are null.
		Process process= new Process(requestID,intent,isAtomic);
		if(model_down!=null)
			process.setDownload(model_down);
		else if(model_up!=null)
			process.setUpload(model_up);
		
		process.setStatus(Process.ProcessStatus.INIT);
		
		addQueu(process);
	}
	
	private void addQueu(Process process)
	{
		// The process is inserted into the shared queue before any start request, and the service
		// is started only when it isn't marked running.
		ThruService.polity.insert(process);
		if(!ThruService.RUNNING)
		{
			Intent intent = new Intent(mContext, ThruService.class);
			mContext.startService(intent);
		}
	}
	
}

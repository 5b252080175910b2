/*
 * Maps a content Uri and an HTTP verb to the RestMethod that serves it. A single shared instance,
 * created lazily under a lock, holds the application context and ThruApplication. getRestMethod
 * asks ThruServiceConstants.sURIMatcher for the Uri's match code, picks a group of codes, and
 * within that group chooses a concrete RestMethod by verb. Every chosen method receives the same
 * URL: the server prefix from ThruApplication.getServer for the Uri's authority, then the
 * authority, then the path. Uris matching no group, and verbs a group has no branch for, yield
 * null.
 */
package com.jalledex.app.rest;

import android.content.Context;
import android.net.Uri;

import com.jalledex.app.ThruApplication;
import com.jalledex.app.service.ThruServiceConstants;

import java.util.List;
import java.util.Map;

/**
 *  Factory class to return REST methods
 */
@SuppressWarnings("rawtypes")
public class RestMethodFactory {

    /**
     * Shared instance handed out by getInstance; null until the first call.
     */
    private static RestMethodFactory sInstance;

    /**
     * Monitor guarding the null check and creation in getInstance, so concurrent first calls build
     * only one instance.
     */
    private static Object sLock = new Object();

    private Context mContext;
    private ThruApplication mApp;
    /**
     * Server prefix from the latest getRestMethod call; overwritten on every call and read only
     * while building that call's URL.
     */
    private String mURL;

    private RestMethodFactory(Context context) {
        mContext = context.getApplicationContext();
        // The cast expects the app's Application class to be ThruApplication; any other class
        // throws ClassCastException here.
        mApp = (ThruApplication) mContext.getApplicationContext();
    }

    /**
     * Only the first caller's context builds the instance; contexts passed on later calls are
     * ignored.
     */
    public static RestMethodFactory getInstance(Context context) {
        synchronized (sLock) {
            if (sInstance == null) {
                sInstance = new RestMethodFactory(context);
            }
        }
        return sInstance;
    }

    /**
     * Returns a new RestMethod per call, or null when the Uri matches no case or its group lacks a
     * branch for the verb, so callers must check for null.
     */
    public RestMethod getRestMethod(Uri resourceUri, Method method,
            Map<String, List<String>> headers, byte[] body) {
        
        RestMethod restMethod = null;

        // Each URL below is prefix + authority + path, e.g. prefix "P/", authority "files" and
        // path "/12" give "P/files/12".
        mURL = mApp.getServer(resourceUri.getAuthority());
        // Case values are the match codes registered in ThruServiceConstants.sURIMatcher
        switch (ThruServiceConstants.sURIMatcher.match(resourceUri)) {

            // Single file and folder codes: GET, POST, DELETE and PUT each get their own file-info
            // method.
            case ThruServiceConstants.RESOURCE_TYPE_EXISTING_FOLDER:
            case ThruServiceConstants.RESOURCE_TYPE_HOME_FOLDER:
            case ThruServiceConstants.RESOURCE_TYPE_ROOT_FOLDER:
            case ThruServiceConstants.RESOURCE_TYPE_FILE:
            case ThruServiceConstants.RESOURCE_TYPE_NEW_FILE:
                
            	if (method == Method.GET)
                    restMethod = new GetFileInfoRestMethod(mContext, mURL + resourceUri.getAuthority() + resourceUri.getPath());
            	else if (method == Method.POST)
            		restMethod = new PostFileInfoRestMethod(mContext, mURL + resourceUri.getAuthority() + resourceUri.getPath());
            	else if (method == Method.DELETE)
        			restMethod = new DeleteFileInfoRestMethod(mContext, mURL + resourceUri.getAuthority() + resourceUri.getPath());
            	else if (method == Method.PUT) {
            		restMethod = new PutFileInfoRestMethod(mContext, mURL + resourceUri.getAuthority() + resourceUri.getPath());
            	}
            	
                break;
             
           // Listing and favorite codes: GET gives a content-result method, PUT and DELETE reuse
           // the file-info methods, and POST yields null.
           case ThruServiceConstants.RESOURCE_TYPE_FILE_FOLDER_HOME:
           case ThruServiceConstants.RESOURCE_TYPE_FILE_HOME:
           case ThruServiceConstants.RESOURCE_TYPE_FOLDER_HOME:
           case ThruServiceConstants.RESOURCE_TYPE_FILE_FOLDER_ROOT:
           case ThruServiceConstants.RESOURCE_TYPE_FILE_ROOT:
           case ThruServiceConstants.RESOURCE_TYPE_FOLDER_ROOT:
           case ThruServiceConstants.RESOURCE_TYPE_FILE_FOLDER_FOLDER:
           case ThruServiceConstants.RESOURCE_TYPE_FILE_FOLDER:
           case ThruServiceConstants.RESOURCE_TYPE_FOLDER_FOLDER:
           case ThruServiceConstants.RESOURCE_TYPE_CONTENT_FAVORITE:
           case ThruServiceConstants.RESOURCE_TYPE_FILES_IN_FAVORITE:
           case ThruServiceConstants.RESOURCE_TYPE_FOLDER_IN_FAVORITE:
           		if (method == Method.GET)
                    restMethod = new GetContentResultRestMethod(mContext, mURL + resourceUri.getAuthority() + resourceUri.getPath());
           		else if (method == Method.PUT)
           			restMethod = new PutFileInfoRestMethod(mContext, mURL + resourceUri.getAuthority() + resourceUri.getPath());
           		else if (method == Method.DELETE)
           			restMethod = new DeleteFileInfoRestMethod(mContext, mURL + resourceUri.getAuthority() + resourceUri.getPath());
                
           		break;

           // Search codes accept only POST; any other verb yields null.
           case ThruServiceConstants.RESOURCE_TYPE_SEARCH_FILE_FOLDER:
           case ThruServiceConstants.RESOURCE_TYPE_SEARCH_FILE:
           case ThruServiceConstants.RESOURCE_TYPE_SEARCH_FOLDER:
                
        	   if (method == Method.POST)
        		   restMethod = new PostContentResultRestMethod(mContext, mURL + resourceUri.getAuthority() + resourceUri.getPath());
        	   break;
        	   
           // Server information and the four settings codes that follow each handle GET only.
           case ThruServiceConstants.RESOURCE_TYPE_SERVER_INFORMATION:
        	    
                if (method == Method.GET)
                    restMethod = new GetServerInfoRestMethod(mContext, mURL + resourceUri.getAuthority() + resourceUri.getPath());
                
                break;
                
           case ThruServiceConstants.RESOURCE_TYPE_MESSAGE_SETTINGS:
	    
               if (method == Method.GET)
                   restMethod = new GetMessageSettingsRestMethod(mContext, mURL + resourceUri.getAuthority() + resourceUri.getPath());
               
               break;
               
           case ThruServiceConstants.RESOURCE_TYPE_PASSWORD_SETTINGS:
           	    
               if (method == Method.GET)
                   restMethod = new GetPasswordSettingsRestMethod(mContext, mURL + resourceUri.getAuthority() + resourceUri.getPath());
               
               break;
               
           case ThruServiceConstants.RESOURCE_TYPE_UPLOAD_SETTINGS:
           	    
               if (method == Method.GET)
                   restMethod = new GetUploadSettingsRestMethod(mContext, mURL + resourceUri.getAuthority() + resourceUri.getPath());
               
               break;
               
           case ThruServiceConstants.RESOURCE_TYPE_MOBILE_SETTINGS:
           	    
               if (method == Method.GET)
                   restMethod = new GetMobileSettingsRestMethod(mContext, mURL + resourceUri.getAuthority() + resourceUri.getPath());
               
               break;

            // Message action codes support all four verbs, with PUT going to PutMessageRestMethod.
            case ThruServiceConstants.RESOURCE_TYPE_NEW_MESSAGE:
            case ThruServiceConstants.RESOURCE_TYPE_DISCARD_MESSAGE:
            case ThruServiceConstants.RESOURCE_TYPE_COMPLETE_MESSAGE:
            case ThruServiceConstants.RESOURCE_TYPE_CONTENT_MESSAGE:
            case ThruServiceConstants.RESOURCE_TYPE_STORAGE_MESSAGE:
            	
        	   	if (method == Method.POST)
        	   		restMethod = new PostMessageRestMethod(mContext, mURL + resourceUri.getAuthority() + resourceUri.getPath());
        	   	else if (method == Method.GET)
        	   		restMethod = new GetMessageRestMethod(mContext, mURL + resourceUri.getAuthority() + resourceUri.getPath());
        	   	else if (method == Method.DELETE)
        	   		restMethod = new DeleteMessageRestMethod(mContext, mURL + resourceUri.getAuthority() + resourceUri.getPath());
        	   	else if (method == Method.PUT) {
        	   		restMethod = new PutMessageRestMethod(mContext, mURL + resourceUri.getAuthority() + resourceUri.getPath());
        	   	}
        	   	
        	   	break;
            
            // A single message has no POST branch, so POST yields null; PUT shares
            // PutMessageRestMethod with the action codes.
            case ThruServiceConstants.RESOURCE_TYPE_MESSAGE:
            	
        	   	if (method == Method.GET)
        	   		restMethod = new GetMessageInfoRestMethod(mContext, mURL + resourceUri.getAuthority() + resourceUri.getPath());
        	   	else if (method == Method.PUT) {
        	   		restMethod = new PutMessageRestMethod(mContext, mURL + resourceUri.getAuthority() + resourceUri.getPath());
        	   	}else if (method == Method.DELETE)
        	   		restMethod = new DeleteMessageRestMethod(mContext, mURL + resourceUri.getAuthority() + resourceUri.getPath());
        	   	
        	   	break;
                
            // A match code not listed above leaves restMethod null.
            default:
                break;
        }

        return restMethod;
    }

    /**
     * HTTP verbs used by Request, by RestClient's switch and by this factory's choice of
     * RestMethod.
     */
    public enum Method {
        GET,
        POST,
        PUT,
        DELETE
    }
}

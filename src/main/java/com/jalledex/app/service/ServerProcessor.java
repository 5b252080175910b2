/*
 * Fetches server-wide information and settings over REST and hands each result to a
 * ServerProcessorCallback as a Parcelable. The five public methods share one shape. Each checks
 * connectivity with NetworkHelper; with none, it sends RESPONSE_OFFLINE, a freshly built empty
 * resource of the expected type and RESPONSE_MESSAGE. Otherwise it runs a GET for the caller's Uri
 * through RestMethodFactory and passes the status code, resource and status text through
 * unchanged. No local storage is touched and no status code is inspected, so callers tell success
 * from failure by the code alone.
 */
package com.jalledex.app.service;

import android.content.Context;
import android.net.Uri;

import com.jalledex.app.helper.NetworkHelper;
import com.jalledex.app.rest.RestMethod;
import com.jalledex.app.rest.RestMethodFactory;
import com.jalledex.app.rest.RestMethodResult;
import com.jalledex.app.rest.resource.MessageSettings;
import com.jalledex.app.rest.resource.MobileSettings;
import com.jalledex.app.rest.resource.PasswordSettings;
import com.jalledex.app.rest.resource.ServerInfo;
import com.jalledex.app.rest.resource.UploadSettings;

public class ServerProcessor {
	
	private Context mContext;
	
	/**
	 * Only the Context is kept; it serves the network check, the factory lookup and execute.
	 */
	public ServerProcessor(Context context){
		this.mContext = context;
	}
	
	/**
	 * Offline, the callback gets a new, empty ServerInfo rather than null; online it gets
	 * result.getResource() as is, which this method does not check.
	 */
	public void getServerInformationResult(ServerProcessorCallback makeServerProcessorCallback, Uri uri){
		if (!NetworkHelper.NetworkStatus(mContext)){ // no internet
			//send message to ui
			makeServerProcessorCallback.send(ThruServiceConstants.RESPONSE_OFFLINE, new ServerInfo(), ThruServiceConstants.RESPONSE_MESSAGE);
			return;
		}
		
		RestMethodFactory methodFactory = RestMethodFactory
				.getInstance(mContext);
		RestMethod<ServerInfo> getServerInfoMethod = methodFactory
				.getRestMethod(uri,
						RestMethodFactory.Method.GET, null, null);
		// The result is forwarded whatever status execute reports, and its status text is never
		// replaced by a string resource the way MessageProcessor does on success.
		RestMethodResult <ServerInfo> result = getServerInfoMethod.execute(mContext, null);
		 
			makeServerProcessorCallback.send(result.getStatusCode(), result.getResource(), 
					result.getStatusMsg()); 
		
	}
	
	/**
	 * Same flow as getServerInformationResult, with MessageSettings as the resource type.
	 */
	public void getMessageSettingsResult(ServerProcessorCallback makeServerProcessorCallback, Uri uri){
		if (!NetworkHelper.NetworkStatus(mContext)){ // no internet
			//send message to ui
			makeServerProcessorCallback.send(ThruServiceConstants.RESPONSE_OFFLINE, new MessageSettings(), ThruServiceConstants.RESPONSE_MESSAGE);
			return;
		}
		
		RestMethodFactory methodFactory = RestMethodFactory
				.getInstance(mContext);
		RestMethod<MessageSettings> getMessageSettingsMethod = methodFactory
				.getRestMethod(uri,
						RestMethodFactory.Method.GET, null, null);
		RestMethodResult <MessageSettings> result = getMessageSettingsMethod.execute(mContext, null);
		 
			makeServerProcessorCallback.send(result.getStatusCode(), result.getResource(), 
					result.getStatusMsg()); 
		
	}
	

	/**
	 * Same flow as getServerInformationResult, with PasswordSettings as the resource type.
	 */
	public void getPasswordSettingsResult(ServerProcessorCallback makeServerProcessorCallback, Uri uri) {
		if (!NetworkHelper.NetworkStatus(mContext)){ // no internet
			//send message to ui
			makeServerProcessorCallback.send(ThruServiceConstants.RESPONSE_OFFLINE, new PasswordSettings(), ThruServiceConstants.RESPONSE_MESSAGE);
			return;
		}
		
		RestMethodFactory methodFactory = RestMethodFactory
				.getInstance(mContext);
		RestMethod<PasswordSettings> getMethod = methodFactory
				.getRestMethod(uri,
						RestMethodFactory.Method.GET, null, null);
		RestMethodResult <PasswordSettings> result = getMethod.execute(mContext, null);
		 
			makeServerProcessorCallback.send(result.getStatusCode(), result.getResource(), 
					result.getStatusMsg()); 
		
	}
	
	/**
	 * Same flow as getServerInformationResult, with UploadSettings as the resource type.
	 */
	public void getUploadSettingsResult(ServerProcessorCallback makeServerProcessorCallback, Uri uri) {
		if (!NetworkHelper.NetworkStatus(mContext)){ // no internet
			//send message to ui
			makeServerProcessorCallback.send(ThruServiceConstants.RESPONSE_OFFLINE, new UploadSettings(), ThruServiceConstants.RESPONSE_MESSAGE);
			return;
		}
		
		RestMethodFactory methodFactory = RestMethodFactory
				.getInstance(mContext);
		RestMethod<UploadSettings> getMethod = methodFactory
				.getRestMethod(uri,
						RestMethodFactory.Method.GET, null, null);
		RestMethodResult <UploadSettings> result = getMethod.execute(mContext, null);
		 
			makeServerProcessorCallback.send(result.getStatusCode(), result.getResource(), 
					result.getStatusMsg()); 
		
	}
	
	
	/**
	 * Same flow as getServerInformationResult, with MobileSettings as the resource type.
	 */
	public void getMobileSettingsResult(ServerProcessorCallback makeServerProcessorCallback, Uri uri) {
		if (!NetworkHelper.NetworkStatus(mContext)){ // no internet
			//send message to ui
			makeServerProcessorCallback.send(ThruServiceConstants.RESPONSE_OFFLINE, new MobileSettings(), ThruServiceConstants.RESPONSE_MESSAGE);
			return;
		}
		
		RestMethodFactory methodFactory = RestMethodFactory
				.getInstance(mContext);
		RestMethod<MobileSettings> getMethod = methodFactory
				.getRestMethod(uri,
						RestMethodFactory.Method.GET, null, null);
		RestMethodResult <MobileSettings> result = getMethod.execute(mContext, null);
		 
			makeServerProcessorCallback.send(result.getStatusCode(), result.getResource(), 
					result.getStatusMsg()); 
		
	}
}

/*
 * Keeps the current user's local message store in step with the server's Message endpoints and
 * reports each outcome through MessageProcessorCallback.send(status, messageId, text). Every
 * public method first asks NetworkHelper for connectivity. With none, it calls the callback once
 * with RESPONSE_MESSAGE as the text and makes no request. Otherwise it gets a RestMethod from
 * RestMethodFactory for the caller's Uri and verb and runs it with execute. On the paths it counts
 * as success, it then edits mMessageSystem and swaps the status text for a string resource. The
 * callback fires on the calling thread before the method returns.
 */
package com.jalledex.app.service;

import android.content.Context;
import android.net.Uri;

import com.jalledex.app.ThruApplication;
import com.jalledex.app.helper.NetworkHelper;
import com.jalledex.app.interfaces.MessageSystemInteface;
import com.jalledex.app.rest.RestMethod;
import com.jalledex.app.rest.RestMethodFactory;
import com.jalledex.app.rest.RestMethodResult;
import com.jalledex.app.rest.resource.ContentResultMessage;
import com.jalledex.app.rest.resource.MessageInfo;
import com.jalledex.app.rest.resource.MessageRecipientInfo;
import com.thruincandroid.application.R;

import java.util.ArrayList;

public class MessageProcessor{
	private Context mContext;
	private MessageSystemInteface mMessageSystem;
	
	/**
	 * The cast requires the application object to be a ThruApplication; otherwise the constructor
	 * throws ClassCastException. The message store reference is read once here and shared by every
	 * method.
	 */
	public MessageProcessor(Context context){
		this.mContext = context;
		this.mMessageSystem = ((ThruApplication) mContext
				.getApplicationContext()).getCurrentUserMessageSystemInterface();
		
	}
	
	
	/**
	 * Fetches a list of messages. On a 200 status the local store is replaced by that list, and
	 * the callback gets the first message's id: for a list [a, b, c] it is (200, a's id, the
	 * getMessage string). A null or empty list gives an empty id. Any other status leaves the
	 * store untouched and passes the server's text through.
	 */
	public void getMessage(MessageProcessorCallback makeMessageProcessorCallback, Uri uri){
		if (!NetworkHelper.NetworkStatus(mContext)){ // no internet
			//send message to ui
			makeMessageProcessorCallback.send(ThruServiceConstants.RESPONSE_CODE, "", ThruServiceConstants.RESPONSE_MESSAGE);
			return;
		}
		
		RestMethodFactory methodFactory = RestMethodFactory
				.getInstance(mContext);
		RestMethod<ContentResultMessage> getMessageMethod = methodFactory
				.getRestMethod(uri,
						RestMethodFactory.Method.GET, null, null);
		
		RestMethodResult <ContentResultMessage> result = getMessageMethod.execute(mContext, null);
		if(result.getStatusCode() ==  ThruServiceConstants.RESPONSE_CODE){
			updateContentResultProvider(result);
			result.setStatusMsg(mContext.getString(R.string.getMessage));
		}
		if(result.getResource() != null && result.getResource().getMessageInfos() != null && !result.getResource().getMessageInfos().isEmpty()){
			makeMessageProcessorCallback.send(result.getStatusCode(), result.getResource().getMessageInfos().get(0).getMessageId(), result.getStatusMsg()); 
		}
		else{
			makeMessageProcessorCallback.send(result.getStatusCode(), "", result.getStatusMsg()); 
		}
		
	}
	
	/**
	 * Clearing runs before the null check on the list, so a resource with a null list leaves the
	 * store empty rather than unchanged.
	 */
	private void updateContentResultProvider(RestMethodResult<ContentResultMessage> result) {
		if(result != null && result.getResource() != null){
			//clean all Messages from local storage
			mMessageSystem.cleanAllMessages();
			
			// add new data messages the local storage
			ArrayList<MessageInfo> array = result.getResource().getMessageInfos();
			if(array != null && mMessageSystem != null){
				mMessageSystem.insertMessages(array);	
			}
		}
	}
	
	
	public void setMessage(MessageProcessorCallback makeProcessorCallback, Uri uri, String messageId, String password) {
		if (!NetworkHelper.NetworkStatus(mContext)){ // no internet
				//send message to ui
				makeProcessorCallback.send(ThruServiceConstants.RESPONSE_OFFLINE, "", ThruServiceConstants.RESPONSE_MESSAGE);
			return;
		} else {
			// The message must already be in the local store, because its JSON form becomes the
			// POST body.
			MessageInfo message = mMessageSystem.getMessage(messageId);

			RestMethodFactory methodFactory = RestMethodFactory
					.getInstance(mContext);
			RestMethod<MessageInfo> postMessageMethod = methodFactory
					.getRestMethod(uri, RestMethodFactory.Method.POST, null,
							null);
			// Only a success deletes the local copy and stores the server's returned version in
			// its place; a failure keeps the unsent message.
			RestMethodResult<MessageInfo> result = postMessageMethod
					.execute(mContext, message.toJSONObject());
			if(result.getStatusCode() == ThruServiceConstants.RESPONSE_CODE){
				// delete message from local storage
				mMessageSystem.deleteMessage(messageId);
				result.setStatusMsg(mContext.getString(R.string.setMessage));
				// insert message in local storage
				mMessageSystem.insertMessage(result.getResource(), false);
				// On success the third argument is the first To recipient's public id, not the
				// status text set above. Without To recipients the callback gets the message id and
				// the status text.
				if(result.getResource().getToRecipients() != null && !result.getResource().getToRecipients().isEmpty()){
					makeProcessorCallback.send(result.getStatusCode(), 
							result.getResource().getMessageId(), result.getResource().getToRecipients().get(0).getMsgRecipientLevelPublicId()); 
				}
				else{
					makeProcessorCallback.send(result.getStatusCode(), result.getResource().getMessageId(), result.getStatusMsg()); 
				}
			}
			else{
				makeProcessorCallback.send(result.getStatusCode(), "", result.getStatusMsg()); 
			}

		}

	}
	
	
	/**
	 * Fetches one message and adds it to the local store without clearing the rest. Unlike
	 * setMessage, a success with no To recipients reports an empty id. Status 7019 only removes
	 * mMessageId from the store and sends no callback. With no network, the caller's own id comes
	 * back with status 200 and the offline text.
	 */
	public void getMessageId(MessageProcessorCallback makeMessageProcessorCallback, Uri uri, String mMessageId){
		if (!NetworkHelper.NetworkStatus(mContext)) { // no internet
			// send message to ui
			makeMessageProcessorCallback.send(ThruServiceConstants.RESPONSE_CODE,
					mMessageId, ThruServiceConstants.RESPONSE_MESSAGE);
			return;

		}

		RestMethodFactory methodFactory = RestMethodFactory
				.getInstance(mContext);
		RestMethod<MessageInfo> getMessageMethod = methodFactory.getRestMethod(uri,
				RestMethodFactory.Method.GET, null, null);
		
		RestMethodResult<MessageInfo> result = getMessageMethod.execute(mContext, null);
		if(result.getStatusCode() ==  ThruServiceConstants.RESPONSE_CODE){
			result.setStatusMsg(mContext.getString(R.string.setMessage));
			// insert message in local storage
			mMessageSystem.insertMessage(result.getResource(), false);
			if(result.getResource().getToRecipients() != null && !result.getResource().getToRecipients().isEmpty()){
				makeMessageProcessorCallback.send(result.getStatusCode(), result.getResource().getMessageId(), result.getResource().getToRecipients().get(0).getMsgRecipientLevelPublicId()); 
			}
			else{
				makeMessageProcessorCallback.send(result.getStatusCode(), "", result.getStatusMsg()); 
			}
		}
		else if(result.getStatusCode() ==  7019){
			// delete message from local storage
			mMessageSystem.deleteMessage(mMessageId);
		}
		else{
			makeMessageProcessorCallback.send(result.getStatusCode(), "", result.getStatusMsg()); 
		}
				
				
	}
	
	
	
	public void updateMessage(MessageProcessorCallback makeMessageProcessorCallback, Uri uri, String messgeId, boolean isexpired){
		if (!NetworkHelper.NetworkStatus(mContext)){ // no internet
			//send message to ui
			makeMessageProcessorCallback.send(ThruServiceConstants.RESPONSE_OFFLINE, messgeId, ThruServiceConstants.RESPONSE_MESSAGE);
			
			return;
		} else {
			MessageInfo message = mMessageSystem.getMessage(messgeId);
			
			RestMethodFactory methodFactory = RestMethodFactory.getInstance(mContext);
			RestMethod<MessageInfo> putMessageMethod = methodFactory
					.getRestMethod(uri, RestMethodFactory.Method.PUT, null, null);
			RestMethodResult<MessageInfo> result = null ;
			// The body depends on the local copy. An expired message has its expiry date set to
			// its creation date and is sent as toJSONObjectExpired; otherwise it is sent as
			// toJSONObject. When messgeId is not in the store, no body is sent at all.
			if(message != null){
				if(isexpired){
					message.setIsExpired(true);
					message.setDateExpired(message.getDateCreated());
					if(message != null)
					result = putMessageMethod.execute(mContext, message.toJSONObjectExpired());
				}
				else{
					result = putMessageMethod.execute(mContext, message.toJSONObject());
				}
			}
			else{
				result = putMessageMethod.execute(mContext, null);
			}
			
				// Success here is judged by the result carrying a resource, not by its status
				// code; any returned message is stored and reported with the updateMessage text.
				if(result != null && result.getResource() != null){
					// insert message in local storage
					mMessageSystem.insertMessage(result.getResource(), false);
					result.setStatusMsg(mContext.getString(R.string.updateMessage));
					makeMessageProcessorCallback.send(result.getStatusCode(), result.getResource().getMessageId(), result.getStatusMsg()); 
				}
				else{
					makeMessageProcessorCallback.send(result.getStatusCode(), "", result.getStatusMsg()); 
				}
		}		
	}
	
	
	/**
	 * Issues a DELETE and leaves the local store as it is. The callback's id argument is null here
	 * rather than an empty string, so implementations must accept null.
	 */
	public void deleteMessage(MessageProcessorCallback makeMessageProcessorCallback, Uri uri) {
		if (!NetworkHelper.NetworkStatus(mContext)) { // no internet
			// send message to ui
			makeMessageProcessorCallback.send(ThruServiceConstants.RESPONSE_OFFLINE, "", ThruServiceConstants.RESPONSE_MESSAGE);
			return;
		} else {
			RestMethodFactory methodFactory = RestMethodFactory
					.getInstance(mContext);
			RestMethod<MessageInfo> deleteMessageMethod = methodFactory
					.getRestMethod(uri, RestMethodFactory.Method.DELETE, null,
							null);
			RestMethodResult<MessageInfo> result = deleteMessageMethod
					.execute(mContext, null);
			
			if(result.getStatusCode() ==  ThruServiceConstants.RESPONSE_CODE){
				result.setStatusMsg(mContext.getString(R.string.deleteMessage));
			}
			
				makeMessageProcessorCallback.send(result.getStatusCode(), null, result.getStatusMsg()); 
			
		}
	}
	
	
	

}

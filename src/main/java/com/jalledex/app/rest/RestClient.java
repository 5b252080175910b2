/*
 * Performs one HTTP call for a Request and always returns a Response, never null. execute checks
 * connectivity through NetworkHelper. It then builds the Apache request matching the Request's
 * method and adds an Authorization header when AuthorizationManager reports a login, plus an
 * Accept header for JSON. The request is sent with a client from MySSLSocketFactory built from the
 * stored certificate and server. Checked I/O failures are printed and turned into a status code
 * instead of being thrown.
 */
package com.jalledex.app.rest;

import android.content.Context;

import com.jalledex.app.helper.NetworkHelper;
import com.jalledex.app.helper.URLEncoderHelper;
import com.jalledex.app.security.AuthorizationManager;
import com.jalledex.app.security.MySSLSocketFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class RestClient {
	
    public Response execute(Request request, Context context, JSONObject jsonObjSend){
    	
    	Response response  			= null;
    	// Default status when no reply status is read: being offline or a failed send both end
    	// with 500.
    	int status 					= HttpStatus.SC_INTERNAL_SERVER_ERROR;
    	// Created per call; supplies login state, access token, certificate and server to
    	// whichever branch runs.
    	AuthorizationManager authorization_manager = new AuthorizationManager(context);

        try {
	        String url = request.getRequestUri();
	        // When offline no request is sent and response stays null, so the fallback at the end
	        // returns 500 with null headers and an empty body.
	        if(NetworkHelper.NetworkStatus(context)){
	        	
	        	DefaultHttpClient httpClient 	= null;
	            HttpResponse httpResponse 		= null;
	            String 	responseBody 			= null;

	            switch (request.getMethod()) {
 
		            case GET:
			            HttpGet httpGetRequest = new HttpGet(url);
			            // The token is sent as the raw header value; calls made while logged out
			            // carry no Authorization header.
			            if(authorization_manager.loggedIn())
			            	httpGetRequest.setHeader("Authorization",authorization_manager.getAccessToken());
			
			            httpGetRequest.setHeader("Accept", "application/json");
			
			            httpClient = MySSLSocketFactory.getNewHttpClient(authorization_manager.getCertificate(),authorization_manager.getServer());
			            httpResponse = null;
			
			            // Send errors are printed and swallowed, leaving httpResponse null so the
			            // else branch reports the 500 default.
			            try {
			                httpResponse = httpClient.execute(httpGetRequest);
			            } catch (ClientProtocolException e) {
			
			                e.printStackTrace();
			            } catch (IOException e) {
			
			                e.printStackTrace();
			            }
			            
			            if(httpResponse != null) {
			            	status 			= httpResponse.getStatusLine().getStatusCode();
			            	// If reading the body throws IOException after status was set, the
			            	// outer catch skips this Response and the final fallback returns that
			            	// server status, e.g. 404, with null headers and an empty body.
			            	responseBody 	= EntityUtils.toString(httpResponse.getEntity());
			            	// The stored headers are those set on the outgoing request
			            	// (Authorization and Accept), not headers read from the reply.
			            	response 		= new Response(status,httpGetRequest.getAllHeaders(),responseBody);
			            }else
			            	response 		= new Response(status,httpGetRequest.getAllHeaders(),null);
			            	
	            	break;
	            
	           	case POST:
			        HttpPost httpPostRequest = new HttpPost(url);
			        if(authorization_manager.loggedIn())
			        	httpPostRequest.setHeader("Authorization",authorization_manager.getAccessToken());
			
			        httpPostRequest.setHeader("Accept","application/json");
			
			        httpClient = MySSLSocketFactory.getNewHttpClient(authorization_manager.getCertificate(),authorization_manager.getServer());
			        httpResponse = null;
			
			        try {
			            
			        	// POST and PUT send jsonObjSend as a UTF-8 form-urlencoded body built by
			        	// URLEncoderHelper.ToValuePair; with null there is no body, and GET and
			        	// DELETE never read it.
			        	if(jsonObjSend != null)
			        		httpPostRequest.setEntity(new UrlEncodedFormEntity(URLEncoderHelper.ToValuePair(jsonObjSend),HTTP.UTF_8));

			            httpResponse = httpClient.execute(httpPostRequest);
			        } catch (UnsupportedEncodingException e) {
			
			            e.printStackTrace();
			        } catch (ClientProtocolException e) {
			
			            e.printStackTrace();
			        } catch (IOException e) {
			
			            e.printStackTrace();
			        }
			        if(httpResponse != null) {
		            	status 			= httpResponse.getStatusLine().getStatusCode();
		            	responseBody 	= EntityUtils.toString(httpResponse.getEntity());
		            	response 		= new Response(status,httpPostRequest.getAllHeaders(),responseBody);
		            }else{
		            	response 		= new Response(status,httpPostRequest.getAllHeaders(),null);
		            }
			        
			        break;
			        
			        // Same steps and body handling as POST, sent as PUT.
			        case PUT:
				        HttpPut httpPutRequest = new HttpPut(url);
				        if(authorization_manager.loggedIn())
				        	httpPutRequest.setHeader("Authorization",authorization_manager.getAccessToken());
	
				        httpPutRequest.setHeader("Accept","application/json");
	
				        httpClient = MySSLSocketFactory.getNewHttpClient(authorization_manager.getCertificate(),authorization_manager.getServer());
				        httpResponse = null;
	
				        try {
				            
				        	if(jsonObjSend != null)
				        		httpPutRequest.setEntity(new UrlEncodedFormEntity(URLEncoderHelper.ToValuePair(jsonObjSend),HTTP.UTF_8));
	
				            httpResponse = httpClient.execute(httpPutRequest);
				        } catch (UnsupportedEncodingException e) {
				
				            e.printStackTrace();
				        } catch (ClientProtocolException e) {
				
				            e.printStackTrace();
				        } catch (IOException e) {
				
				            e.printStackTrace();
				        }
				        if(httpResponse != null) {
			            	status 			= httpResponse.getStatusLine().getStatusCode();
			            	responseBody 	= EntityUtils.toString(httpResponse.getEntity());
			            	response 		= new Response(status,httpPutRequest.getAllHeaders(),responseBody);
			            }else{
			            	response 		= new Response(status,httpPutRequest.getAllHeaders(),null);
			            }
	
				        break;

			        
		            // DELETE sends no body; as the last case it needs no break.
		            case DELETE:
			            HttpDelete httpDeleteRequest = new HttpDelete(url);
			            if(authorization_manager.loggedIn())
			            	httpDeleteRequest.setHeader("Authorization",authorization_manager.getAccessToken());
			
			            httpDeleteRequest.setHeader("Accept", "application/json");
			            
			   	        httpClient = MySSLSocketFactory.getNewHttpClient(authorization_manager.getCertificate(),authorization_manager.getServer());
			            
			            httpResponse = null;
			            try {
			                httpResponse = httpClient.execute(httpDeleteRequest);
			            } catch (ClientProtocolException e) {
			
			                e.printStackTrace();
			            } catch (IOException e) {
			
			                e.printStackTrace();
			            }
			            
			            if(httpResponse != null) {
			            	status 			= httpResponse.getStatusLine().getStatusCode();
			            	responseBody 	= EntityUtils.toString(httpResponse.getEntity());
			            	response 		= new Response(status,httpDeleteRequest.getAllHeaders(),responseBody);
			            }else{
			            	response 		= new Response(status,httpDeleteRequest.getAllHeaders(),null);
			            }
			            
	            }
	        
	        }
        
        }catch (IOException e1) {
        	
			// Catches I/O errors raised outside the inner tries, such as reading a reply body;
			// unchecked exceptions still reach the caller.
			e1.printStackTrace();
		}
        
        // Guarantees a non-null result; status is 500 unless a status line was read before an I/O
        // error.
        if(response == null)
        	response = new Response(status,null,new String());
        
        return response;
    }
}

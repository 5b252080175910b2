/*
 * Sends an HTTP DELETE to a URL and returns the server's JSON error body, if there is one.
 * sendData creates an AuthorizationManager from the given Context and adds the access token when
 * logged in. It then gets a client from MySSLSocketFactory set up with the stored certificate and
 * server, runs the request synchronously and branches on the status code. Android rejects network
 * calls on the main thread by default, so callers need a background thread.
 */
package com.jalledex.app.utils;

import android.content.Context;

import com.jalledex.app.security.AuthorizationManager;
import com.jalledex.app.security.MySSLSocketFactory;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpDeleteUtility {

    private String mCertificate;
    
    public static JSONObject sendData(
            Context ctx,
            String url) {
        
        JSONObject jsonObjRecv = null;
        HttpDelete httpDeleteRequest = new HttpDelete(url);
        AuthorizationManager authorization_manager = new AuthorizationManager(ctx);
        
        if (authorization_manager.loggedIn()) {
            // The token is used as the whole Authorization header value, with no scheme prefix
            // added here. When not logged in, the request is sent without the header.
            httpDeleteRequest.setHeader("Authorization", authorization_manager.getAccessToken());
        }
        
        httpDeleteRequest.setHeader("Accept", "application/json");
        DefaultHttpClient client = MySSLSocketFactory.getNewHttpClient(authorization_manager.getCertificate(), authorization_manager.getServer()); 
        HttpResponse response = null;
        
        // Transport failures are only logged. response stays null and the method returns null.
        try {
        	response = client.execute(httpDeleteRequest);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        // Any status other than 200 and 500, such as 404, matches no case and gives null.
        if(response != null && response.getStatusLine() != null) { 
            switch (response.getStatusLine().getStatusCode()) {
                // On 200 the body is consumed, but the string is not kept. The method still
                // returns null.
                case HttpStatus.SC_OK: {
                    if(response != null) {
                        try {
                            HttpEntity entity = response.getEntity();
                            String jsonReceive = EntityUtils.toString(entity);
                        } catch (HttpResponseException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    
                    break;
                }
                
                // A 500 reply is the only case that can give a result. Its body is parsed as a
                // JSON object for the caller to inspect. A missing or non-JSON body leaves the
                // result null.
                case HttpStatus.SC_INTERNAL_SERVER_ERROR: {
                    if(response != null) {
                        HttpEntity entity = response.getEntity();
                        if (entity != null) {
                            try {
                                String jsonReceive = EntityUtils.toString(entity);
                                try {
                                    jsonObjRecv = new JSONObject(jsonReceive);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                }
            }
        }
        return jsonObjRecv;
    }
}

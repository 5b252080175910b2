/*
 * Performs an authenticated HTTP GET and returns the reply as a JSONObject, or a built error
 * object when the TLS handshake fails. sendData adds the access token when logged in and runs the
 * request on a client built from the stored certificate and server. It turns an SSLException into
 * an object carrying MySSLSocketFactory.NEW_CERTIFICATE. On a completed request it records the
 * certificate state before parsing 200 or 500 bodies. Callers can recognise the certificate case
 * by its ErrorCode CERTIFICATE. Other failures give null.
 */
package com.jalledex.app.utils;

import android.content.Context;

import com.jalledex.app.security.AuthorizationManager;
import com.jalledex.app.security.MySSLSocketFactory;

import java.io.IOException;

import javax.net.ssl.SSLException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpGetUtility {
    
    public static JSONObject sendData(
            Context ctx,
            String url) {
        
        JSONObject jsonObjRecv = null;
      
        HttpGet httpGetRequest = new HttpGet(url);
        
        AuthorizationManager authorization_manager = new AuthorizationManager(ctx);
        if (authorization_manager.loggedIn()) {
            httpGetRequest.setHeader("Authorization", authorization_manager.getAccessToken());
        }
        httpGetRequest.setHeader("Accept", "application/json");
        HttpResponse response;
        // Serves as the return value throughout: null on the plain failure returns, the error
        // object on SSL failure, and the parsed body at the end.
        JSONObject certificate = null;
        DefaultHttpClient client = MySSLSocketFactory.getNewHttpClient(authorization_manager.getCertificate(), authorization_manager.getServer());      
        try {
            response = client.execute(httpGetRequest);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            // SSLException extends IOException, so its catch must stay before the IOException
            // catch. Java rejects a catch that can never be reached.
            return certificate;
        } catch (SSLException e) {
        	// Certificate problem: report it with the server's new certificate
        	certificate = new JSONObject();
			// The message and new certificate are read from static fields of MySSLSocketFactory
			// after the failed handshake. If put throws, the partly filled object is still
			// returned.
			try {
				certificate.put("ErrorCode", "CERTIFICATE");
				certificate.put("ErrorMessage", MySSLSocketFactory.MSG_CERTIFICATE);
				certificate.put("CERTIFICATE", MySSLSocketFactory.NEW_CERTIFICATE);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			return certificate;
        } catch (IOException e) {
            e.printStackTrace();
            return certificate;
        } catch (Exception e) {
            // This catch also covers runtime exceptions from the client, so any other failure
            // becomes a null result instead of propagating.
            e.printStackTrace();
            return certificate;
        }
        
        // Only reached after a completed request. A missing stored certificate is replaced with
        // the marker "OK", and an existing value is left unchanged.
        if (authorization_manager.getCertificate() == null) {
        	authorization_manager.setCertificate("OK");
        }
                
        if (response.getStatusLine() != null) {
            switch (response.getStatusLine().getStatusCode()) {
                // 200 and 500 bodies are parsed the same way, so the caller gets JSON in both
                // cases and must look at its contents to tell them apart. Other statuses return
                // null.
                case HttpStatus.SC_OK: {
                    if(response != null) {
                        try {
                            HttpEntity entity = response.getEntity();
                            String jsonReceive = EntityUtils.toString(entity);
                            try {
                                jsonObjRecv = new JSONObject(jsonReceive);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } catch (HttpResponseException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    
                    break;
                }
                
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
        certificate = jsonObjRecv;
        return certificate;
    }
}

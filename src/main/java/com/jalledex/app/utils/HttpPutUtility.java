/*
 * Sends HTTP PUT requests and hands back some responses as JSON. Each overload builds an HttpPut
 * and adds the access token as an Authorization header when AuthorizationManager reports a login.
 * It asks for JSON and runs the request on a client that MySSLSocketFactory builds from the
 * manager's certificate and server. The second overload also sends jsonObjSend as a form-encoded
 * string body. Both return null unless the server answers 500 with a body that parses as a JSON
 * object, and they print and swallow errors instead of throwing them.
 */
package com.jalledex.app.utils;

import android.content.Context;

import com.jalledex.app.helper.URLEncoderHelper;
import com.jalledex.app.security.AuthorizationManager;
import com.jalledex.app.security.MySSLSocketFactory;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpPutUtility {

    /**
     * Sends a PUT with no body to uri, so callers must be ready for null on any outcome but a
     * parseable 500 reply.
     */
    public static JSONObject sendData(Context ctx , String uri) {
    	
    	// This is assigned only in the 500 branch, so null covers a failed request, a 200, any
    	// other status and an unparseable body.
    	JSONObject jsonObjRecv = null;
        HttpPut httpPutRequest = new HttpPut(uri);
        
        
        	
            AuthorizationManager authorization_manager = new AuthorizationManager(ctx);
            // If logged in, add the access token as the authorization  header 
            if(authorization_manager.loggedIn())
            	httpPutRequest.setHeader("Authorization", authorization_manager.getAccessToken());

            httpPutRequest.setHeader("Accept","application/json");
            // The client comes from MySSLSocketFactory, given the certificate and server that
            // AuthorizationManager holds for this context.
            DefaultHttpClient client = MySSLSocketFactory.getNewHttpClient(authorization_manager.getCertificate(), authorization_manager.getServer());
           
            HttpResponse httpResponse = null;
            
            try {
                  // Protocol and I/O failures are printed here and leave httpResponse null, which
                  // the check below turns into a null result.
                  httpResponse = client.execute(httpPutRequest);
             } catch (ClientProtocolException e) {
                  e.printStackTrace();
             } catch (IOException e) {
                  e.printStackTrace();
             }

            // The request failed, so there is no status to read
            if (httpResponse == null) {
                  return jsonObjRecv;
            }

            // Only 200 and 500 are handled, and every other status, such as 404, falls to default
            // and returns null.
            switch(httpResponse.getStatusLine().getStatusCode()){

                  case HttpStatus.SC_OK:

                   if(httpResponse != null){ 
						try {
							HttpEntity entity = httpResponse.getEntity();
						    // The 200 body is read into a string and not kept, so this branch
						    // consumes the entity yet still returns null.
						    EntityUtils.toString(entity);
						} catch (HttpResponseException e1) {
							e1.printStackTrace();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
                   }
                   break;

                  case HttpStatus.SC_INTERNAL_SERVER_ERROR:

                   if(httpResponse != null){ 
						HttpEntity entity = httpResponse.getEntity();
						 if (entity != null) {
	                            try {
	                            	
	                            	// A 500 body is read whole and parsed, so a body of
	                            	// {"error":"x"} is returned as that object, while plain text
	                            	// such as Server Error throws JSONException, is printed, and
	                            	// leaves null.
	                            	String strResult = EntityUtils.toString(entity);
	                                try {
										jsonObjRecv = new JSONObject(strResult);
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

                  default:
                   break;

            }
        
        return jsonObjRecv ;    
    }
    
    
    /**
     * Same flow as the first overload, plus a request body built from jsonObjSend.
     */
    public static JSONObject sendData(Context ctx, String uri , JSONObject jsonObjSend) {
    	JSONObject jsonObjRecv = null;
        HttpPut httpPutRequest = new HttpPut(uri);
        
        
        	
            AuthorizationManager authorization_manager = new AuthorizationManager(ctx);
            // If logged in, add the access token as the authorization  header 
            if(authorization_manager.loggedIn())
            	httpPutRequest.setHeader("Authorization", authorization_manager.getAccessToken());

            httpPutRequest.setHeader("Accept","application/json");
            // The body is labelled form data, while Accept still asks for JSON in the reply.
            httpPutRequest.setHeader("Content-Type","application/x-www-form-urlencoded");
            DefaultHttpClient client = MySSLSocketFactory.getNewHttpClient(authorization_manager.getCertificate(), authorization_manager.getServer());
           
            // URLEncoderHelper turns jsonObjSend into the string that becomes the request body.
            String j= URLEncoderHelper.ToURLEncoder(jsonObjSend);

            
            HttpResponse httpResponse = null;
            
            try {
            	 // The entity is built inside the try because the StringEntity constructor can
            	 // throw UnsupportedEncodingException, an IOException caught below.
            	 StringEntity se = new StringEntity(j);
            	 httpPutRequest.setEntity(se);
            	 httpResponse = client.execute(httpPutRequest);
             } catch (ClientProtocolException e) {
                  e.printStackTrace();
             } catch (IOException e) {
                  e.printStackTrace();
             }

            // The request failed, so there is no status to read
            if (httpResponse == null) {
                  return jsonObjRecv;
            }

            switch(httpResponse.getStatusLine().getStatusCode()){

                  case HttpStatus.SC_OK:

                   if(httpResponse != null){ 
						try {
							HttpEntity entity = httpResponse.getEntity();
						    EntityUtils.toString(entity);
						} catch (HttpResponseException e1) {
							e1.printStackTrace();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
                   }
                   break;

                  case HttpStatus.SC_INTERNAL_SERVER_ERROR:

                   if(httpResponse != null){ 
						HttpEntity entity = httpResponse.getEntity();
						 if (entity != null) {
	                            try {
	                            	
	                            	String strResult = EntityUtils.toString(entity);
	                            
	                                try {
										jsonObjRecv = new JSONObject(strResult);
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

                  default:
                   break;

            }
        
        return jsonObjRecv ;
    }

}

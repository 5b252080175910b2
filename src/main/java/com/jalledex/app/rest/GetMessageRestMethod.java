/*
 * Supplies AbstractRestMethod's hooks for a GET of the given URI, turning the JSON reply into a
 * ContentResultMessage rather than a MessageInfo.
 */
package com.jalledex.app.rest;

import android.content.Context;

import com.jalledex.app.rest.resource.ContentResultMessage;

import org.json.JSONObject;

//different from Get Message Info
//when sending the GET Message, it's the object you read
public class GetMessageRestMethod extends AbstractRestMethod<ContentResultMessage> {
    private Context mContext;
    private String mURI;
    
    public GetMessageRestMethod(Context context, String uri){
        // Stores the application context, not the caller's, so this object keeps no Activity
        // alive.
        mContext = context.getApplicationContext();
        mURI = uri;
    }
    
    @Override
    protected Request buildRequest() {
        return new Request(RestMethodFactory.Method.GET, mURI, null, null);
    }

    @Override
    protected ContentResultMessage parseResponseBody(String responseBody) throws Exception {
	// Malformed JSON throws out of this method; valid JSON that setData rejects by returning false
	// yields null.
	JSONObject json = new JSONObject(responseBody);
 	ContentResultMessage resp = new ContentResultMessage  ();
 	boolean response = resp.setData(json);
 	if (response == false)
 		resp = null;
 	
        return resp;
    }

    @Override
    protected Context getContext() {
        return mContext;
    }

}

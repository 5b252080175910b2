/*
 * Supplies AbstractRestMethod's hooks for a GET of the given URI, turning the JSON reply into a
 * MessageInfo.
 */
package com.jalledex.app.rest;

import android.content.Context;

import com.jalledex.app.rest.resource.MessageInfo;

import org.json.JSONObject;

public class GetMessageInfoRestMethod extends AbstractRestMethod<MessageInfo> {
    private Context mContext;
    private String mURI;
    
    public GetMessageInfoRestMethod(Context context, String uri){
        // Keeps the application context instead of the caller's, so no Activity is retained.
        mContext = context.getApplicationContext();
        mURI = uri;
    }
    
    @Override
    protected Request buildRequest() {
        return new Request(RestMethodFactory.Method.GET, mURI, null, null);
    }

    @Override
    protected MessageInfo parseResponseBody(String responseBody) throws Exception {
	// A malformed body throws from the JSONObject constructor; a parsed body that setData refuses
	// by returning false leads to null.
	JSONObject json = new JSONObject(responseBody);
 	MessageInfo resp = new MessageInfo  ();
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

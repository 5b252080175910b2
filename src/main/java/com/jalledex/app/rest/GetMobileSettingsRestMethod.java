/*
 * Supplies AbstractRestMethod's hooks for a GET of the given URI, turning the JSON reply into
 * MobileSettings.
 */
package com.jalledex.app.rest;

import android.content.Context;

import com.jalledex.app.rest.resource.MobileSettings;

import org.json.JSONObject;

public class GetMobileSettingsRestMethod extends AbstractRestMethod<MobileSettings> {
    private Context mContext;
    private String mURI;
    
    public GetMobileSettingsRestMethod(Context context, String uri){
        // Keeps the application context, not the caller's, so this object retains no Activity.
        mContext = context.getApplicationContext();
        mURI = uri;
    }
    
    @Override
    protected Request buildRequest() {
        return new Request(RestMethodFactory.Method.GET, mURI, null, null);
    }

    @Override
    protected MobileSettings parseResponseBody(String responseBody) throws Exception {
	// Malformed JSON throws from here to the caller; when setData returns false on parsed JSON,
	// the method returns null.
	JSONObject json = new JSONObject(responseBody);
 	MobileSettings object = new MobileSettings  ();
 	boolean response = object.setData(json);
 	if (response == false)
 		object = null;
 	
        return object;
    }

    @Override
    protected Context getContext() {
        return mContext;
    }

}

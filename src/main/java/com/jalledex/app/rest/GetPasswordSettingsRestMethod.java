/*
 * Supplies AbstractRestMethod's hooks for a GET of the given URI, turning the JSON reply into
 * PasswordSettings.
 */
package com.jalledex.app.rest;

import android.content.Context;

import com.jalledex.app.rest.resource.PasswordSettings;

import org.json.JSONObject;

public class GetPasswordSettingsRestMethod extends AbstractRestMethod<PasswordSettings> {
    private Context mContext;
    private String mURI;
    
    public GetPasswordSettingsRestMethod(Context context, String uri){
        // Stores the application context instead of the caller's, so holding this object keeps no
        // Activity alive.
        mContext = context.getApplicationContext();
        mURI = uri;
    }
    
    @Override
    protected Request buildRequest() {
        return new Request(RestMethodFactory.Method.GET, mURI, null, null);
    }

    @Override
    protected PasswordSettings parseResponseBody(String responseBody) throws Exception {
	// A body that is not valid JSON throws; a parsed body that setData rejects by returning false
	// gives null.
	JSONObject json = new JSONObject(responseBody);
 	PasswordSettings object = new PasswordSettings  ();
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

/*
 * Supplies AbstractRestMethod's hooks for a POST to the given URI whose JSON reply becomes a
 * ContentResult.
 */
package com.jalledex.app.rest;

import android.content.Context;

import com.jalledex.app.rest.resource.ContentResult;

import org.json.JSONObject;

public class PostContentResultRestMethod extends AbstractRestMethod<ContentResult> {
    private Context mContext;
    private String mURI;
    
    public PostContentResultRestMethod(Context context, String uri){
        mContext = context.getApplicationContext();
        mURI = uri;
    }
    
    @Override
    protected Request buildRequest() {
        // Passes null for both trailing Request arguments; only the method and the URI are filled
        // here.
        return new Request(RestMethodFactory.Method.POST, mURI, null, null);
    }

    @Override
    protected ContentResult parseResponseBody(String responseBody) throws Exception {
  	// Malformed JSON throws out of this method; valid JSON that setData rejects by returning false
  	// yields null.
  	JSONObject json = new JSONObject(responseBody);
 	ContentResult object = new ContentResult ();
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

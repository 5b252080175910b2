/*
 * Supplies AbstractRestMethod's hooks for a GET of the given URI whose JSON reply becomes a
 * ContentResult.
 */
package com.jalledex.app.rest;

import android.content.Context;

import com.jalledex.app.rest.resource.ContentResult;

import org.json.JSONObject;

public class GetContentResultRestMethod extends AbstractRestMethod<ContentResult> {
    private Context mContext;
    private String mURI;
    
    public GetContentResultRestMethod(Context context, String uri){
        mContext = context.getApplicationContext();
        mURI = uri;
    }
    
    @Override
    protected Request buildRequest() {
        return new Request(RestMethodFactory.Method.GET, mURI, null, null);
    }

    @Override
    protected ContentResult parseResponseBody(String responseBody) throws Exception {
  	// Malformed JSON makes the JSONObject constructor throw, which propagates to the caller; if
  	// the text parses but setData returns false, null is returned instead of a half-filled object.
  	JSONObject json = new JSONObject(responseBody);
 	ContentResult content = new ContentResult ();
 	boolean response = content.setData(json);
 	if (response == false)
 		content = null;

        return content;
    }

    @Override
    protected Context getContext() {
        return mContext;
    }

}

/*
 * Supplies AbstractRestMethod's hooks for a POST to the given URI, turning the JSON reply into a
 * FileInfo.
 */
package com.jalledex.app.rest;

import android.content.Context;

import com.jalledex.app.rest.resource.FileInfo;

import org.json.JSONObject;

public class PostFileInfoRestMethod extends AbstractRestMethod<FileInfo> {
    private Context mContext;
    private String mURI;
    
    public PostFileInfoRestMethod(Context context, String uri){
        mContext = context.getApplicationContext();
        mURI = uri;
    }
    
    @Override
    protected Request buildRequest() {
        // Only the method and the URI are set; both trailing Request arguments are null.
        return new Request(RestMethodFactory.Method.POST, mURI, null, null);
    }

    @Override
    protected FileInfo parseResponseBody(String responseBody) throws Exception {
	// Invalid JSON throws; parsed JSON that setData rejects by returning false gives null.
	JSONObject json = new JSONObject(responseBody);
 	FileInfo file = new FileInfo  ();
 	boolean response = file.setData(json);
 	if (response == false)
 		file = null;
 	
        return file;
    }

    @Override
    protected Context getContext() {
        return mContext;
    }

}

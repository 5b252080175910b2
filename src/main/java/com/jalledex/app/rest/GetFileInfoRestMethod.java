/*
 * Supplies AbstractRestMethod's hooks for a GET of the given URI, turning the JSON reply into a
 * FileInfo.
 */
package com.jalledex.app.rest;

import android.content.Context;

import com.jalledex.app.rest.resource.FileInfo;

import org.json.JSONObject;

public class GetFileInfoRestMethod extends AbstractRestMethod<FileInfo> {
    private Context mContext;
    private String mURI;
    
    public GetFileInfoRestMethod(Context context, String uri){
        // Keeps only the application context, so this object holds no Activity.
        mContext = context.getApplicationContext();
        mURI = uri;
    }
    
    @Override
    protected Request buildRequest() {
        return new Request(RestMethodFactory.Method.GET, mURI, null, null);
    }

    @Override
    protected FileInfo parseResponseBody(String responseBody) throws Exception {
	// Unparseable text throws out of this method; parseable JSON that setData rejects by returning
	// false gives null.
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

/*
 * Builds a PUT request for one URI and parses the JSON reply into a FileInfo, giving the
 * AbstractRestMethod base class its request, parser and context through the three overrides.
 */
package com.jalledex.app.rest;

import android.content.Context;

import com.jalledex.app.rest.resource.FileInfo;

import org.json.JSONObject;

public class  PutFileInfoRestMethod extends AbstractRestMethod<FileInfo> {

    private Context mContext;
    private String mURI;

    /**
     *  
     * @param context A context
     * @param uri The REST URI
     */
    public PutFileInfoRestMethod(Context context, String uri) {
        // Stores the application context, so keeping this object does not hold on to an activity.
        mContext = context.getApplicationContext();
        mURI = uri;
    }
    /*
     * (non-Javadoc)
     * @see com.jalledex.app.rest.AbstractRestMethod#buildRequest()
     */
    @Override
    protected Request buildRequest() {
        return new Request(RestMethodFactory.Method.PUT,mURI,null,null);
    }

    /*
     * (non-Javadoc)
     * @see com.jalledex.app.rest.AbstractRestMethod#parseResponseBody(java.lang.String)
     */
    @Override
    protected FileInfo parseResponseBody(String responseBody) throws Exception {
       
        // Throws JSONException when the body is not a JSON object; the declared throws Exception
        // passes it to the base class.
        JSONObject json = new JSONObject(responseBody);
        
        FileInfo file = new FileInfo();
        boolean response = file.setData(json);
        
        // A false result from setData becomes null instead of a half-filled FileInfo.
        if ( !response ) {
        	file = null;
        }
        
        return file;
    }

    /*
     * (non-Javadoc)
     * @see com.jalledex.app.rest.AbstractRestMethod#getContext()
     */
    @Override
    protected Context getContext() {
        return mContext;
    }
}

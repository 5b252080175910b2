/*
 * Builds a POST request for one URI and turns the JSON reply into a MessageInfo, handing the
 * AbstractRestMethod base class its request, parser and context through the three overrides.
 */
package com.jalledex.app.rest;

import android.content.Context;

import com.jalledex.app.rest.resource.MessageInfo;

import org.json.JSONObject;

public class PostMessageRestMethod extends AbstractRestMethod<MessageInfo> {

    private Context mContext;
    private String mURI;

    /**
     * @param context A context
     * @param uri The REST URI
     */
    public PostMessageRestMethod(Context context, String uri) {
        // Keeps the application context rather than the caller's, so this object does not hold on
        // to an activity.
        mContext = context.getApplicationContext();
        mURI = uri;
    }
    /*
     * (non-Javadoc)
     * @see com.jalledex.app.rest.AbstractRestMethod#buildRequest()
     */
    @Override
    protected Request buildRequest() {
        return new Request(RestMethodFactory.Method.POST,mURI,null,null);
    }

    /*
     * (non-Javadoc)
     * @see com.jalledex.app.rest.AbstractRestMethod#parseResponseBody(java.lang.String)
     */
    @Override
    protected MessageInfo parseResponseBody(String responseBody) throws Exception {
       
        // A body that is not a JSON object makes this constructor throw JSONException, which
        // leaves through the throws clause.
        JSONObject json = new JSONObject(responseBody);
        
        MessageInfo resp= new MessageInfo();
        boolean response = resp.setData(json);
        
        // When setData returns false the caller gets null rather than a partly filled MessageInfo.
        if ( !response ) {
            resp = null;
        }
        
        return resp;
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

/*
 * Supplies AbstractRestMethod's hooks for a DELETE of the given URI, with a parser that discards
 * the reply.
 */
package com.jalledex.app.rest;

import android.content.Context;

import com.jalledex.app.rest.resource.MessageInfo;

public class DeleteMessageRestMethod extends AbstractRestMethod<MessageInfo> {
    private Context mContext;
    private String mURI;
    
    public DeleteMessageRestMethod(Context context, String uri){
        // Stores the application context, not the caller's, so no Activity is kept alive by this
        // object.
        mContext = context.getApplicationContext();
        mURI = uri;
    }
    
    @Override
    protected Request buildRequest() {
        return new Request(RestMethodFactory.Method.DELETE, mURI, null, null);
    }

    @Override
    protected MessageInfo parseResponseBody(String responseBody) throws Exception {
        return null;
    }

    @Override
    protected Context getContext() {
        return mContext;
    }

}

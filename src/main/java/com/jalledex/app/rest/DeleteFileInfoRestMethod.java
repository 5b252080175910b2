/*
 * Supplies AbstractRestMethod's hooks for a DELETE of the given URI: the request to build, the
 * context to use, and a parser that ignores any reply.
 */
package com.jalledex.app.rest;

import android.content.Context;

import com.jalledex.app.rest.resource.FileInfo;

public class DeleteFileInfoRestMethod extends AbstractRestMethod<FileInfo> {
    private Context mContext;
    private String mURI;
    
    public DeleteFileInfoRestMethod(Context context, String uri){
        // Keeps the application context rather than the caller's, so this object holds no
        // Activity.
        mContext = context.getApplicationContext();
        mURI = uri;
    }
    
    @Override
    protected Request buildRequest() {
        return new Request(RestMethodFactory.Method.DELETE, mURI, null, null);
    }

    /**
     * Returns null whatever the body holds.
     */
    @Override
    protected FileInfo parseResponseBody(String responseBody) throws Exception {
        return null;
    }

    @Override
    protected Context getContext() {
        return mContext;
    }

}

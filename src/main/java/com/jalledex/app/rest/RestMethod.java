package com.jalledex.app.rest;

import android.content.Context;

import com.jalledex.app.rest.resource.Resource;

import org.json.JSONObject;

/**
 *  Represents a REST method 
 *  
 */
public interface RestMethod<T extends Resource> {

    /**
     * Execute REST request and return response.
     * 
     * @return REST method result
     */
    public RestMethodResult<T> execute(Context context, JSONObject jsonObjSend);
}

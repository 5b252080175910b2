package com.jalledex.app.rest;

import com.jalledex.app.rest.resource.Resource;

/**
 * Outcome of a REST method: HTTP status or server error code, a message and the parsed resource
 * (null unless the reply was 200 and parsed).
 */
public class RestMethodResult<T extends Resource> {

	private int mStatusCode;
	private String mStatusMsg;
	private T mResource;

	public RestMethodResult(int statusCode, String statusMsg, T resource) {
		mStatusCode = statusCode;
		mStatusMsg = statusMsg;
		mResource = resource;
	}

	public int getStatusCode() {
		return mStatusCode;
	}

	public String getStatusMsg() {
		return mStatusMsg;
	}

	public void setStatusMsg(String statusMsg) {
		mStatusMsg = statusMsg;
	}

	public T getResource() {
		return mResource;
	}
}

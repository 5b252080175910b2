package com.jalledex.app.rest;

import java.util.List;
import java.util.Map;

/**
 * An immutable description of one REST call, sent by RestClient. Headers and body are not kept:
 * every caller passes null, and RestClient builds both itself.
 */
public class Request {

	private final RestMethodFactory.Method mMethod;
	private final String mRequestUri;

	public Request(RestMethodFactory.Method method, String requestUri, Map<String, List<String>> headers, byte[] body) {
		mMethod = method;
		mRequestUri = requestUri;
	}

	public RestMethodFactory.Method getMethod() {
		return mMethod;
	}

	public String getRequestUri() {
		return mRequestUri;
	}
}

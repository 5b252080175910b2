/*
 * Parses one service's name and its list of supported version strings from a JSON object.
 */
package com.jalledex.app.rest.resource;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceVersion implements Resource {
	
	private static final String SERVICE_NAME = "ServiceName";
	private static final String SUPPORTED_VERSIONS = "SupportedVersions";
	
	private String mServiceName;
	private ArrayList<String> mSupportedVersions;

	/**
	 * The list is replaced with a new empty one first, so after any call getSupportedVersions
	 * returns a non-null list. ServiceName alone decides the result: the inner catch absorbs a
	 * missing or bad SupportedVersions array and leaves the list empty or partial. For example,
	 * ["1.0","2.0"] yields two entries.
	 */
	public boolean setData(JSONObject JSONObjectResponse) {
		boolean found = false;
		mSupportedVersions = new ArrayList<String>();
		try {
			if(JSONObjectResponse.has(SERVICE_NAME)) {
				mServiceName = JSONObjectResponse.getString(SERVICE_NAME);
				try {
					JSONArray cl =JSONObjectResponse.getJSONArray(SUPPORTED_VERSIONS);
					for(int i=0; i < cl.length(); i++) {
						mSupportedVersions.add(cl.getString(i));
					}
				} catch(JSONException e) {
					e.printStackTrace();
				}
				found = true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return found;
	}
	
	public String getServiceName() {
		return mServiceName;
	}
	
	public ArrayList<String> getSupportedVersions() {
		return mSupportedVersions;
	}
}

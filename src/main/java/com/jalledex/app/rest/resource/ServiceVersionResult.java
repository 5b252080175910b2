/*
 * Parses a response's ServiceVersions array into a list of ServiceVersion objects.
 */
package com.jalledex.app.rest.resource;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceVersionResult implements Resource{
			
	private ArrayList<ServiceVersion> mServiceVersion;

	/**
	 * Recreates the list first, so getVersions returns non-null after any call. Elements lacking
	 * ServiceName are skipped, so the list can be shorter than the array, and a missing array
	 * leaves it empty.
	 */
	public boolean setData(JSONObject JSONObjectResponse) {
		mServiceVersion = new ArrayList<ServiceVersion>();
		try {
			JSONArray cl =JSONObjectResponse.getJSONArray("ServiceVersions");
			for(int i=0; i < cl.length(); i++) {
				ServiceVersion sv = new ServiceVersion();
				if(sv.setData(cl.getJSONObject(i)))
					mServiceVersion.add(sv);
			}
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return true;
	}
	
	public ArrayList<ServiceVersion> getVersions() {
		return mServiceVersion;
	}
}

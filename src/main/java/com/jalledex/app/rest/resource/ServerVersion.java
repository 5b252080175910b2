/*
 * Holds a server version: major, minor, build number, revision and a suffix, filled from JSON by
 * setData or directly through the setters. The numeric fields are boxed Integers, so their getters
 * return null until a value is set.
 */
package com.jalledex.app.rest.resource;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerVersion implements Resource{
	private static final String MAJOR = "Major";
	private static final String MINOR = "Minor";
	private static final String BUID_NUMBER = "Buildnumber";
	private static final String SUFFIX = "Suffix";
	private static final String REVISION = "Revision";
	
	private Integer mMajor;
	private Integer mMinor;
	private Integer mBuildNumber;
	private String mSuffix;
	private Integer mRevision;

	/**
	 * Looks up string literals that equal the key constants. It returns false with no changes when
	 * Major is missing. Otherwise Minor, Buildnumber, Suffix and Revision are required, and a
	 * missing one makes it return false with the earlier fields already set. Each int is
	 * autoboxed, so Major 4 is stored as Integer 4.
	 */
	public boolean setData(JSONObject JSONObjectResponse) {
		try {
			if(JSONObjectResponse.has("Major")) {
				mMajor = JSONObjectResponse.getInt("Major");
				mMinor = JSONObjectResponse.getInt("Minor");
				mBuildNumber = JSONObjectResponse.getInt("Buildnumber");
				mSuffix = JSONObjectResponse.getString("Suffix");
				mRevision = JSONObjectResponse.getInt("Revision");
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	public Integer getMajor() {
		return mMajor;
	}

	public void setMajor(Integer major) {
		this.mMajor = major;
	}

	public Integer getMinor() {
		return mMinor;
	}

	public void setMinor(Integer minor) {
		this.mMinor = minor;
	}

	public Integer getBuildNumber() {
		return mBuildNumber;
	}

	public void setBuildNumber(Integer buildNumber) {
		this.mBuildNumber = buildNumber;
	}

	public String getSuffix() {
		return mSuffix;
	}

	public void setSuffix(String suffix) {
		this.mSuffix = suffix;
	}

	public Integer getRevision() {
		return mRevision;
	}

	public void setRevision(Integer revision) {
		this.mRevision = revision;
	}
}

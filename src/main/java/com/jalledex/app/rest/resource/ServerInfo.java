/*
 * Holds a site's id, name, title, welcome text and enabled flag. setData fills these from JSON,
 * and writeToParcel, readFromParcel and CREATOR copy them across an Android Parcel. The fields
 * stay null or false until setData or a parcel read assigns them.
 */
package com.jalledex.app.rest.resource;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerInfo implements Resource, Parcelable {
	
	private static final String SITE_ID = "SiteId";
	private static final String NAME = "Name";
	private static final String TITLE = "Title";
	private static final String ENABLED = "Enabled";
	private static final String WELCOME = "Welcome";	
	
	private String mSiteId;
	
	private String mName;
	
	private String mTitle;
	
	private String mWelcome;
	
	private boolean mEnabled;
	
	public ServerInfo() {}
	
	public ServerInfo(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * SiteId is the marker key: without it the method returns false and changes nothing. With it,
	 * Name, Title, Enabled and Welcome are all required; a missing one throws, the catch returns
	 * false, and fields read before it keep their new values.
	 */
	public boolean setData(JSONObject JSONObjectResponse) {
		try {
			if(JSONObjectResponse.has(SITE_ID)) {
				mSiteId = JSONObjectResponse.getString(SITE_ID);
				mName = JSONObjectResponse.getString(NAME);
				mTitle = JSONObjectResponse.getString(TITLE);
				mEnabled = JSONObjectResponse.getBoolean(ENABLED);
				mWelcome = JSONObjectResponse.getString(WELCOME);
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public String getSiteId() {
		return mSiteId;
	}
	
	public String getName() {
		return mName;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public String getWelcome() {
		return mWelcome;
	}
	
	public boolean getEnabled() {
		return mEnabled;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The Parcel order is SiteId, Name, Title, Welcome, then the flag as a byte.
		// readFromParcel must read in this same order, which is independent of the order setData
		// uses for the JSON.
		dest.writeString(mSiteId);
		dest.writeString(mName);
		dest.writeString(mTitle);
		dest.writeString(mWelcome);
		dest.writeByte((byte)(mEnabled ? 1:0));
	}
	
	private void readFromParcel(Parcel in) {
		mSiteId = in.readString();
		mName = in.readString();
		mTitle = in.readString();
		mWelcome = in.readString();
		// Only a byte of 1 restores true; any other byte gives false.
		mEnabled = in.readByte() == 1;
	}
	
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public ServerInfo createFromParcel(Parcel in) {
            return new ServerInfo(in);
        }

        public ServerInfo[] newArray(int size) {
            return new ServerInfo[size];
        }
    };	
}

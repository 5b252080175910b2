/*
 * Holds four session and policy values read from a JSON response and exposes them through
 * read-only getters. setData is the only method here that assigns the fields, so the three ints
 * stay 0 and the flag stays false until a call to it reads them.
 */
package com.jalledex.app.rest.resource;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileSettings implements Resource, Parcelable {
	
	/**
	 * Keys matched exactly, case included, against the JSON object;
	 * SESSION_RE_CHECK_INTERVAL_SECONDS is also the marker key that setData checks before reading
	 * anything.
	 */
	private static final String SESSION_RE_CHECK_INTERVAL_SECONDS = "SessionRecheckIntervalSeconds";
	private static final String LOCAL_SESSION_OFF_LINE_LIFE_TIME_SECONDS = "LocalSessionOfflineLifetimeSeconds";
	private static final String MOBILE_POLICY_UPDATE_INTERVAL_SECONDS = "MobilePolicyUpdateIntervalSeconds";
	private static final String EXPIRATION_DAYS = "ExpirationDays";
	private static final String ENABLE_OPEN_IN_ANOTHER_APPLICATION = "EnableOpenInAnotherApplication";
	
	private int mSessionRecheckIntervalSeconds;
	
	private int mLocalSessionOfflineLifetimeSeconds;
	
	private int mMobilePolicyUpdateIntervalSeconds;

	private boolean mEnableOpenInAnotherApplication;
	
	public MobileSettings() {}
	
	public MobileSettings(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * Once the marker key is present, the other three keys are required, and a missing or
	 * unconvertible one throws JSONException, which is caught and yields false with the earlier
	 * fields already overwritten. For example, an object holding only
	 * SessionRecheckIntervalSeconds = 30 sets mSessionRecheckIntervalSeconds to 30, then fails on
	 * LocalSessionOfflineLifetimeSeconds and returns false.
	 */
	public boolean setData(JSONObject JSONObjectResponse) {
		try {
			// Without the marker key the method returns false and leaves every field unchanged.
			if(JSONObjectResponse.has(SESSION_RE_CHECK_INTERVAL_SECONDS)) {
				mSessionRecheckIntervalSeconds = JSONObjectResponse.getInt(SESSION_RE_CHECK_INTERVAL_SECONDS);
				mLocalSessionOfflineLifetimeSeconds = JSONObjectResponse.getInt(LOCAL_SESSION_OFF_LINE_LIFE_TIME_SECONDS);
				mMobilePolicyUpdateIntervalSeconds = JSONObjectResponse.getInt(MOBILE_POLICY_UPDATE_INTERVAL_SECONDS);
				mEnableOpenInAnotherApplication = JSONObjectResponse.getBoolean(ENABLE_OPEN_IN_ANOTHER_APPLICATION);
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public int getSessionRecheckIntervalSeconds() {
		return mSessionRecheckIntervalSeconds;
	}
	
	public int getLocalSessionOfflineLifetimeSeconds() {
		return mLocalSessionOfflineLifetimeSeconds;
	}
	
	public int getMobilePolicyUpdateIntervalSeconds() {
		return mMobilePolicyUpdateIntervalSeconds;
	}
	
	public boolean getEnableOpenInAnotherApplication() {
		return mEnableOpenInAnotherApplication;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		
	}
	
	private void readFromParcel(Parcel in) {
		
	}
	
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public MobileSettings createFromParcel(Parcel in) {
            return new MobileSettings(in);
        }

        public MobileSettings[] newArray(int size) {
            return new MobileSettings[size];
        }
    };	
}

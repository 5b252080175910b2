/*
 * Carries an old, new and confirmation password, filled either from a JSON object by setData or
 * through the setters, and turned back into a request body by toJSONObject under the same three
 * keys.
 */
package com.jalledex.app.rest.resource;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordInfo implements Resource {

	private static final String OLD_PASSWORD = "OldPassword";
	private static final String NEW_PASSWORD = "NewPassword";
	private static final String CONFIRM_PASSWORD = "ConfirmPassword";
	
	private String mOldPassword;
	private String mNewPassword;
	private String mConfirmPassword;

	/**
	 * Returns false and changes nothing when OldPassword is absent. Once it is present,
	 * NewPassword and ConfirmPassword must also be present; otherwise the catch returns false
	 * after mOldPassword has already been replaced.
	 */
	public boolean setData(JSONObject JSONObjectResponse) {
		try {
			if(JSONObjectResponse.has(OLD_PASSWORD)) {
				mOldPassword = JSONObjectResponse.getString(OLD_PASSWORD);
				mNewPassword = JSONObjectResponse.getString(NEW_PASSWORD);
				mConfirmPassword = JSONObjectResponse.getString(CONFIRM_PASSWORD);
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	public void setOldPassword(String oldPassword) {
		mOldPassword = oldPassword;
	}
	
	public String getOldPassword() {
		return mOldPassword;
	}
	
	public void setNewPassword(String newpassword) {
		mNewPassword = newpassword;
	}
	
	public String getNewPassword() {
		return mNewPassword;
	}
	
	public void setConfirmPassword(String confirmPassword) {
		mConfirmPassword = confirmPassword;
	}
	
	public String getConfirmPassword() {
		return mConfirmPassword;
	}

	/**
	 * A null field drops its key, because JSONObject.put removes the mapping for a null value. On
	 * JSONException the method returns null, not a partial object.
	 */
	public JSONObject toJSONObject() {
		JSONObject jsonObjSend = new JSONObject();
		try {
			jsonObjSend.put(OLD_PASSWORD, mOldPassword);
			jsonObjSend.put(NEW_PASSWORD, mNewPassword);
			jsonObjSend.put(CONFIRM_PASSWORD, mConfirmPassword);
		} catch (JSONException e) {
			e.printStackTrace();
			jsonObjSend = null;
		}
		return jsonObjSend;
	}
	
}

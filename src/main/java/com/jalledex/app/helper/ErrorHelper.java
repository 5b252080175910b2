/*
 * Reads a server error from a JSON response. When "ErrorCode" is present it records the code and
 * "Message" and flags an error; otherwise the getters return 0, null and false.
 */
package com.jalledex.app.helper;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorHelper extends JSONObject{
	private int mErrorCode = 0;
	private String mErrorMessage;
	private boolean mError = false;
	
	public ErrorHelper(JSONObject JSONObjectResponse) {
		if (JSONObjectResponse.has("ErrorCode"))
			try {
				mErrorCode = JSONObjectResponse.getInt("ErrorCode");
				mErrorMessage = JSONObjectResponse.getString("Message");		
				// The flag is set only after both reads succeed, so a missing "Message" leaves the
				// code set but isError false.
				mError = true;
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}
	
	public int getErrorcode (){
		return mErrorCode;
	}
	public String getErrormsg (){
		return mErrorMessage;
	}
	public boolean isError (){
		return mError;
	}
}

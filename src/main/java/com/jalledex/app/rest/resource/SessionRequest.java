/*
 * Collects login credentials and client details through setters and turns them into a JSON request
 * body with toJSONObject. The device UID is stored and readable but is not written into the JSON.
 */
package com.jalledex.app.rest.resource;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionRequest {
    private static final String TAG_USERNAME = "UserName";
    private static final String TAG_PASSWORD = "Password";
    private static final String TAG_APPLICATIONID = "ApplicationId";
    private static final String TAG_CLIENTVERSION = "ClientVersion";
    private static final String TAG_DEVICEUID = "DeviceUID";
    private String mUserName;
    private String mPassword;
    private String mApplicationId;
    private String mClientVersion;
    private String mDeviceUID;

    public SessionRequest() {
    }

    public void setUserName(String user) {
        mUserName = user;
    }

    public void setPassword(String psw) {
        mPassword = psw;
    }

    public void setApplicationId(String applicationId) {
        this.mApplicationId = applicationId;
    }

    public void setClientVersion(String clientVersion) {
        this.mClientVersion = clientVersion;
    }

    /**
     * Returns only the user name; string concatenation turns an unset name into the text "null".
     */
    @Override
    public String toString() {
        String strObj = "";
        strObj += mUserName;
        return strObj;
    }

    public JSONObject toJSONObject() {
        JSONObject jsonObjSend = new JSONObject();
        try {
            // With org.json, putting a null value removes the key, so any field left unset is
            // absent from the request rather than sent as null.
            jsonObjSend.put(TAG_USERNAME, mUserName);
            jsonObjSend.put(TAG_PASSWORD, mPassword);
            jsonObjSend.put(TAG_APPLICATIONID, mApplicationId);
            jsonObjSend.put(TAG_CLIENTVERSION, mClientVersion);

        } catch (JSONException e) {
            e.printStackTrace();
            // Callers receive null instead of a partial object if any put fails.
            jsonObjSend = null;
        }
        return jsonObjSend;
    }

    public String getUser() {
        return mUserName;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getDeviceUID() {
        return mDeviceUID;
    }

    public void setDeviceUID(String deviceUId) {
        mDeviceUID = deviceUId;
    }
}

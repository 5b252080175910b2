/*
 * Holds the session id and user id read from a JSON response, plus a URL that is set separately
 * and never read from JSON. The JSON constructor requires both keys, while setData updates only
 * when a SessionId key is present.
 */
package com.jalledex.app.rest.resource;

import org.json.JSONException;
import org.json.JSONObject;

public class Session implements Resource {
    private static final String SESSION_ID = "SessionId";
    private static final String USER_ID = "UserId";
    private String mSessionId;
    private String mUserId;
    private String mUrl;

    public Session() {
    }

    /**
     * Throws JSONException if either SessionId or UserId is missing.
     */
    public Session(JSONObject json) throws JSONException {
        mSessionId = json.getString(SESSION_ID);
        mUserId = json.getString(USER_ID);
    }

    public boolean setData(JSONObject JSONObjectResponse) {

        try {
            if (JSONObjectResponse.has(SESSION_ID)) {
                mSessionId = JSONObjectResponse.getString(SESSION_ID);
                // A missing UserId throws here after mSessionId has already been overwritten, so a
                // false return can leave a new session id paired with the old user id.
                mUserId = JSONObjectResponse.getString(USER_ID);
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public void setSessionId(String sessionId) {
        mSessionId = sessionId;
    }

    public String getUserID() {
        return mUserId;
    }

    @Override
    public String toString() {
        return " privatekey:" + mSessionId;
    }



    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }
}

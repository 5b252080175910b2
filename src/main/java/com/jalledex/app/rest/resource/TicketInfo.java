/*
 * Carries a ticket's subject and body, which can be filled from a JSON response or by setters and
 * then sent with toJSONObject.
 */
package com.jalledex.app.rest.resource;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketInfo  implements Resource{
    private static final String SUBJECTS = "Subjects";
    private static final String BODY = "Body";


    private String mSubjects;
    private String mBody;
    public boolean setData(JSONObject JSONObjectResponse){
        try {
            // Subjects is the presence check; once it passes, a missing Body throws and returns
            // false after mSubjects has already been replaced.
            if(JSONObjectResponse.has(SUBJECTS)){
                mSubjects = JSONObjectResponse.getString(SUBJECTS);
                mBody = JSONObjectResponse.getString(BODY);
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }


    public String getSubjects() {
        return mSubjects;
    }

    public String getBody() {
        return mBody;
    }

    public void setSubjects(String subjects) {
        mSubjects = subjects;
    }

    public void setBody(String body) {
        mBody = body;
    }

    public JSONObject toJSONObject(){
        JSONObject jsonObjSend = new JSONObject();
        try {
            jsonObjSend.put(SUBJECTS, mSubjects);
            jsonObjSend.put(BODY, mBody);

        }catch (JSONException e){
            e.printStackTrace();
            // Returning null signals a failed build instead of a partially filled object.
            jsonObjSend = null;
        }
        return jsonObjSend;
    }
}

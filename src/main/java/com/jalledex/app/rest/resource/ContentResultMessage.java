/*
 * Parses a messages response into MessageInfo objects, one per element of the "Messages" array, in
 * array order, keeping only those whose setData succeeds. getMessageInfos returns null until
 * setData has run.
 */
package com.jalledex.app.rest.resource;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentResultMessage implements Resource {

    private ArrayList<MessageInfo> mList;

    public boolean setData(JSONObject jsonObjRecv) {

        // Returns false when "Messages" is missing or malformed, so the caller gets no partial
        // list.
        mList = new ArrayList<MessageInfo>();

        try {
            JSONArray array = jsonObjRecv.getJSONArray("Messages");
            for (int i = 0; i < array.length(); i++) {
                MessageInfo info = new MessageInfo();
                // An element that is not a JSON object throws here and ends the whole parse.
                if (info.setData(array.getJSONObject(i))) {
                    mList.add(info);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public ArrayList<MessageInfo> getMessageInfos() {
        return mList;
    }
}

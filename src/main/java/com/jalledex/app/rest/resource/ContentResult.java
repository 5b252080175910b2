/*
 * Parses a listing response into one flat list of FileInfo. Every element of the "Folders" array
 * is read first, then every element of "Files", so folders always precede files in getFiles.
 * Entries whose own setData fails are skipped, but a missing array or a non-object element makes
 * setData return false.
 */
package com.jalledex.app.rest.resource;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentResult implements Resource {

    private ArrayList<FileInfo> mFiles;

    public boolean setData(JSONObject jsonObjRecv) {

        // A new list is made on each call, so a failure in "Files" still leaves the folders parsed
        // so far in getFiles.
        mFiles = new ArrayList<FileInfo>();

        try {

            JSONArray array = jsonObjRecv.getJSONArray("Folders");
            for (int i = 0; i < array.length(); i++) {
                FileInfo info = new FileInfo();
                JSONObject jsonObject = array.getJSONObject(i);
                if (info.setData(jsonObject)) {
                    mFiles.add(info);
                }
            }

            array = jsonObjRecv.getJSONArray("Files");
            for (int i = 0; i < array.length(); i++) {
                FileInfo info = new FileInfo();
                JSONObject jsonObject = array.getJSONObject(i);
                if (info.setData(jsonObject)) {
                    mFiles.add(info);
                }
            }

            return true;

        } catch (JSONException e) {
        }

        return false;
    }

    public ArrayList<FileInfo> getFiles() {
        return mFiles;
    }
}

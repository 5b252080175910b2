/*
 * Maps one log operation record between JSON and fields. setData fills the five fields from a
 * response, and toJSONObject writes the same five keys back, so a parsed object serializes under
 * the keys it was read from. Callers should check setData's return value, since on a new object
 * the getters return null or 0 until a parse succeeds.
 */
package com.jalledex.app.rest.resource;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemLogOperation implements Resource {

    private static final String LOG_OPERATION_ID = "LogOperation_Id";
    private static final String OPERATION_TYPE = "OperationType";
    private static final String FOLDER_ID = "FolderId";
    private static final String FILE_ID = "FileId";
    private static final String MOBILE_RECEIVER_APP_NAME = "MobileReceiverAppName";

    private String mLogOperationId;
    private String mFolderId;
    private String mFileId;
    private int mOperationType;
    private String mMobileReceiverAppName;

    public boolean setData(JSONObject JSONObjectResponse){

        try {
            // LogOperation_Id marks that the response holds this record; without it nothing
            // changes and false is returned.
            if (JSONObjectResponse.has(LOG_OPERATION_ID)) {

                mLogOperationId = JSONObjectResponse.getString(LOG_OPERATION_ID);
                mFolderId = JSONObjectResponse.getString(FOLDER_ID);
                mFileId = JSONObjectResponse.getString(FILE_ID);
                // getInt fails unless the value is a number or a numeric string. Like the other
                // four keys, a missing one throws, which returns false with the earlier fields
                // already updated.
                mOperationType = JSONObjectResponse.getInt(OPERATION_TYPE);
                mMobileReceiverAppName = JSONObjectResponse.getString(MOBILE_RECEIVER_APP_NAME);
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }


    public String getLogOperationId() {
        return mLogOperationId;
    }

    public String getFolderId() {
        return mFolderId;
    }

    public String getFileId() {
        return mFileId;
    }

    public String getMobileReceiverAppName() {
        return mMobileReceiverAppName;
    }

    public int getOperationType() {
        return mOperationType;
    }

    public JSONObject toJSONObject(){
        JSONObject jsonObjSend = new JSONObject();
        try {
            jsonObjSend.put(LOG_OPERATION_ID, mLogOperationId);
            jsonObjSend.put(OPERATION_TYPE, mOperationType);
            jsonObjSend.put(FOLDER_ID, mFolderId);
            jsonObjSend.put(FILE_ID, mFileId);
            jsonObjSend.put(MOBILE_RECEIVER_APP_NAME, mMobileReceiverAppName);

        }catch (JSONException e){
            e.printStackTrace();
            jsonObjSend = null;
        }
        return jsonObjSend;
    }
}

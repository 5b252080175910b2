/*
 * Holds upload limits and switches received from the server and passes them between Android
 * components as a Parcelable. setData fills the values from a JSON response. writeToParcel and
 * readFromParcel copy every field, including the expiration flag, which only the parcel path
 * fills. CREATOR rebuilds an instance through the Parcel constructor, and the getters and setters
 * only read or replace single fields.
 */
package com.jalledex.app.rest.resource;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalledex.app.helper.JsonHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadSettings implements Resource, Parcelable {

    /**
     * Each constant is the exact JSON key read by setData; VALUE1 doubles as the marker that the
     * response carries upload settings at all.
     */
    private static final String VALUE1 = "UploadAppletBatchMaxCount";
    private static final String VALUE2 = "UploadAppletChunkCount";
    private static final String VALUE3 = "UploadAppletChunkMaxSizeMb";
    private static final String VALUE4 = "UploadAppletChunkMinSizeMb";
    private static final String VALUE5 = "UploadAppletDeleteOnCancelDefault";
    private static final String VALUE6 = "UploadAppletDeleteOnCancelEnabled";
    private static final String VALUE7 = "UploadAppletZippingEnabled";
    private static final String VALUE8 = "UploadAppletZippingMinFileSizeKb";

    private int mUploadAppletBatchMaxCount;
    /**
     * Filled from the UploadAppletChunkCount key and returned by getUploadAppletChunkCount.
     */
    private int mUploadAppletChunkConst;
    private int mUploadAppletChunkMaxSizeMb;
    private int mUploadAppletChunkMinSizeMb;
    private int mUploadAppletZippingMinFileSizeKb;
    /**
     * Never assigned from JSON; it changes only through readFromParcel, so it is false on any
     * instance built with the empty constructor and setData.
     */
    private boolean mAutomsaticExpiration;
    private boolean mUploadAppletDeleteOnCancelDefault;
    private boolean mUploadAppletZippingEnabled;
    private boolean mUploadAppletDeleteOnCancelEnabled;

    public UploadSettings(){}

    /**
     * Used by CREATOR; the parcel must have been written by writeToParcel for the fields to line
     * up.
     */
    public UploadSettings(Parcel in){
        readFromParcel(in);
    }

    public boolean setData(JSONObject JSONObjectResponse){

        try {
            // The update runs only when the response has UploadAppletBatchMaxCount. The four
            // integer keys read with getInt are required; a missing one throws, the method returns
            // false, and fields already assigned keep their new values.
            if (JSONObjectResponse.has(VALUE1)){
                mUploadAppletBatchMaxCount = JSONObjectResponse.getInt(VALUE1);
                mUploadAppletChunkConst = JSONObjectResponse.getInt(VALUE2);
                mUploadAppletChunkMaxSizeMb = JSONObjectResponse.getInt(VALUE3);
                mUploadAppletChunkMinSizeMb = JSONObjectResponse.getInt(VALUE4);
                // These four values go through JsonHelper instead of the getInt calls above, so
                // how a missing or mistyped key is handled depends on that helper rather than on
                // the rule for the first four.
                mUploadAppletDeleteOnCancelDefault = JsonHelper.getBoolean(JSONObjectResponse, VALUE5);
                mUploadAppletDeleteOnCancelEnabled = JsonHelper.getBoolean(JSONObjectResponse, VALUE6);
                mUploadAppletZippingEnabled = JsonHelper.getBoolean(JSONObjectResponse, VALUE7);
                mUploadAppletZippingMinFileSizeKb = JsonHelper.getInt(JSONObjectResponse, VALUE8);
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public int getUploadAppletBatchMaxCount() {
        return mUploadAppletBatchMaxCount;
    }

    public int getUploadAppletChunkCount() {
        return mUploadAppletChunkConst;
    }

    public int getUploadAppletChunkMaxSizeMb() {
        return mUploadAppletChunkMaxSizeMb;
    }

    public int getUploadAppletChunkMinSizeMb() {
        return mUploadAppletChunkMinSizeMb;
    }

    public int getUploadAppletZippingMinFileSizeKb(){
        return mUploadAppletZippingMinFileSizeKb;
    }

    public boolean getAutomaticExpiration(){
        return mAutomsaticExpiration;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here is the parcel layout: five ints, then four bytes. readFromParcel must
     * read the same types in the same order, or every later value shifts into the wrong field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mUploadAppletBatchMaxCount);
        dest.writeInt(mUploadAppletChunkConst);
        dest.writeInt(mUploadAppletChunkMaxSizeMb);
        dest.writeInt(mUploadAppletChunkMinSizeMb);
        dest.writeInt(mUploadAppletZippingMinFileSizeKb);
        // Each flag travels as byte 1 or 0; the reader treats only 1 as true.
        dest.writeByte((byte) (mAutomsaticExpiration ? 1 : 0));
        dest.writeByte((byte) (mUploadAppletDeleteOnCancelDefault ? 1 : 0));
        dest.writeByte((byte) (mUploadAppletZippingEnabled ? 1 : 0));
        dest.writeByte((byte) (mUploadAppletDeleteOnCancelEnabled ? 1 : 0));
    }
    private void readFromParcel(Parcel in){
        mUploadAppletBatchMaxCount = in.readInt();
        mUploadAppletChunkConst = in.readInt();
        mUploadAppletChunkMaxSizeMb = in.readInt();
        mUploadAppletChunkMinSizeMb = in.readInt();
        mUploadAppletZippingMinFileSizeKb = in.readInt();
        // Reads the flags in the same order writeToParcel wrote them; any byte other than 1
        // becomes false.
        mAutomsaticExpiration = in.readByte() == 1;
        mUploadAppletDeleteOnCancelDefault = in.readByte() == 1;
        mUploadAppletZippingEnabled = in.readByte() == 1;
        mUploadAppletDeleteOnCancelEnabled = in.readByte() == 1;
    }

    /**
     * Android finds this public static CREATOR field by name when it rebuilds UploadSettings from
     * a parcel; newArray just allocates an empty array of the requested size.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public UploadSettings createFromParcel(Parcel in) {
            return new UploadSettings(in);
        }

        @Override
        public UploadSettings[] newArray(int size) {
            return new UploadSettings[size];
        }
    };

    public boolean isUploadAppletDeleteOnCancelDefault() {
        return mUploadAppletDeleteOnCancelDefault;
    }

    /**
     * Only the delete-on-cancel and zipping flags have setters; the integer limits change only
     * through setData or readFromParcel.
     */
    public void setUploadAppletDeleteOnCancelDefault(boolean uploadAppletDeleteOnCancelDefault) {
        mUploadAppletDeleteOnCancelDefault = uploadAppletDeleteOnCancelDefault;
    }

    public boolean isUploadAppletZippingEnabled() {
        return mUploadAppletZippingEnabled;
    }

    public void setUploadAppletZippingEnabled(boolean uploadAppletZippingEnabled) {
        mUploadAppletZippingEnabled = uploadAppletZippingEnabled;
    }

    public boolean isUploadAppletDeleteOnCancelEnabled() {
        return mUploadAppletDeleteOnCancelEnabled;
    }

    public void setUploadAppletDeleteOnCancelEnabled(boolean uploadAppletDeleteOnCancelEnabled) {
        mUploadAppletDeleteOnCancelEnabled = uploadAppletDeleteOnCancelEnabled;
    }
}

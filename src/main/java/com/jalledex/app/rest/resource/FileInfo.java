/*
 * Holds one file or folder entry from the server and converts it between JSON and Android parcels.
 * setData fills every field from a response object, and toJSONObject writes back only the id,
 * name, parent, description and tags for sending. Whether an entry is a file or a folder is
 * inferred from which optional field was present: IsQuarantined marks a file and FolderType a
 * folder. Equality, hashing and toString all use the id, so the id must be set before instances
 * are compared or stored in hash collections.
 */
package com.jalledex.app.rest.resource;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalledex.app.helper.JsonHelper;
import com.jalledex.app.helper.ParcelableHelper;
import com.jalledex.app.utils.MyArrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileInfo implements Resource, Parcelable {

    /**
     * JSON keys for server file and folder objects, shared by setData and toJSONObject.
     */
    private static final String FILE_ID = "FileId";
    private static final String FILE_PARENT_FOLDER_ID = "ParentFolderId";
    private static final String FILE_NAME = "Name";
    private static final String FILE_DESCRIPTION = "Description";
    private static final String FILE_PATH = "Path";
    private static final String FILE_DATE_CREATE = "DateCreated";
    private static final String FILE_DATE_MODIFIED = "DateModified";
    private static final String FILE_CREATE_BY_USER_ID = "CreatedByUserId";
    private static final String FILE_MODIFIED_BY_USER_ID = "ModifiedByUserId";
    private static final String FILE_SIZE = "Size";
    private static final String FILE_TAGS = "Tags";
    private static final String FILE_IS_QUARANTINED = "IsQuarantined";
    private static final String FILE_IN_FAVORITE = "InFavorite";

    /**
     * Present only on folder objects; its presence in setData is what makes isFolder true.
     */
    private static final String FOLDER_TYPE = "FolderType";
    private static final String FOLDER_ID = "FolderId";

    private static final String EFFECTIVE = "EffectivePermission";

    public FileInfo() {
    }

    /**
     * Builds an entry for sending through toJSONObject. The id and quarantine flag stay null, so
     * setFileId must be called before equals, hashCode or toString are used.
     */
    public FileInfo(String name, String parentFolderId, String description, String[] tags) {
        this.mName = name;
        this.mParentFolderId = parentFolderId;
        this.mDescription = description;
        this.mTags = tags;
    }

    private String mFileId;
    private String mParentFolderId;
    private String mName;
    private String mDescription;
    private String mPath;
    private String mDateCreated;
    private String mDateModified;
    private String mCreatedByUserId;
    private String mModifiedByUserId;
    /**
     * Boxed so it can be unset; getSize turns null into 0.
     */
    private Long mSize;
    private String[] mTags;
    private Integer mFolderType;
    private Integer mEffectivePermission;

    /**
     * Null unless set by the IsQuarantined key or setIsQuarantined; isFile tests only whether it
     * is non-null.
     */
    private Boolean mIsQuarantined;
    private Boolean mInFavorite;

    /**
     * Returns false on any JSONException. Fields assigned before the failing key keep their new
     * values, and later ones keep whatever they held.
     */
    public boolean setData(JSONObject jsonObjRecv) {

        try {

            // folders carry their id under FolderId instead of FileId
            if (jsonObjRecv.has(FILE_ID)) {
                mFileId = JsonHelper.getString(jsonObjRecv, FILE_ID);
            } else {
                mFileId = JsonHelper.getString(jsonObjRecv, FOLDER_ID);
            }
            mParentFolderId = JsonHelper.getString(jsonObjRecv, FILE_PARENT_FOLDER_ID);
            mName = JsonHelper.getString(jsonObjRecv, FILE_NAME);
            mPath = JsonHelper.getString(jsonObjRecv, FILE_PATH);
            mDescription = JsonHelper.getString(jsonObjRecv, FILE_DESCRIPTION);
            mDateCreated = JsonHelper.getString(jsonObjRecv, FILE_DATE_CREATE);
            mDateModified = JsonHelper.getString(jsonObjRecv, FILE_DATE_MODIFIED);
            mCreatedByUserId = JsonHelper.getString(jsonObjRecv, FILE_CREATE_BY_USER_ID);
            mModifiedByUserId = JsonHelper.getString(jsonObjRecv, FILE_MODIFIED_BY_USER_ID);
            mSize = JsonHelper.getLong(jsonObjRecv, FILE_SIZE);

            mEffectivePermission = JsonHelper.getInt(jsonObjRecv, EFFECTIVE);

            // The has() check matters because getBoolean throws on a missing key, which would fail
            // the whole parse.
            if (jsonObjRecv.has(FILE_IS_QUARANTINED)) {
                mIsQuarantined = jsonObjRecv.getBoolean(FILE_IS_QUARANTINED);
            }

            if (jsonObjRecv.has(FOLDER_TYPE)) {
                mFolderType = jsonObjRecv.getInt(FOLDER_TYPE);
            }

            mInFavorite = JsonHelper.getBoolean(jsonObjRecv, FILE_IN_FAVORITE);

            // isNull is true for both a missing key and a JSON null, so mTags keeps its previous
            // value in either case.
            if (!jsonObjRecv.isNull(FILE_TAGS)) {
                JSONArray jsonArrayComment = jsonObjRecv.getJSONArray(FILE_TAGS);
                mTags = new String[jsonArrayComment.length()];
                for (int i = 0; i < jsonArrayComment.length(); i++) {
                    // each tag arrives wrapped in quotes; keep only the text between them
                    String tagString = jsonArrayComment.getString(i);
                    // Takes the text between the first and last quote, so "work" (with quotes)
                    // becomes work. A tag without two quotes is kept as it came.
                    if (tagString.indexOf("\"") < tagString.lastIndexOf("\"")) {
                        tagString = tagString.substring(tagString.indexOf("\"") + 1,
                                tagString.lastIndexOf("\""));
                    }
                    mTags[i] = tagString;
                }
            }
            return true;
        } catch (JSONException e) {
        }
        return false;
    }

    public String getFileId() {
        return mFileId;
    }

    public String getParentFolderId() {
        return mParentFolderId;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getPath() {
        return mPath;
    }

    public String getDateCreated() {
        return mDateCreated;
    }

    public String getDateModified() {
        return mDateModified;
    }

    public String getCreatedByUserId() {
        return mCreatedByUserId;
    }

    public String getModifiedByUserId() {
        return mModifiedByUserId;
    }

    /**
     * Never returns null: an unset size reads as 0.
     */
    public Long getSize() {
        return mSize != null ? mSize : 0L;
    }

    public Boolean isQuarantined() {
        return mIsQuarantined;
    }

    public Boolean isFavorite() {
        return mInFavorite;
    }

    public Integer getEffectivePermission() {
        return mEffectivePermission;
    }

    public void setFileId(String fileId) {
        mFileId = fileId;
    }

    public void setParentFolderId(String parentFolderId) {
        mParentFolderId = parentFolderId;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setPath(String path) {
        mPath = path;
    }

    public void setTags(String[] tags) {
        this.mTags = tags;
    }

    public void setSize(Long size) {
        mSize = size;
    }

    public void setEffectivePermission(int effectivePermission) {
        mEffectivePermission = effectivePermission;
    }

    public void setDateCreated(String dateCreated) {
        mDateCreated = dateCreated;
    }

    public void setDateModified(String dateModified) {
        mDateModified = dateModified;
    }

    public void setCreatedByUserId(String createdByUserId) {
        mCreatedByUserId = createdByUserId;
    }

    public void setModifiedByUserId(String modifiedByUserId) {
        mModifiedByUserId = modifiedByUserId;
    }

    public void setIsQuarantined(Boolean isQuarantined) {
        mIsQuarantined = isQuarantined;
    }

    public void setInFavorite(boolean inFavorite) {
        mInFavorite = inFavorite;
    }

    public Integer getFolderType() {
        return mFolderType;
    }

    public void setFolderType(Integer folderType) {
        mFolderType = folderType;
    }

    public String[] getTags() {
        return mTags;
    }

    /**
     * Files are keyed by FileId and everything else by FolderId, as chosen by isFile. For example,
     * an entry built with the four-argument constructor has no quarantine flag, so its id goes
     * under FolderId. Tags are sent as the single string from MyArrays.arrayToString, and the
     * method returns null if any put throws.
     */
    public JSONObject toJSONObject() {
        JSONObject jsonObjSend = new JSONObject();

        try {

            if (isFile()) {
                jsonObjSend.put(FILE_ID, mFileId);
            } else {
                jsonObjSend.put(FOLDER_ID, mFileId);
            }
            jsonObjSend.put(FILE_NAME, mName);
            jsonObjSend.put(FILE_PARENT_FOLDER_ID, mParentFolderId);
            jsonObjSend.put(FILE_DESCRIPTION, mDescription);
            jsonObjSend.put(FILE_TAGS, MyArrays.arrayToString(mTags));

        } catch (JSONException e) {

            e.printStackTrace();
            return null;
        }

        return jsonObjSend;
    }

    /**
     * True only when FolderType was read or set. An entry with neither FolderType nor
     * IsQuarantined is neither a file nor a folder by these checks.
     */
    public boolean isFolder() {

        return mFolderType != null;
    }

    public boolean isFile() {

        return mIsQuarantined != null;
    }

    /**
     * Compares by id, either with another FileInfo or with a String holding an id, so the id must
     * be non-null.
     */
    @Override
    public boolean equals(Object o) {

        if (o instanceof FileInfo) {

            return getFileId().equals(((FileInfo) o).getFileId());
        } else if (o instanceof String) {

            return getFileId().equals(o.toString());
        }

        return false;
    }

    /**
     * Hashes the id alone, matching equals, so two objects with the same id fall into the same
     * hash bucket.
     */
    @Override
    public int hashCode() {
        return getFileId().hashCode();
    }

    @Override
    public String toString() {
        return getFileId();
    }

    public enum FileStatus {
        UPDATE, DELETE, PUT, POST, GET, DONE, PAUSED, FINISHED
    }


    /**
     * Both directions of parceling are delegated to ParcelableHelper, so the field layout written
     * by writeToParcel is defined there and must match what readFromParcel reads.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public FileInfo createFromParcel(Parcel in) {
            return new FileInfo(in);
        }

        public FileInfo[] newArray(int size) {
            return new FileInfo[size];
        }
    };

    public FileInfo(Parcel in) {
        readFromParcel(in);
    }


    @Override
    public int describeContents() {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelableHelper.writeToParcel(this, dest, flags);
    }

    private void readFromParcel(Parcel in) {
        ParcelableHelper.readFromParceel(this, in);
    }

}

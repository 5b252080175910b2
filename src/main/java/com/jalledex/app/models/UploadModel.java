/*
 * Holds the state of one file upload and lets it travel between Android components as a
 * Parcelable. CREATOR calls the Parcel constructor, which calls readFromParcel, and that must read
 * values in the same order writeToParcel wrote them. equals and toString rest on mId alone.
 */
package com.jalledex.app.models;

import android.os.Parcel;
import android.os.Parcelable;

public class UploadModel implements Parcelable {
	public static enum FileUploadStatus {
		UPLOADING, FINISHED_UPLOADING, PAUSED, FINISHED
	}

	private String mId;
	private String mName;
	/**
	 * Byte offset reached in the upload, held as a long while the size is an int.
	 */
	private long mUploadPosition;
	private int mSize;
	private String mLogOperationId;
	private String mFileId;
	private String mRootFolder;
	private int mNoBlock;

	public UploadModel() {
		
	}
	
	/**
	 * Rebuilds a model from a Parcel filled by writeToParcel; CREATOR calls this.
	 */
	public UploadModel(Parcel in) {
		readFromParcel(in);
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		this.mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public long getUploadPosition() {
		return mUploadPosition;
	}

	public void setUploadPosition(long uploadPosition) {
		this.mUploadPosition = uploadPosition;
	}

	public int getSize() {
		return mSize;
	}

	public void setSize(int size) {
		this.mSize = size;
	}

	public String getLogOperationId() {
		return mLogOperationId;
	}

	public void setLogOperationId(String logOperationId) {
		this.mLogOperationId = logOperationId;
	}

	public String getFileId() {
		return mFileId;
	}

	public void setFileId(String mFileId) {
		this.mFileId = mFileId;
	}

	public String getRootFolder() {
		return mRootFolder;
	}

	public void setRootFolder(String mRootFolder) {
		this.mRootFolder = mRootFolder;
	}

	/**
	 * Matches another UploadModel or a bare String by id, so upload.equals("42") is true when
	 * getId() is "42"; other types, or null, give false.
	 */
	@Override
	public boolean equals(Object o) {
		boolean flag = false;

		if (o instanceof UploadModel) {
			UploadModel tmp = (UploadModel) o;
			flag = getId().equals(tmp.getId());
		} else if (o instanceof String) {
			String tmp = (String) o;
			flag = getId().equals(tmp);
		}

		return flag;
	}

	@Override
	public String toString() {
		return getId();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order here is the contract readFromParcel depends on; a field added to one method
	 * must go in at the same position in the other.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mId);
		dest.writeString(mName);
		dest.writeLong(mUploadPosition);
		dest.writeInt(mSize);
		dest.writeString(mLogOperationId);
		dest.writeString(mFileId);
		dest.writeString(mRootFolder);
	}

	/**
	 * A Parcel carries no field names, so moving or dropping one read here shifts every later
	 * value into the wrong field.
	 */
	private void readFromParcel(Parcel in) {
		mId = in.readString();
		mName = in.readString();
		mUploadPosition = in.readLong();
		mSize = in.readInt();
		mLogOperationId = in.readString();
		mFileId = in.readString();
		mRootFolder = in.readString();
	}

	/**
	 * Static factory Android uses to unparcel single UploadModel instances and arrays of them.
	 */
	public static final Parcelable.Creator CREATOR = new Creator() {

		@Override
		public UploadModel createFromParcel(Parcel source) {
			return new UploadModel(source);
		}

		@Override
		public UploadModel[] newArray(int size) {
			return new UploadModel[size];
		}
	};

	public int getNoBlock() {
		return mNoBlock;
	}

	public void setNoBlock(int mNoBlock) {
		this.mNoBlock = mNoBlock;
	}
	
}

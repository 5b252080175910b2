package com.garsarex.chipsedittextlibrary;

/**
 * One suggestion of the chips field: an address and the drawable shown beside it.
 */
public class ChipsItem {

	private final String mTitle;
	private final int mImageResId;

	public ChipsItem(String title, int imageResId) {
		mTitle = title;
		mImageResId = imageResId;
	}

	public String getTitle() {
		return mTitle;
	}

	public int getImageResId() {
		return mImageResId;
	}

	@Override
	public String toString() {
		return mTitle;
	}
}

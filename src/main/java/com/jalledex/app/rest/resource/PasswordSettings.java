/*
 * Holds a password policy made of six integer limits and eight requirement flags. setData fills it
 * from a JSON response, and the getters expose it. writeToParcel, readFromParcel and CREATOR copy
 * it across an Android Parcel. The parcel write and read must keep the same field order, because a
 * Parcel stores values by position with no keys.
 */
package com.jalledex.app.rest.resource;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordSettings implements Resource, Parcelable {

	/**
	 * These strings are the exact, case-sensitive keys looked up in the JSON; for example,
	 * REQUIRE_SPECIAL_CHARACTER matches only "Requirespecialcharacter". EXPIRATION_DAYS also
	 * serves as the marker key that setData checks first.
	 */
	private static final String EXPIRATION_DAYS = "ExpirationDays";
	private static final String EXPIRATION_WARNING_NOTIFIACTION_DAYS = "ExpirationWarningNotificationDays";
	private static final String MAX_LOGIN_ATTEMPTS = "MaxLoginAttempts";
	private static final String LOCK_OUT_DURATION_SECONDS = "LockoutDurationSeconds";
	private static final String PREVIOUS_PASSOWORD_COUND = "PreviousPassowordCount";
	private static final String MINIMUN_PASSWORD_LENGTH = "MinimumPasswordLength";
	private static final String AUTOMATIC_EXPIRATION = "AutomaticExpiration";
	private static final String AUTOMATIC_LOGIN_LOCKOUT = "AutomaticLoginLockout";
	private static final String BLOCK_PREVIOS_PASSWORDS = "BlockPreviousPasswords";
	private static final String REQUIRE_SPECIAL_CHARACTER = "Requirespecialcharacter";
	private static final String REQUIRELETTER = "RequireLetter";
	private static final String REQUIRE_DIGIT = "RequireDigit";
	private static final String REQUIRE_UPPER_CASE_LETTER = "RequireUppercaseLetter";
	private static final String REQUIRE_LOWER_CASE_LETTER = "RequireLowercaseLetter";
	
	private int mExpirationDays;
	
	private int mExpirationWarningNotificationDays;
	
	private int mMaxLoginAttempts;
	
	private int mLockoutDurationSeconds;
	
	private int mPreviousPassowrdCount;
	
	private int mMinimumPasswordLength;
	
	private boolean mAutomaticExpiration;
	private boolean mAutomaticLoginLockout;
	private boolean mBlockPreviousPasswords;
	private boolean mRequireSpecialCharacter;
	private boolean mRequireLetter;
	private boolean mRequireDigit;
	private boolean mRequireUppercaseLetter;
	private boolean mRequireLowercaseLetter;
	
	public PasswordSettings() {}
	
	/**
	 * Rebuilds an instance from data laid down by writeToParcel; the Parcel must be positioned at
	 * the first int that method wrote.
	 */
	public PasswordSettings(Parcel in) {
		readFromParcel(in);
	}
	
	/**
	 * Returns false with no changes when ExpirationDays is absent. Otherwise every key is read
	 * with getInt or getBoolean and is required, except the two read with optInt and optBoolean. A
	 * missing required key throws JSONException; the catch returns false, and fields assigned
	 * before that key keep their new values.
	 */
	public boolean setData(JSONObject JSONObjectResponse) {
		try {
			if(JSONObjectResponse.has(EXPIRATION_DAYS)) {
				mExpirationDays = JSONObjectResponse.getInt(EXPIRATION_DAYS);
				mExpirationWarningNotificationDays = JSONObjectResponse.getInt(EXPIRATION_WARNING_NOTIFIACTION_DAYS);
				mMaxLoginAttempts = JSONObjectResponse.getInt(MAX_LOGIN_ATTEMPTS);
				mLockoutDurationSeconds = JSONObjectResponse.getInt(LOCK_OUT_DURATION_SECONDS);
				// optInt falls back to 0 when the key is absent. For example, a response without
				// PreviousPassowordCount still parses and stores a count of 0.
				mPreviousPassowrdCount = JSONObjectResponse.optInt(PREVIOUS_PASSOWORD_COUND);
				mMinimumPasswordLength = JSONObjectResponse.getInt(MINIMUN_PASSWORD_LENGTH);
				mAutomaticExpiration = JSONObjectResponse.getBoolean(AUTOMATIC_EXPIRATION);
				mAutomaticLoginLockout = JSONObjectResponse.getBoolean(AUTOMATIC_LOGIN_LOCKOUT);
				mBlockPreviousPasswords = JSONObjectResponse.getBoolean(BLOCK_PREVIOS_PASSWORDS);
				// optBoolean falls back to false, so a missing Requirespecialcharacter key does
				// not fail the parse.
				mRequireSpecialCharacter = JSONObjectResponse.optBoolean(REQUIRE_SPECIAL_CHARACTER);
				mRequireLetter = JSONObjectResponse.getBoolean(REQUIRELETTER);
				mRequireDigit = JSONObjectResponse.getBoolean(REQUIRE_DIGIT);
				mRequireUppercaseLetter = JSONObjectResponse.getBoolean(REQUIRE_UPPER_CASE_LETTER);
				mRequireLowercaseLetter = JSONObjectResponse.getBoolean(REQUIRE_LOWER_CASE_LETTER);
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public int getExpirationDays() {
		return mExpirationDays;
	}
	
	public int getExpirationWarningNotificationDays() {
		return mExpirationWarningNotificationDays;
	}
	
	public int getMaxLoginAttempts() {
		return mMaxLoginAttempts;
	}
	
	public int getLockoutDurationSeconds() {
		return mLockoutDurationSeconds;
	}
	
	public int getPreviousPassowrdCount() {
		return mPreviousPassowrdCount;
	}
	
	public int getMinimumPasswordLength() {
		return mMinimumPasswordLength;
	}
	
	public boolean getAutomaticExpiration() {
		return mAutomaticExpiration;
	}
	
	public boolean getAutomaticLoginLockout() {
		return mAutomaticLoginLockout;
	}	
	
	public boolean getBlockPreviousPasswords() {
		return mBlockPreviousPasswords;
	}	
	
	public boolean getmRequireSpecialCharacter() {
		return mRequireSpecialCharacter;
	}	
	
	public boolean getRequireLetter() {
		return mRequireLetter;
	}	

	public boolean getmRequireDigit() {
		return mRequireDigit;
	}		

	public boolean getRequireUppercaseLetter() {
		return mRequireUppercaseLetter;
	}	
	
	public boolean getRequireLowercaseLetter() {
		return mRequireLowercaseLetter;
	}	
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes the six ints in declaration order, then the eight flags as single bytes;
		// readFromParcel must consume them in exactly this sequence.
		dest.writeInt(mExpirationDays);
		dest.writeInt(mExpirationWarningNotificationDays);
		dest.writeInt(mMaxLoginAttempts);
		dest.writeInt(mLockoutDurationSeconds);
		dest.writeInt(mPreviousPassowrdCount);
		dest.writeInt(mMinimumPasswordLength);
		// Each boolean becomes one byte. For example, mAutomaticExpiration true writes 1, which
		// readFromParcel turns back into true through its == 1 test.
		dest.writeByte((byte)(mAutomaticExpiration ? 1:0));
		dest.writeByte((byte)(mAutomaticLoginLockout ? 1:0));
		dest.writeByte((byte)(mBlockPreviousPasswords ? 1:0));
		dest.writeByte((byte)(mRequireSpecialCharacter ? 1:0));
		dest.writeByte((byte)(mRequireLetter ? 1:0));
		dest.writeByte((byte)(mRequireDigit ? 1:0));
		dest.writeByte((byte)(mRequireUppercaseLetter ? 1:0));
		dest.writeByte((byte)(mRequireLowercaseLetter ? 1:0));
	}
	
	/**
	 * Mirrors writeToParcel field by field, and changing the order on one side alone shifts every
	 * later value. For example, swapping the first two reads would put the warning days into
	 * mExpirationDays.
	 */
	private void readFromParcel(Parcel in) {
		mExpirationDays = in.readInt();
		mExpirationWarningNotificationDays = in.readInt();
		mMaxLoginAttempts = in.readInt();
		mLockoutDurationSeconds = in.readInt();
		mPreviousPassowrdCount = in.readInt();
		mMinimumPasswordLength = in.readInt();
		// Any byte other than 1 reads back as false.
		mAutomaticExpiration = in.readByte() == 1;
		mAutomaticLoginLockout = in.readByte() == 1;
		mBlockPreviousPasswords = in.readByte() == 1;
		mRequireSpecialCharacter = in.readByte() == 1;
		mRequireLetter = in.readByte() == 1;
		mRequireDigit = in.readByte() == 1;
		mRequireUppercaseLetter = in.readByte() == 1;
		mRequireLowercaseLetter = in.readByte() == 1;
	}
	
    /**
     * Parcelable requires this: createFromParcel rebuilds an instance through the Parcel
     * constructor, and newArray allocates a typed array of the given size.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public PasswordSettings createFromParcel(Parcel in) {
            return new PasswordSettings(in);
        }

        public PasswordSettings[] newArray(int size) {
            return new PasswordSettings[size];
        }
    };	
}

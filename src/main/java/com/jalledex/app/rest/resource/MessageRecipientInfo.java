package com.jalledex.app.rest.resource;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalledex.app.helper.ParcelableHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @class MessageRecipientInfo
 * @brief Defines the per user information of the message
 */

public class MessageRecipientInfo implements Resource, Parcelable
{

	private static final String MSG_ID = "MsgId";
	private static final String RECIPIENT_ID = "RecipientId";
	private static final String RECIPIENT_EMAIL = "RecipientEmail";
	private static final String COLLECTED = "Collected";
	private static final String MSG_RECIPIENT_PUBLIC_ID = "MsgRecipientLevelPublicID";
	private String mMsgId;
	private String mRecipientId;
	private String mRecipientEmail;
	private boolean mCollected;
	private String mMsgRecipientLevelPublicId;

	/**
	 * The fields stay null or false until setData succeeds or a parcel is read.
	 */
	public MessageRecipientInfo()
	{

	}

	/**
	 * Method to set the data which is coming from json
	 * @param JSONObjectResponse 
	 * 			Message recipient info json object
	 * @return true on success, false otherwise.
	 */
	public boolean setData(JSONObject JSONObjectResponse)
	{
		try
		{
			// "MsgId" decides whether the object is a recipient at all. Without it, nothing is
			// assigned and false is returned, and MessageInfo then skips the entry.
			if (JSONObjectResponse.has(MSG_ID))
			{
				mMsgId = JSONObjectResponse.getString(MSG_ID);
				// Once "MsgId" is present, the other four keys are required. A missing one throws,
				// returns false, and leaves the fields already read assigned.
				mRecipientId = JSONObjectResponse.getString(RECIPIENT_ID);
				mRecipientEmail = JSONObjectResponse
						.getString(RECIPIENT_EMAIL);
				mCollected = JSONObjectResponse.getBoolean(COLLECTED);
				mMsgRecipientLevelPublicId = JSONObjectResponse
						.getString(MSG_RECIPIENT_PUBLIC_ID);
				return true;
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns the Id of the message recipient info.
	 * @return Message id.
	 */
	public String getMsgID()
	{
		return mMsgId;
	}

	/**
	 * Returns the recipient  Id of the message recipient info.
	 * @return Recipient id.
	 */
	public String getRecipientID()
	{
		return mRecipientId;
	}

	/**
	 * Returns the recipient email  of the message recipient info.
	 * @return Recipient email.
	 */
	public String getRecipientEmail()
	{
		return mRecipientEmail;
	}

	/**
	 * Returns the  public Id of the message recipient info.
	 * @return public id.
	 */
	public String getMsgRecipientLevelPublicId()
	{
		return mMsgRecipientLevelPublicId;
	}

	/**
	 * Returns the collected flag  of the message recipient info.
	 * @return collected flag.
	 */
	public boolean isCollected()
	{
		return mCollected;
	}

	/**
	 * Converts MessageRecipientInfo to string for display purpose
	 * 
	 * @return recipient email
	 */
	@Override
	public String toString()
	{
		// MessageInfo.toJSONObject builds its recipient arrays from this value. Changing it
		// changes the upload payload as well as any display.
		return getRecipientEmail();
	}

	/**
	 * Sets the recipient email property value
	 * 
	 * @param recipientEmail
	 *            Value to be set
	 */
	public void setRecipientEmail(String recipientEmail)
	{
		mRecipientEmail = recipientEmail;
	}

	/**
	 * Sets the message Id property value
	 * 
	 * @param MsgID
	 *            Value to be set
	 */
	public void setMsgId(String MsgID)
	{
		mMsgId = MsgID;
	}

	/**
	 * Sets the recipient Id property value
	 * 
	 * @param recipientId
	 *            Value to be set
	 */
	public void setRecipientId(String recipientId)
	{
		mRecipientId = recipientId;
	}

	/**
	 * Sets the collected flag property value
	 * 
	 * @param collected
	 *            Value to be set
	 */
	public void setCollected(boolean collected)
	{
		mCollected = collected;
	}

	/**
	 * Sets the public Id property value
	 * 
	 * @param msgRecipientLevelPublicId
	 *            Value to be set
	 */
	public void setMsgRecipientLevelPublicId(String msgRecipientLevelPublicId)
	{
		mMsgRecipientLevelPublicId = msgRecipientLevelPublicId;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// This object is written and read by ParcelableHelper, unlike MessageSettings, which
		// writes its fields by hand.
		ParcelableHelper.writeToParcel(this, dest, flags);
	}

	private void readFromParcel(Parcel parcel)
	{
		ParcelableHelper.readFromParceel(this, parcel);
	}

	/*
	 * This function is called during reading the parcel
	 */
	/**
	 * Used for creating the object which is contained in the parcel
	 * @param parcel
	 */
	public MessageRecipientInfo(Parcel parcel)
	{
		readFromParcel(parcel);
	}
	
	/*
	 * This is the CREATOR object which is needed as part of the parcelable. The
	 * system will call the public static field CREATOR to retrieve a Parcelable
	 * for the parcel coming.
	 */
	public static final Parcelable.Creator<MessageRecipientInfo> CREATOR = new Parcelable.Creator<MessageRecipientInfo>()
	{

		@Override
		public MessageRecipientInfo createFromParcel(Parcel in)
		{
			return new MessageRecipientInfo(in);
		}

		@Override
		public MessageRecipientInfo[] newArray(int size)
		{
			return new MessageRecipientInfo[size];
		}

	};
}

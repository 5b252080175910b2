package com.jalledex.app.rest.resource;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @class MessageSettings
 * @brief Defines the message public and private settings
 */

public class MessageSettings implements Resource,Parcelable
{
	/**
	 * Server-side settings for messages, read from JSON and parcelled field by field.
	 */
	private static final String SEPARATE_EMAILS_LIMITS = "SeparateEmailsLimit";
	private static final String SMTP_SERVER_RECIPIENT_LIMIT = "SmtpServerRecipientLimit";
	private static final String MSG_REGUEST_LOGIN_TYPE = "MsgRequestLoginType";
	private static final String DEFAULT_EXPIRATION_INVTERVAL_DAYS = "DefaultExpirationIntervalDays";
	private static final String MSG_REQUEST_LOGIN_USER_CHOICE_DEFAULT = "MsgRequestloginUserChoiceDefault";
	private static final String EXPIRED_MSG_NOTIFICATION_ENABLED = "ExpiredMsgNotificationEnabled";
	private static final String WEB_USER_MSG_PWD_INSTEAD_OF_REQUEST_LOGIN = "WebUseMsgPwdInsteadOfRequestLogin";
	private static final String PRIVATE_MESSAGE_NOTIFICATION_ENABLE = "PrivateMessageNotificationEnabled";
	private static final String ALLOW_SET_AFTER_DEFAULT_EXPIRATION_INTERVAL = "AllowSetAfterDefaultExpirationInterval";

	private int mSeparateEmailsLimit;
	private int mSmtpServerRecipientLimit;
	private int mMsgRequestLoginType;
	private int mDefaultExpirationIntervalDays;
	private boolean mMsgRequestLoginUserChoiceDefault;
	private boolean mExpiredMsgNotificationEnabled;
	private boolean mWebUserMsgPwdInsteadOfRequestLogin;
	private boolean mPrivateMessageNotificationEnabled;
	private boolean mAllowSetAfterDefaultExpirationInterval;

	/**
	 * Constructor of MessageSettings
	 */
	public MessageSettings()
	{
	}

	/*
	 * This function is called during reading the parcel
	 */
	/**
	 * 
	 * Constructor of MessageSettings
	 * @param parcel object of the parcel.
	 */
	public MessageSettings(Parcel parcel)
	{
		readFromParcel(parcel);
	}
	
	/**
	 * Method to set the data which is coming from json
	 * @param JSONObjectResponse 
	 * 			message settings json object
	 * @return true on success, false otherwise.
	 */
	public boolean setData(JSONObject JSONObjectResponse)
	{
		try
		{
			// "SeparateEmailsLimit" decides whether parsing happens. If it is absent, false is
			// returned and every field keeps its value: zero or false on a new object.
			if(JSONObjectResponse.has(SEPARATE_EMAILS_LIMITS)) 
			{
			// Once the gate key is present, all nine keys are required. A missing or mistyped one
			// throws, returns false, and leaves the earlier fields assigned.
			mSeparateEmailsLimit = JSONObjectResponse.getInt(SEPARATE_EMAILS_LIMITS);
			mSmtpServerRecipientLimit = JSONObjectResponse.getInt(SMTP_SERVER_RECIPIENT_LIMIT);
			mMsgRequestLoginType = JSONObjectResponse.getInt(MSG_REGUEST_LOGIN_TYPE);
			mDefaultExpirationIntervalDays = JSONObjectResponse.getInt(DEFAULT_EXPIRATION_INVTERVAL_DAYS);
			mMsgRequestLoginUserChoiceDefault = JSONObjectResponse.getBoolean(MSG_REQUEST_LOGIN_USER_CHOICE_DEFAULT);
			mExpiredMsgNotificationEnabled = JSONObjectResponse.getBoolean(EXPIRED_MSG_NOTIFICATION_ENABLED);
			mWebUserMsgPwdInsteadOfRequestLogin = JSONObjectResponse.getBoolean(WEB_USER_MSG_PWD_INSTEAD_OF_REQUEST_LOGIN);
			mPrivateMessageNotificationEnabled = JSONObjectResponse.getBoolean(PRIVATE_MESSAGE_NOTIFICATION_ENABLE);
			mAllowSetAfterDefaultExpirationInterval = JSONObjectResponse.getBoolean(ALLOW_SET_AFTER_DEFAULT_EXPIRATION_INTERVAL);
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
	 * Returns the seperate email limit of MessageSettings
	 * @return SeperateEmailLimit
	 */
	public int getSeparateEmailsLimit()
	{
		return mSeparateEmailsLimit;
	}

	/**
	 * Returns the Smtp server limitof MessageSettings
	 * @return SmtpServerRecipientLimit
	 */
	public int getSmtpServerRecipientLimit()
	{
		return mSmtpServerRecipientLimit;
	}

	/**
	 * Returns the message request login of MessageSettings
	 * @return Information of message request login.
	 */
	public int getMsgRequestLoginTypet()
	{
		return mMsgRequestLoginType;
	}

	/**
	 * Returns the message default expiaration days .
	 * @return default expiration days.
	 */
	public int getDefaultExpirationIntervalDays()
	{
		return mDefaultExpirationIntervalDays;
	}

	/**
	 * Returns the message default login settings
	 * @return Message request login user choice
	 */
	public boolean getMsgRequestLoginUserChoiceDefault()
	{
		return mMsgRequestLoginUserChoiceDefault;
	}

	/**
	 * Returns the information whether webuser can use login or password of the message
	 * @return web user pwd or login.
	 */
	public boolean getWebUserMsgPwdInsteadOfRequestLogin()
	{
		return mWebUserMsgPwdInsteadOfRequestLogin;
	}

	/**
	 * Returns the statutus of the notification enable or not
	 * @return notification enable or not
	 */ 
	public boolean getPrivateMessageNotificationEnabled()
	{
		return mPrivateMessageNotificationEnabled;
	}

	/**
	 * Returns the status of whether allow default expiration interval message or not
	 * @return Default expiration interval.
	 */
	public boolean getAllowSetAfterDefaultExpirationInterval()
	{
		return mAllowSetAfterDefaultExpirationInterval;
	}

	/**
	 * Returns the status of whether expire message notification enabled or not
	 * @return Expiration message notification.
	 */
	public boolean getExpiredMsgNotificationEnabled()
	{
		return mExpiredMsgNotificationEnabled;
	}

	@Override
	public int describeContents()
	{
		// Zero means the parcel carries no file descriptors.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The layout is four ints followed by five bytes. readFromParcel must read them in exactly
		// this order and with the same types, or every later field is read from the wrong
		// position.
		dest.writeInt(mSeparateEmailsLimit);
		dest.writeInt(mSmtpServerRecipientLimit);
		dest.writeInt(mMsgRequestLoginType);
		dest.writeInt(mDefaultExpirationIntervalDays);
		// A boolean is stored as byte 1 for true and 0 for false. readFromParcel treats only 1 as
		// true.
		dest.writeByte((byte) (mMsgRequestLoginUserChoiceDefault ? 1 : 0));
		dest.writeByte((byte) (mExpiredMsgNotificationEnabled ? 1: 0));
		dest.writeByte((byte) (mWebUserMsgPwdInsteadOfRequestLogin ? 1: 0));
		dest.writeByte((byte) (mPrivateMessageNotificationEnabled ? 1: 0));
		dest.writeByte((byte) (mAllowSetAfterDefaultExpirationInterval ? 1: 0));
	}

	/**
	 * This function is used to read the data from parcelable object.
	 * @param in
	 */
	private void readFromParcel(Parcel in)
	{
		// This mirrors writeToParcel one for one. Adding a field means adding it at the same
		// position in both methods.
		mSeparateEmailsLimit = in.readInt();
		mSmtpServerRecipientLimit = in.readInt();
		mMsgRequestLoginType = in.readInt();
		mDefaultExpirationIntervalDays = in.readInt();
		mMsgRequestLoginUserChoiceDefault = in.readByte() == 1;
		mExpiredMsgNotificationEnabled = in.readByte() == 1;
		mWebUserMsgPwdInsteadOfRequestLogin = in.readByte() == 1;
		mPrivateMessageNotificationEnabled = in.readByte() == 1;
		mAllowSetAfterDefaultExpirationInterval = in.readByte() == 1;
	}

	/*
	 * This is the CREATOR object which is needed as part of the parcelable. The
	 * system will call the public static field CREATOR to retrieve a Parcelable
	 * for the parcel coming.
	 */
	public static final Parcelable.Creator<MessageSettings> CREATOR = new Parcelable.Creator<MessageSettings>()
	{

		@Override
		public MessageSettings createFromParcel(Parcel in)
		{
			return new MessageSettings(in);
		}

		@Override
		public MessageSettings[] newArray(int size)
		{
			return new MessageSettings[size];
		}

	};
}

package com.jalledex.app.rest.resource;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalledex.app.helper.JsonHelper;
import com.jalledex.app.helper.ParcelableHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message resource that is filled from a JSON response and written back to JSON for upload. It
 * passes between components as a Parcelable through ParcelableHelper.
 */
public class MessageInfo implements Resource, Parcelable
{

	/**
	 * Json tags for different properties
	 */
	public static final String MESSAGE_ID = "MessageId";
	private static final String USER_ID = "UserId";
	private static final String SUBJECT = "Subject";
	private static final String DATE_CREATED = "DateCreated";
	private static final String DATE_SENT = "DateSent";
	private static final String DATE_EXPIRED = "DateExpired";
	private static final String COLLECTED_FLAG = "CollectedFlag";
	private static final String PUBLIC_MESSAGE = "PublicMessage";
	private static final String PRIVATE_MESSAGE = "PrivateMessage";
	private static final String TRACKING_NO = "TrackingNo";
	private static final String MSG_HTML_TEMPLATE = "MsgHtmlTemplate";
	private static final String MSG_TEXT_TEMPLATE = "MsgTextTemplate";
	private static final String REGUEST_LOGIN = "RequestLogin";
	private static final String SENT_BY_CLIENT = "SendByClient";
	private static final String NOTIFYFLAG = "NotifyFlag";
	private static final String ISEXPIRED = "IsExpired";
	private static final String EXPIRENOW = "ExpireNow";
	private static final String PRIORITY = "Priority";
	/**
	 * CCrecipient property
	 */
	public static final String CC_RECIPIENTS = "CcRecipients";
	/**
	 * toRecipient property
	 */
	public static final String TO_RECIPIENTS = "ToRecipients";
	/**
	 * BCcRecipient property
	 */
	public static final String BCC_RECIPIENTS = "BccRecipients";
	/**
	 * Attached files property
	 */
	public static final String FILES_ATTACHED = "FilesAttached";
	/**
	 * Attached folder property
	 */
	public static final String FOLDERS_ATTACHED = "FoldersAttached";

	// Fields
	private String mMessageId;
	private String mUserId;
	private String mSubject;
	private String mDateCreated;
	private String mDateSent;
	private String mDateExpired;
	private boolean mCollectedFlag;
	private String mPublicMessage;
	private String mPrivateMessage;
	private String mTrackingNo;
	private String mMsgHtmlTemplate;
	private String mMsgTextTemplate;
	private boolean mRequestLogin;
	private boolean mSendByClient;
	private boolean mNotifyFlag;
	private boolean mIsExpired;
	private boolean mExpireNow;
	private int mPriority;
	private ArrayList<MessageRecipientInfo> mToRecipients;
	private ArrayList<MessageRecipientInfo> mCcRecipients;
	private ArrayList<MessageRecipientInfo> mBccRecipients;
	private ArrayList<FileInfo> mFilesAttached;
	private ArrayList<FileInfo> mFoldersAttached;

	/**
	 * Describes the current status of the message
	 */
	public enum MessageStatus
	{
		PUT,
		POST,
		GET,
		DELETE,
		DONE
	}

	/**
	 * Constructor of the MessageInfo
	 */
	public MessageInfo()
	{
		// The lists start empty so that setData can append to them and toJSONObject can call
		// toString() on them without null checks. The Parcel constructor does not run these lines
		// and leaves the lists to ParcelableHelper.
		mToRecipients = new ArrayList<MessageRecipientInfo>();
		mCcRecipients = new ArrayList<MessageRecipientInfo>();
		mBccRecipients = new ArrayList<MessageRecipientInfo>();
		mFilesAttached = new ArrayList<FileInfo>();
		mFoldersAttached = new ArrayList<FileInfo>();

	}

	/*
	 * This function is called during reading the parcel
	 */
	public MessageInfo(Parcel parcel)
	{
		readFromParcel(parcel);
	}

	/**
	 * Method to set the data which is coming from json
	 * @param JSONObjectResponse 
	 * 			message info json object
	 * @return true on success, false otherwise.
	 */
	public boolean setData(JSONObject JSONObjectResponse)
	{
		// Fields are assigned in order as they are read, so a JSONException part way through
		// returns false with the earlier fields already overwritten. The lists are appended to and
		// never cleared, so calling this twice on one object duplicates every recipient and
		// attachment.
		try
		{
			mMessageId = JsonHelper.getString(JSONObjectResponse, MESSAGE_ID);
			mUserId = JsonHelper.getString(JSONObjectResponse, USER_ID);
			mSubject = JsonHelper.getString(JSONObjectResponse, SUBJECT);
			mDateCreated = JsonHelper.getString(JSONObjectResponse,
					DATE_CREATED);
			mDateSent = JsonHelper.getString(JSONObjectResponse, DATE_SENT);
			mDateExpired = JsonHelper.getString(JSONObjectResponse,
					DATE_EXPIRED);
			mCollectedFlag = JsonHelper.getBoolean(JSONObjectResponse,
					COLLECTED_FLAG);
			mPublicMessage = JsonHelper.getString(JSONObjectResponse,
					PUBLIC_MESSAGE);
			mPrivateMessage = JsonHelper.getString(JSONObjectResponse,
					PRIVATE_MESSAGE);
			mTrackingNo = JsonHelper.getString(JSONObjectResponse, TRACKING_NO);
			mRequestLogin = JsonHelper.getBoolean(JSONObjectResponse,
					REGUEST_LOGIN);
			mSendByClient = JsonHelper.getBoolean(JSONObjectResponse,
					SENT_BY_CLIENT);
			mNotifyFlag = JsonHelper.getBoolean(JSONObjectResponse,
					NOTIFYFLAG);
			mPriority = JsonHelper.getInt(JSONObjectResponse, PRIORITY);
			mIsExpired = JsonHelper.getBoolean(JSONObjectResponse, ISEXPIRED);
			mExpireNow = JsonHelper.getBoolean(JSONObjectResponse, EXPIRENOW);
			mMsgHtmlTemplate = JsonHelper.getString(JSONObjectResponse,
					MSG_HTML_TEMPLATE);
			mMsgTextTemplate = JsonHelper.getString(JSONObjectResponse,
					MSG_TEXT_TEMPLATE);
			
			// getJSONArray throws when the key is missing or is not an array. All five arrays must
			// be present, even if empty, or the whole call returns false.
			JSONArray array = JSONObjectResponse.getJSONArray(TO_RECIPIENTS);
			for (int i = 0; i < array.length(); i++)
			{
				MessageRecipientInfo object = new MessageRecipientInfo();
				// An entry whose own setData returns false is dropped without failing the message.
				// For recipients, that means an entry without "MsgId".
				if (object.setData(array.getJSONObject(i)))
					mToRecipients.add(object);
			}
			
			array = JSONObjectResponse.getJSONArray(CC_RECIPIENTS);
			for (int i = 0; i < array.length(); i++)
			{
				MessageRecipientInfo object = new MessageRecipientInfo();
				if (object.setData(array.getJSONObject(i)))
					mCcRecipients.add(object);
			}
			
			array = JSONObjectResponse.getJSONArray(BCC_RECIPIENTS);
			for (int i = 0; i < array.length(); i++)
			{
				MessageRecipientInfo object = new MessageRecipientInfo();
				if (object.setData(array.getJSONObject(i)))
					mBccRecipients.add(object);
			}
			
			// Folders go into a FileInfo list of their own. Keep them out of mFilesAttached.
			array = JSONObjectResponse.getJSONArray(FOLDERS_ATTACHED);
			for (int i = 0; i < array.length(); i++)
			{
				FileInfo object = new FileInfo();
				if (object.setData(array.getJSONObject(i)))
					mFoldersAttached.add(object);
			}

			array = JSONObjectResponse.getJSONArray(FILES_ATTACHED);
			for (int i = 0; i < array.length(); i++)
			{
				FileInfo object = new FileInfo();
				if (object.setData(array.getJSONObject(i)))
					mFilesAttached.add(object);
			}
			return true;
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns the Id of the message info.
	 * @return Message id.
	 */
	public String getMessageId()
	{
		return mMessageId;
	}

	/**
	 * Returns the User id of the message info.
	 * @return userId.
	 */
	public String getUserId()
	{
		return mUserId;
	}

	/**
	 * Returns the subject of the message info.
	 * @return Subject.
	 */
	public String getSubject()
	{
		return mSubject;
	}

	/**
	 * Returns the date created of the message info.
	 * @return DateCreated.
	 */
	public String getDateCreated()
	{
		return mDateCreated;
	}

	/**
	 * Returns the Date Sent of the message info.
	 * @return Date sent.
	 */
	public String getDateSent()
	{
		return mDateSent;
	}

	/**
	 * Returns the Date Expire of the message info.
	 * @return Date Expire.
	 */
	public String getDateExpired()
	{
		return mDateExpired;
	}

	/**
	 * Returns the public message of the message info.
	 * @return Public message.
	 */
	public String getPublicMessage()
	{
		return mPublicMessage;
	}

	/**
	 * Returns the private message of the message info.
	 * @return Private message.
	 */
	public String getPrivateMessage()
	{
		return mPrivateMessage;
	}

	/**
	 * Returns the tracking no of the message info.
	 * @return Tracking no.
	 */
	public String getTrackingNo()
	{
		return mTrackingNo;
	}

	/**
	 * Returns the Html template property of the message info.
	 * @return Html template;
	 */
	public String getMsgHtmlTemplate()
	{
		return mMsgHtmlTemplate;
	}

	/**
	 * Returns the Text template property of the message info.
	 * @return Text Template.
	 */
	public String getMsgTextTemplate()
	{
		return mMsgTextTemplate;
	}

	/**
	 * Returns the collection flag of the message info.
	 * @return Collection flag.
	 */
	public boolean getCollectedFlag()
	{
		return mCollectedFlag;
	}

	/**
	 * Returns the Request login of the message info. 
	 * @return Request login .
	 */
	public boolean getRequestLogin()
	{
		return mRequestLogin;
	}

	/**
	 * Returns the SendByClient property of the message info. 
	 * @return SendByClient.
	 */
	public boolean getSendByClient()
	{
		return mSendByClient;
	}

	/**
	 * Returns the Notify flag of the message info. 
	 * @return Notify flag .
	 */
	public boolean getNotifyFlag()
	{
		return mNotifyFlag;
	}

	/**
	 * Returns the Is expired property of the message info. 
	 * @return Is expired;
	 */
	public boolean getIsExpired()
	{
		return mIsExpired;
	}

	/**
	 * Returns the expire now property of the message info 
	 * @return Expire now.
	 */
	public boolean getExpireNow()
	{
		return mExpireNow;
	}

	/**
	 * Returns the priority of the message info.
	 * @return Priority.
	 */
	public int getPriority()
	{
		return mPriority;
	}

	/**
	 * Zero means the parcel carries no file descriptors.
	 */
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// Writing and reading both go through ParcelableHelper, so any change to the fields must
		// keep both directions in step.
		ParcelableHelper.writeToParcel(this, dest, flags);
	}

	private void readFromParcel(Parcel parcel)
	{
		ParcelableHelper.readFromParceel(this, parcel);
	}

	/*
	 * This is the CREATOR object which is needed as part of the parcelable. The
	 * system will call the public static field CREATOR to retrieve a Parcelable
	 * for the parcel coming.
	 */
	public static final Parcelable.Creator<MessageInfo> CREATOR = new Parcelable.Creator<MessageInfo>()
	{

		@Override
		public MessageInfo createFromParcel(Parcel in)
		{
			return new MessageInfo(in);
		}

		@Override
		public MessageInfo[] newArray(int size)
		{
			return new MessageInfo[size];
		}

	};

	/**
	 * Converts MessageInfo to JSONObject for performing upload and update
	 * operation
	 * 
	 * @return JSONObject used for uploading data
	 */
	public JSONObject toJSONObject()
	{
		// Only the keys below are sent. UserId, the created and sent dates, CollectedFlag,
		// TrackingNo, ExpireNow and both templates are left out.
		JSONObject jsonObjSend = new JSONObject();

		try
		{

			jsonObjSend.put(MESSAGE_ID, mMessageId);
			jsonObjSend.put(BCC_RECIPIENTS,
					new JSONArray(mBccRecipients.toString()));
			jsonObjSend
					.put(CC_RECIPIENTS, new JSONArray(mCcRecipients.toString()));
			jsonObjSend.put(DATE_EXPIRED, mDateExpired);
			jsonObjSend.put(FILES_ATTACHED,
					new JSONArray(mFilesAttached.toString()));
			jsonObjSend.put(FOLDERS_ATTACHED,
					new JSONArray(mFoldersAttached.toString()));
			jsonObjSend.put(NOTIFYFLAG, mNotifyFlag);
			jsonObjSend.put(PRIORITY, mPriority);
			jsonObjSend.put(PRIVATE_MESSAGE, mPrivateMessage);
			jsonObjSend.put(PUBLIC_MESSAGE, mPublicMessage);
			jsonObjSend.put(REGUEST_LOGIN, mRequestLogin);
			jsonObjSend.put(SENT_BY_CLIENT, mSendByClient);
			jsonObjSend.put(SUBJECT, mSubject);
			jsonObjSend.put(ISEXPIRED, mIsExpired);
			jsonObjSend.put(TO_RECIPIENTS,
					new JSONArray(mToRecipients.toString()));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			// Callers get null, not a partial object, when any put or list parse fails.
			return null;
		}
		return jsonObjSend;
	}

	/**
	 * Converts the expiration properties of MessageInfo to JSONObject
	 * 
	 * @return JSONObject with the message id and expiration data
	 */
	public JSONObject toJSONObjectExpired()
	{
		// A smaller payload holding only the id and the two expiry fields, for changing expiration
		// without resending the message body.
		JSONObject jsonObjSend = new JSONObject();

		try
		{
			jsonObjSend.put(MESSAGE_ID, mMessageId);
			jsonObjSend.put(DATE_EXPIRED, mDateExpired);
			jsonObjSend.put(ISEXPIRED, mIsExpired);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return null;
		}
		return jsonObjSend;
	}

	/**
	 * Sets the message Id property value
	 * 
	 * @param messageId
	 *            Value to be set
	 */
	public void setMessageId(String messageId)
	{
		mMessageId = messageId;
	}

	/**
	 * Sets the user Id property value
	 * 
	 * @param userId
	 *            Value to be set
	 */
	public void setUserId(String userId)
	{
		mUserId = userId;
	}

	/**
	 * Sets the subject property value
	 * 
	 * @param subject
	 *            Value to be set
	 */
	public void setSubject(String subject)
	{
		mSubject = subject;
	}

	/**
	 * Sets the date created property value
	 * 
	 * @param dateCreated
	 *            Value to be set
	 */
	public void setDateCreated(String dateCreated)
	{
		mDateCreated = dateCreated;
	}

	/**
	 * Sets the date sent property value
	 * 
	 * @param dateSent
	 *            Value to be set
	 */
	public void setDateSent(String dateSent)
	{
		mDateSent = dateSent;
	}

	/**
	 * Sets the date expire property value
	 * 
	 * @param dateExpired
	 *            Value to be set
	 */
	public void setDateExpired(String dateExpired)
	{
		mDateExpired = dateExpired;
	}

	/**
	 * Sets the collected flag property value
	 * 
	 * @param collectedFlag
	 *            Value to be set
	 */
	public void setCollectedFlag(boolean collectedFlag)
	{
		mCollectedFlag = collectedFlag;
	}

	/**
	 * Sets the public message property value
	 * 
	 * @param publicMessage
	 *            Value to be set
	 */
	public void setPublicMessage(String publicMessage)
	{
		mPublicMessage = publicMessage;
	}

	/**
	 * Sets the private message property value
	 * 
	 * @param privateMessage
	 *            Value to be set
	 */
	public void setPrivateMessage(String privateMessage)
	{
		mPrivateMessage = privateMessage;
	}

	/**
	 * Sets the tracking no property value
	 * 
	 * @param trackingNo
	 *            Value to be set
	 */
	public void setTrackingNo(String trackingNo)
	{
		mTrackingNo = trackingNo;
	}

	/**
	 * Sets the request login property value
	 * 
	 * @param requestLogin
	 *            Value to be set
	 */
	public void setRequestLogin(boolean requestLogin)
	{
		mRequestLogin = requestLogin;
	}

	/**
	 * Sets the SendByClient property value
	 * 
	 * @param sendByClient
	 *            Value to be set
	 */
	public void setSendByClient(boolean sendByClient)
	{
		mSendByClient = sendByClient;
	}

	/**
	 * Sets the notify flag property value
	 * 
	 * @param notifyFlag
	 *            Value to be set
	 */
	public void setNotifyFlag(boolean notifyFlag)
	{
		mNotifyFlag = notifyFlag;
	}

	/**
	 * Sets the priority property value
	 * 
	 * @param priority
	 *            Value to be set
	 */
	public void setPriority(int priority)
	{
		mPriority = priority;
	}

	/**
	 * Sets the is expired flag property value
	 * 
	 * @param isExpired
	 *            Value to be set
	 */
	public void setIsExpired(boolean isExpired)
	{
		mIsExpired = isExpired;
	}

	/**
	 * Sets the expire now flag property value
	 * 
	 * @param expireNow
	 *            Value to be set
	 */
	public void setExpireNow(boolean expireNow)
	{
		mExpireNow = expireNow;
	}

	/**
	 * Sets the Html template property value
	 * 
	 * @param msgHtmlTemplate
	 *            Value to be set
	 */
	public void setMsgHtmlTemplate(String msgHtmlTemplate)
	{
		mMsgHtmlTemplate = msgHtmlTemplate;
	}

	/**
	 * Sets the Text template property value
	 * 
	 * @param msgTextTemplate
	 *            Value to be set
	 */
	public void setMsgTextTemplate(String msgTextTemplate)
	{
		mMsgTextTemplate = msgTextTemplate;
	}

	/**
	 * Returns the list of to recipients
	 * @return List of to recipients.
	 */
	public ArrayList<MessageRecipientInfo> getToRecipients()
	{
		// This returns the live list. Changes made by the caller change this message and what
		// toJSONObject sends.
		return mToRecipients;
	}

	/**
	 * Sets the list of To recipients
	 * @param mToRecipients
	 */
	public void setToRecipients(ArrayList<MessageRecipientInfo> mToRecipients)
	{
		// The caller's list is stored as is, not copied. It must not be null, because toJSONObject
		// calls toString() on it.
		this.mToRecipients = mToRecipients;
	}

	/**
	 * Returns the list of CC recipients
	 * @return List of Cc recipients.
	 */
	public ArrayList<MessageRecipientInfo> getCcRecipients()
	{
		return mCcRecipients;
	}

	/**
	 * Sets the list of Cc recipients
	 * @param mCcRecipients
	 */
	public void setCcRecipients(ArrayList<MessageRecipientInfo> mCcRecipients)
	{
		this.mCcRecipients = mCcRecipients;
	}

	/**
	 * Returns the list of Bcc recipients
	 * @return List of Bcc recipients.
	 */
	public ArrayList<MessageRecipientInfo> getBccRecipients()
	{
		return mBccRecipients;
	}

	/**
	 * Sets the list of Bcc recipients
	 * @param mBccRecipients
	 */
	public void setBccRecipients(ArrayList<MessageRecipientInfo> mBccRecipients)
	{
		this.mBccRecipients = mBccRecipients;
	}

	/**
	 * Returns the list of files attached
	 * @return List of files.
	 */
	public ArrayList<FileInfo> getFilesAttached()
	{
		return mFilesAttached;
	}

	/**
	 * Sets the list of file attached
	 * @param mFilesAttached
	 */
	public void setFilesAttached(ArrayList<FileInfo> mFilesAttached)
	{
		this.mFilesAttached = mFilesAttached;
	}

	/**
	 * Returns the list of folders attached
	 * @return List of folder attached.
	 */
	public ArrayList<FileInfo> getFoldersAttached()
	{
		return mFoldersAttached;
	}

	/**
	 * Sets the list of folders attached.
	 * @param mFoldersAttached
	 */
	public void setFolderAttached(ArrayList<FileInfo> mFoldersAttached)
	{
		this.mFoldersAttached = mFoldersAttached;
	}
	
	/**
	 * Returns true if the message is shared with login, false otherwise.
	 * @return Login status
	 */
	public boolean isRequireLogin()
	{
		// This reads the same field as getRequestLogin.
		return mRequestLogin;
	}

}

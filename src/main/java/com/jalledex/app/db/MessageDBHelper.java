/*
 * Stores messages, their recipients and a list of known email addresses in an SQLCipher database
 * opened with a passphrase, and converts between table rows and MessageInfo, MessageRecipientInfo
 * and FileInfo objects. Each data method opens the database through openDB, works through the
 * private insert, update, delete and query helpers, and ends with closeDB. A static queue counts
 * open calls so that the database closes only when the last of them finishes. Messages are written
 * with an upsert: the id is looked up, then the row is updated or inserted. Their To, Cc and Bcc
 * recipients go to a separate table keyed by message id and recipient type, and a SQLiteException
 * during a write is logged and reported as false rather than thrown.
 */
package com.jalledex.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.jalledex.app.interfaces.MessageSystemInteface;
import com.jalledex.app.models.TransactionModel;
import com.jalledex.app.rest.resource.FileInfo;
import com.jalledex.app.rest.resource.MessageInfo;
import com.jalledex.app.rest.resource.MessageRecipientInfo;
import com.jalledex.app.utils.EmailValidator;
import com.jalledex.app.utils.MyArrays;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Implements MessageSystemInteface, so the public data methods are its operations; an instance
 * keeps the passphrase and user it was built with.
 */
public class MessageDBHelper extends SQLiteOpenHelper implements
		MessageSystemInteface {

	/**
	 * Schema version handed to SQLiteOpenHelper; raising it makes onUpgrade drop and recreate all
	 * three tables, so every stored message, recipient and email is lost on upgrade.
	 */
	private static final int VERSION = 14;

	private static final String USER_ID = "user_id";
	private static final String MESSAGE_ID = "message_id";
	private static final String SUBJECT = "subject";
	private static final String STATUS = "status";
	private static final String DATE_CREATED = "date_created";
	private static final String DATE_SENT = "date_sent";
	private static final String DATE_EXPIRED = "date_expired";
	private static final String COLLECTED_FLAG = "collected_flag";
	private static final String PUBLIC_MESSAGE = "public_message";
	private static final String PRIVATE_MESSAGE = "private_message";
	private static final String TRACKIN_NO = "tracking_no";
	private static final String REQUEST_LOGIN = "request_login";
	private static final String SEND_BY_CLIENT = "send_by_client";
	private static final String NOTIFY_FLAG = "notify_flag";
	private static final String PRIORITY = "priority";
	private static final String IS_EXPIRED = "is_expired";
	private static final String EXPIRE_NOW = "expire_now";

	/**
	 * TO, CC and BCC are also used as the recipient_type values in recipient_table, so recipient
	 * rows are tagged with these same strings.
	 */
	private static final String TO = "to_recipents";
	private static final String CC = "cc_recipents";
	private static final String BCC = "bcc_recipents";
	private static final String FILES_ATTACHED = "files_attached";
	private static final String FOLDERS_ATTACHED = "folders_attached";

	private static final String RECIPIENT_TYPE = "recipient_type";
	private static final String RECIPIENT_ID = "recipient_id";
	private static final String RECIPIENT_EMAIL = "recipient_email";
	private static final String COLLECTED = "collected";

	/**
	 * Links each recipient row to the message_id of its message.
	 */
	private static final String MSG_ID = "msg_id";

	private static final String INDEX = "inserted_index";

	private static final String MESSAGE_TABLE = "message_table";
	private static final String RECIPIENT_TABLE = "recipient_table";

	private static final String MSG_HTML_TEMPLATE = "msg_html_template";
	private static final String MSG_TEXT_TEMPLATE = "msg_text_template";

	private static final String EMAIL_TABLE = "email_table";
	private static final String EMAIL = "email";

	private static final String MSG_RECIPIENT_LEVEL_PUBLIC_ID="public_id";
	/**
	 * Passphrase handed to getWritableDatabase in openDB to open the encrypted database.
	 */
	private String mKey;
	private String mUser;

	/**
	 * Opened lazily by openDB and closed by closeDB; every private helper below assumes it is
	 * already open.
	 */
	private SQLiteDatabase mDb;

	/**
	 * Static, so this lock and the queue below are shared by all instances of this class, not kept
	 * per instance.
	 */
	private static final Object lock = new Object();

	/**
	 * Holds one token per openDB call not yet matched by closeDB. For example, if two callers open
	 * and the first finishes, one token is left and the database stays open for the second.
	 */
	private static ConcurrentLinkedQueue<TransactionModel> sTransactionQueue = new ConcurrentLinkedQueue<TransactionModel>();

	public MessageDBHelper(Context context, String dbPath, String key,
			String user) {
		// No cursor factory is passed; the database file is created or upgraded on the first
		// getWritableDatabase call, not here.
		super(context, dbPath, null, VERSION);
		mKey = key;

		mUser = user;
	}

	public String getUser() {

		return mUser;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// message_id is the primary key, so inserting an id that is already stored fails, which is
		// why the writers below look the id up first.
		String CREATE_MESSAGE_TABLE = "CREATE TABLE message_table("
				+ MESSAGE_ID + " TEXT PRIMARY KEY," + INDEX
				+ " INTEGER AUTO_INCREMENT," + USER_ID + " TEXT," + SUBJECT
				+ " TEXT," + STATUS + " INTEGER," + DATE_CREATED + " TEXT,"
				+ DATE_SENT + " TEXT," + DATE_EXPIRED + " TEXT,"
				+ COLLECTED_FLAG + " INTEGER," + PUBLIC_MESSAGE + " TEXT,"
				+ PRIVATE_MESSAGE + " TEXT," + TRACKIN_NO + " TEXT,"
				+ REQUEST_LOGIN + " INTEGER," + SEND_BY_CLIENT + " INTEGER,"
				+ NOTIFY_FLAG + " INTEGER," + PRIORITY + " INTEGER,"
				+ IS_EXPIRED + " INTEGER," + EXPIRE_NOW + " INTEGER," + TO
				+ " TEXT," + CC + " TEXT," + BCC + " TEXT," + FILES_ATTACHED
				+ " TEXT," + FOLDERS_ATTACHED + " TEXT," + MSG_HTML_TEMPLATE
				+ " TEXT," + MSG_TEXT_TEMPLATE + " TEXT)";

		String CREATE_EMAIL_TABLE = "CREATE TABLE email_table(" + EMAIL
				+ " TEXT PRIMARY KEY)";

		// Recipient rows have no key; duplicates are held off only by the lookup in
		// insertRecipients or by deleting a message's rows before rewriting them.
		String CREATE_RECIPIENT_TABLE = "CREATE TABLE recipient_table("
				+ MSG_ID + " TEXT," + RECIPIENT_TYPE + " TEXT," + RECIPIENT_ID
				+ " TEXT," + RECIPIENT_EMAIL + " TEXT," + COLLECTED + " INTEGER," 
				+ MSG_RECIPIENT_LEVEL_PUBLIC_ID + " TEXT)";

		db.execSQL(CREATE_MESSAGE_TABLE);
		db.execSQL(CREATE_EMAIL_TABLE);
		db.execSQL(CREATE_RECIPIENT_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops rather than migrates, then rebuilds the empty tables through onCreate.
		db.execSQL("DROP TABLE IF EXISTS message_table");
		db.execSQL("DROP TABLE IF EXISTS email_table");
		db.execSQL("DROP TABLE IF EXISTS recipient_table");

		onCreate(db);
	}

	/**
	 * Synchronized on this instance, one insert per transaction. The transaction is marked
	 * successful only if insert returns without a SQLiteException; otherwise endTransaction rolls
	 * it back. Returns true only for a row id above zero, so an insert that returns -1 also gives
	 * false.
	 */
	private synchronized boolean insertInTransaction(String table,
			ContentValues contentValues) {
		boolean result = false;
		try {
			mDb.beginTransaction();
			if (mDb.insert(table, null, contentValues) > 0) {
				result = true;
			}
			mDb.setTransactionSuccessful();
		} catch (SQLiteException sqle) {
			Log.e("SQLITEException", sqle.getMessage());
		} finally {
			mDb.endTransaction();
		}

		return result;
	}

	/**
	 * Same pattern for delete. The result is true only when at least one row matched, so a delete
	 * that matches nothing gives false even though nothing failed. A null whereClause deletes
	 * every row.
	 */
	private synchronized boolean deleteInTransaction(String table,
			String whereClause, String[] whereArgs) {
		boolean result = false;
		try {
			mDb.beginTransaction();
			if (mDb.delete(table, whereClause, whereArgs) > 0) {
				result = true;
			}
			mDb.setTransactionSuccessful();
		} catch (SQLiteException sqle) {
			Log.e("SQLITEException", sqle.getMessage());
		} finally {
			mDb.endTransaction();
		}
		return result;
	}

	/**
	 * Same pattern for update. The result is true only when at least one row matched, so updating
	 * an id that is not stored returns false and inserts nothing.
	 */
	private synchronized boolean updateInTransaction(String table,
			ContentValues contentValues, String whereClause, String[] whereArgs) {
		boolean result = false;
		try {
			mDb.beginTransaction();
			if (mDb.update(table, contentValues, whereClause, whereArgs) > 0) {
				result = true;
			}
			mDb.setTransactionSuccessful();
		} catch (SQLiteException sqle) {
			Log.e("SQLITEException", sqle.getMessage());
		} finally {
			mDb.endTransaction();
		}
		return result;
	}

	/**
	 * Runs a plain query with no transaction or synchronization, and passes the limit as its
	 * decimal string, so 20 becomes "20". The caller must close the returned cursor.
	 */
	private Cursor selectInTransaction(String table, String[] columns,
			String selection, String[] selectionArgs, String orderBy, int limit) {
		return mDb.query(table, columns, selection, selectionArgs, null, null, orderBy, ""+limit);
	}

	/**
	 * Same query without a limit.
	 */
	private Cursor selectInTransaction(String table, String[] columns,
			String selection, String[] selectionArgs, String orderBy) {
		return mDb.query(table, columns, selection, selectionArgs, null,
				null, orderBy);
	}

	/**
	 * Builds one recipient row. The type comes from the caller, which passes TO, CC or BCC, and
	 * the collected flag is stored as an integer that getMessageRecipientFromCursor reads back as
	 * true when it is above zero.
	 */
	private ContentValues getRecipientContentValues(
			MessageRecipientInfo mrinfo, String recipientType) {
		ContentValues contentValues = new ContentValues();
		contentValues.put(MSG_ID, mrinfo.getMsgID());
		contentValues.put(RECIPIENT_ID, mrinfo.getRecipientID());
		contentValues.put(RECIPIENT_EMAIL, mrinfo.getRecipientEmail());
		contentValues.put(COLLECTED, mrinfo.isCollected());
		contentValues.put(MSG_RECIPIENT_LEVEL_PUBLIC_ID,mrinfo.getMsgRecipientLevelPublicId());
		contentValues.put(RECIPIENT_TYPE, recipientType);

		return contentValues;
	}

	/**
	 * Reverses getRecipientContentValues, except that the recipient type column is not copied into
	 * the object.
	 */
	private MessageRecipientInfo getMessageRecipientFromCursor(Cursor c) {
		MessageRecipientInfo mrinfo = new MessageRecipientInfo();

		mrinfo.setMsgId(c.getString(c.getColumnIndex(MSG_ID)));
		mrinfo.setRecipientId(c.getString(c.getColumnIndex(RECIPIENT_ID)));
		mrinfo.setRecipientEmail(c
				.getString(c.getColumnIndex(RECIPIENT_EMAIL)));
		mrinfo.setCollected(c.getInt(c.getColumnIndex(COLLECTED)) > 0);
		mrinfo.setMsgRecipientLevelPublicId(c.getString(c.getColumnIndex(MSG_RECIPIENT_LEVEL_PUBLIC_ID)));

		return mrinfo;
	}

	/**
	 * Maps a MessageInfo to message_table columns. STATUS is not put, so an update leaves the
	 * stored status alone, and only updateMessageStatus writes it.
	 */
	private ContentValues getMessageModelContentValues(MessageInfo mesageInfo) {
		ContentValues contentValues = new ContentValues();

		contentValues.put(MESSAGE_ID, mesageInfo.getMessageId());
		contentValues.put(USER_ID, mesageInfo.getUserId());
		contentValues.put(SUBJECT, mesageInfo.getSubject());
		contentValues.put(DATE_CREATED, mesageInfo.getDateCreated());
		contentValues.put(DATE_SENT, mesageInfo.getDateSent());
		contentValues.put(DATE_EXPIRED, mesageInfo.getDateExpired());
		contentValues.put(COLLECTED_FLAG, mesageInfo.getCollectedFlag());
		contentValues.put(PUBLIC_MESSAGE, mesageInfo.getPublicMessage());
		contentValues.put(PRIVATE_MESSAGE, mesageInfo.getPrivateMessage());
		contentValues.put(TRACKIN_NO, mesageInfo.getTrackingNo());
		contentValues.put(REQUEST_LOGIN, mesageInfo.getRequestLogin());
		contentValues.put(SEND_BY_CLIENT, mesageInfo.getSendByClient());
		contentValues.put(NOTIFY_FLAG, mesageInfo.getNotifyFlag());
		contentValues.put(PRIORITY, mesageInfo.getPriority());
		contentValues.put(IS_EXPIRED, mesageInfo.getIsExpired());
		contentValues.put(EXPIRE_NOW, mesageInfo.getExpireNow());

		contentValues.put(MSG_HTML_TEMPLATE, mesageInfo.getMsgHtmlTemplate());
		contentValues.put(MSG_TEXT_TEMPLATE, mesageInfo.getMsgTextTemplate());

		// Each attachment list is stored as one string built by MyArrays.arrayToString, and only
		// when the list is non-empty. An update with an empty list leaves the stored column as it
		// was, while an insert leaves it null.
		if (mesageInfo.getFilesAttached().size() > 0) {
			contentValues.put(FILES_ATTACHED,
					MyArrays.arrayToString(mesageInfo.getFilesAttached()
							.toArray()));
		}

		if (mesageInfo.getFoldersAttached().size() > 0) {
			contentValues.put(FOLDERS_ATTACHED,
					MyArrays.arrayToString(mesageInfo.getFoldersAttached()
							.toArray()));
		}

		return contentValues;
	}

	/**
	 * Integer columns become booleans by testing for a value above zero, so 1 and 2 both read as
	 * true and 0 as false. Recipients are not loaded here; callers add them through
	 * selectRecipients.
	 */
	private MessageInfo getMessageInfoFromCursor(Cursor c) {
		MessageInfo mi = new MessageInfo();

		mi.setMessageId(c.getString(c.getColumnIndex(MESSAGE_ID)));
		mi.setUserId(c.getString(c.getColumnIndex(USER_ID)));
		mi.setSubject(c.getString(c.getColumnIndex(SUBJECT)));
		mi.setDateCreated(c.getString(c.getColumnIndex(DATE_CREATED)));
		mi.setDateSent(c.getString(c.getColumnIndex(DATE_SENT)));
		mi.setDateExpired(c.getString(c.getColumnIndex(DATE_EXPIRED)));
		mi.setCollectedFlag(c.getInt(c.getColumnIndex(COLLECTED_FLAG)) > 0);
		mi.setPublicMessage(c.getString(c.getColumnIndex(PUBLIC_MESSAGE)));
		mi.setPrivateMessage(c.getString(c.getColumnIndex(PRIVATE_MESSAGE)));
		mi.setTrackingNo(c.getString(c.getColumnIndex(TRACKIN_NO)));
		mi.setRequestLogin(c.getInt(c.getColumnIndex(REQUEST_LOGIN)) > 0);
		mi.setSendByClient(c.getInt(c.getColumnIndex(SEND_BY_CLIENT)) > 0);
		mi.setNotifyFlag(c.getInt(c.getColumnIndex(NOTIFY_FLAG)) > 0);
		mi.setPriority(c.getInt(c.getColumnIndex(PRIORITY)));
		mi.setIsExpired(c.getInt(c.getColumnIndex(IS_EXPIRED)) > 0);
		mi.setExpireNow(c.getInt(c.getColumnIndex(EXPIRE_NOW)) > 0);

		mi.setMsgHtmlTemplate(c.getString(c.getColumnIndex(MSG_HTML_TEMPLATE)));
		mi.setMsgTextTemplate(c.getString(c.getColumnIndex(MSG_TEXT_TEMPLATE)));

		// Both attachment columns are split back with MyArrays.stringToArray, and a null or empty
		// string leaves the object's list untouched. Each part becomes a FileInfo holding only its
		// id, folders included.
		String filesColumn = c.getString(c.getColumnIndex(FILES_ATTACHED));

		String foldersColumn = c.getString(c.getColumnIndex(FOLDERS_ATTACHED));

		if (filesColumn != null && filesColumn.length() > 0) {
			String[] filesAttached = MyArrays.stringToArray(filesColumn);

			ArrayList<FileInfo> fileInfos = new ArrayList<FileInfo>(
					filesAttached.length);

			for (String s : filesAttached) {
				FileInfo fi = new FileInfo();
				fi.setFileId(s);

				fileInfos.add(fi);
			}

			mi.setFilesAttached(fileInfos);
		}

		if (foldersColumn != null && foldersColumn.length() > 0) {
			String[] foldersAttached = MyArrays.stringToArray(foldersColumn);

			ArrayList<FileInfo> fileInfos = new ArrayList<FileInfo>(
					foldersAttached.length);

			for (String s : foldersAttached) {
				FileInfo fi = new FileInfo();
				fi.setFileId(s);

				fileInfos.add(fi);
			}

			mi.setFolderAttached(fileInfos);
		}

		return mi;
	}

	/**
	 * Opens mDb on first use, or again after closeDB closed it, and records one open by adding a
	 * token to the shared queue. Each call must be paired with exactly one closeDB: an extra open
	 * keeps the database open, and an extra close drops a token held by another caller.
	 */
	private void openDB() {
		synchronized (lock) {
			if (mDb == null || (mDb != null && !mDb.isOpen())) {
				mDb = getWritableDatabase(mKey);
			}
			sTransactionQueue.add(new TransactionModel());
		}
	}

	/**
	 * Removes one token and closes mDb only once none remain, so a caller still between its own
	 * openDB and closeDB does not lose the database.
	 */
	private void closeDB() {
		synchronized (lock) {
			sTransactionQueue.poll();
			if (sTransactionQueue.isEmpty()) {
				mDb.close();
			}
		}
	}

	/**
	 * Writes one message and its recipients and returns the id used. With tempIdRequired, the id
	 * is the current time in milliseconds as a decimal string, replacing info's id, and the row is
	 * inserted directly. Otherwise info's own id is looked up, and the row is updated if present
	 * or inserted if not.
	 */
	@Override
	public String insertMessage(MessageInfo info, boolean tempIdRequired) {
		openDB();
		ContentValues contentValues = getMessageModelContentValues(info);
		String msgId;
		if (tempIdRequired) {
			msgId = System.currentTimeMillis() + "";
			contentValues.put(MESSAGE_ID, msgId);
			insertInTransaction(MESSAGE_TABLE, contentValues);
			
		} else {
			msgId = info.getMessageId();
			Cursor c = selectInTransaction(MESSAGE_TABLE,
					new String[] { MESSAGE_ID }, MESSAGE_ID + "=?",
					new String[] { info.getMessageId() }, null);
			
			boolean noAction = false;
			if (c.moveToNext()) {
				noAction = true;
			}
			
			c.close();
			
			if (noAction) {
				updateInTransaction(MESSAGE_TABLE,
						getMessageModelContentValues(info), MESSAGE_ID + "=?",
						new String[] { info.getMessageId() });

			} else {
				insertInTransaction(MESSAGE_TABLE,
						getMessageModelContentValues(info));
			}
		}
		// Recipients are written in To, Cc, Bcc order. With tempIdRequired, each recipient is
		// given msgId. Without it, each recipient row is matched and stored under the recipient's
		// own message id, and msgId is not used.
		insertRecipients(info.getToRecipients(), TO, msgId, tempIdRequired);
		insertRecipients(info.getCcRecipients(), CC, msgId, tempIdRequired);
		insertRecipients(info.getBccRecipients(), BCC, msgId, tempIdRequired);

		closeDB();
		return msgId;
	}

	/**
	 * Writes each recipient whose email passes EmailValidator; null entries and invalid addresses
	 * are skipped and do not change the result, and a null list returns true. Once a write fails,
	 * success stays false, and because success is tested first, later valid recipients are not
	 * written. For example, if the second of three inserts fails, the third is skipped and false
	 * is returned.
	 */
	private boolean insertRecipients(
			ArrayList<MessageRecipientInfo> recipients, String recipientType,
			String messageId, boolean tempIsRequired) {
		boolean success = true;

		EmailValidator emailValidator = new EmailValidator();

		if (recipients != null) {
			for (MessageRecipientInfo mri : recipients) {
				
				if (mri == null) continue;
				
				boolean noAction = false;

				if (emailValidator.validate(mri.getRecipientEmail())) {

					// A new temporary id (or one whose rows were just deleted) cannot have
					// recipient rows yet, so every recipient is inserted. Each one takes the
					// message id.
					if (tempIsRequired) {
						mri.setMsgId(messageId);
					} else {
						// A row counts as existing when it has the same recipient id, message id
						// and type, so one person listed as both To and Cc makes two rows.
						Cursor c = mDb.query(RECIPIENT_TABLE,
								new String[] { RECIPIENT_ID },
								RECIPIENT_ID + "=? AND " + MSG_ID
										+ "=? AND " + RECIPIENT_TYPE + "=?",
								new String[] { mri.getRecipientID(),
										mri.getMsgID(), recipientType }, null,
								null, null);

						if (c.moveToNext()) {
							noAction = true;
						}

						c.close();
					}

					if (noAction) {
						if (success
								&& updateInTransaction(RECIPIENT_TABLE,
										getRecipientContentValues(mri,
												recipientType),
										RECIPIENT_ID + "=? AND " + MSG_ID
												+ "=? AND " + RECIPIENT_TYPE
												+ "=?", new String[] {
												mri.getRecipientID(),
												mri.getMsgID(), recipientType })) {
							success = true;
						} else {
							success = false;
						}
					} else {
						if (success
								&& insertInTransaction(RECIPIENT_TABLE,
										getRecipientContentValues(mri,
												recipientType))) {
							success = true;
						} else {
							success = false;
						}
					}
				}

			}
		}

		return success;
	}

	/**
	 * Returns null when no row has the id. Otherwise it returns the message with its To, Cc and
	 * Bcc recipients, loaded while the database is still open.
	 */
	@Override
	public MessageInfo getMessage(String messageId) {
		MessageInfo msg = null;
		openDB();
		Cursor c = selectInTransaction(MESSAGE_TABLE, null, MESSAGE_ID + "=?",
				new String[] { messageId }, null);
		if (c.moveToNext()) {
			msg = getMessageInfoFromCursor(c);
		}
		c.close();

		if (msg != null) {
			msg.setToRecipients(selectRecipients(messageId, TO));
			msg.setCcRecipients(selectRecipients(messageId, CC));
			msg.setBccRecipients(selectRecipients(messageId, BCC));
		}

		closeDB();
		return msg;
	}

	/**
	 * Runs inside the caller's openDB and closeDB pair and opens nothing itself. No order is
	 * given, so rows come back in SQLite's order.
	 */
	private ArrayList<MessageRecipientInfo> selectRecipients(String msgId,
			String recipientType) {
		Cursor c = selectInTransaction(RECIPIENT_TABLE, null, MSG_ID
				+ "=? AND " + RECIPIENT_TYPE + "=?", new String[] { msgId,
				recipientType }, null);
		ArrayList<MessageRecipientInfo> recipients = new ArrayList<MessageRecipientInfo>();
		while (c.moveToNext()) {
			recipients.add(getMessageRecipientFromCursor(c));
		}

		c.close();
		return recipients;
	}

	/**
	 * The result reflects only the message row. Recipient rows are deleted as well, and a message
	 * with no recipients still returns true if its row existed.
	 */
	@Override
	public boolean deleteMessage(String messageId) {

		openDB();
		boolean result = deleteInTransaction(MESSAGE_TABLE, MESSAGE_ID + "=?",
				new String[] { messageId });
		deleteInTransaction(RECIPIENT_TABLE, MSG_ID + "=?",
				new String[] { messageId });
		closeDB();

		return result;
	}

	@Override
	public boolean updateMessage(MessageInfo mesageInfo) {
		openDB();
		// The recipient rows for this id are deleted before the message row is updated, and the
		// message's recipients are written again after it. The result reflects only the update.
		deleteInTransaction(RECIPIENT_TABLE, MSG_ID + "=?",
				new String[] { mesageInfo.getMessageId() });
		boolean result = updateInTransaction(MESSAGE_TABLE,
				getMessageModelContentValues(mesageInfo), MESSAGE_ID + "=?",
				new String[] { mesageInfo.getMessageId() });
		// Passing true makes insertRecipients give every recipient this message's id and insert
		// without a lookup, which avoids duplicates only because the rows were deleted above.
		insertRecipients(mesageInfo.getToRecipients(), TO, mesageInfo.getMessageId(), true);
		insertRecipients(mesageInfo.getCcRecipients(), CC, mesageInfo.getMessageId(), true);
		insertRecipients(mesageInfo.getBccRecipients(), BCC, mesageInfo.getMessageId(), true);
		closeDB();
		return result;
	}

	@Override
	public ArrayList<MessageInfo> getLast10Messages() {
		ArrayList<MessageInfo> msgs = new ArrayList<MessageInfo>();
		openDB();
		// inserted_index is never filled (SQLite has no AUTO_INCREMENT), so the latest rows are
		// found by the rowid SQLite gives each insert.
		Cursor c = selectInTransaction(MESSAGE_TABLE, null, null, null,
				"rowid DESC");

		// Reads at most the first 10 rows of the cursor; with fewer stored the list is shorter,
		// and an empty table gives an empty list.
		int count = 0;
		while (count < 10 && c.moveToNext()) {

			MessageInfo temp = getMessageInfoFromCursor(c);

			if (temp != null) {
				temp.setToRecipients(selectRecipients(temp.getMessageId(), TO));
				temp.setCcRecipients(selectRecipients(temp.getMessageId(), CC));
				temp.setBccRecipients(selectRecipients(temp.getMessageId(), BCC));
			}

			msgs.add(temp);

			++count;
		}
		c.close();
		closeDB();
		return msgs;
	}

	/**
	 * Deletes every message row only, leaving recipient_table and email_table as they are. Returns
	 * false when the message table was already empty, since zero rows deleted counts as failure.
	 */
	@Override
	public boolean cleanAllMessages() {
		openDB();
		boolean result = deleteInTransaction(MESSAGE_TABLE, null, null);
		closeDB();
		return result;
	}

	/**
	 * Upserts each message by id in list order, then writes its recipients through the lookup
	 * path, keyed by each recipient's own message id. Once a message write fails, success stays
	 * false and the message rows after it are skipped, though their recipients are still written.
	 * An empty list returns true.
	 */
	@Override
	public boolean insertMessages(ArrayList<MessageInfo> messages) {
		boolean success = true;

		openDB();
		for (MessageInfo info : messages) {
			boolean noAction = false;

			Cursor c = selectInTransaction(MESSAGE_TABLE,
					new String[] { MESSAGE_ID }, MESSAGE_ID + "=?",
					new String[] { info.getMessageId() }, null);

			if (c.moveToNext()) {
				noAction = true;
			}

			c.close();

			if (noAction) {
				if (success
						&& updateInTransaction(MESSAGE_TABLE,
								getMessageModelContentValues(info), MESSAGE_ID
										+ "=?",
								new String[] { info.getMessageId() })) {
					success = true;
				} else {
					success = false;
				}
			} else {
				if (success
						&& insertInTransaction(MESSAGE_TABLE,
								getMessageModelContentValues(info))) {
					success = true;
				} else {
					success = false;
				}
			}

			insertRecipients(info.getToRecipients(), TO, info.getMessageId(),
					false);
			insertRecipients(info.getCcRecipients(), CC, info.getMessageId(),
					false);
			insertRecipients(info.getBccRecipients(), BCC, info.getMessageId(),
					false);

		}

		closeDB();
		return success;
	}

	/**
	 * Stores the enum's ordinal, so the stored number depends on the declaration order in
	 * MessageStatus, and reordering its constants changes what stored numbers mean. Returns false
	 * when no row has the id.
	 */
	@Override
	public boolean updateMessageStatus(String messageId,
			MessageInfo.MessageStatus messageStatus) {
		openDB();
		ContentValues contentValues = new ContentValues();
		contentValues.put(STATUS, messageStatus.ordinal());
		boolean success = updateInTransaction(MESSAGE_TABLE, contentValues,
				MESSAGE_ID + "=?", new String[] { messageId });

		closeDB();
		return success;
	}

	/**
	 * Adds each valid address not already in email_table and skips invalid ones. The lookup also
	 * skips a repeat within the same array, because the first copy is written before the second is
	 * checked. The returned flag starts true and is not changed afterwards.
	 */
	@Override
	public boolean insertEmailList(String[] emails) {
		boolean success = true;

		openDB();
		EmailValidator emailValidator = new EmailValidator();
		for (String s : emails) {
			if (emailValidator.validate(s)) {
				Cursor c = selectInTransaction(EMAIL_TABLE, null, EMAIL + "=?", new String[]{s}, null);
				boolean noAction = false;
				if(c.moveToNext()){
					noAction = true;
				}
				c.close();
				if(!noAction){
					ContentValues contentValues = new ContentValues();
					contentValues.put(EMAIL, s);
					insertInTransaction(EMAIL_TABLE, contentValues);
				}
			}
			
		}
		closeDB();

		return success;
	}

	@Override
	public ArrayList<String> selectEmailsThatStartWith(String queryText) {
		openDB();

		// prefix match: the wildcard is appended to the bound argument
		Cursor c = selectInTransaction(EMAIL_TABLE, null, EMAIL + " LIKE ?",
				new String[] { queryText + "%" }, null);
		ArrayList<String> emails = new ArrayList<String>();
		// By default, SQLite's LIKE ignores case for ASCII letters, so "jo" also matches an
		// address starting "Jo", and a % or _ typed in queryText acts as a wildcard too. The
		// column index is read once because every row has the same layout.
		int index = c.getColumnIndex(EMAIL);
		while (c.moveToNext()) {
			emails.add(c.getString(index));

		}
		c.close();
		closeDB();
		return emails;
	}

	@Override
	public ArrayList<String> selectAllEmails() {
		openDB();

		// Returns every stored address, in SQLite's order since none is given.
		Cursor c = selectInTransaction(EMAIL_TABLE, null, null, null, null);
		ArrayList<String> emails = new ArrayList<String>();
		int index = c.getColumnIndex(EMAIL);
		while (c.moveToNext()) {
			emails.add(c.getString(index));

		}
		c.close();
		closeDB();
		return emails;
	}

	@Override
	public ArrayList<MessageInfo> getSentEmailsSet(int setNumber) {
		ArrayList<MessageInfo> msgs = new ArrayList<MessageInfo>();
		openDB();
		// The limit is (setNumber + 1) * SET_NUMBER rows counted from the first row, so each call
		// returns all earlier sets plus the one asked for. For example, setNumber 0 gives up to
		// SET_NUMBER rows and setNumber 2 up to three times that, in SQLite's order since none is
		// given.
		Cursor c = selectInTransaction(MESSAGE_TABLE, null, null, null, null, (setNumber + 1)*SET_NUMBER);
		
		while (c.moveToNext()) {

			MessageInfo temp = getMessageInfoFromCursor(c);

			if (temp != null) {
				temp.setToRecipients(selectRecipients(temp.getMessageId(), TO));
				temp.setCcRecipients(selectRecipients(temp.getMessageId(), CC));
				temp.setBccRecipients(selectRecipients(temp.getMessageId(), BCC));
			}

			msgs.add(temp);

		}
		c.close();
		closeDB();
		return msgs;
	}

}

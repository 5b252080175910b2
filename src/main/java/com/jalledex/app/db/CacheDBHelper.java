/*
 * Caches file and folder metadata, plus the bytes of each file split into indexed parts, in an
 * SQLCipher-encrypted SQLite database, and can write a cached file out to a folder on storage. The
 * file_system table holds one row per file or folder, keyed by file_id. The file_system_content
 * table holds blob parts keyed by file_id and index_part. Each public operation wraps its work in
 * openDB and closeDB, which share a static token queue under a static lock, and the connection is
 * closed only when that queue empties. The private begin*InTransaction helpers each do one write
 * inside its own transaction and set the static state for its duration.
 */
package com.jalledex.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.jalledex.app.ThruApplication;
import com.jalledex.app.helper.DateHelper;
import com.jalledex.app.interfaces.FileSystemInterface;
import com.jalledex.app.models.DownloadModel;
import com.jalledex.app.models.TransactionModel;
import com.jalledex.app.rest.resource.FileInfo;
import com.jalledex.app.rest.resource.FileInfo.FileStatus;
import com.jalledex.app.utils.MyArrays;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Both tables are reached only through mDb. mDb must have been opened by openDB before any private
 * helper, getFileContent or getFileContentBlock runs.
 */
public class CacheDBHelper extends SQLiteOpenHelper implements FileSystemInterface
{
	/**
	 * Raising this number makes onUpgrade drop and recreate both tables, so all cached metadata
	 * and downloaded parts are lost on the next open.
	 */
	private static final int DATABASE_VERSION = 20;
	private static final String CREATE_BY_USER_ID = "create_by_user_id";
	private static final String PARENT_FOLDER_ID = "parent_folder_id";
	private static final String TABLE_FILE_SYSTEM_CONTENT = "file_system_content";
	private static final String TABLE_FILE_SYSTEM = "file_system";
	private static final String FILE_CONTENTS = "file_contents";
	/**
	 * Part number of a content blob. writeToSdCard reads parts from 1 up to the highest stored
	 * number.
	 */
	private static final String INDEX = "index_part";
	private static final String FILE_ID = "file_id";
	private static final String FILE_NAME = "file_name";
	/**
	 * The PATH constant maps to the directory_name column, so queries that use PATH read and write
	 * that column.
	 */
	private static final String PATH = "directory_name";
	private static final String SIZE = "size";
	/**
	 * Download position written by updateFileDownloadCount. It is compared against SIZE to decide
	 * whether a file is complete or openable.
	 */
	private static final String COUNT = "count";
	private static final String SD_CARD_PATH = "sd_card_path";
	/**
	 * Holds FileStatus.ordinal(), so reordering the FileStatus constants changes the meaning of
	 * every stored row.
	 */
	private static final String STATUS = "status";
	private static final String DATE_CREATED = "date_created";
	private static final String DATE_MODIFIED = "date_modified";
	private static final String IS_QUARANTINED = "is_quarantined";
	private static final String LAST_TIME_OPENED = "last_time_opened";
	private static final String DESCRIPTION = "description";
	private static final String TAGS = "tags";
	private static final String EFFECTIVE_PERMISSION = "effective_permission";
	private static final String MODIFIED_BY_USER_ID = "modified_by_user_id";
	private static final String FOLDER_TYPE="folder_type";
	private static final String IS_FILE="is_file";
	private static final String FILE_TIMESTAMP="file_timestamp";
	private static final String LOG_OPERATION_ID="log_operation_id";
	private static final String OPERATION_TYPE="operation_type";
	private static final String IN_FAVORITE="in_favorite";
	

	/**
	 * Polled by the export loop in writeToSdCard and set to false at the start of each export, so
	 * only a value set while an export is running cancels it.
	 */
	public static volatile boolean CANCEL_EXPORT_FILE = false;

	/**
	 * SQLCipher passphrase. openDB replaces it with the application's current password whenever
	 * the two differ.
	 */
	private String mKey;
	private String mUser;
	/**
	 * Connection shared by every helper. openDB opens it lazily and reopens it after closeDB has
	 * closed it.
	 */
	private SQLiteDatabase mDb;
	private ThruApplication mApp;
	/**
	 * Static, so opening, closing and the token queue are serialized across every instance of this
	 * class, not only within one.
	 */
	public static final Object lock = new Object();

	/**
	 * Queue containing all transactions
	 **/
	private static ConcurrentLinkedQueue<TransactionModel> sTransactionQueue = new ConcurrentLinkedQueue<TransactionModel>();

	/**
	 * Current db state
	 **/
	private static volatile DBState sState = DBState.NONE;

	/**
	 * Current data base state
	 **/
	public static DBState getDBState()
	{
		// Reports which kind of write a begin*InTransaction helper is running, or NONE between
		// writes.
		return sState;
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param dataBaseName
	 * @param key
	 * @param user
	 */
	public CacheDBHelper(Context context, String dataBaseName, String key, String user)
	{

		// The null cursor factory uses the default cursors. Nothing is opened here; the database
		// is first opened with the key inside openDB.
		super(context, dataBaseName, null, DATABASE_VERSION);
		mKey = key;
		mUser = user;
		// The application context must be a ThruApplication, which supplies the password used by
		// openDB and sends the broadcasts.
		mApp = ((ThruApplication) context.getApplicationContext());

	}

	/**
	 * @return the mUser
	 */
	public String getUser()
	{
		return mUser;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// file_id is the primary key, so inserting a second row with an existing id makes insert
		// report failure. Status, count, paths and timestamps have no defaults and start as NULL.
		String CREATE_FILE_SYSTEM_TABLE = "CREATE TABLE " + TABLE_FILE_SYSTEM + "(" + FILE_ID + " TEXT PRIMARY KEY," + PATH
				+ " TEXT," + FILE_NAME + " TEXT," + SIZE + " INTEGER," + COUNT + " INTEGER," + LAST_TIME_OPENED + " INTEGER,"
				+ SD_CARD_PATH + " TEXT," + STATUS + " INTEGER," + PARENT_FOLDER_ID + " TEXT," + DESCRIPTION + " TEXT," + TAGS
				+ " TEXT," + EFFECTIVE_PERMISSION + " INTEGER," + DATE_CREATED + " TEXT," + DATE_MODIFIED + " TEXT,"
				+ CREATE_BY_USER_ID + " TEXT," + MODIFIED_BY_USER_ID + " TEXT," + IS_QUARANTINED + " INTEGER," + FOLDER_TYPE
				+ " INTEGER," + IS_FILE + " INTEGER," + LOG_OPERATION_ID + " INTEGER," +OPERATION_TYPE+" TEXT,"+ FILE_TIMESTAMP+" TEXT,"+IN_FAVORITE+" INTEGER"+")";

		// This table has no key, so duplicate (file_id, index_part) rows are avoided only because
		// updateFileData checks for an existing part before inserting.
		String CREATE_FILE_SYSTEM_CONTENT_TABLE = "CREATE TABLE " + TABLE_FILE_SYSTEM_CONTENT + "(" + FILE_ID + " TEXT,"
				+ INDEX + " INTEGER," + FILE_CONTENTS + " BLOB" + ")";

		db.execSQL(CREATE_FILE_SYSTEM_TABLE);
		db.execSQL(CREATE_FILE_SYSTEM_CONTENT_TABLE);
	}

	/**
	 * 
	 * Make all update on a transaction that does not block SQLite
	 * 
	 * @param table
	 * @param values
	 * @param whereClause
	 * @param whereArgs
	 * @return true or false depending if the field was updated or not
	 */
	private synchronized boolean beginUpdateInTransaction(String table, ContentValues values, String whereClause,
			String[] whereArgs)
	{
		// Synchronized on this instance, so two writes through the same helper never interleave
		// their transactions.
		boolean wasUpdatedOk = false;
		sState = DBState.UPDATING;
		try
		{
			mDb.beginTransaction();
			// update returns the number of rows changed, which is 0 when no row matches. Zero
			// still counts as success, so updating an unknown id returns true.
			int updateResult = mDb.update(table, values, whereClause, whereArgs);
			if (updateResult > -1)
			{
				wasUpdatedOk = true;
			}
			else
			{
				wasUpdatedOk = false;
			}
			// Marks the transaction for commit. If update throws first, endTransaction in the
			// finally block rolls it back instead.
			mDb.setTransactionSuccessful();
		}
		finally
		{
			mDb.endTransaction();
		}
		sState = DBState.NONE;
		return wasUpdatedOk;
	}

	/**
	 * Use a lock to prevent synchronized delete and insert operations that can
	 * block resource SQLite
	 */
	private void openDB()
	{
		// Runs under the shared lock so a close in another thread cannot close the connection
		// between the open check and the token being queued.
		synchronized (lock)
		{
			// Keeps the key in step with the application's password, so a password change takes
			// effect on the next open.
			if (!mKey.equals(mApp.getPassword()))
			{
				mKey = mApp.getPassword();
			}
			// getWritableDatabase with the wrong key throws. In that case no token is queued,
			// which testKey relies on.
			if (mDb == null || (mDb != null && !mDb.isOpen()))
			{
				mDb = this.getWritableDatabase(mKey);
			}
			// One token per open. Every openDB must be matched by one closeDB. For example,
			// insertFileInfoArray opens, then getFileOrFolderInfo opens and closes inside it: the
			// queue goes 1, 2, 1, so the outer connection stays open.
			sTransactionQueue.add(new TransactionModel());
		}
	}

	/**
	 * Use a lock to prevent synchronized delete and insert operations that can
	 * block resource SQLite
	 */
	private void closeDB()
	{
		synchronized (lock)
		{
			// Removes one token. With two overlapping operations, the first close leaves one token
			// and the connection stays open; the second close empties the queue and closes it.
			sTransactionQueue.poll();
			if (sTransactionQueue.isEmpty())
			{
				mDb.close();
			}
		}
	}

	/**
	 * Make a Delete transaction on SQLite
	 * 
	 * @param table
	 *            table name of deletion
	 * @param where
	 *            where statement (before question marks)
	 * @param params
	 *            params after question marks
	 * @return true or false depending if the field was deleted or not
	 */
	private synchronized boolean beginDeleteInTransaction(String table, String where, String[] params)
	{
		boolean wasDeletedOk = false;
		sState = DBState.DELETING;
		try
		{
			mDb.beginTransaction();
			// delete returns the number of rows removed, so 0 still counts as success. A null
			// where clause, as in resetContent, deletes every row.
			int deleteResult = mDb.delete(table, where, params);
			if (deleteResult > -1)
			{
				wasDeletedOk = true;
			}
			else
			{
				wasDeletedOk = false;
			}

			mDb.setTransactionSuccessful();
		}
		finally
		{
			mDb.endTransaction();
		}
		sState = DBState.NONE;
		return wasDeletedOk;
	}

	/**
	 * Make a Insert transaction on SQLite
	 * 
	 * @param table
	 *            table to insert into
	 * @param contentValues
	 *            what to insert
	 * @return true or false depending if the field was inserted or not
	 */
	private synchronized boolean beginInsertInTransaction(String table, ContentValues contentValues)
	{
		boolean wasInsertedOk = false;
		sState = DBState.INSERTING;
		try
		{
			mDb.beginTransaction();
			long insertResult;
			// insert reports failure, such as a duplicate file_id primary key, by returning -1.
			// That is the only case that yields false.
			insertResult = mDb.insert(table, null, contentValues);
			if (insertResult > -1)
			{
				wasInsertedOk = true;
			}
			else
			{
				wasInsertedOk = false;
			}

			mDb.setTransactionSuccessful();
		}
		finally
		{
			mDb.endTransaction();
		}
		sState = DBState.NONE;
		return wasInsertedOk;
	}

	/**
	 * Make a begin exists transaction on SQLite to verify whether a file has
	 * already been inserted with file file_id == a certain condition
	 * 
	 * @param table
	 *            table name
	 * @param where
	 *            string with ?
	 * @param args
	 *            ars of string defined after the ?
	 * @return true or false depending if the file is in or not
	 */
	private boolean beginExistsInDBTransaction(String table, String where, String[] args)
	{

		// Looks up file_system whatever table is passed. A matching id exists when the cursor can
		// move to a first row.
		Cursor resultSet = mDb.query(TABLE_FILE_SYSTEM, new String[] { FILE_ID }, where, args, null, null, null);
		boolean exists = resultSet.moveToNext();
		resultSet.close();

		return exists;
	}

	/**
	 * Select the FileInfo with the given id from db
	 * 
	 * @param fileID
	 *            id of the file or folder
	 * @return FileInfo containing column queried data, or null if not found
	 */
	private FileInfo beginSelectFileInfoInTransaction(String fileID)
	{
		FileInfo file = null;

		// Null columns fetch every column, which getAFileInfoFromCursor needs because it reads
		// each field by name.
		Cursor resultSet = mDb.query(TABLE_FILE_SYSTEM, null, FILE_ID + "=?", new String[] { fileID }, null, null, null);

		// An unknown id leaves the result null, which callers such as writeToSdCard treat as "no
		// such entry".
		if (resultSet.getCount() > 0)
		{
			resultSet.moveToFirst();
			file = getAFileInfoFromCursor(resultSet);
		}

		resultSet.close();

		return file;
	}

	/**
	 * Begin a select from db within a transaction
	 * 
	 * @param table
	 *            table name
	 * @param columns
	 *            columns you want to get
	 * @param where
	 *            string with ?
	 * @param whereColumns
	 *            ars of string defined after the ?
	 * @return Cursor with column's queried data
	 */
	private Cursor beginSelectInTransaction(String table, String[] columns, String where, String[] whereColumns)
	{

		// The caller owns the returned cursor and must close it before its matching closeDB.
		return mDb.query(table, columns, where, whereColumns, null, null, null);
	}

	/**
	 * Begin a select from db within a transaction
	 * 
	 * @param table
	 *            table name
	 * @param columns
	 *            columns you want to get
	 * @param where
	 *            string with ?
	 * @param whereColumns
	 *            ars of string defined after the ?
	 * @param order
	 *            order of results
	 * @return Cursor with column's queried data
	 */
	private Cursor beginSelectInTransaction(String table, String[] columns, String where, String[] whereColumns, String order)
	{

		// Same as the overload above, with an SQL ORDER BY clause such as "index_part ASC".
		return mDb.query(table, columns, where, whereColumns, null, null, order);
	}

	/**
	 * Begin a select from db within a transaction
	 * 
	 * @param table
	 *            table name
	 * @param where
	 *            string with ?
	 * @param whereColumns
	 *            ars of string defined after the ?
	 * @return the status of the FileInfo with certain id
	 */
	private Integer beginSelectStatusInTransaction(String table, String where, String[] whereColumns)
	{
		Integer toReturn = null;
		// Returns the raw ordinal, or null when no row matches. getFileStatus turns it back into a
		// FileStatus.
		Cursor resultSet = mDb.query(TABLE_FILE_SYSTEM, new String[] { STATUS }, where, whereColumns, null, null, null);

		if (resultSet.moveToNext())
		{
			toReturn = resultSet.getInt(0);
		}

		resultSet.close();

		return toReturn;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Every version change drops both tables and rebuilds them through onCreate; no data is
		// carried across.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_FILE_SYSTEM);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_FILE_SYSTEM_CONTENT);

		onCreate(db);
	}

	/**
	 * Get FileInfo object from db cursor selection...
	 * 
	 * @param cursor
	 * @return
	 */
	private FileInfo getAFileInfoFromCursor(Cursor cursor)
	{
		// Expects the cursor on a row that has every column named here. The callers therefore
		// query with null columns.
		String fileID = cursor.getString(cursor.getColumnIndex(FILE_ID));
		String name = cursor.getString(cursor.getColumnIndex(FILE_NAME));

		Long size = cursor.getLong(cursor.getColumnIndex(SIZE));
		String path = cursor.getString(cursor.getColumnIndex(PATH));
		String parentFolderId = cursor.getString(cursor.getColumnIndex(PARENT_FOLDER_ID));
		String description = cursor.getString(cursor.getColumnIndex(DESCRIPTION));
		String tags = cursor.getString(cursor.getColumnIndex(TAGS));
		Integer effectivePermission = cursor.getInt(cursor.getColumnIndex(EFFECTIVE_PERMISSION));
		String dateCreated = cursor.getString(cursor.getColumnIndex(DATE_CREATED));
		String dateModified = cursor.getString(cursor.getColumnIndex(DATE_MODIFIED));
		String createdByUserId = cursor.getString(cursor.getColumnIndex(CREATE_BY_USER_ID));
		String modifiedBySuserId = cursor.getString(cursor.getColumnIndex(MODIFIED_BY_USER_ID));
		Integer isQuarantined = cursor.getInt(cursor.getColumnIndex(IS_QUARANTINED));
		Integer inFavorite = cursor.getInt(cursor.getColumnIndex(IN_FAVORITE));
		Integer folderType = cursor.getInt(cursor.getColumnIndex(FOLDER_TYPE));
		
		// is_file is stored as an integer; any value above zero marks a file.
		Boolean isFile = cursor.getInt(cursor.getColumnIndex(IS_FILE)) > 0;

		FileInfo fileInfo = new FileInfo();

		fileInfo.setFileId(fileID);
		fileInfo.setName(name);
		fileInfo.setSize(size);
		fileInfo.setPath(path);
		fileInfo.setParentFolderId(parentFolderId);
		fileInfo.setDescription(description);
		// Tags are kept as one string column and split back into an array here. The tag searches
		// match against that joined string.
		fileInfo.setTags(MyArrays.stringToArray(tags));
		fileInfo.setEffectivePermission(effectivePermission);
		fileInfo.setDateCreated(dateCreated);
		fileInfo.setDateModified(dateModified);
		fileInfo.setCreatedByUserId(createdByUserId);
		fileInfo.setModifiedByUserId(modifiedBySuserId);
		fileInfo.setIsQuarantined(isQuarantined > 0);
		fileInfo.setInFavorite(inFavorite>0);
		fileInfo.setFolderType(folderType);
		
		// Files drop the folder type, and folders drop the quarantine flag and size, so those
		// fields come back as null.
		if(isFile==true){
			fileInfo.setFolderType(null);
		}else{
			fileInfo.setIsQuarantined(null);
			fileInfo.setSize(null);
		}
		
		return fileInfo;
	}

	/**
	 * Convert a FileInfo and return a ContentValue that will be inserted into
	 * db
	 * 
	 * @param fileInfo
	 * @return
	 */
	private ContentValues getFileInfoAsContentValues(FileInfo fileInfo, boolean forUpdate)
	{
		ContentValues contentValues = new ContentValues();
		// Updates leave out file_id so the key is never rewritten. Inserts need it, because it is
		// the primary key.
		if (!forUpdate)
		{
			contentValues.put(FILE_ID, fileInfo.getFileId());
		}
		contentValues.put(PATH, fileInfo.getPath());
		contentValues.put(FILE_NAME, fileInfo.getName());
		contentValues.put(SIZE, fileInfo.getSize());
		contentValues.put(PARENT_FOLDER_ID, fileInfo.getParentFolderId());
		contentValues.put(DESCRIPTION, fileInfo.getDescription());
		// Joins the tag array into the single string stored in the tags column.
		contentValues.put(TAGS, MyArrays.arrayToString(fileInfo.getTags()));
		contentValues.put(EFFECTIVE_PERMISSION, fileInfo.getEffectivePermission());
		contentValues.put(DATE_CREATED, fileInfo.getDateCreated());
		contentValues.put(DATE_MODIFIED, fileInfo.getDateModified());
		contentValues.put(CREATE_BY_USER_ID, fileInfo.getCreatedByUserId());
		contentValues.put(MODIFIED_BY_USER_ID, fileInfo.getModifiedByUserId());
		// Boolean flags are bound as integers and read back with "> 0" in getAFileInfoFromCursor.
		contentValues.put(IS_QUARANTINED, fileInfo.isQuarantined());
		contentValues.put(IN_FAVORITE, fileInfo.isFavorite());
		contentValues.put(FOLDER_TYPE, fileInfo.getFolderType());
		// Status, count, sd_card_path, file_timestamp, log_operation_id and operation_type are
		// never set here. An update through these values leaves those columns unchanged.
		contentValues.put(IS_FILE, fileInfo.isFile());

		return contentValues;
	}

	/**
	 * Inserting a new FileInfo into database
	 * 
	 * @param fileInfo
	 * @return true or false depending if FileInfo was inserted or not
	 */
	@Override
	public boolean insertFileOrInfo(FileInfo fileInfo)
	{
		// Fails, returning false and sending no broadcast, when a row with the same file_id
		// already exists.
		openDB();
		boolean wasInserted;

		ContentValues contentValues = getFileInfoAsContentValues(fileInfo, false);

		wasInserted = beginInsertInTransaction(TABLE_FILE_SYSTEM, contentValues);

		closeDB();

		// The "InsertFile" broadcast goes out only after a successful insert and after the
		// connection token is released. Its extra always carries true.
		if (wasInserted)
		{
			Intent intent = new Intent("InsertFile");
			intent.putExtra("description", wasInserted);
			mApp.sendBroadcast(intent);
		}

		return wasInserted;
	}

	/**
	 * Delete FileInfo with id == fileInfoId and all its table file_system_content entries
	 * 
	 * @param fileInfoId
	 * @return true or false depending if FileInfo was deleted...
	 */
	@Override
	public boolean deleteFileOrFolderInfo(String fileInfoId)
	{
		openDB();
		boolean wasDeleted;
		// The result reflects only the metadata row. Direct children of a folder are not touched;
		// deleteFolderWithSons removes a whole subtree.
		wasDeleted = beginDeleteInTransaction(TABLE_FILE_SYSTEM, FILE_ID + "=?", new String[] { fileInfoId });

		// Removes any downloaded parts of the same id. Its result is not used.
		beginDeleteInTransaction(TABLE_FILE_SYSTEM_CONTENT,  FILE_ID + "=?", new String[] { fileInfoId });

		closeDB();

		return wasDeleted;
	}

	/**
	 * Update File content part
	 * 
	 * @param fileId
	 *            file id
	 * @param index
	 *            part index of file
	 * @param fileContents
	 *            byte array */
	@Override
	public boolean updateFileData(String fileId, int index, byte[] fileContents)
	{
		// Checked before openDB, with its own open and close. Writing next either replaces the
		// existing part or inserts a new one, so each (file, index) pair keeps at most one row.
		boolean exists = existsInDownload(fileId, index);

		openDB();

		boolean wasUpdated = false;
		ContentValues contentValues = new ContentValues();
		contentValues.put(FILE_CONTENTS, fileContents);

		if (exists)
		{
			// For example, storing part 3 twice replaces the first blob instead of adding a second
			// row for index 3.
			wasUpdated = beginUpdateInTransaction(TABLE_FILE_SYSTEM_CONTENT, contentValues,
					FILE_ID + "=? AND " + INDEX + "=?", new String[] { fileId, index + "" });
		}
		else
		{
			// A new part row needs its file id and index, which the update path keeps through its
			// where clause.
			contentValues.put(FILE_ID, fileId);
			contentValues.put(INDEX, index);
			wasUpdated = beginInsertInTransaction(TABLE_FILE_SYSTEM_CONTENT, contentValues);
		}

		closeDB();

		return wasUpdated;
	}

	/**
	 * Whether a content part of file with certain file Id and part index
	 * exists...
	 * 
	 * @param fileId
	 *            file id
	 * @param index
	 *            part index
	 * @return true or false depending whether the part exists
	 */
	@Override
	public boolean existsInDownload(String fileId, int index)
	{
		boolean exists = false;
		openDB();
		Cursor data = beginSelectInTransaction(TABLE_FILE_SYSTEM_CONTENT, new String[] { FILE_ID }, FILE_ID + "=? AND "
				+ INDEX + "=?", new String[] { fileId, index + "" });

		// The loop body runs at most once. getCount is positive whenever a first row exists, so
		// this reports whether the part is stored.
		while (data.moveToNext())
		{
			exists = data.getCount() > 0;
			break;
		}

		data.close();

		closeDB();
		return exists;
	}

	/**
	 * Get FileInfo from FileInfo id
	 * 
	 * @param fileOrFolderId
	 * @return
	 */
	@Override
	public FileInfo getFileOrFolderInfo(String fileOrFolderId)
	{
		FileInfo selectLibrary;
		openDB();
		// Returns null for an unknown id.
		selectLibrary = beginSelectFileInfoInTransaction(fileOrFolderId);
		closeDB();
		return selectLibrary;
	}

	/**
	 * Update FileInfo with is id == @param fileOrFolderId status to @param status...
	 * 
	 * @param fileOrFolderId
	 * @param status
	 * @return
	 */
	@Override
	public boolean updateFileOrFolderStatus(String fileOrFolderId, FileStatus status)
	{
		boolean wasTheStatusChanged;
		openDB();

		ContentValues contentValues = new ContentValues();
		// Stores the ordinal; getFileStatus maps it back with FileStatus.values().
		contentValues.put(STATUS, status.ordinal());

		// Returns true even when no row has this id, because an update of zero rows counts as
		// success.
		wasTheStatusChanged = beginUpdateInTransaction(TABLE_FILE_SYSTEM, contentValues, FILE_ID + "=?",
				new String[] { fileOrFolderId });

		closeDB();

		return wasTheStatusChanged;

	}

	/**
	 * Update FileInfo with is id == @param fileInfo.getId with the values of
	 * @param fileInfo
	 * 
	 * @param fileInfo
	 * @return
	 */
	@Override
	public boolean updateFileInfo(FileInfo fileInfo)
	{
		boolean wasUpdated;
		openDB();

		// Only the fields built by getFileInfoAsContentValues are rewritten. Download count,
		// status, stored path and operation fields keep their values.
		ContentValues contentValues = getFileInfoAsContentValues(fileInfo, true);

		wasUpdated = beginUpdateInTransaction(TABLE_FILE_SYSTEM, contentValues, FILE_ID + "=?",
				new String[] { fileInfo.getFileId() });

		closeDB();

		return wasUpdated;
	}

	/**
	 * Search all the cache db entries with parent folder file id == @param
	 * fileOrFolderId ...
	 * 
	 * @param folderInfoId
	 * @return
	 */
	@Override
	public ArrayList<FileInfo> getFilesAndFoldersFromFolder(String folderInfoId)
	{
		openDB();
		// Folders are listed first, then files, each sorted by name without regard to case.
		// Folders "b" and "A" with files "c" and "a" come out as A, b, a, c.
		Cursor resultSet = mDb.query(TABLE_FILE_SYSTEM, null, PARENT_FOLDER_ID + "=? AND is_file=0", 
				new String[] { folderInfoId }, null, null, FILE_NAME+" COLLATE NOCASE ASC");
		ArrayList<FileInfo> files = new ArrayList<FileInfo>();

		while (resultSet.moveToNext())
		{
			files.add(getAFileInfoFromCursor(resultSet));
		}
		resultSet.close();
	
		
		// Second query for the files of the same parent, appended after all the folders.
		Cursor resultSet2 = mDb.query(TABLE_FILE_SYSTEM, null, PARENT_FOLDER_ID + "=? AND is_file>0", 
				new String[] { folderInfoId }, null, null, FILE_NAME+" COLLATE NOCASE ASC");
		

		while (resultSet2.moveToNext())
		{
			files.add(getAFileInfoFromCursor(resultSet2));
		}
		resultSet2.close();
		closeDB();
		return files;
	}

	/**
	 * Get ALL FILES from the given folder 
	 * @param folderInfoId
	 * @return
	 */
	@Override
	public ArrayList<FileInfo> getFilesFromFolder(String folderInfoId)
	{
		openDB();
		ArrayList<FileInfo> files = new ArrayList<FileInfo>();

		// Only entries whose is_file flag is above zero, sorted by name without regard to case.
		Cursor resultSet = mDb.query(TABLE_FILE_SYSTEM, null, PARENT_FOLDER_ID + "=? AND is_file>0", new String[] { folderInfoId }, null, null, FILE_NAME+" COLLATE NOCASE ASC");

		while (resultSet.moveToNext())
		{
			files.add(getAFileInfoFromCursor(resultSet));
		}
		resultSet.close();
		closeDB();
		return files;
	}
	
	
	/**
	 * Get ALL FOLDERS from the given folder 
	 * @param folderInfoId
	 * @return
	 */
	@Override
	public ArrayList<FileInfo> getFoldersFromFolder(String folderInfoId)
	{
		openDB();
		// Only folders (is_file = 0), in the same case-insensitive name order as the listing
		// above.
		Cursor resultSet = mDb.query(TABLE_FILE_SYSTEM, null, PARENT_FOLDER_ID + "=? AND is_file=0", 
				new String[] { folderInfoId }, null, null, FILE_NAME+" COLLATE NOCASE ASC");
		ArrayList<FileInfo> files = new ArrayList<FileInfo>();

		while (resultSet.moveToNext())
		{
			files.add(getAFileInfoFromCursor(resultSet));
		}
		resultSet.close();
		closeDB();
		return files;
	}

	/**
	 * Get file status
	 * @param fileId
	 * @return
	 */
	@Override
	public FileStatus getFileStatus(String fileId)
	{
		FileInfo.FileStatus status = null;
		openDB();
		Integer ordinal = beginSelectStatusInTransaction(TABLE_FILE_SYSTEM, FILE_ID + "=?", new String[] { fileId });

		if (ordinal != null)
		{
			// The stored ordinal indexes into values(). No matching row gives a null status.
			status = FileStatus.values()[ordinal];
		}
		closeDB();
		return status;
	}

	@Override
	public boolean isFileOfFolderExistsInDB(String fileId)
	{

		openDB();

		// Reports whether a metadata row with this id exists, whether it is a file or a folder.
		boolean exists = beginExistsInDBTransaction(TABLE_FILE_SYSTEM, FILE_ID + "=?", new String[] { fileId });

		closeDB();
		return exists;
	}

	@Override
	public boolean updateFileInfoSDPath(String fileId, String sdPath, String fileTimestamp)
	{
		boolean wasTheSDPathChanged;
		openDB();

		ContentValues contentValues = new ContentValues();
		// Passing null clears the stored path and timestamp, as deleteFromSdCard does after
		// removing the exported file.
		contentValues.put(SD_CARD_PATH, sdPath);
		contentValues.put(FILE_TIMESTAMP, fileTimestamp);

		wasTheSDPathChanged = beginUpdateInTransaction(TABLE_FILE_SYSTEM, contentValues, FILE_ID + "=?", new String[] { fileId });

		closeDB();

		return wasTheSDPathChanged;
	}

	@Override
	public Cursor getAllDBRows()
	{
		return null;
	}

	/**
	 * Get all content parts of a file ordered by part index. The db must
	 * already be open.
	 * 
	 * @param fileId
	 * @return
	 */
	@Override
	public Cursor getFileContent(String fileId)
	{
		// Does not call openDB. The caller must already hold an open connection and must close the
		// cursor, as getFileData does.
		return beginSelectInTransaction(TABLE_FILE_SYSTEM_CONTENT, new String[] { FILE_ID, INDEX, FILE_CONTENTS }, FILE_ID + "=?", new String[] { fileId }, INDEX + " ASC");
	}
	
	
	/**
	 * Get last FileContent part index
	 * @param fileId
	 * @return
	 */
	private int getLastIndex(String fileId)
	{
		int index = 0;
		// Descending order puts the highest part number first. With no parts it returns 0, so
		// writeToSdCard writes an empty file.
		Cursor resultSet = beginSelectInTransaction(TABLE_FILE_SYSTEM_CONTENT, new String[] { INDEX }, FILE_ID + "=?", new String[] { fileId }, INDEX + " DESC");

		while (resultSet.moveToNext())
		{
			index = resultSet.getInt(resultSet.getColumnIndex(INDEX));
			break;
		}

		resultSet.close();
		return index;

	}

	@Override
	public boolean updateFileDownloadCount(String fileId, int newPosition)
	{
		boolean wasTheCountChanged;
		openDB();

		ContentValues contentValues = new ContentValues();
		// Overwrites the stored count with the caller's position, whatever the previous value was.
		contentValues.put(COUNT, newPosition);

		wasTheCountChanged = beginUpdateInTransaction(TABLE_FILE_SYSTEM, contentValues, FILE_ID + "=?",
				new String[] { fileId });

		closeDB();

		return wasTheCountChanged;

	}

	@Override
	public boolean isFileDownloadedCompletely(String fileId)
	{
		boolean downloadedCompletely = false;
		openDB();

		int count = 0;
		int fileSize = 0;

		// No matching row leaves both values at 0, and 0 - 1 is not 0, so an unknown id reads as
		// incomplete.
		Cursor resultSet = beginSelectInTransaction(TABLE_FILE_SYSTEM, new String[] { COUNT, SIZE }, FILE_ID + "=?", new String[] { fileId });

		while (resultSet.moveToNext())
		{
			fileSize = resultSet.getInt(resultSet.getColumnIndex(SIZE));
			count = resultSet.getInt(resultSet.getColumnIndex(COUNT));
			break;
		}

		// Complete when count is exactly size minus one, for example size 10 and count 9.
		// isFileOpenable instead uses count >= size.
		if (fileSize - 1 == count)
		{
			downloadedCompletely = true;
		}
		else
		{
			downloadedCompletely = false;
		}

		resultSet.close();
		closeDB();

		return downloadedCompletely;
	}

	@Override
	public Cursor getFileContentBlock(String fileId, Integer index, Integer index_finish)
	{
		// Both bounds are inclusive: index 2 and index_finish 4 return parts 2, 3 and 4 in
		// ascending order. The caller must already hold an open connection.
		return beginSelectInTransaction(TABLE_FILE_SYSTEM_CONTENT, new String[] { FILE_CONTENTS }, FILE_ID + "=? AND " + INDEX + ">= ? AND " + INDEX + "<= ?", new String[] { fileId, index.toString(), index_finish.toString() }, INDEX + " ASC");
	}

	/**
	 * Write file in path: @param path
	 * @param path
	 * @return
	 */
	@Override
	public File writeToSdCard(String fileId, File path, boolean broadcast)
	{
		// Clears any earlier cancel so this export starts fresh.
		CANCEL_EXPORT_FILE = false;
		// Fetched with its own open and close before this method opens the database itself.
		FileInfo fileInfo = getFileOrFolderInfo(fileId);
		// Without a stored row there is no name or size to write: nothing is written.
		if (fileInfo == null)
		{
			return null;
		}
		openDB();
		/**
		 * Make sure the target directory exists.
		 */
		if (!path.exists())
		{
			path.mkdirs();
		}

		// The output file is named after the stored name, inside the requested folder.
		File file = new File(path, fileInfo.getName());
		// Rejects stored names such as "../x" that would resolve outside the folder, releasing the
		// token before returning null.
		if (!isInsideFolder(path, file))
		{
			Log.e("writeToSdCard", "File name resolves outside the target directory");
			closeDB();
			return null;
		}
		// Removes any earlier export so the new write starts from an empty file.
		if (file.exists())
		{
			file.delete();
		}

		Cursor resultSet;
		int currentWrittenBytes = 0;

		// Parts are read one query per index from 1 to the highest stored index. A missing index
		// yields no rows and is skipped, and a part stored under index 0 is never read.
		int last_index = getLastIndex(fileId);

		boolean writedToSDCard = false;

		try
		{
			// Opened with append set to false, so it overwrites rather than appends.
			FileOutputStream fileOutputStrem = new FileOutputStream(file, false);

			int i = 1;
			while (i <= last_index && !CANCEL_EXPORT_FILE)
			{
				resultSet = mDb.query(TABLE_FILE_SYSTEM_CONTENT, null, FILE_ID + "=? AND " + INDEX + "=?", new String[] { fileId, i + "" }, null, null, null);
				Log.d("DB COLUMNS", Arrays.toString(resultSet.getColumnNames()));

				i++;
				while (resultSet.moveToNext() && !CANCEL_EXPORT_FILE)
				{
					byte[] data = resultSet.getBlob(resultSet.getColumnIndex(FILE_CONTENTS));
					// Trims the last part to the recorded size. Size 2500 with 1024-byte parts:
					// after two parts 2048 bytes are written, the third would reach 3072, so only
					// 452 bytes are written. Any later part gives a delta of 0 and writes nothing.
					if (data.length + currentWrittenBytes > fileInfo.getSize())
					{

						int delta = (int) (fileInfo.getSize() - currentWrittenBytes);

						fileOutputStrem.write(data, 0, delta);
						currentWrittenBytes += delta;

					}
					else
					{
						fileOutputStrem.write(data);
						currentWrittenBytes += data.length;
					}

					String dataDescriptionString;
					// Progress is shown in MB when the file is at least 1 MiB and in KB otherwise.
					// 524288 of 2097152 bytes reads "0.50 MB/2.00 MB".
					double countMB = currentWrittenBytes / (1024.0 * 1024.0);
					double sizeMB = fileInfo.getSize() / (1024.0 * 1024.0);

					if (sizeMB >= 1)
					{
						dataDescriptionString = String.format("%.2f MB/%.2f MB", countMB, sizeMB);
					}
					else
					{
						double countKB = currentWrittenBytes / 1024.0;
						double sizeKB = fileInfo.getSize() / 1024.0;
						dataDescriptionString = String.format("%.2f KB/%.2f KB", countKB, sizeKB);
					}

					if (broadcast)
					{
						// One "writingToDb" broadcast is sent per part written, carrying the
						// progress text.
						Intent intent = new Intent("writingToDb");
						intent.putExtra("description", dataDescriptionString);
						mApp.sendBroadcast(intent);
					}

					Log.d("WRITTEN", dataDescriptionString);

					fileOutputStrem.flush();

					System.gc();

				}
				resultSet.close();
			}
			Log.d("FILE SICCESSFULLY WRITTEN", fileInfo.getSize() + "");
			Log.d("FILE SICCESSFULLY WRITTEN", "" + currentWrittenBytes);
			Log.d("FILE SICCESSFULLY WRITTEN", "File was exactly written:" + (fileInfo.getSize() == currentWrittenBytes));

			fileOutputStrem.close();
			// A cancel that arrives during the loop stops further parts and marks the export as
			// not written.
			writedToSDCard = CANCEL_EXPORT_FILE ? false : true;
		}
		catch (FileNotFoundException e)
		{
			// An I/O failure is only logged. writedToSDCard stays false, so the file is deleted
			// below and null is returned.
			Log.e("writeToSdCard", e.getMessage());
		}
		catch (IOException e)
		{
			Log.e("writeToSdCard", e.getMessage());
		}

		// Released before updateFileInfoSDPath, which opens and closes the database by itself.
		closeDB();

		if (!CANCEL_EXPORT_FILE)
		{
			if (writedToSDCard)
			{
				// Stores the absolute path and the file's last-modified time as a string, which
				// getLastModifiedDateOfFile later returns.
				if (updateFileInfoSDPath(fileId, file.getAbsolutePath(), file.lastModified() + ""))
				{

				}
			}
			else
			{
				// A write that failed leaves no partial file, and no file is returned.
				file.delete();
				return null;
			}
		}
		else
		{
			// A cancelled export deletes the partial file but still returns its File object, which
			// then points at nothing.
			file.delete();
		}

		return file;
	}

	/**
	 * Whether file resolves to a location inside folder
	 */
	private static boolean isInsideFolder(File folder, File file)
	{
		try
		{
			// Canonical paths resolve ".." and symbolic links before the comparison.
			String base = folder.getCanonicalPath();
			if (!base.endsWith(File.separator))
			{
				// The trailing separator stops a sibling that shares a prefix from matching: base
				// "/data/out/" rejects "/data/outside/x".
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		}
		catch (IOException e)
		{
			// A path that cannot be resolved is treated as outside the folder.
			return false;
		}
	}

	@Override
	public boolean deleteFromSdCard(String fileId)
	{
		// Read from the sd_card_path column stored by a successful writeToSdCard.
		String sdPath = getFileSDPathFromSD(fileId);
		// A file never exported has no stored path, so there is nothing to delete.
		if (sdPath == null)
		{
			return false;
		}

		File filePath = new File(sdPath);
		boolean deleted;

		// The stored path is cleared only when the file was actually deleted. The result is that
		// of the clearing update.
		if (filePath.delete())
		{
			deleted = updateFileInfoSDPath(fileId, null, null);
		}
		else
		{
			deleted = false;
		}

		return deleted;
	}

	@Override
	public int getDownloadCount(String fileId)
	{
		int count = 0;
		openDB();

		// Returns only the count; 0 when no row matches.
		Cursor resultSet = beginSelectInTransaction(TABLE_FILE_SYSTEM, new String[] { COUNT, SIZE }, FILE_ID + "=?",
				new String[] { fileId });

		while (resultSet.moveToNext())
		{
			count = resultSet.getInt(resultSet.getColumnIndex(COUNT));
			break;
		}

		resultSet.close();
		closeDB();

		return count;

	}

	@Override
	public String getFileSDPathFromSD(String fileId)
	{

		String path = null;

		openDB();

		// Null when no row matches or when the file has never been exported.
		Cursor resultSet = beginSelectInTransaction(TABLE_FILE_SYSTEM, new String[] { SD_CARD_PATH }, FILE_ID + "=?",
				new String[] { fileId });

		while (resultSet.moveToNext())
		{
			path = resultSet.getString(0);
			break;
		}

		resultSet.close();
		closeDB();

		return path;
	}

	@Override
	public String getLastModifiedDateOfFile(String fileId)
	{
		String date = null;
		openDB();
		// Returns the exported file's timestamp string from file_timestamp, not the date_modified
		// column.
		Cursor resultSet = beginSelectInTransaction(TABLE_FILE_SYSTEM, new String[] { FILE_TIMESTAMP }, FILE_ID + "=?", new String[] { fileId });

		while (resultSet.moveToNext())
		{
			date = resultSet.getString(0);
			break;
		}

		resultSet.close();
		closeDB();

		return date;
	}

	@Override
	public String getLogOperationId(String fileId)
	{
		String logOperationId = null;
		openDB();
		// The column is declared INTEGER but is read back as a string.
		Cursor resultSet = beginSelectInTransaction(TABLE_FILE_SYSTEM, new String[] { LOG_OPERATION_ID }, FILE_ID + "=?", new String[] { fileId });

		while (resultSet.moveToNext())
		{
			logOperationId = resultSet.getString(resultSet.getColumnIndex(LOG_OPERATION_ID));
			break;
		}

		resultSet.close();
		closeDB();

		return logOperationId;
	}

	@Override
	public boolean setLogOperationId(String fileId, String logOperationId)
	{
		// Checking first means an unknown id logs an error and returns false, whereas a bare
		// update of zero rows would return true.
		boolean fileInfoExists = isFileOfFolderExistsInDB(fileId);
		boolean wasLogOperationIdSet = false;

		if (fileInfoExists)
		{
			openDB();
			ContentValues contentValues = new ContentValues();
			contentValues.put(LOG_OPERATION_ID, logOperationId);
			wasLogOperationIdSet = beginUpdateInTransaction(TABLE_FILE_SYSTEM, contentValues, FILE_ID + "=?", new String[] { fileId });

			closeDB();
		}
		else
		{
			Log.e("CacheDBHelper", "File doesn't exists");
		}

		return wasLogOperationIdSet;
	}

	@Override
	public String getOperationType(String fileId)
	{
		String operationType = null;
		openDB();
		// Null when no row matches or no operation type has been set.
		Cursor resultSet = beginSelectInTransaction(TABLE_FILE_SYSTEM, new String[] { OPERATION_TYPE }, FILE_ID + "=?", new String[] { fileId });

		while (resultSet.moveToNext())
		{
			operationType = resultSet.getString(resultSet.getColumnIndex(OPERATION_TYPE));
			break;
		}

		resultSet.close();
		closeDB();

		return operationType;
	}

	@Override
	public boolean setOperationType(String fileId, String operationType)
	{
		// Same existence check as setLogOperationId, so an unknown id returns false.
		boolean fileInfoExists = isFileOfFolderExistsInDB(fileId);
		boolean wasOperationTypeSet = false;

		if (fileInfoExists)
		{
			openDB();
			ContentValues contentValues = new ContentValues();
			contentValues.put(OPERATION_TYPE, operationType);
			wasOperationTypeSet = beginUpdateInTransaction(TABLE_FILE_SYSTEM, contentValues, FILE_ID + "=?", new String[] { fileId });

			closeDB();
		}
		else
		{
			Log.e("CacheDBHelper", "File doesn't exists");
		}

		return wasOperationTypeSet;
	}

	private DownloadModel getDownloadModelFromCursor(Cursor cursor)
	{
		// Needs exactly the five columns selected by getAllUnfinishedDownloads.
		DownloadModel downloadModel = new DownloadModel();

		downloadModel.setFileId(cursor.getString(cursor.getColumnIndex(FILE_ID)));
		downloadModel.setFileName(cursor.getString(cursor.getColumnIndex(FILE_NAME)));
		downloadModel.setFileSize(cursor.getInt(cursor.getColumnIndex(SIZE)));
		downloadModel.setCount(cursor.getInt(cursor.getColumnIndex(COUNT)));
		downloadModel.setOperation_type(cursor.getString(cursor.getColumnIndex(OPERATION_TYPE)));

		return downloadModel;
	}

	@Override
	public ArrayList<DownloadModel> getAllUnfinishedDownloads()
	{
		openDB();
		// Selects files whose status is GET, PAUSED or FINISHED. Folders are excluded by the
		// is_file test.
		Cursor resultSet = beginSelectInTransaction(TABLE_FILE_SYSTEM, new String[] { FILE_ID, FILE_NAME, SIZE, COUNT, OPERATION_TYPE }, "("+STATUS + "=? OR " + STATUS + "=?OR " + STATUS + "=?) AND "+IS_FILE+">0", new String[] { FileStatus.GET.ordinal() + "", FileStatus.PAUSED.ordinal() + "",
				FileStatus.FINISHED.ordinal() + ""});

		ArrayList<DownloadModel> pendentDownloads = new ArrayList<DownloadModel>();

		while (resultSet.moveToNext())
		{
			pendentDownloads.add(getDownloadModelFromCursor(resultSet));
		}
		resultSet.close();
		closeDB();

		return pendentDownloads;
	}

	@Override
	public ArrayList<FileInfo> getAllfinishedDownloads()
	{
		ArrayList<FileInfo> finishedDownloads = new ArrayList<FileInfo>();

		openDB();

		// Compares the two columns inside SQL and has no is_file filter, so folders whose count is
		// at least their size are included too.
		Cursor resultSet = mDb.query(TABLE_FILE_SYSTEM, null, COUNT + ">=" + SIZE, null, null, null, null);

		if (resultSet.getCount() > 0)
		{
			while (resultSet.moveToNext())
			{
				finishedDownloads.add(getAFileInfoFromCursor(resultSet));
			}
		}
		resultSet.close();

		closeDB();

		return finishedDownloads;
	}

	@Override
	public boolean deleteFromDownloads(String fileId)
	{
		boolean wasContentDeleted = false;

		openDB();

		// Removes only the parts. Unlike deleteFileContent, the stored count is left as it was.
		wasContentDeleted = beginDeleteInTransaction(TABLE_FILE_SYSTEM_CONTENT, FILE_ID + "=?", new String[] { fileId });

		closeDB();

		return wasContentDeleted;
	}

	@Override
	public int getNumberOfChildren(String fileId)
	{
		int count = 0;

		openDB();

		// The loop reads getCount once, giving the number of direct children, or 0 when the folder
		// has none.
		Cursor resultSet = mDb.query(TABLE_FILE_SYSTEM, new String[] { FILE_ID }, PARENT_FOLDER_ID + "=?", new String[] { fileId }, null, null, null);

		while (resultSet.moveToNext())
		{
			count = resultSet.getCount();
			break;
		}

		resultSet.close();

		closeDB();

		return count;
	}

	@Override
	public int getNumberOfFolderChildren(String fileId)
	{
		int count = 0;

		openDB();

		// Same count, restricted to child folders (is_file = 0).
		Cursor resultSet = mDb.query(TABLE_FILE_SYSTEM, new String[] { FILE_ID }, PARENT_FOLDER_ID + "=? AND "+IS_FILE+"=0", new String[] { fileId }, null, null, null);

		while (resultSet.moveToNext())
		{
			count = resultSet.getCount();
			break;
		}

		resultSet.close();

		closeDB();

		return count;
	}

	@Override
	public boolean insertFileInfoArray(ArrayList<FileInfo> fileInfoArray)
	{
		// Acts as an upsert: existing ids are updated and new ids are inserted. The result is true
		// only if every write succeeded.
		boolean wasFileInfoArrayInserted = true;
		openDB();
		String where = FILE_ID + "=?";
		String[] whereValues = new String[1];

		for (FileInfo fileInfo : fileInfoArray)
		{
			whereValues[0] = fileInfo.getFileId();
			// Opens and closes inside this method's own open, which is safe because the token
			// queue keeps the connection open.
			FileInfo fileInfoExist = getFileOrFolderInfo(fileInfo.getFileId());

			if (fileInfoExist != null)
			{
				// If the incoming entry was modified after the cached one, its downloaded parts
				// are dropped and its count is reset to 0, so stale bytes are not reused.
				Date fileInfoExistsModifiedDate = DateHelper.FromString(fileInfoExist.getDateModified());
				Date fileInfoModifiedDate = DateHelper.FromString(fileInfo.getDateModified());

				if (fileInfoModifiedDate.after(fileInfoExistsModifiedDate))
					deleteFileContent(fileInfo.getFileId());

				ContentValues fileInfoAsContentValues = getFileInfoAsContentValues(fileInfo, true);

				// Because && short-circuits, once a write has failed the later entries in the list
				// are no longer written.
				wasFileInfoArrayInserted = wasFileInfoArrayInserted
						&& beginUpdateInTransaction(TABLE_FILE_SYSTEM, fileInfoAsContentValues, where, whereValues);
			}
			else
			{
				ContentValues fileInfoAsContentValues = getFileInfoAsContentValues(fileInfo, false);
				wasFileInfoArrayInserted = wasFileInfoArrayInserted
						&& beginInsertInTransaction(TABLE_FILE_SYSTEM, fileInfoAsContentValues);
			}
		}
		closeDB();

		return wasFileInfoArrayInserted;
	}

	@Override
	public ArrayList<FileInfo> getFileInfosFromIDsList(ArrayList<String> fileIDs)
	{
		openDB();
		ArrayList<FileInfo> files = new ArrayList<FileInfo>();

		for (String fileId : fileIDs)
		{
			// Unknown ids add null entries, so the result has the same length and order as the
			// input.
			files.add(beginSelectFileInfoInTransaction(fileId));
		}

		closeDB();

		return files;
	}

	@Override
	public ArrayList<String> getFileIdCotainedInFolder(String fileId)
	{
		openDB();

		// Direct children only; deeper descendants are not included.
		Cursor resultSet = beginSelectInTransaction(TABLE_FILE_SYSTEM, new String[] { FILE_ID }, PARENT_FOLDER_ID + "=?",
				new String[] { fileId });

		ArrayList<String> fileIds = new ArrayList<String>();

		while (resultSet.moveToNext())
		{
			fileIds.add(resultSet.getString(0));
		}

		resultSet.close();
		closeDB();

		return fileIds;
	}

	@Override
	public int getLastDonwloadIndex(String fileId)
	{
		int value = 0;
		openDB();

		// Same lookup as getLastIndex, but this one opens and closes the database itself. Returns
		// 0 when no parts exist.
		Cursor resultSet = beginSelectInTransaction(TABLE_FILE_SYSTEM_CONTENT, new String[] { INDEX },
				FILE_ID + "=?", new String[] { fileId }, INDEX + " DESC");

		while (resultSet.moveToNext())
		{
			value = resultSet.getInt(0);
			break;
		}

		resultSet.close();
		closeDB();

		return value;
	}

	/**
	 * This method is going to load all blob entries of tabel with file_id = fileId into
	 * one byte[]
	 * 
	 */
	@Override
	public byte[] getFileData(String fileId)
	{
		byte[] fileData = null;
		openDB();
		try
		{
			// Concatenates every part in ascending index order into one in-memory array. Unlike
			// writeToSdCard, nothing is trimmed to the recorded size.
			Cursor resultSet = getFileContent(fileId);
			ByteArrayOutputStream fileOutputStrem = new ByteArrayOutputStream();

			while (resultSet.moveToNext())
			{
				byte[] data = resultSet.getBlob(resultSet.getColumnIndex(FILE_CONTENTS));
				fileOutputStrem.write(data);
			}

			fileData = fileOutputStrem.toByteArray();

			fileOutputStrem.close();

			resultSet.close();

		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		System.gc();
		closeDB();

		return fileData;

	}

	/**
	 * Delete sub folders starting with folder = @param fileId with all its
	 * content...
	 * 
	 * @param fileId
	 *            folder's id
	 * @return true or false depending the entries were deleted
	 */
	@Override
	public boolean deleteFolderWithSons(String fileId)
	{
		boolean wasDeleted = true;
		// Walks the subtree level by level, starting from the direct children fetched before this
		// method opens the database. The folder with fileId itself is not deleted.
		ConcurrentLinkedQueue<FileInfo> sons = new ConcurrentLinkedQueue<FileInfo>(getFilesAndFoldersFromFolder(fileId));
		openDB();

		while (!sons.isEmpty())
		{

			// The queue's iterator tolerates removals while it is being walked, so files can be
			// dropped from the current level in place.
			for (FileInfo son : sons)
			{
				// Once one delete has failed, later metadata rows are no longer deleted, but the
				// walk and the content deletes go on.
				wasDeleted = wasDeleted ? beginDeleteInTransaction(TABLE_FILE_SYSTEM, FILE_ID + "=?", new String[] { son.getFileId() }) : false;

				// Files also lose their content parts and leave the queue. Folders stay in it so
				// their children can be gathered next.
				if (son.isFile())
				{
					beginDeleteInTransaction(TABLE_FILE_SYSTEM_CONTENT, FILE_ID + "=?", new String[] { son.getFileId() });
					sons.remove(son);
				}

			}

			// Example: folder A holds file f and folder B, and B holds file g. Level one deletes f
			// and B's row, leaving B; B's children give level two {g}; deleting g empties the
			// queue.
			if (!sons.isEmpty())
			{
				ConcurrentLinkedQueue<FileInfo> sonsInsideFolders = new ConcurrentLinkedQueue<FileInfo>();

				while (true)
				{
					FileInfo aux = sons.poll();
					if (aux != null)
					{
						// Children are found by parent id, so they can still be found after their
						// folder's own row is gone.
						sonsInsideFolders.addAll(getFilesAndFoldersFromFolder(aux.getFileId()));
					}
					else
					{
						break;
					}
				}

				sons.addAll(sonsInsideFolders);
			}
		}

		closeDB();

		return wasDeleted;
	}

	@Override
	public boolean deleteFileContent(String fileId)
	{

		boolean wasDeleted = false;
		openDB();
		// Removes all parts of the file. The following update resets its count to 0, so download
		// progress starts over.
		beginDeleteInTransaction(TABLE_FILE_SYSTEM_CONTENT, FILE_ID + "=?", new String[] { fileId });

		ContentValues contentValues = new ContentValues();
		contentValues.put(COUNT, 0);
		beginUpdateInTransaction(TABLE_FILE_SYSTEM, contentValues, FILE_ID + "=?", new String[] { fileId });

		closeDB();

		return wasDeleted;
	}

	@Override
	public boolean isFileOpenable(String fileId)
	{
		boolean isOpenable = false;
		openDB();
		// Values are read by position in the column array: column 0 is count and column 1 is size.
		Cursor resultSet = beginSelectInTransaction(TABLE_FILE_SYSTEM, new String[] { COUNT, SIZE }, FILE_ID + "=?",
				new String[] { fileId });

		while (resultSet.moveToNext())
		{
			int count = resultSet.getInt(0);
			int size = resultSet.getInt(1);

			// Openable once count reaches size. An unknown id returns false.
			if (count >= size)
			{
				isOpenable = true;
			}
			else
			{
				isOpenable = false;
			}

			break;
		}

		resultSet.close();
		closeDB();

		return isOpenable;
	}

	@Override
	public ArrayList<FileInfo> searchByTags(String tag, int block)
	{
		openDB();

		ArrayList<FileInfo> files = new ArrayList<FileInfo>();

		int aux = 0;
		int auxLimit = 0;

		// Blocks are numbered from 0. Block b asks for (b + 1) × MAX_FOLDERS_PER_BLOCK rows and
		// drops the first b × MAX_FOLDERS_PER_BLOCK in Java, so block 2 keeps rows 2N to 3N - 1,
		// where N is the block size.
		int maxFolders = (block + 1) * MAX_FOLDERS_PER_BLOCK;
		// The leading and trailing % give a substring match within the joined tags string. There
		// is no ORDER BY, so paging follows SQLite's row order.
		Cursor resultSet = mDb.query(TABLE_FILE_SYSTEM, null, IS_FILE+"=0 AND "+TAGS + " LIKE ?", new String[] { "%" + tag + "%" }, 
				null, null, null, maxFolders+"");
		
		aux = 0;
		auxLimit = (block * MAX_FOLDERS_PER_BLOCK);

		while (resultSet.moveToNext())
		{
			if (aux >= auxLimit)
			{
				files.add(getAFileInfoFromCursor(resultSet));
			}
			else
			{
				aux++;
			}
		}

		resultSet.close();
		
		// Files are paged separately with MAX_FILES_PER_BLOCK and appended after that block's
		// folders.
		int maxFiles = (block + 1) * MAX_FILES_PER_BLOCK;
		Cursor resultSetFiles = mDb.query(TABLE_FILE_SYSTEM, null, IS_FILE+">0 AND "+TAGS + " LIKE ?", new String[] { "%" + tag + "%" }, 
				null, null, null, maxFiles+"");
		
		aux = 0;
		auxLimit = (block * MAX_FILES_PER_BLOCK);

		while (resultSetFiles.moveToNext())
		{
			if (aux >= auxLimit)
			{
				files.add(getAFileInfoFromCursor(resultSetFiles));
			}
			else
			{
				aux++;
			}
		}

		resultSetFiles.close();

		closeDB();

		return files;

	}

	@Override
	public ArrayList<FileInfo> searchByName(String name, int block)
	{
		openDB();

		ArrayList<FileInfo> files = new ArrayList<FileInfo>();

		int aux = 0;
		int auxLimit = 0;

		int maxFolders = (block + 1) * MAX_FOLDERS_PER_BLOCK;
		// Same paging as searchByTags, applied to the name column. SQLite's LIKE ignores case for
		// ASCII letters.
		Cursor resultSet = mDb.query(TABLE_FILE_SYSTEM, null, IS_FILE+"=0 AND "+FILE_NAME + " LIKE ?", new String[] { "%" + name + "%" }, 
				null, null, null, maxFolders+"");
		
		aux = 0;
		auxLimit = (block * MAX_FOLDERS_PER_BLOCK);

		while (resultSet.moveToNext())
		{
			if (aux >= auxLimit)
			{
				files.add(getAFileInfoFromCursor(resultSet));
			}
			else
			{
				aux++;
			}
		}

		resultSet.close();
		
		int maxFiles = (block + 1) * MAX_FILES_PER_BLOCK;
		// Matching files, paged with MAX_FILES_PER_BLOCK and added after the folders.
		Cursor resultSetFiles = mDb.query(TABLE_FILE_SYSTEM, null, IS_FILE+">0 AND "+FILE_NAME + " LIKE ?", new String[] { "%" + name + "%" }, 
				null, null, null, maxFiles+"");
		
		aux = 0;
		auxLimit = (block * MAX_FILES_PER_BLOCK);

		while (resultSetFiles.moveToNext())
		{
			if (aux >= auxLimit)
			{
				files.add(getAFileInfoFromCursor(resultSetFiles));
			}
			else
			{
				aux++;
			}
		}

		resultSetFiles.close();

		closeDB();

		return files;
	}

	@Override
	public ArrayList<FileInfo> searchByDescription(String description, int block)
	{
		openDB();

		ArrayList<FileInfo> files = new ArrayList<FileInfo>();

		int aux = 0;
		int auxLimit = 0;

		int maxFolders = (block + 1) * MAX_FOLDERS_PER_BLOCK;
		// Same paging pattern, matching inside the description column.
		Cursor resultSet = mDb.query(TABLE_FILE_SYSTEM, null, IS_FILE+"=0 AND "+DESCRIPTION + " LIKE ?", new String[] { "%" + description + "%" }, 
				null, null, null, maxFolders+"");
		
		aux = 0;
		auxLimit = (block * MAX_FOLDERS_PER_BLOCK);

		while (resultSet.moveToNext())
		{
			if (aux >= auxLimit)
			{
				files.add(getAFileInfoFromCursor(resultSet));
			}
			else
			{
				aux++;
			}
		}

		resultSet.close();
		
		int maxFiles = (block + 1) * MAX_FILES_PER_BLOCK;
		// Matching files, paged with MAX_FILES_PER_BLOCK and added after the folders.
		Cursor resultSetFiles = mDb.query(TABLE_FILE_SYSTEM, null, IS_FILE+">0 AND "+DESCRIPTION + " LIKE ?", new String[] { "%" + description + "%" }, 
				null, null, null, maxFiles+"");
		
		aux = 0;
		auxLimit = (block * MAX_FILES_PER_BLOCK);

		while (resultSetFiles.moveToNext())
		{
			if (aux >= auxLimit)
			{
				files.add(getAFileInfoFromCursor(resultSetFiles));
			}
			else
			{
				aux++;
			}
		}

		resultSetFiles.close();

		closeDB();

		return files;
	}

	@Override
	public ArrayList<FileInfo> getAllFavorites()
	{
		openDB();
		// Favorite folders come first, sorted by name without regard to case, then favorite files
		// in the same order.
		Cursor favoriteFolderCursor = mDb.query(TABLE_FILE_SYSTEM, null, IN_FAVORITE + ">0 AND "
				+ IS_FILE + "=0", null, null, null, FILE_NAME
				+ " COLLATE NOCASE ASC");
		ArrayList<FileInfo> files = new ArrayList<FileInfo>();

		while (favoriteFolderCursor.moveToNext())
		{
			files.add(getAFileInfoFromCursor(favoriteFolderCursor));
		}
		favoriteFolderCursor.close();
		
		// The same variable is reused for the second query; the first cursor has already been
		// closed.
		favoriteFolderCursor = mDb.query(TABLE_FILE_SYSTEM, null,
				IN_FAVORITE + ">0 AND " + IS_FILE + ">0", null, null, null,
				FILE_NAME + " COLLATE NOCASE ASC");

		while (favoriteFolderCursor.moveToNext())
		{
			files.add(getAFileInfoFromCursor(favoriteFolderCursor));
		}
		favoriteFolderCursor.close();
		closeDB();

		return files;
	}

	@Override
	public boolean testKey()
	{
		boolean isValidKey = false;

		try
		{
			// Opens with the application's current password, not with a key passed in. A wrong key
			// makes the open throw, which is caught here as an invalid key.
			openDB();
			isValidKey = true;
		}
		catch (Exception e)
		{
			Log.e("DB Error", "DB KEY ERROR");
		}

		if (isValidKey)
		{
			// closeDB runs only after a successful open, because a failed open queued no token to
			// remove.
			closeDB();
		}

		return isValidKey;
	}

	/**
	 * Execute a rekey command
	 * 
	 * @param newKey
	 *            new database key
	 * @return true or false depending whether the key changed
	 */
	@Override
	public boolean rekey(String newKey)
	{
		openDB();
		// First we need to decode from the old key to the newKey
		mDb.execSQL("PRAGMA key = '" + String.valueOf(mKey).replace("'", "''") + "';");

		// Then we encode with the new key
		mDb.execSQL("PRAGMA rekey = '" + String.valueOf(newKey).replace("'", "''") + "';");

		closeDB();

		// Returns true whenever the statements did not throw. Later opens take the key from the
		// application's password, so that password must equal newKey for the database to open
		// again.
		return true;
	}

	/**
	 * Verify whether a key is the same as the db key passed as param
	 * 
	 * @param key
	 *            key to verify
	 * @return true or false depending whether the key is the same
	 */
	public boolean verifiKey(String key)
	{
		// Compares against the key last synced by openDB.
		return mKey.equals(key);
	}

	@Override
	public boolean resetContent()
	{
		boolean wasReseted = true;
		openDB();

		// A null where clause deletes every content row, for all files.
		wasReseted = wasReseted ? beginDeleteInTransaction(TABLE_FILE_SYSTEM_CONTENT, null, null) : wasReseted;

		ContentValues values = new ContentValues();
		values.put(COUNT, 0);
		values.put(STATUS, FileInfo.FileStatus.DONE.ordinal());
		// Every metadata row gets count 0 and status DONE. The returned value is the result of
		// this update alone.
		wasReseted = beginUpdateInTransaction(TABLE_FILE_SYSTEM, values, null, null);

		closeDB();

		return wasReseted;

	}
}

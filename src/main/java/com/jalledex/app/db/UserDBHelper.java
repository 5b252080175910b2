package com.jalledex.app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.jalledex.app.ThruApplication;
import com.jalledex.app.models.User;

import java.util.concurrent.Semaphore;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Open the db each time we query and close it when the query is done.
 * Access is guarded by a semaphore so only one thread opens and closes the db at a time.
 */
public class UserDBHelper extends SQLiteOpenHelper {
	
	/**
	 * The table is kept to at most one row: insertUserInDB updates every row when any exists and
	 * inserts only into an empty table.
	 */
	private static final String TABLE_USER = "table_user";
	private static final String USER = "user";
	private static final String PASSWORD = "password";
	private static final String SERVER = "server";
	
	private ThruApplication mApp;

	/**
	 * Raising this runs onUpgrade, which drops the table, so the stored user is lost.
	 */
	private static final int DATABASE_VERSION = 3;
	
	private String mKey;
	
	public UserDBHelper(Context context, String dataBaseName, String key){
		super(context, dataBaseName, null, DATABASE_VERSION);
		mKey = key;
		mApp = (ThruApplication) context.getApplicationContext();
	}
	
	// Method is called during creation of the database
	@Override
	public void onCreate(SQLiteDatabase db){
				
		String CREATE_USER_TABLE = "CREATE TABLE " + TABLE_USER 
				+ "(" + USER + " TEXT," + PASSWORD +" TEXT," + SERVER +" TEXT" + ")";
		db.execSQL(CREATE_USER_TABLE);
		
	}
	

	// Method is called during an upgrade of the database, e.g. if you increase
	// the database version
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
		// The old rows are discarded, not migrated, so the user has to be stored again after an
		// upgrade.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_USER);
		onCreate(db);
	}
	
	private SQLiteDatabase mDb;
	/** to prevent concurrent access from two different DatabaseHelper
	 instances, add synchronization at the DatabaseHelper class level
	 to make sure that only one thread has access to the database
	 */
	public static final Semaphore lock = new Semaphore(1);
	/**
	 * Every openDB that returns must be followed by closeDB, because the permit is only given back
	 * there.
	 */
	private void openDB() {
		try {
			
			// An interrupt does not end the wait, so the permit is always held when the open runs.
			lock.acquireUninterruptibly();
			// The key given to the constructor opens the SQLCipher file. The first open also runs
			// onCreate or onUpgrade.
			mDb = getWritableDatabase(mKey);

		} catch (RuntimeException e) {
			// The open failed, so no closeDB follows: the permit is given back here.
			lock.release();
			throw e;
		}
	}
	
	/**
	 * mDb is cleared before the permit is released, so the next holder opens its own handle.
	 */
	private void closeDB() {
		mDb.close();
		mDb = null;
		lock.release();
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//utils
	
	/**
	 * get user from cursor
	 */
	private User getUserFromCursor(Cursor cursor) {
		String user = cursor.getString(cursor.getColumnIndex(USER));
		String password = cursor.getString(cursor.getColumnIndex(PASSWORD));
		String server = cursor.getString(cursor.getColumnIndex(SERVER));
		return new User(server, user, password);
	}
	/**
	 * get user as content values
	 */
	private ContentValues getUserAsContentValues(User c) {
		ContentValues cv = new ContentValues();
		cv.put(USER, c.getUser());
		cv.put(PASSWORD, c.getPassword());
		cv.put(SERVER, c.getServer());
		return cv;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	
	/**
	 * Inserts the values into the table inside a transaction.
	 */
	private boolean beginInsertInTransaction(String table, ContentValues values) {
		boolean wasInsertedOk = false;
		
		try{
			mDb.beginTransaction();
			
			// insert returns the new row id, or -1 on failure.
			if(mDb.insert(table, null, values) > -1){
				wasInsertedOk = true;
			} else {
				wasInsertedOk = false;
			}
			
			
			// The transaction is marked successful whichever result the insert gave.
			mDb.setTransactionSuccessful();
			
		}finally{
			mDb.endTransaction();
		}
		
		return wasInsertedOk;
	}
	
	private boolean beginUpdateInTransaction(String table, 
			ContentValues values, 
			String whereClause, 
			String[] whereArgs) {
		boolean wasUpdatedOk = false;
		
		try{
			mDb.beginTransaction();
			// update returns the number of rows changed, so 0 rows also counts as true.
			if(mDb.update(table, values, whereClause, whereArgs) > -1){
				wasUpdatedOk = true;
			} else {
				wasUpdatedOk = false;
			}
			
			mDb.setTransactionSuccessful();
			
		}finally{
			mDb.endTransaction();
		}
		
		return wasUpdatedOk;
	}
	
	/**
	 * Check if the userDb has any rows.
	 */
	private boolean beginExistsInDB() {
		boolean doesRowExists = false;
		// All rows and columns are fetched, but only whether a first row exists is checked.
		Cursor cursor = mDb.query(TABLE_USER,
				null, 
				null, 
				null, 
				null, 
				null,
				null);
		
		if(cursor.moveToNext()){
			doesRowExists = true;
		}
		cursor.close();
		return doesRowExists;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// public methods
	
	public boolean insertUserInDB(User u){
		boolean wasInserted = false;
		openDB();
		
		ContentValues userValues = getUserAsContentValues(u);
		
		if(beginExistsInDB()){
			// Row already Exists: update in place
			wasInserted = beginUpdateInTransaction(TABLE_USER, userValues, null, null);
		}else{
			// Row does not exist: insert
			wasInserted = beginInsertInTransaction(TABLE_USER, userValues);
		}
		
		closeDB();
		return wasInserted;
	}
	
	/**
	 * Returns the stored user, or null if there is none.
	 */
	public User getUserFromDB(){
		User user = null;
		
		openDB();
	
		Cursor cursor = mDb.query(TABLE_USER,
				null, 
				null, 
				null, 
				null, 
				null, 
				null);
		// Only the first row is read. An empty table gives null.
		if(cursor.moveToNext()){
			user = getUserFromCursor(cursor);
		}
		cursor.close();
		
		closeDB();
		return user;
	}
}

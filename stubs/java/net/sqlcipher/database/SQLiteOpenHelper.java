/*
 * Stand-in for net.sqlcipher.database.SQLiteOpenHelper of SQLCipher for Android 3.x (served only
 * as an AAR whose native library cannot load on the JVM). The file lives at
 * context.getDatabasePath(name); see SQLiteDatabase for the key rule. It does not encrypt.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import java.io.File;

public abstract class SQLiteOpenHelper {

	private final Context mContext;
	private final String mName;
	private final CursorFactory mFactory;
	private final int mNewVersion;
	private SQLiteDatabase mDatabase;

	public SQLiteOpenHelper(Context context, String name, CursorFactory factory, int version) {
		// No version check: the platform and SQLCipher helpers reject a version below 1 with
		// IllegalArgumentException, while here 0 is taken and a new file then never gets onCreate.
		mContext = context;
		mName = name;
		mFactory = factory;
		mNewVersion = version;
	}

	/**
	 * Returns the open database as is; otherwise opens the file with the password (throws
	 * SQLiteException when it is not the database's password) and creates or upgrades it.
	 */
	public synchronized SQLiteDatabase getWritableDatabase(String password) {
		if (mDatabase != null && mDatabase.isOpen())
			return mDatabase;

		File file = mContext.getDatabasePath(mName);
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, password, mFactory);
		try {
			int version = db.mDb.getVersion();
			if (version != mNewVersion) {
				db.beginTransaction();
				try {
					if (version == 0)
						onCreate(db);
					else
						onUpgrade(db, version, mNewVersion);
					db.mDb.setVersion(mNewVersion);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
			}
		} catch (RuntimeException e) {
			db.close();
			throw e;
		}
		mDatabase = db;
		return db;
	}

	public abstract void onCreate(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}

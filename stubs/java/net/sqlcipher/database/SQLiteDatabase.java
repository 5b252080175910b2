/*
 * Stand-in for net.sqlcipher.database.SQLiteDatabase of SQLCipher for Android 3.x (served only as
 * an AAR whose native library cannot load on the JVM). It hands every call on to
 * android.database.sqlite and DOES NOT ENCRYPT: the file is a plain SQLite database. Only the key
 * rule is kept: a database created or re-keyed with one password refuses another with
 * SQLiteException. A SHA-256 of the password is kept in the side table sqlcipher_stub_key of the
 * same file, so it goes when the file is deleted.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase.CursorFactory;

import java.io.File;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {

	private static final String KEY_TABLE = "sqlcipher_stub_key";
	// PRAGMA key = '...' and PRAGMA rekey = '...', quotes doubled inside the value
	private static final Pattern PRAGMA_KEY = Pattern.compile(
			"\\s*PRAGMA\\s+(re)?key\\s*=\\s*'((?:[^']|'')*)'\\s*;?\\s*", Pattern.CASE_INSENSITIVE);

	final android.database.sqlite.SQLiteDatabase mDb;

	private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
		mDb = db;
	}

	/** Nothing to load: there is no native library. */
	public static void loadLibs(Context context) {
	}

	public static int releaseMemory() {
		return android.database.sqlite.SQLiteDatabase.releaseMemory();
	}

	/**
	 * Opens or creates the file; the first password given is recorded, any other one is refused.
	 */
	static SQLiteDatabase openOrCreateDatabase(File file, String password, CursorFactory factory) {
		// Package-private here, so only SQLiteOpenHelper opens files, while SQLCipher's
		// openOrCreateDatabase with these arguments is public.
		android.database.sqlite.SQLiteDatabase db;
		try {
			db = android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, factory);
		} catch (android.database.sqlite.SQLiteException e) {
			throw new SQLiteException(e.getMessage());
		}
		try {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + KEY_TABLE + " (key_hash TEXT)");
			String stored = null;
			Cursor c = db.rawQuery("SELECT key_hash FROM " + KEY_TABLE, null);
			if (c.moveToFirst())
				stored = c.getString(0);
			c.close();
			// A file with no recorded hash, even a plain SQLite database made elsewhere, takes the
			// first password it is given and opens, whereas SQLCipher refuses a plain file opened
			// with a non-empty key.
			if (stored == null) {
				db.execSQL("INSERT INTO " + KEY_TABLE + " (key_hash) VALUES (?)", new Object[] { hash(password) });
			} else if (!stored.equals(hash(password))) {
				throw new SQLiteException("file is encrypted or is not a database");
			}
		} catch (RuntimeException e) {
			db.close();
			if (e instanceof SQLiteException)
				throw e;
			throw new SQLiteException(e.getMessage());
		}
		return new SQLiteDatabase(db);
	}

	private static String hash(String password) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(
					(password == null ? "" : password).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private String storedHash() {
		Cursor c = mDb.rawQuery("SELECT key_hash FROM " + KEY_TABLE, null);
		String stored = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return stored;
	}

	/**
	 * PRAGMA key checks the password against the recorded one; PRAGMA rekey records a new one.
	 * Everything else goes to SQLite.
	 */
	public void execSQL(String sql) {
		Matcher m = PRAGMA_KEY.matcher(sql);
		try {
			if (!m.matches()) {
				mDb.execSQL(sql);
				return;
			}
			String hash = hash(m.group(2).replace("''", "'"));
			if (m.group(1) != null)
				mDb.execSQL("UPDATE " + KEY_TABLE + " SET key_hash = ?", new Object[] { hash });
			else if (!hash.equals(storedHash()))
				throw new SQLiteException("file is encrypted or is not a database");
		} catch (android.database.sqlite.SQLiteException e) {
			if (e instanceof SQLiteException)
				throw e;
			throw new SQLiteException(e.getMessage());
		}
	}

	public void beginTransaction() {
		mDb.beginTransaction();
	}

	public void setTransactionSuccessful() {
		mDb.setTransactionSuccessful();
	}

	public void endTransaction() {
		mDb.endTransaction();
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		return mDb.insert(table, nullColumnHack, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		try {
			return mDb.update(table, values, whereClause, whereArgs);
		} catch (android.database.sqlite.SQLiteException e) {
			throw new SQLiteException(e.getMessage());
		}
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		try {
			return mDb.delete(table, whereClause, whereArgs);
		} catch (android.database.sqlite.SQLiteException e) {
			throw new SQLiteException(e.getMessage());
		}
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy) {
		return query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy, String limit) {
		try {
			return mDb.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
		} catch (android.database.sqlite.SQLiteException e) {
			throw new SQLiteException(e.getMessage());
		}
	}

	public boolean isOpen() {
		return mDb.isOpen();
	}

	public void close() {
		mDb.close();
	}
}

/*
 * Keeps one shared manager that opens the per-user encrypted databases and deletes their files.
 * Each database name is the SHA-1 of the server URL plus the user, with "message" or "upload"
 * appended for those two. The open, destroy and migrate methods must derive names this same way to
 * reach the same files. Open helpers are cached in fields and rebuilt only when the user changes;
 * the cache helper is also rebuilt when the password fails.
 */
package com.jalledex.app.db;

import android.os.Environment;

import com.jalledex.app.ThruApplication;
import com.jalledex.app.encrypt.HashMethods;
import com.jalledex.app.interfaces.FileSystemInterface;
import com.jalledex.app.interfaces.MessageSystemInteface;
import com.jalledex.app.interfaces.UploadSystemInterface;

import java.io.File;

import net.sqlcipher.database.SQLiteDatabase;

public class DataBaseManager {

	/**
	 * Both flags are true when storage is mounted, only the available flag when it is read-only,
	 * and both are false otherwise.
	 */
	boolean mExternalStorageAvailable = false;
	boolean mExternalStorageWriteable = false;

	private MessageDBHelper mMessageSystem;
	private UploadDBHelper mUploadSystem;
	private CacheDBHelper mFileSystem;

	/**
	 * Created by the first getInstance call, whose context is kept; contexts passed to later calls
	 * are ignored.
	 */
	private static DataBaseManager sDBManagerInstance;

	private ThruApplication mContext;

	private DataBaseManager(final ThruApplication context) {
		/* Library initialization (important to do before using database). */
		SQLiteDatabase.loadLibs(context);
		this.mContext = context;

		final String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mExternalStorageWriteable = true;
			mExternalStorageAvailable = true;
			final File externalFile = Environment.getExternalStorageDirectory();
			// thruDirectory stays null, and setDbPaths is not called, unless storage is mounted
			// and its root exists.
			if (externalFile.exists()) {
				thruDirectory = new File(externalFile, "thru/");
				this.mContext.setDbPaths(thruDirectory);
				if (!thruDirectory.exists())
					thruDirectory.mkdirs();

			}
			

		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {

			// We can read but not write
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;

		} else {

			// Something else is wrong. It may be one of many other states, but
			// all we need to know is we can neither read nor write
			mExternalStorageWriteable = false;
			mExternalStorageAvailable = false;

		}

	}

	File thruDirectory = null;

	public static DataBaseManager getInstance(final ThruApplication context) {
		if (sDBManagerInstance == null)
			sDBManagerInstance = new DataBaseManager(context);
		return sDBManagerInstance;
	}

	public FileSystemInterface OpenOrCreateDBInstance(final String serverUrl,
			final String user, final String pass, final boolean createAnyWay) {
		// Returns the cached helper unchanged unless the caller forces a rebuild, none exists, it
		// rejects this password, or it belongs to another user.
		if (createAnyWay
				|| mFileSystem == null
				|| (mFileSystem != null && !mFileSystem.verifiKey(pass))
				|| (mFileSystem != null && !mFileSystem.getUser().equals(user))) {

			final String dbNameCache = HashMethods
					.getSha1FromString(serverUrl + user);

			mFileSystem = new CacheDBHelper(mContext, dbNameCache, pass,
					mContext.getUserName());

			final boolean testKey = mFileSystem.testKey();

			// The key does not open the existing database: drop it and recreate, once
			if (!testKey && !createAnyWay) {
				final File dbFile = mContext.getDatabasePath(dbNameCache);
				dbFile.delete();
				mFileSystem = (CacheDBHelper) OpenOrCreateDBInstance(serverUrl,
						user, pass, true);
			}

		}
		return mFileSystem;

	}

	public UploadSystemInterface openOrCreateUploadInstance(
			final String serverUrl, final String user) {
		if (mUploadSystem == null
				|| (mUploadSystem != null && !mUploadSystem.getUser().equals(
						user))) {
			final String dbNameUpload = HashMethods.getSha1FromString(serverUrl
					+ user + "upload");
			// The key is the SHA-1 of the user name alone, independent of server URL and password;
			// the message database uses the same key.
			final String key = HashMethods.getSha1FromString(user);
			mUploadSystem = new UploadDBHelper(mContext, dbNameUpload, key,
					mContext.getUserName());
		}
		return mUploadSystem;

	}

	public MessageSystemInteface openOrCreateMessageInstance(
			String serverUrl, String user) {
		if (mMessageSystem == null
				|| (mMessageSystem != null && !mMessageSystem.getUser().equals(
						user))) {
			final String dbNameMessage = HashMethods
					.getSha1FromString(serverUrl + user + "message");
			final String key = HashMethods.getSha1FromString(user);
			mMessageSystem = new MessageDBHelper(mContext, dbNameMessage, key,
					mContext.getUserName());
		}
		return mMessageSystem;

	}

	private static final String DB_TEMP_NAME = "temp1234.db";

	public boolean destroyDataBase(final String serverUrl, final String user) {

		final String dbNameCache = HashMethods.getSha1FromString(serverUrl
				+ user);
		// If getDatabasePath yields a directory, the same-named file inside it is used instead;
		// the other two names get the same step.
		File dataBaseFile = mContext.getDatabasePath(dbNameCache);
		if (dataBaseFile.isDirectory()) {
			dataBaseFile = new File(dataBaseFile, dbNameCache);
		}

		final String dbNameMessage = HashMethods.getSha1FromString(serverUrl
				+ user + "message");
		File dataBaseMessage = mContext.getDatabasePath(dbNameMessage);
		if (dataBaseMessage.isDirectory()) {
			dataBaseMessage = new File(dataBaseMessage, dbNameMessage);
		}

		final String dbNameUpload = HashMethods.getSha1FromString(serverUrl
				+ user + "upload");
		File dataBaseUpload = mContext.getDatabasePath(dbNameUpload);
		if (dataBaseUpload.isDirectory()) {
			dataBaseUpload = new File(dataBaseUpload, dbNameUpload);
		}

		boolean resp = true;

		// The non-short-circuit & runs all three deletes even if one fails. The result is true
		// only if every file was deleted.
		resp = resp & dataBaseFile.delete();
		resp = resp & dataBaseMessage.delete();
		resp = resp & dataBaseUpload.delete();

		return resp;

	}

	public boolean destroyCacheDataBase(final String serverUrl,
			final String user) {

		final String dbNameCache = HashMethods.getSha1FromString(serverUrl
				+ user);
		File dataBaseFile = mContext.getDatabasePath(dbNameCache);
		if (dataBaseFile.isDirectory()) {
			dataBaseFile = new File(dataBaseFile, dbNameCache);
		}

		// Clearing the cached helper makes the next OpenOrCreateDBInstance build a new one rather
		// than reuse the deleted database.
		mFileSystem = null;
		return dataBaseFile.delete();

	}

	public boolean migrateDataBase(final String serverUrl, final String user,
			final String oldPass, final String newPass) {

		final String dbName = HashMethods.getSha1FromString(serverUrl + user);

		File dataBaseFile = mContext.getDatabasePath(dbName);
		if (dataBaseFile.isDirectory()) {
			dataBaseFile = new File(dataBaseFile, dbName);
		}
		// Moves the file to a path ending in DB_TEMP_NAME. The method returns true whatever
		// renameTo reports.
		dataBaseFile.renameTo(new File(dataBaseFile.getPath(), DB_TEMP_NAME));

		return true;

	}

}

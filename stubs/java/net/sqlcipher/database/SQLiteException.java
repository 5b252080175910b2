/*
 * Stand-in for net.sqlcipher.database.SQLiteException of SQLCipher for Android 3.x (served only as
 * an AAR whose native library cannot load on the JVM). It extends the platform exception, so
 * handlers of either type catch it.
 */
package net.sqlcipher.database;

public class SQLiteException extends android.database.sqlite.SQLiteException {

	public SQLiteException(String error) {
		super(error);
	}
}

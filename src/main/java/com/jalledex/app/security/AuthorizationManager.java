/*
 * Keeps the user's login session and per-server settings in SharedPreferences, in the "PrefThru"
 * file, and keeps supported service versions in the "ServiceVersion" file. Login is one background
 * chain: fetch service versions, fetch the server version, then post a session request. On success
 * it stores the session and user ids, switches the app to ONLINE and copies four settings objects
 * from the service helper into preferences. Every task reports back by casting mContext to
 * AuthorizationManagerListener, and login also casts it to DialogHelper, so the context passed in
 * must implement both. Reflection-based get/set pairs turn each settings object's private fields
 * into preference keys.
 */
package com.jalledex.app.security;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;

import com.jalledex.app.ThruApplication;
import com.jalledex.app.ThruApplication.ApplicationMode;
import com.jalledex.app.helper.ErrorHelper;
import com.jalledex.app.helper.NetworkHelper;
import com.jalledex.app.rest.resource.LocalSettings;
import com.jalledex.app.rest.resource.MessageSettings;
import com.jalledex.app.rest.resource.MobileSettings;
import com.jalledex.app.rest.resource.PasswordInfo;
import com.jalledex.app.rest.resource.PasswordSettings;
import com.jalledex.app.rest.resource.ServerVersion;
import com.jalledex.app.rest.resource.ServiceVersion;
import com.jalledex.app.rest.resource.ServiceVersionResult;
import com.jalledex.app.rest.resource.Session;
import com.jalledex.app.rest.resource.SessionRequest;
import com.jalledex.app.rest.resource.UploadSettings;
import com.jalledex.app.service.ThruServiceHelperSettings;
import com.jalledex.app.utils.AlertDialogManager;
import com.jalledex.app.utils.HttpDeleteUtility;
import com.jalledex.app.utils.HttpGetUtility;
import com.jalledex.app.utils.HttpPostUtility;
import com.jalledex.app.utils.HttpPutUtility;
import com.jalledex.app.utils.MyArrays;
import com.thruincandroid.application.R;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizationManager {
	/**
	 * Error code that onPostExecute of the login task treats, together with 7048 and 7049, as a
	 * failed login and shows the generic cannot-login text for.
	 */
	public final int ERROR_PASSWORD = 122;
	private Context mContext = null;
	private SessionRequest mSession = null;
	private PasswordInfo mPasswordInfo = null;
	/**
	 * Shared by every task, so it holds the response of whichever request ran last; the login task
	 * reads it after the background step to detect a certificate response.
	 */
	private JSONObject mJsonReceive = new JSONObject();
	private Session mAuthenticationResponse = new Session();
	private final String PREF_NAME = "PrefThru";
	private final String PREF_SERVICE = "ServiceVersion";
	private final String PREF_NAME_SESSION_ID = "SessionID";
	private final String PREF_NAME_USER_ID = "UserID";
	private final String PREF_NAME_USER_NAME = "UserName";
	private final String PREF_WAS_OFFLINE = "wasOffline";
	private final String PREF_SHOW_ALERT = "doNotShowAlert";
	private final String PREF_SHOW_UPLOAD_ALERT = "doNotShowUploadAlert";
	private final String PREF_SHOW_HOME = "ShowHome";
	private final String PREF_NAME_HOME_FOLDER = "HomeFolder";
	private final String PREF_NAME_CERTIFICATE = "Certificate";
	private final String PREF_SERVER = "Server";
	private final String INVALID_PASSWORD = "INVALID_PASSWORD";
	private final String BADGE_TRANSFER = "BADGE_TRANSFER";

	private ErrorHelper mError = null;
	AlertDialogManager mAlert = new AlertDialogManager();
	private ThruApplication mApp = null;
	/**
	 * Static and volatile, so code outside this instance can see that a login task is between its
	 * pre- and post-execute steps.
	 */
	public volatile static boolean LOGIN_DIALOG_STATUS = false;

	/**
	 * The "PrefThru" file; it holds the session, user and server keys, the certificate, home
	 * folder and counters, and all reflected settings.
	 */
	private final SharedPreferences prefs;
	private final SharedPreferences prefsServiceVersion;
	private ThruServiceHelperSettings mThruServiceHelper = null;

	/**
	 * Starts a login only when no session id is stored. The three relative paths are read by
	 * position as url[0], url[1] and url[2], so their order must match the request order in
	 * AuthenticationRequest.
	 */
	public AuthorizationManager(Context context, SessionRequest session) {

		mApp = (ThruApplication) context.getApplicationContext();
		mContext = context;

		mSession = session;

		prefs = mApp.getSharedPreferences(PREF_NAME, 0);
		prefsServiceVersion = mApp.getSharedPreferences(PREF_SERVICE, 0);
		mThruServiceHelper = ThruServiceHelperSettings.getInstance(context);
		// if is not login - login
		if (!this.loggedIn())
			new AuthenticationRequest().execute("ServiceVersions/",
					"ServerVersion/", "Session/");
	}
	/**
	 * Leaves mSession null, so an instance built this way is suited to checks, logout and
	 * settings, and not to starting a login.
	 */
	public AuthorizationManager(Context context) {

		mApp = (ThruApplication) context.getApplicationContext();
		prefs = mApp.getSharedPreferences(PREF_NAME, 0);
		prefsServiceVersion = mApp.getSharedPreferences(PREF_SERVICE, 0);
		mContext = context;
		mThruServiceHelper = ThruServiceHelperSettings.getInstance(context);
	}
	/**
	 * Tests only that a session id is stored, not that the server still accepts it; checklogin
	 * does that round trip.
	 */
	public boolean loggedIn() {
		return (this.getAccessToken() != null);
	}

	/**
	 * With no stored session the listener is told false at once, on the caller's thread, with no
	 * network call.
	 */
	public void checklogin(boolean showLoginDialog) {
		// if you have a save session id
		if (this.loggedIn()) {
			new CheckLoginRequest(showLoginDialog).execute("Session/");
		} else {
			((AuthorizationManagerListener) mContext)
					.onFinishCheckAuthorizationManager(false);
		}
	}

	/**
	 * Does nothing when no session is stored, and nothing tells the caller so.
	 */
	public void updateSettings(boolean showLoginDialog) {
		// if you have a save session id
		if (this.loggedIn()) {
			new UpdateSettingsRequest(showLoginDialog).execute();
		}
	}

	/**
	 * The password data is kept in a field because the background task reads it later. When not
	 * logged in, a made-up error with code "500" and message "Not Login" goes straight to the
	 * listener.
	 */
	public void changePassword(PasswordInfo pass) {
		if (this.loggedIn()) {
			mPasswordInfo = pass;
			new ChangePasswordRequest().execute("User/Password");
		} else {
			JSONObject json = new JSONObject();
			try {
				json.put("ErrorCode", "500");
				json.put("Message", "Not Login");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			ErrorHelper e = new ErrorHelper(json);
			((AuthorizationManagerListener) mContext)
					.onFinishChangePasswordManager(e);
		}
	}

	/**
	 * Walks the declared fields of the object and stores only private String, boolean and int
	 * fields. Each key is server + user + field name; for example, server "s1", user "bob" and
	 * field "theme" give the key "s1bobtheme". Other field types are skipped. A reflection failure
	 * on one field is printed and the loop moves on. The result is the commit result.
	 */
	public boolean setLocalSettings(String server, String user,
			LocalSettings local) {
		Editor editor = prefs.edit();
		Field[] fields = local.getClass().getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				if (Modifier.isPrivate(field.getModifiers())) {
					// Clears any value kept under the bare field name, with no server or user
					// prefix, before the prefixed key is written.
					editor.remove(field.getName());
					if (field.getType() == String.class) {
						if (field.get(local) != null)
							editor.putString(
									server + user + field.getName(),
									field.get(local).toString());
						else
							editor.putString(
									server + user + field.getName(),
									null);
					} else if (field.getType().toString().equals("boolean")) {
						// Class.toString gives just "boolean" or "int" for primitive types, so
						// these branches match primitive fields only; wrapper types such as
						// Boolean fall through and are not stored.
						editor.putBoolean(server + user + field.getName(),
								field.getBoolean(local));
					} else if (field.getType().toString().equals("int")) {
						editor.putInt(server + user + field.getName(),
								field.getInt(local));
					}
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return editor.commit();
	}

	/**
	 * Starts from a fresh LocalSettings and overwrites only the fields whose prefixed key exists.
	 * Missing keys keep the constructor's defaults, so the false and 0 fallbacks below are never
	 * the value that gets used.
	 */
	public LocalSettings getLocalSettings(String server, String user) {
		LocalSettings local = new LocalSettings();
		Field[] fields = local.getClass().getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				if (Modifier.isPrivate(field.getModifiers())) {
					if (prefs.contains(server + user + field.getName())) {

						if (field.getType() == String.class) {
							field.set(
									local,
									prefs.getString(server + user
											+ field.getName(), null));
						} else if (field.getType().toString().equals("boolean")) {
							field.set(
									local,
									prefs.getBoolean(
											server + user + field.getName(),
											false));
						} else if (field.getType().toString().equals("int")) {
							field.set(
									local,
									prefs.getInt(server + user + field.getName(),
											0));
						}

					}
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return local;
	}

	/**
	 * Same reflection scheme as setLocalSettings, but the key is server + field name with no user
	 * part, so these settings are shared by every user of one server.
	 */
	public boolean setMessageSettings(String server, MessageSettings local) {
		Editor editor = prefs.edit();
		Field[] fields = local.getClass().getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				if (Modifier.isPrivate(field.getModifiers())) {
					editor.remove(field.getName());
					if (field.getType() == String.class) {
						if (field.get(local) != null)
							editor.putString(server + field.getName(), field
									.get(local).toString());
						else
							editor.putString(server + field.getName(), null);
					} else if (field.getType().toString().equals("boolean")) {
						editor.putBoolean(server + field.getName(),
								field.getBoolean(local));
					} else if (field.getType().toString().equals("int")) {
						editor.putInt(server + field.getName(),
								field.getInt(local));
					}
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return editor.commit();
	}

	/**
	 * Mirror of setMessageSettings: it reads the same server + field name keys, and only stored
	 * keys override the defaults of a new MessageSettings.
	 */
	public MessageSettings getMessageSettings(String server) {
		MessageSettings local = new MessageSettings();
		Field[] fields = local.getClass().getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				if (Modifier.isPrivate(field.getModifiers())) {
					if (prefs.contains(server + field.getName())) {

						if (field.getType() == String.class) {
							field.set(
									local,
									prefs.getString(server + field.getName(), null));
						} else if (field.getType().toString().equals("boolean")) {
							field.set(local, prefs.getBoolean(server
									+ field.getName(), false));
						} else if (field.getType().toString().equals("int")) {
							field.set(local, prefs.getInt(server + field.getName(), 0));
						}

					}
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return local;
	}

	/**
	 * Uses the same server + field name key layout as the message settings; the login task and
	 * UpdateSettingsRequest write it from the service helper.
	 */
	public boolean setMobileSettings(String server, MobileSettings local) {
		Editor editor = prefs.edit();
		Field[] fields = local.getClass().getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				if (Modifier.isPrivate(field.getModifiers())) {
					editor.remove(field.getName());
					if (field.getType() == String.class) {
						if (field.get(local) != null)
							editor.putString(server + field.getName(), field
									.get(local).toString());
						else
							editor.putString(server + field.getName(), null);
					} else if (field.getType().toString().equals("boolean")) {
						editor.putBoolean(server + field.getName(),
								field.getBoolean(local));
					} else if (field.getType().toString().equals("int")) {
						editor.putInt(server + field.getName(),
								field.getInt(local));
					}
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return editor.commit();
	}

	/**
	 * Reads back the keys written by setMobileSettings; fields with no stored key keep the
	 * MobileSettings defaults.
	 */
	public MobileSettings getMobileSettings(String server) {
		MobileSettings local = new MobileSettings();
		Field[] fields = local.getClass().getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				if (Modifier.isPrivate(field.getModifiers())) {
					if (prefs.contains(server + field.getName())) {

						if (field.getType() == String.class) {
							field.set(
									local,
									prefs.getString(server + field.getName(), null));
						} else if (field.getType().toString().equals("boolean")) {
							field.set(local, prefs.getBoolean(server
									+ field.getName(), false));
						} else if (field.getType().toString().equals("int")) {
							field.set(local, prefs.getInt(server + field.getName(), 0));
						}

					}
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return local;
	}

	/**
	 * Stores the upload settings under server + field name, in the same way as the other
	 * server-level settings.
	 */
	public boolean setUploadSettings(String server, UploadSettings local) {
		Editor editor = prefs.edit();
		Field[] fields = local.getClass().getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				if (Modifier.isPrivate(field.getModifiers())) {
					editor.remove(field.getName());
					if (field.getType() == String.class) {
						if (field.get(local) != null)
							editor.putString(server + field.getName(), field
									.get(local).toString());
						else
							editor.putString(server + field.getName(), null);
					} else if (field.getType().toString().equals("boolean")) {
						editor.putBoolean(server + field.getName(),
								field.getBoolean(local));
					} else if (field.getType().toString().equals("int")) {
						editor.putInt(server + field.getName(),
								field.getInt(local));
					}
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return editor.commit();
	}

	/**
	 * Rebuilds UploadSettings from the server-prefixed keys; absent keys leave constructor
	 * defaults in place.
	 */
	public UploadSettings getUploadSettings(String server) {
		UploadSettings local = new UploadSettings();
		Field[] fields = local.getClass().getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				if (Modifier.isPrivate(field.getModifiers())) {
					if (prefs.contains(server + field.getName())) {

						if (field.getType() == String.class) {
							field.set(
									local,
									prefs.getString(server + field.getName(), null));
						} else if (field.getType().toString().equals("boolean")) {
							field.set(local, prefs.getBoolean(server
									+ field.getName(), false));
						} else if (field.getType().toString().equals("int")) {
							field.set(local, prefs.getInt(server + field.getName(), 0));
						}

					}
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return local;
	}

	/**
	 * Stores the password policy settings under server + field name, written after login and on
	 * updateSettings.
	 */
	public boolean setPasswordSettings(String server, PasswordSettings local) {
		Editor editor = prefs.edit();
		Field[] fields = local.getClass().getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				if (Modifier.isPrivate(field.getModifiers())) {
					editor.remove(field.getName());
					if (field.getType() == String.class) {
						if (field.get(local) != null)
							editor.putString(server + field.getName(), field
									.get(local).toString());
						else
							editor.putString(server + field.getName(), null);
					} else if (field.getType().toString().equals("boolean")) {
						editor.putBoolean(server + field.getName(),
								field.getBoolean(local));
					} else if (field.getType().toString().equals("int")) {
						editor.putInt(server + field.getName(),
								field.getInt(local));
					}
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return editor.commit();
	}

	/**
	 * Reads the password settings back by server; an unknown server returns a fresh
	 * PasswordSettings with default values.
	 */
	public PasswordSettings getPasswordSettings(String server) {
		PasswordSettings local = new PasswordSettings();
		Field[] fields = local.getClass().getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				if (Modifier.isPrivate(field.getModifiers())) {
					if (prefs.contains(server + field.getName())) {

						if (field.getType() == String.class) {
							field.set(
									local,
									prefs.getString(server + field.getName(), null));
						} else if (field.getType().toString().equals("boolean")) {
							field.set(local, prefs.getBoolean(server
									+ field.getName(), false));
						} else if (field.getType().toString().equals("int")) {
							field.set(local, prefs.getInt(server + field.getName(), 0));
						}

					}
				}
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		return local;
	}
	/**
	 * The delete request runs asynchronously, but the stored encryption credentials are deleted
	 * right away on the calling thread, before the server replies.
	 */
	public void logout() {
		// delete the session
		new LogoutRequest().execute("Session/");
		// delete the stored encryption credentials
		EncryptionManager.factory(mContext).deleteCredentials();
	}

	/**
	 * Removes only the session id; user id, user name and server stay stored.
	 */
	public void destroy() {
		this.saveSessionToken(null);
	}

	public String getAccessToken() {
		return prefs.getString(PREF_NAME_SESSION_ID, null);
	}

	public String getUserId() {
		return prefs.getString(PREF_NAME_USER_ID, null);
	}

	public String getUserName() {
		return prefs.getString(PREF_NAME_USER_NAME, null);
	}

	public String getServer() {
		return prefs.getString(PREF_SERVER, null);
	}

	/**
	 * One global counter, not split by server or user; it is 0 until something is stored.
	 */
	public int getInvalidPasswordTimes() {
		return prefs.getInt(INVALID_PASSWORD, 0);
	}
	
	/**
	 * The key is the prefix + user + server, while the certificate keys use server + user +
	 * suffix.
	 */
	public int getBadgeTransfer(String server, String user) {
		return prefs.getInt(BADGE_TRANSFER+user+server, 0);
	}

	/**
	 * An empty stored string is returned as null, so callers see a single "no home folder" value.
	 */
	public String getRootFolder(String server, String user) {
		String home = prefs.getString(PREF_NAME_HOME_FOLDER + user + server,
				null);
		if (home != null) {
			if (home.equals(""))
				home = null;
		}
		return home;
	}

	public String getCertificate(String server, String user) {
		String certificate = prefs.getString(server + user + PREF_NAME_CERTIFICATE,
				null);
		if (certificate != null) {
			if (certificate.equals(""))
				certificate = null;
		}
		return certificate;
	}

	/**
	 * Builds the key from the stored user name and server. If either is unset, Java string
	 * concatenation inserts "null"; for example, server null and user "bob" give
	 * "nullbobCertificate".
	 */
	public boolean setCertificate(String token) {
		String user = getUserName();
		String server = getServer();
		Editor editor = prefs.edit();
		if (token == null) {
			editor.remove(server + user + PREF_NAME_CERTIFICATE);
		} else {
			editor.putString(server + user + PREF_NAME_CERTIFICATE, token);
		}
		return editor.commit();
	}

	/**
	 * Reads the same key that setCertificate(String) writes; the login POST sends this value.
	 */
	public String getCertificate() {
		String user = getUserName();
		String server = getServer();
		String certificate = prefs.getString(server + user + PREF_NAME_CERTIFICATE,
				null);
		if (certificate != null) {
			if (certificate.equals(""))
				certificate = null;
		}
		return certificate;
	}

	public boolean setServer(String server) {
		Editor editor = prefs.edit();
		if (server == null) {
			editor.remove(PREF_SERVER);
		} else {
			editor.remove(PREF_SERVER);
			editor.putString(PREF_SERVER, server);
		}
		return editor.commit();
	}

	/**
	 * Reads every entry in the "ServiceVersion" file and decodes each stored string with
	 * MyArrays.stringToArray into a list of versions, keyed by service name. The cast expects
	 * every value to be a string of the form written by setServiceVersion.
	 */
	public static HashMap<String, ArrayList<String>> getServiceVersion(
			Context context) {
		SharedPreferences prefsServiceVersion = ((ThruApplication) context
				.getApplicationContext()).getSharedPreferences("ServiceVersion",
				0);

		HashMap<String, ArrayList<String>> mServicesVersions = new HashMap<String, ArrayList<String>>();
		@SuppressWarnings("unchecked")
		HashMap<String, String> services = (HashMap<String, String>) prefsServiceVersion
				.getAll();
		for (Iterator<Map.Entry<String, String>> it = services.entrySet()
				.iterator(); it.hasNext();) {
			Map.Entry e = it.next();

			ArrayList<String> values = new ArrayList<String>(
					Arrays.asList(MyArrays.stringToArray(e.getValue()
							.toString())));

			mServicesVersions.put(e.getKey().toString(), values);
		}
		return mServicesVersions;
	}

	/**
	 * Keeps one entry per service name and replaces any earlier list for that name.
	 */
	public static boolean setServiceVersion(Context context, ServiceVersion vers) {
		SharedPreferences prefsServiceVersion = ((ThruApplication) context
				.getApplicationContext()).getSharedPreferences("ServiceVersion",
				0);

		Editor editor = prefsServiceVersion.edit();
		editor.remove(vers.getServiceName());
		editor.putString(vers.getServiceName(),
				MyArrays.arrayToString(vers.getSupportedVersions().toArray()));
		return editor.commit();
	}

	public boolean setInvalidPasswordTimes(int number) {
		Editor editor = prefs.edit();
		editor.putInt(INVALID_PASSWORD, number);
		return editor.commit();
	}

	public boolean setBadgeTransfer(String server, String user, int number) {
		Editor editor = prefs.edit();
		editor.putInt(BADGE_TRANSFER+user+server, number);
		return editor.commit();
	}

	/**
	 * Reads the current count (0 when absent) and writes it plus one; for example, a stored 2
	 * becomes 3.
	 */
	public boolean addBadgeTransfer(String server, String user) {
		Editor editor = prefs.edit();
		editor.putInt(BADGE_TRANSFER+user+server, this.getBadgeTransfer(server,user) + 1);
		return editor.commit();
	}
	
	/**
	 * Same read-then-write increment as addBadgeTransfer, on the global invalid-password counter.
	 */
	public boolean addInvalidPasswordTimes() {
		Editor editor = prefs.edit();
		editor.putInt(INVALID_PASSWORD, this.getInvalidPasswordTimes() + 1);
		return editor.commit();
	}

	/**
	 * Null removes the key; getRootFolder reads the same prefix + user + server key.
	 */
	public boolean setHomeFolder(String server, String user, String token) {
		Editor editor = prefs.edit();
		if (token == null) {
			editor.remove(PREF_NAME_HOME_FOLDER + user + server);
		} else {
			editor.putString(PREF_NAME_HOME_FOLDER + user + server, token);
		}
		return editor.commit();
	}

	/**
	 * Explicit-key form of setCertificate: the caller supplies server and user instead of the
	 * stored values.
	 */
	public boolean setCertificate(String server, String user, String token) {
		Editor editor = prefs.edit();
		if (token == null) {
			editor.remove(server + user + PREF_NAME_CERTIFICATE);
		} else {
			editor.putString(server + user + PREF_NAME_CERTIFICATE, token);
		}
		return editor.commit();
	}

	/**
	 * Set by CheckLoginRequest when it gets a response, and cleared when a logout starts.
	 */
	public ErrorHelper getError() {
		return mError;
	}

	/**
	 * Null removes the key, which makes loggedIn return false.
	 */
	public boolean saveSessionToken(String token) {
		Editor editor = prefs.edit();
		if (token == null) {
			editor.remove(PREF_NAME_SESSION_ID);
		} else {
			editor.remove(PREF_NAME_SESSION_ID);
			editor.putString(PREF_NAME_SESSION_ID, token);
		}
		return editor.commit();
	}

	/**
	 * Clears a separate preferences file named by the literal below; entries in "PrefThru" are not
	 * touched here.
	 */
	private boolean removeSharedPreferences() {
		SharedPreferences prefs = mApp.getSharedPreferences("sharend_prefs", 0);
		Editor editor = prefs.edit();
		editor.clear();
		return editor.commit();
	}

	public boolean saveUserToken(String token) {
		Editor editor = prefs.edit();
		if (token == null) {
			editor.remove(PREF_NAME_USER_ID);
		} else {
			editor.putString(PREF_NAME_USER_ID, token);
		}
		return editor.commit();
	}

	public boolean saveUserName(String token) {
		Editor editor = prefs.edit();
		if (token == null) {
			editor.remove(PREF_NAME_USER_NAME);
		} else {
			editor.putString(PREF_NAME_USER_NAME, token);
		}
		return editor.commit();
	}

	public boolean saveWasInOffline(boolean wasInOffline) {
		Editor editor = prefs.edit();
		editor.putBoolean(PREF_WAS_OFFLINE, wasInOffline);
		return editor.commit();
	}

	public boolean getWasInOffline() {
		return prefs.getBoolean(PREF_WAS_OFFLINE, false);
	}

	/**
	 * The key takes the app's current user name and server root as a suffix, so each user and
	 * server has its own flag.
	 */
	public boolean saveDoNotShowAlert(boolean doNotShowAlert) {
		Editor editor = prefs.edit();
		editor.putBoolean(PREF_SHOW_ALERT + mApp.getUserName()
				+ mApp.getServerRoot(), doNotShowAlert);
		return editor.commit();
	}
	public boolean saveDoNotShowUploadAlert(boolean doNotShowAlert) {
		Editor editor = prefs.edit();
		editor.putBoolean(PREF_SHOW_UPLOAD_ALERT + mApp.getUserName()
				+ mApp.getServerRoot(), doNotShowAlert);
		return editor.commit();
	}

	public boolean getDoNotShowAlert() {
		return prefs.getBoolean(PREF_SHOW_ALERT + mApp.getUserName()
				+ mApp.getServerRoot(), false);
	}
	public boolean getDoNotShowUploadAlert() {
		return prefs.getBoolean(PREF_SHOW_UPLOAD_ALERT + mApp.getUserName()
				+ mApp.getServerRoot(), false);
	}

	/**
	 * Uses the bare PREF_SHOW_ALERT key, which getShowHome reads. The per-user alert flags append
	 * user and server to that prefix, so their keys differ.
	 */
	public boolean saveShowHome(Boolean token) {
		Editor editor = prefs.edit();
		if (token == null) {
			editor.remove(PREF_SHOW_ALERT);
		} else {
			editor.remove(PREF_SHOW_ALERT);
			editor.putBoolean(PREF_SHOW_ALERT, token);
		}
		return editor.commit();
	}

	public boolean getShowHome() {
		return prefs.getBoolean(PREF_SHOW_ALERT, false);
	}

	/**
	 * Clears the session id, user id, this user's home folder, the stored server and the separate
	 * preferences file. User name, certificate and reflected settings are left in place. It
	 * returns true whatever the commits report.
	 */
	public boolean DeleteSharedPreferences(String server, String user) {
		this.saveSessionToken(null);
		this.saveUserToken(null);
		this.setHomeFolder(server, user, null);
		this.setServer(null);
		this.removeSharedPreferences();
		return true;
	}
	/**
	 * Accepts any major version above 7, or major 7 with build 23 or more. For example, 7.22 gives
	 * false, 7.23 gives true and 8.0 gives true.
	 */
	public boolean isValidServer(ServerVersion server_version){
		if(server_version.getMajor() > 7){
			return true;
		}
		else{
			if(server_version.getMajor() == 7){
				if(server_version.getBuildNumber() >= 23){
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Refreshes the four server-level settings objects from the service helper and stores them
	 * under the server from mApp.getServer("Server").
	 */
	private class UpdateSettingsRequest extends AsyncTask<String, Void, Void> {
		private ProgressDialog dialog = new ProgressDialog(mContext);
		boolean mShowLoginDialog = false;
		boolean network;

		public UpdateSettingsRequest(boolean showDialog) {
			mShowLoginDialog = showDialog;
		}

		protected void onPreExecute() {
			if (mShowLoginDialog) {
				this.dialog.setMessage("Loading...");
				this.dialog.setCancelable(false);
				this.dialog.show();
			}
		}

		/**
		 * Without network nothing is stored, and onPostExecute still dismisses the dialog.
		 */
		protected Void doInBackground(final String... url) {
			network = NetworkHelper.NetworkStatus(mContext);
			if (network) {
				AuthorizationManager.this.setMessageSettings(mApp.getServer("Server"),
						mThruServiceHelper.getMessageSettings());
				AuthorizationManager.this.setMobileSettings(mApp.getServer("Server"),
						mThruServiceHelper.getMobileSettings());
				AuthorizationManager.this.setPasswordSettings(mApp.getServer("Server"),
						mThruServiceHelper.getPasswordSettings());
				AuthorizationManager.this.setUploadSettings(mApp.getServer("Server"),
						mThruServiceHelper.getUploadSettings());
			}
			return null;
		}

		protected void onPostExecute(final Void unused) {

			if (mShowLoginDialog) {
				this.dialog.dismiss();
			}
		}
	}
	/**
	 * Asks the server whether the stored session is still valid and tells the listener the result.
	 */
	private class CheckLoginRequest extends AsyncTask<String, Void, Void> {
		private ProgressDialog dialog = new ProgressDialog(mContext);
		boolean mShowLoginDialog = false;
		boolean network;

		public CheckLoginRequest(boolean showDialog) {
			mShowLoginDialog = showDialog;
		}

		protected void onPreExecute() {
			if (mShowLoginDialog) {
				this.dialog.setMessage("Loading...");
				this.dialog.setCancelable(false);
				this.dialog.show();
			}
		}

		/**
		 * With no network or no response, mError is not reassigned, so onPostExecute judges by the
		 * value left by an earlier check; when that is null, it reports logged in.
		 */
		protected Void doInBackground(final String... url) {
			network = NetworkHelper.NetworkStatus(mContext);
			if (network) {
				mJsonReceive = HttpGetUtility.sendData(mContext,
						mApp.getServer("Authentication") + url[0]);
				if (mJsonReceive != null) {
					mError = new ErrorHelper(mJsonReceive);
					if (!mError.isError()) {
						if (mAuthenticationResponse
								.setData(mJsonReceive) == true) {
							mApp.setMode(ApplicationMode.ONLINE);
						}
					}
				}
			}
			return null;
		}

		protected void onPostExecute(final Void unused) {

			if (mShowLoginDialog) {
				this.dialog.dismiss();
			}
			// Only a server-reported error counts as logged out, and only then are the stored
			// session and user ids cleared.
			boolean login = true;
			if (mError != null) {
				if (mError.isError()) {
					login = false;
					AuthorizationManager.this.saveSessionToken(null);
					AuthorizationManager.this.saveUserToken(null);
				}
			}
			((AuthorizationManagerListener) mContext)
					.onFinishCheckAuthorizationManager(login);
		}
	}

	/**
	 * Runs the three-step login. Each step is attempted only if the one before it succeeded, and
	 * onPostExecute turns the fields set here into exactly one listener or alert outcome.
	 */
	public class AuthenticationRequest extends AsyncTask<String, Void, Void> {
		boolean network;
		ServiceVersionResult service_version;
		boolean service_status = false;
		ServerVersion server_version;
		ErrorHelper serverError;

		/**
		 * Requires mContext to implement DialogHelper; the flag set here is cleared again in
		 * onPostExecute.
		 */
		protected void onPreExecute() {
			((DialogHelper) mContext).showProgressDialog();
			LOGIN_DIALOG_STATUS = true;
		}

		protected Void doInBackground(final String... url) {
			// The mode is set to OFFLINE first, so only a fully successful login leaves it ONLINE.
			mApp.setMode(ApplicationMode.OFFLINE);
			service_version = new ServiceVersionResult();

			network = NetworkHelper.NetworkStatus(mContext);
			if (network) {
				mJsonReceive = null;
				mJsonReceive = HttpGetUtility.sendData(mContext,
						mApp.getServerPathRest() + url[0]);
				if (mJsonReceive != null) {
					// A response that carries a "CERTIFICATE" key stops the chain. mJsonReceive
					// keeps that response, so onPostExecute shows the certificate error.
					if (!(mJsonReceive.has("CERTIFICATE"))) {
						if (mJsonReceive != null) {
							// Set as soon as the first endpoint answers, even with an error;
							// onPostExecute uses it to tell "server unreachable" from other
							// failures.
							service_status = true;
							serverError = new ErrorHelper(mJsonReceive);
							if (!serverError.isError()) {
								service_version.setData(mJsonReceive);
								if (service_version != null) {
									mApp.setVersions(service_version);
								}
							}
						}
						mJsonReceive = null;
						mJsonReceive = HttpGetUtility.sendData(
								mContext,
								mApp.getServerPathRest() + url[1]);
						// These defaults are 0.1, and isValidServer rejects them. If the
						// server-version request fails, no login is posted and onPostExecute shows
						// the old-version alert.
						server_version = new ServerVersion();
						// major and build number used until the server reports its version
						server_version.setMajor(0);
						server_version.setBuildNumber(1);
						if (mJsonReceive != null) {
							serverError = new ErrorHelper(mJsonReceive);
							if (!serverError.isError()) {
								if (server_version.setData(mJsonReceive)) {
									// server version is supported
									if (isValidServer(server_version)) {
										mJsonReceive = null;
										// The device UID becomes the MAC address only on Wi-Fi; on
										// other networks the session request keeps whatever UID it
										// already had.
										if (NetworkHelper
												.WifiNetworkStatus(mContext)) {
											mSession.setDeviceUID(NetworkHelper
													.getMacAddress(mContext));
										}
										// The POST also carries the stored certificate and server,
										// read through getCertificate() and getServer().
										mJsonReceive = HttpPostUtility
												.sendDataLogin(
														mApp.getServer(
																"Authentication")
																+ url[2],
														mSession.toJSONObject(),
														mSession.getDeviceUID(), getCertificate(), getServer());

										// A new Session is created so that a failed parse cannot
										// leave data from an earlier attempt.
										mAuthenticationResponse = new Session();
										if (mJsonReceive != null) {

											serverError = new ErrorHelper(
													mJsonReceive);
											if (!serverError.isError()) {
												// Only a response that parses into a Session stores
												// the ids, switches to ONLINE and syncs settings; an
												// error-free but unparsable reply leaves the mode
												// OFFLINE.
												if (mAuthenticationResponse.setData(mJsonReceive) == true) {
													saveSessionToken(mAuthenticationResponse.getSessionId());
													saveUserToken(mAuthenticationResponse.getUserID());
													mApp.setMode(ApplicationMode.ONLINE);
													AuthorizationManager.this.setMessageSettings(mApp.getServer("Server"),
															mThruServiceHelper.getMessageSettings());
													AuthorizationManager.this.setMobileSettings(mApp.getServer("Server"),
															mThruServiceHelper.getMobileSettings());
													AuthorizationManager.this.setPasswordSettings(mApp.getServer("Server"),
															mThruServiceHelper.getPasswordSettings());
													AuthorizationManager.this.setUploadSettings(mApp.getServer("Server"),
															mThruServiceHelper.getUploadSettings());
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
			return null;
		}

		protected void onPostExecute(final Void unused) {

			LOGIN_DIALOG_STATUS = false;
			((DialogHelper) mContext).dismissProgressDialog();
			// Without network the listener gets code 201 and no error notice.
			if (!network) {
				((AuthorizationManagerListener) mContext)
						.onFinishLoginAuthorizationManager(mSession, 201);
			} else {
				// Checked before the service status because a certificate response also sets no
				// status.
				if (mJsonReceive != null && mJsonReceive.has("CERTIFICATE")) {
					((AuthorizationManagerListener) mContext).showCertificateError(mJsonReceive);
				} else {
					// False only when the first request got no response, so nothing was learned
					// about the server.
					if (service_status == false) {
						((AuthorizationManagerListener) mContext).setErrorNotice(mContext
								.getString(R.string.server_unavailable));
					} else {
						// Reaching this test means service_status is true, so server_version was
						// assigned in doInBackground and is never null here. Only a failed version
						// check or an error whose code is 90000 falls through to the old-version
						// alert. Any other error goes to the listener with its code. serverError
						// holds the error from the last of the three requests that got a response,
						// not necessarily the login, so with no error only a stored session (mode
						// ONLINE) counts as success.
						if (isValidServer(server_version) && (serverError == null || !serverError.isError() || serverError.getErrorcode() != 90000)) {
							if (serverError == null) {
							((AuthorizationManagerListener) mContext)
										.onFinishLoginAuthorizationManager(
												mSession, 0);
							} else {
								// Codes 122, 7048 and 7049 show the generic cannot-login text; any
								// other code shows the server's message. In both cases the
								// listener then gets the code.
								if (serverError.isError()) {
									if (serverError
											.getErrorcode() == ERROR_PASSWORD
											|| serverError
													.getErrorcode() == 7048
											|| serverError
													.getErrorcode() == 7049) {
										((AuthorizationManagerListener) mContext)
												.setErrorNotice(mContext
														.getString(R.string.cannot_login));
									} else {
										((AuthorizationManagerListener) mContext)
												.setErrorNotice(serverError
														.getErrormsg());
									}
									((AuthorizationManagerListener) mContext)
											.onFinishLoginAuthorizationManager(
													mSession,
													serverError.getErrorcode());
								} else if (mApp.getMode() == ApplicationMode.ONLINE) {
									((AuthorizationManagerListener) mContext)
											.onFinishLoginAuthorizationManager(
													mSession, 0);
								} else {
									((AuthorizationManagerListener) mContext).setErrorNotice(mContext
											.getString(R.string.server_unavailable));
								}
							}
						} else {
						// Reached when the server version is below 7.23, when its request failed
						// and left the 0.1 defaults, or when the last error code is 90000.
						mAlert.showAlertDialog(mContext,
								mContext.getString(R.string.loginfailed),
								mContext.getString(R.string.old_version),
								false);
						}
					}
				}
			}
		}
	}

	/**
	 * Clears app state, then asks the server to delete the session. The stored ids are removed
	 * only when network is available; offline they stay stored.
	 */
	private class LogoutRequest extends AsyncTask<String, Void, Void> {

		private ProgressDialog dialog = new ProgressDialog(mContext);

		protected void onPreExecute() {
			this.dialog.setMessage("Logout...");
			this.dialog.setCancelable(false);
			this.dialog.show();
		}

		protected Void doInBackground(String... urls) {
			// Cleared so that getError no longer reports a result from an earlier session check.
			mError = null;
			mApp.clearVars();
			if (NetworkHelper.NetworkStatus(mContext)) {
				mJsonReceive = HttpDeleteUtility.sendData(mContext,
						mApp.getServer("Authentication") + urls[0]);
				saveSessionToken(null);
				saveUserToken(null);
			}
			return null;
		}

		protected void onPostExecute(final Void unused) {
			this.dialog.dismiss();
			((AuthorizationManagerListener) mContext)
					.onFinishLogoutAuthorizationManager();
		}
	}

	/**
	 * Callback contract that the context given to the constructor must implement. AsyncTask
	 * delivers these calls from onPostExecute on the UI thread.
	 */
	public interface AuthorizationManagerListener {
		public void onFinishCheckAuthorizationManager(boolean login);

		public void onFinishLoginAuthorizationManager(SessionRequest session,
				int errorCode);

		public void onFinishLogoutAuthorizationManager();
		public void onFinishChangePasswordManager(ErrorHelper serverError);
		public void showCertificateError(JSONObject json);
		public void setErrorNotice(String msg);
	}

	/**
	 * Sends the stored password info as JSON with a PUT. Without network it builds a "500" error
	 * with the network-outage text. If the server gives no response, serverError stays null and
	 * the listener receives null.
	 */
	private class ChangePasswordRequest extends AsyncTask<String, Void, Void> {
		private ProgressDialog dialog = new ProgressDialog(mContext);
		boolean network;
		ErrorHelper serverError;

		protected void onPreExecute() {
			this.dialog.setMessage("Loading...");
			this.dialog.setCancelable(false);
			this.dialog.show();
		}

		protected Void doInBackground(final String... url) {
			network = NetworkHelper.NetworkStatus(mContext);
			if (network) {
				mJsonReceive = null;
				mJsonReceive = HttpPutUtility.sendData(mContext,
						mApp.getServer("Authentication") + url[0],
						mPasswordInfo.toJSONObject());
				if (mJsonReceive != null) {
					serverError = new ErrorHelper(mJsonReceive);
				}
			} else {
				JSONObject json = new JSONObject();
				try {
					json.put("ErrorCode", "500");
					json.put("Message",
							mContext.getString(R.string.network_outage));
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				serverError = new ErrorHelper(json);
			}

			return null;
		}

		protected void onPostExecute(final Void unused) {
			this.dialog.dismiss();
			((AuthorizationManagerListener) mContext)
					.onFinishChangePasswordManager(serverError);
		}
	}

	/**
	 * Needed only by AuthenticationRequest, which shows and dismisses the caller's own progress
	 * dialog around a login.
	 */
	public interface DialogHelper {
		public void showProgressDialog();

		public void dismissProgressDialog();
	}
}

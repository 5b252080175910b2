/*
 * Stores a user, password and server encrypted in a private shared-preferences file and reads them
 * back. factory hands out one shared instance and rebinds it to the latest context. Saving draws a
 * fresh 100-byte random salt and passes the current time in milliseconds, as text, as the
 * AESMethods password. Both are stored beside the Base64 ciphertexts so the getters can rebuild
 * them. The getters load the preferences, time and salt once through getVariables and reuse the
 * cached values.
 */
package com.jalledex.app.security;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.jalledex.app.encrypt.AESMethods;

import java.security.SecureRandom;

public class EncryptionManager {


	private SharedPreferences pref;
	private Context context;
	private static EncryptionManager manager;
	private boolean saved;

	private long time;
	private byte[] salt;

	/**
	 * Each call replaces the stored context, so later preference access uses whichever context was
	 * passed most recently.
	 */
	public static EncryptionManager factory(Context context){
		if(manager==null){
			manager = new EncryptionManager();
		}
		manager.context = context;
		return manager;
	}

	/**
	 * All three values share one salt and one time. commit writes synchronously before the
	 * in-memory copies and the saved flag are updated.
	 */
	public void saveCredentials(String password, String user, String server) {
		long time = System.currentTimeMillis();
		SecureRandom sr = new SecureRandom();
		byte[] salt = new byte[100];
		sr.nextBytes(salt);
		byte[] encpass = AESMethods.encrypt(salt, (time+"").toCharArray(), password.toCharArray());
		byte[] encuser = AESMethods.encrypt(salt, (time+"").toCharArray(), user.toCharArray());
		byte[] encserver = AESMethods.encrypt(salt, (time+"").toCharArray(), server.toCharArray());


		SharedPreferences.Editor preferences = context.getSharedPreferences("credentialEncryption", Activity.MODE_PRIVATE).edit();
		preferences.putString("encPassword", Base64.encodeToString(encpass, Base64.DEFAULT));
		preferences.putString("encUser", Base64.encodeToString(encuser, Base64.DEFAULT));
		preferences.putString("encServer", Base64.encodeToString(encserver, Base64.DEFAULT));
		preferences.putLong("encTime", time);
		preferences.putString("encSalt", Base64.encodeToString(salt, Base64.DEFAULT));
		preferences.commit();
		this.time = time;
		this.salt = salt;
		saved = true;

	}

	public boolean stored(){
		if(!saved){
			saved = context.getSharedPreferences("credentialEncryption", Activity.MODE_PRIVATE).getString("encPassword","")!="";
		}
		return saved;
	}

	/**
	 * Reloads only while something is unset; a missing time reads as 0 and so causes a reload on
	 * every call.
	 */
	private void getVariables(){
		if(pref==null || time == 0 || salt==null){
			pref = context.getSharedPreferences("credentialEncryption", Activity.MODE_PRIVATE);
			time = pref.getLong("encTime", 0);
			salt = Base64.decode(pref.getString("encSalt", ""), Base64.DEFAULT);
	



		}
	}

	public String getPassword(){
		getVariables();
		byte[] encpass = Base64.decode(pref.getString("encPassword", ""), Base64.DEFAULT);
		return AESMethods.decrypt(salt, (time+"").toCharArray(), encpass);
	}
	public String getServer(){
		getVariables();
		byte[] encServer = Base64.decode(pref.getString("encServer", ""), Base64.DEFAULT);
		return AESMethods.decrypt(salt, (time+"").toCharArray(), encServer);
	}

	public String getUser(){
		getVariables();
		byte[] encUser = Base64.decode(pref.getString("encUser", ""), Base64.DEFAULT);
		return AESMethods.decrypt(salt, (time+"").toCharArray(), encUser);
	}

	/**
	 * Removes every key in the file, salt and time included, and resets saved so the next stored
	 * call rereads the file.
	 */
	public void deleteCredentials(){
		SharedPreferences.Editor preferences = context.getSharedPreferences("credentialEncryption", Activity.MODE_PRIVATE).edit();
		preferences.clear();
		preferences.commit();
		saved = false;
	}
}

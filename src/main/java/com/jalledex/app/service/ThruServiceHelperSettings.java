package com.jalledex.app.service;

import android.content.Context;

import com.jalledex.app.ThruApplication;
import com.jalledex.app.rest.resource.MessageSettings;
import com.jalledex.app.rest.resource.MobileSettings;
import com.jalledex.app.rest.resource.PasswordSettings;
import com.jalledex.app.rest.resource.UploadSettings;
import com.jalledex.app.utils.HttpGetUtility;

import org.json.JSONObject;

/**
 * ThruServiceHelperSettings class - This class is a wrapper for the settings service calls.
 * 
 */
public class ThruServiceHelperSettings {
	// Static
	private static ThruServiceHelperSettings instance = null;
	private static Object lock = new Object();

	// Member variables
	private Context mContext = null;
	private ThruApplication mApp = null;

	/**
	 * Private constructor
	 */
	private ThruServiceHelperSettings(Context context) {
		// Only the application context is kept, so this long-lived singleton holds no Activity.
		mContext = context.getApplicationContext();
		// The application context must be a ThruApplication, or construction throws
		// ClassCastException.
		mApp = (ThruApplication) context.getApplicationContext();
	}

	/**
	 * Static method to get the singleton instance
	 */
	public static ThruServiceHelperSettings getInstance(Context context) {
		// Creation happens under the lock, so concurrent first calls share one instance. Only the
		// first caller's context is used; later contexts are ignored.
		synchronized (lock) {
			if (instance == null)
				instance = new ThruServiceHelperSettings(context);
		}
		return instance;
	}

	/**
	 * Get MessageSettings Method
	 */
	public MessageSettings getMessageSettings() {
		MessageSettings messageSettings = new MessageSettings();
		// Send Request
		JSONObject jsonResponse = new JSONObject();
		// The relative path is appended directly to the "Server" base, with no separator added.
		jsonResponse = HttpGetUtility.sendData(mContext, mApp.getServer("Server") + "Server/MessageSettings");
		
		// Server call succeeded, parse it into our model
		if(jsonResponse != null){
			// Parse response
			messageSettings.setData(jsonResponse);
		}
		// This never returns null. On a null response, callers get a default object they cannot
		// tell apart from a successful fetch.
		return messageSettings;
	}
	
	/**
	 * Get PasswordSettings Method
	 */
	public PasswordSettings getPasswordSettings() {
		PasswordSettings passwordSettings = new PasswordSettings();
		// Send Request
		JSONObject jsonResponse = new JSONObject();
		jsonResponse = HttpGetUtility.sendData(mContext, mApp.getServer("Server") + "Server/PasswordSettings");
		
		// Server call succeeded, parse it into our model
		if(jsonResponse != null){
			// Parse response
			passwordSettings.setData(jsonResponse);
		}
		return passwordSettings;
	}
	
	/**
	 * Get Upload Settings Method
	 */
	public UploadSettings getUploadSettings() {
		UploadSettings uploadSettings = new UploadSettings();
		// Send Request
		JSONObject jsonResponse = new JSONObject();
		jsonResponse = HttpGetUtility.sendData(mContext, mApp.getServer("Server") + "Server/UploadSettings");
		
		// Server call succeeded, parse it into our model
		if(jsonResponse != null){
			// Parse response
			uploadSettings.setData(jsonResponse);
		}
		return uploadSettings;
	}
	
	/**
	 * Get Mobile Settings Method
	 */
	public MobileSettings getMobileSettings() {
		MobileSettings mobileSettings = new MobileSettings();
		// Send Request
		JSONObject jsonResponse = new JSONObject();
		jsonResponse = HttpGetUtility.sendData(mContext, mApp.getServer("Server") + "Server/MobileSettings");
		
		// Server call succeeded, parse it into our model
		if(jsonResponse != null){
			// Parse response
			mobileSettings.setData(jsonResponse);
		}
		return mobileSettings;
	}
}

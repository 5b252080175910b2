/*
 * Reads typed values from a JSONObject without throwing. A missing key, a JSON null or a
 * JSONException, whose trace is printed, yields "", 0, 0.0, 0L or false.
 */
package com.jalledex.app.helper;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {
    public static String getString(JSONObject JSONObjectResponse, String name) {
    	String returnValue = "";
    	try {
        	
			// isNull is true both for an absent key and for JSONObject.NULL, so either case
			// returns the empty string.
			if (!JSONObjectResponse.isNull(name) && JSONObjectResponse.get(name) != null)
				returnValue = JSONObjectResponse.getString(name);			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return returnValue;
    }
    
    public static int getInt(JSONObject JSONObjectResponse, String name) {
    	int returnValue = 0;
    	try {
			// getString renders any value as text, so an empty string is skipped here instead of
			// failing in getInt. A non-numeric string such as "abc" still throws and returns 0.
			if (!JSONObjectResponse.isNull(name) && JSONObjectResponse.get(name) != null && !JSONObjectResponse.getString(name).equals(""))
				returnValue = JSONObjectResponse.getInt(name);			
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return returnValue;
    }
    
    public static double getDouble(JSONObject JSONObjectResponse, String name) {
    	double returnValue = 0.0;
    	try {
			if (!JSONObjectResponse.isNull(name) && JSONObjectResponse.get(name) != null && !JSONObjectResponse.getString(name).equals(""))
				returnValue = JSONObjectResponse.getDouble(name);			
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return returnValue;
    }
    
    public static long getLong(JSONObject JSONObjectResponse, String name) {
    	long returnValue = 0l;
    	try {
			if (!JSONObjectResponse.isNull(name) && JSONObjectResponse.get(name) != null && !JSONObjectResponse.getString(name).equals(""))
				returnValue = JSONObjectResponse.getLong(name);			
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return returnValue;
    }
    
    public static boolean getBoolean(JSONObject JSONObjectResponse, String name) {
    	boolean returnValue = false;
    	try {
			// getBoolean accepts a Boolean or the strings "true" and "false" in any case; anything
			// else throws and returns false.
			if (!JSONObjectResponse.isNull(name) && JSONObjectResponse.get(name) != null && !JSONObjectResponse.getString(name).equals(""))
				returnValue = JSONObjectResponse.getBoolean(name);			
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return returnValue;
    }
}

/*
 * Turns a JSONObject's entries into request parameters, either as one URL-encoded query string or
 * as a list of name-value pairs. A JSONException stops the loop and returns whatever was built so
 * far.
 */
package com.jalledex.app.helper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class URLEncoderHelper {
	
	///Encode a jsonobject in URL format
	
	public static String ToURLEncoder( JSONObject jsonObjSend){
		String value ="";
		String param="";
		
		try {
			@SuppressWarnings("unchecked")
			Iterator<String> iter = jsonObjSend.keys();
			while (iter.hasNext()) {
				
				// The separator goes before every pair but the first, so an empty object yields
				// "".
				if (!param.equals(""))
					param+="&";
			    String key = iter.next();
			    value = jsonObjSend.getString(key);
			    // Only values are encoded and keys are used as they are. Example: {"q":"a b"}
			    // gives "q=a+b".
			    param+=key+"="+ URLEncoder.encode(value,"UTF-8");
			   
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}	
		
		
		return param;
	}
	
	public static List<BasicNameValuePair> ToValuePair(JSONObject jsonObjSend){
		String value ="";
		List<BasicNameValuePair> param = new ArrayList<BasicNameValuePair>(2);
		try {
			@SuppressWarnings("unchecked")
			Iterator<String> iter = jsonObjSend.keys();
			while (iter.hasNext()) {
				
			    String key = iter.next();
			    // These five keys hold arrays, and each element becomes its own pair named
			    // key+"[]". For example, ["x","y"] under ToRecipients gives two ToRecipients[]
			    // pairs.
			    if (key.equals("ToRecipients") || key.equals("BccRecipients") || key.equals("CcRecipients") 
			    		|| key.equals("FilesAttached") || key.equals("FoldersAttached")){
			    	JSONArray mArray = jsonObjSend.getJSONArray(key);
			    	
			    	for(int i=0; i < mArray.length(); i++){
			    		param.add(new BasicNameValuePair(key+"[]", mArray.get(i).toString()));
			    	}
			    }
			    else {
			    	value = jsonObjSend.getString(key);
			    	param.add(new BasicNameValuePair(key, value));
			    }
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		return param;
	}

}

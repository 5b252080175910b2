package com.jalledex.app.utils;

import android.content.Context;

import com.jalledex.app.helper.URLEncoderHelper;
import com.jalledex.app.security.AuthorizationManager;
import com.jalledex.app.security.MySSLSocketFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends POST requests with the JSON as UTF-8 form pairs. The result is never null: the parsed body
 * for 200 or 500; the certificate object of HttpGetUtility on an SSL failure; otherwise an error
 * object {"ErrorCode": HTTP status or 500, "Message": reason}.
 */
public class HttpPostUtility {

	/**
	 * POST with the stored access token, certificate and server.
	 */
	public static JSONObject sendData(Context ctx, String url, JSONObject jsonObjSend) {
		AuthorizationManager authorization_manager = new AuthorizationManager(ctx);
		HttpPost httpPostRequest = new HttpPost(url);
		if (authorization_manager.loggedIn())
			httpPostRequest.setHeader("Authorization", authorization_manager.getAccessToken());

		return send(httpPostRequest, jsonObjSend, null, authorization_manager.getCertificate(), authorization_manager.getServer());
	}

	/**
	 * Login POST: no Authorization header; deviceUID, when known, is added as the DeviceUID field.
	 */
	public static JSONObject sendDataLogin(String url, JSONObject json, String deviceUID, String certificate, String server) {
		return send(new HttpPost(url), json, deviceUID, certificate, server);
	}

	private static JSONObject send(HttpPost httpPostRequest, JSONObject jsonObjSend, String deviceUID, String certificate, String server) {
		httpPostRequest.setHeader("Accept", "application/json");
		DefaultHttpClient client = MySSLSocketFactory.getNewHttpClient(certificate, server);
		int status = HttpStatus.SC_INTERNAL_SERVER_ERROR;
		String message;
		try {
			List<BasicNameValuePair> pairs = jsonObjSend != null ? URLEncoderHelper.ToValuePair(jsonObjSend)
					: new ArrayList<BasicNameValuePair>();
			if (deviceUID != null)
				pairs.add(new BasicNameValuePair("DeviceUID", deviceUID));
			httpPostRequest.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));

			HttpResponse response = client.execute(httpPostRequest);
			status = response.getStatusLine().getStatusCode();
			String body = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : null;
			if (status == HttpStatus.SC_OK || status == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
				try {
					return new JSONObject(body);
				} catch (Exception e) {
					message = "Unreadable reply";
				}
			} else {
				message = "HTTP " + status;
			}
		} catch (SSLException e) {
			// Certificate problem: report it with the server's new certificate
			JSONObject certificateError = new JSONObject();
			try {
				certificateError.put("ErrorCode", "CERTIFICATE");
				certificateError.put("ErrorMessage", MySSLSocketFactory.MSG_CERTIFICATE);
				certificateError.put("CERTIFICATE", MySSLSocketFactory.NEW_CERTIFICATE);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			return certificateError;
		} catch (IOException e) {
			e.printStackTrace();
			message = String.valueOf(e.getMessage());
		}

		JSONObject error = new JSONObject();
		try {
			error.put("ErrorCode", status);
			error.put("Message", message);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return error;
	}
}

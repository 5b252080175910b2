package com.jalledex.app.rest;

import android.content.Context;

import com.jalledex.app.helper.ErrorHelper;
import com.jalledex.app.rest.resource.Resource;
import com.thruincandroid.application.R;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the subclass's request and turns the reply into a result, never null: on 200 the parsed
 * resource; otherwise the server's {"ErrorCode","Message"} as status code and message, else the
 * HTTP status.
 */
public abstract class AbstractRestMethod<T extends Resource> implements RestMethod<T> {

	public RestMethodResult<T> execute(Context context, JSONObject jsonObjSend) {
		if (context == null)
			context = getContext();
		Response response = new RestClient().execute(buildRequest(), context, jsonObjSend);
		return buildResult(context, response);
	}

	private RestMethodResult<T> buildResult(Context context, Response response) {
		int status = response.status;
		String statusMsg = "";
		T resource = null;

		if (status == HttpStatus.SC_OK) {
			// A body that does not parse leaves the resource null, with the reason as message
			try {
				resource = parseResponseBody(response.body);
			} catch (Exception e) {
				statusMsg = String.valueOf(e.getMessage());
			}
		} else {
			statusMsg = context.getString(R.string.server_unavailable);
			if (response.body != null && response.body.length() > 0) {
				try {
					ErrorHelper error = new ErrorHelper(new JSONObject(response.body));
					if (error.isError()) {
						status = error.getErrorcode();
						statusMsg = error.getErrormsg();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return new RestMethodResult<T>(status, statusMsg, resource);
	}

	protected abstract Request buildRequest();

	protected abstract T parseResponseBody(String responseBody) throws Exception;

	protected abstract Context getContext();
}

package com.jalledex.app.rest.resource;

import org.json.JSONObject;

/**
 * @class MessagesListResult
 * @brief Defines the messages list information
 *
 */
public class MessagesListResult implements Resource
{

	public boolean setData(JSONObject JSONObjectResponse)
	{
		// Any object, including null, is accepted. Nothing is stored and success is always
		// reported.
		return true;
	}

}

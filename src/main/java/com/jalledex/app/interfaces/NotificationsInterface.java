/*
 * Contract for a screen's notice area covering a request id, discarding, error and refresh
 * messages, and whether interaction is allowed.
 */
package com.jalledex.app.interfaces;

import com.jalledex.app.activity.base.InformationFragmentActivity;

public interface NotificationsInterface {

	void setRequest(long id);

	void DiscardMessage();

	void setErrorNotice(String message);

	void setRefreshing(String message, InformationFragmentActivity.MessageType messageType);
	
	void setRefreshing(String message);

	boolean isInteractionEnabled();
}

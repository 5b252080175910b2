package com.jalledex.app.interfaces;

public interface EmailDescriptionHandler {
	/**
	 * Passes the message id to whoever shows the email description.
	 */
	void changeToMessage(String messageId);
}

package com.jalledex.app.interfaces;

public interface EmailDescriptionHandler {
	/**
	 * Passes the message text to whoever shows the email description.
	 */
	void changeToMessage(String message);
}

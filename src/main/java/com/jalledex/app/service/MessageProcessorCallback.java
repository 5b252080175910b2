/*
 * Receives each MessageProcessor outcome as a status code, a message id and a text.
 */
package com.jalledex.app.service;

public interface MessageProcessorCallback {
	public void send(int statusCode, String messageId, String msg);

}

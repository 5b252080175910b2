/*
 * Receives a request's status code, related id and message from FileFolderProcessor.
 */
package com.jalledex.app.service;

public interface FileFolderProcessorCallback {
	public void send(int status, String id, String statusMsg);
}

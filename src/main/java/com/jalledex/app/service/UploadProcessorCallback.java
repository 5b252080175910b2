/*
 * Declares one callback that reports an upload's response code and deletion state.
 */
package com.jalledex.app.service;

import com.jalledex.app.models.UploadModel;

public interface UploadProcessorCallback {
	public void send(int responseCode, UploadModel mUpload, String id, boolean deleting);
}

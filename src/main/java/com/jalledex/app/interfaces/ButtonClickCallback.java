/*
 * Receives a button click with its FileInfo, plus a separate offline notice that takes no
 * arguments.
 */
package com.jalledex.app.interfaces;

import com.jalledex.app.rest.resource.FileInfo;

public interface ButtonClickCallback {
	public void onButtonClick(FileInfo fileInfo);

  public void isOffline();
	
}

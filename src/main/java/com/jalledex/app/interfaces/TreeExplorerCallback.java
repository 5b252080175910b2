/*
 * Single callback that receives the id of a clicked tree item.
 */
package com.jalledex.app.interfaces;

public interface TreeExplorerCallback {
	public void treeItemClicked(String validID);
}

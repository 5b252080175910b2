/*
 * Reports a check change with the new state, the item's FileInfo, its View and its index.
 */
package com.jalledex.app.interfaces;

import android.view.View;

import com.jalledex.app.rest.resource.FileInfo;

public interface OnCheckStatusChangeListener {

	public void onItemCheckStatusChange(boolean isChecked, FileInfo fileInfo,
			View view, int index);
}

package com.jalledex.app.interfaces;

import com.jalledex.app.rest.resource.FileInfo;

import java.util.ArrayList;

/**
 * Contract for a twin pane: its checked files, edit and button flags, list refreshes, parent
 * activity name, check changes per file id, and whether to show a shadow per id.
 */
public interface TwinNavigationInterface {
	
	ArrayList<FileInfo> getTwinCheckedFiles();
	
	boolean twinEnableEdit();

	boolean twinEnableSpecialButtons();
	
	void cleanTwinCheckedFiles();
	
	void updateList(boolean updateListFromDb, boolean fetchFromServer);
	
	String getTwinParentActivity();

	void onCheckedChanged(String fileid, boolean twinCheked);
	
	boolean showShadow(String id);
}

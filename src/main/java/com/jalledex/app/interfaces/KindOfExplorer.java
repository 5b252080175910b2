/*
 * Hooks through which an explorer screen sets its navigation behaviour; several of them take a tag
 * string and return a flag or a FileNavigationKind.
 */
package com.jalledex.app.interfaces;

import com.jalledex.app.utils.FileNavigationKind;

public interface KindOfExplorer {
	
	public boolean SynchInStart();
	
	public boolean StoreSate(String tag);
	
	public boolean hideIconsInSplitaActionBar(String tag);
	
	public FileNavigationKind getFileNavigationKind(String tag);
	
	public boolean isPullToLoadMoreEnabled();
	
	public boolean isTwinNavigationEnabled();
	
	void restoreFileNavigationContainer();
	
	void cleanSideMenuIfNeeded();
	
	void showeExtraFragmentContainer();
}

package com.jalledex.app.interfaces;

import com.jalledex.app.ThruApplication;

/**
 * Fills a view from a result string or from a parent id.
 */
public interface DataViewer {
	public void populate(String result);
	public void fastPopulate(ThruApplication app, String parent_id);	
	
}

package com.jalledex.app.interfaces;

import com.jalledex.app.ThruApplication;

/**
 * Fills a view from a file's id.
 */
public interface DataViewer {
	public void populate(String fileInfoId);
	public void fastPopulate(ThruApplication app, String fileInfoId);	
	
}

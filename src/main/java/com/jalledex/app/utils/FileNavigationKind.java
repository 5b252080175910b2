package com.jalledex.app.utils;

/**
 * Enum for kind navigation of files.
 */
public enum FileNavigationKind {
	/**
	 * Declaration order fixes ordinal() and values(), so reordering changes both.
	 */
	FILES_AND_FOLDERS,
	FOLDERS,
	FILES,
}

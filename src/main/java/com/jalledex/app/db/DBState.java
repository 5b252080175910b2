/*
 * Lists database states: deleting, inserting, updating, or none.
 */
package com.jalledex.app.db;

public enum DBState {
	DELETING, INSERTING, UPDATING, NONE
}

/*
 * One-method callback, with no arguments or result, named for a dialog being dismissed.
 */
package com.jalledex.app.interfaces;

public interface DialogListener {
	public void dialogDissmiss();
}

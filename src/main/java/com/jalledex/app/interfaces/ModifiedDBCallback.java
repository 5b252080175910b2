/*
 * Reports which kind of database change happened (update, delete or insert) and whether it
 * succeeded.
 */
package com.jalledex.app.interfaces;

public interface ModifiedDBCallback {
	
	enum TransactionType {
		UPDATE, DELETE, INSERT
	}

	public void DBModifiedCallback(TransactionType transactionType, boolean result);
}
